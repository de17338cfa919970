/*
 * Version-check request body that adds a fixed client type to the RequestParam fields.
 */
package com.jd.zhongchou.http;

public class ClientVersionRequestParam extends RequestParam {
	public String	clientType	= "android";
}
