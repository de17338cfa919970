/*
 * Callback base for CommonAsyncHttpClient requests; each method has an empty default, so
 * subclasses override only what they need.
 */
package com.jd.zhongchou.http;

import android.content.Context;

public abstract class GetDataListener<T> {
	
	/**
	 * 当开始读取本地、网络信息的时候调用这个方法。
	 */
	public void onStart(){};
	/**
	 * 当网络数据读取完毕后调用的方法
	 * @param data
	 */
	public void onSuccess(int errorCode , String msg,T data){};
	/**
	 * 当网络或者读取数据失败后调用这个方法。
	 */
	public void onFailure(Context mContext,Throwable e,int errorCode,String msg){
		// Drops the context and code and forwards here, so overriding only the two-argument form
		// catches every failure.
		onFailure(e, msg);
	};  
	public void onFailure(Throwable e,String msg){};
	/**
	 * 结束之后。
	 */
	public void onFinish(){};
	/**
	 * 获取缓存数据
	 * @param data
	 */
	public void onCacheData(T data){};
	
}
