/*
 * Base request body; postBtServer overwrites deviceId before sending, and version has a fixed
 * default.
 */
package com.jd.zhongchou.http;

public class RequestParam {

	public String				deviceId	= "";

	public String				version = "100";
}
