/*
 * Data model whose nested VersionInfo holds version, platform, title, content, url and change-log
 * text.
 */
package com.jd.zhongchou.http;

public class Version {

	public class VersionInfo{
		public String version;
		public String platform;
		public String title ;
		public String content;
		public String url;
		public String fixInfo;// 修改日志


	}
	
	public VersionInfo versionInfo;
}
