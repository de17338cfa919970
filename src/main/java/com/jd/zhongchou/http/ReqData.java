/*
 * Request envelope with a string payload, timestamp, access key and signature.
 */
package com.jd.zhongchou.http;

public class ReqData {
	public String		reqData;
	public String timestamp = "1901-01-01";
	public String	accessKey;
	public String 	signature;
}
