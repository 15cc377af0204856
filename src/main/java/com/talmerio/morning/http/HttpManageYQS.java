/*
 * Static entry points that each fix one server endpoint and hand the caller's parameters and
 * response handler to the shared HttpServiceYQS singleton. Every endpoint method goes through get,
 * so the map's values become path segments in insertion order rather than query parameters, and
 * the keys are never sent. downlaod instead passes a complete URL straight to the download call on
 * the same client.
 */
package com.talmerio.morning.http;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.LinkedHashMap;

public class HttpManageYQS {
	/**
	 * Taken once when the class is first loaded, so every method here shares this one instance and
	 * its single AsyncHttpClient.
	 */
	static HttpServiceYQS client = HttpServiceYQS.getInstance();

	/**
	 * 获取我的日程
	 */
	public static void getClockCallList(LinkedHashMap <String, String> params,HttpResponseHandlerYQS ah){
		String targetUrl = "http://api.alarm-server.example:8088/morning/clockcall/getClockCallList";
		// Params is a LinkedHashMap because get appends values in iteration order; values x then y
		// give .../getClockCallList/x/y, and reordering the entries changes the request path.
		client.get(targetUrl, params, ah);
	}
	
	/**
	 * 用户上传统计数据
	 */
	public static void logStatics(LinkedHashMap <String, String> params,HttpResponseHandlerYQS ah){
		String targetUrl = "http://api.alarm-server.example:8088/morning/logStatics/userStatics";
		client.get(targetUrl, params, ah);
	}
	
	/**
	 * 主题点击数
	 */
	public static void themeStatics(LinkedHashMap <String, String> params,HttpResponseHandlerYQS ah){
		String targetUrl = "http://api.alarm-server.example:8088/morning/logStatics/themeStatics";
		client.get(targetUrl, params, ah);
	}
	
	/**
	 * 在线铃声
	 */
	public static void ringlist(LinkedHashMap <String, String> params,HttpResponseHandlerYQS ah){
		String targetUrl = "http://api.alarm-server.example:8088/morning/list";
		client.get(targetUrl, params, ah);
	}
	
	/**
	 * 执行后update
	 */
	public static void saveOrDeleteIsCall(LinkedHashMap <String, String> params,HttpResponseHandlerYQS ah){
		String targetUrl = "http://api.alarm-server.example:8088/morning/clockcall/saveOrDeleteIsCall";
		client.get(targetUrl, params, ah);
	}
	
	/**
	 * 下载铃声路径
	 */
	public static void Ringdownload(LinkedHashMap <String, String> params,HttpResponseHandlerYQS ah){
		String targetUrl = "http://api.alarm-server.example:8088/morning/download";
		client.get(targetUrl, params, ah);
	}
	
	/**
	 * Unlike the endpoint methods, this takes a full URL and a plain AsyncHttpResponseHandler, so
	 * the reply is not parsed as JSON by HttpResponseHandlerYQS.
	 */
	public static void downlaod(String url,AsyncHttpResponseHandler asyncHttpResponseHandler){
		client.downLoadRing(url,asyncHttpResponseHandler);
		
	}
}
