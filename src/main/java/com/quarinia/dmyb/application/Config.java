/*
 * Central constants for server access: each API and resource address is built by appending a path
 * to DEFAULT_SITE_URL, which other classes also use as the base for relative links and images. The
 * local crash-log directory is kept here as well.
 */
package com.quarinia.dmyb.application;

/**
 * Changing DEFAULT_SITE_URL moves every derived endpoint, because they are concatenated when the
 * class initialises.
 */
public class Config {
	
	//默认站点，用于内容显示
	public static final String DEFAULT_SITE_URL = "http://m.parkapp.example";
	
	//默认论坛
	public static final String DEFAULT_BBS_URL = "http://bbs.parkapp.example/";
	
	//AJAX调用账户方法接口
	public static final String ACCOUNT_URL = DEFAULT_SITE_URL + "/Api/Account/";
	
	//AJAX调用用户信息方法接口
	public static final String USER_INFO_URL = DEFAULT_SITE_URL + "/Api/UserInfo";
	
	//AJAX调用添加定位路径方法接口
	public static final String SEND_LOCATION_URL = DEFAULT_SITE_URL + "/api/Location/SendLocationNew";
	
	//AJAX调用统计方法接口
	public static final String STATISTICS_URL = DEFAULT_SITE_URL + "/Api/Statistics";
	
	//检查更新Xml接口地址
	public static final String UPDATE_URL = DEFAULT_SITE_URL + "/android/version.xml";
	
	//监测新消息Url
	public static final String GET_NEW_MESSAGE_COUNT_URL = DEFAULT_SITE_URL + "/Api/Message/GetNewMessageCountNew/";
	
	//获取最新消息Url
	public static final String GET_LAST_MESSAGE_URL = DEFAULT_SITE_URL + "/Api/Message/GetLastMessageNew/";
		
	//上传错误报告Url
	public static final String UPLOAD_LOG_URL = DEFAULT_SITE_URL + "/Api/Message/Error";
	
	//错误报告本地保存目录
	public static final String LOCAL_LOG_PATH = "/sdcard/DMYB/Crash/";
	
}
