/*
 * Thin wrapper around one AsyncHttpClient, reached through a lazily created singleton. GET
 * requests are built by URL-encoding each map value and appending it as a path segment, while POST
 * requests copy the map, plus optional files, into RequestParams. Two download overloads fetch a
 * complete URL; the one taking an AsyncHttpResponseHandler first switches the shared client to
 * allow circular redirects.
 */
package com.talmerio.morning.http;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpServiceYQS {
	AsyncHttpClient client = new AsyncHttpClient();
	static HttpServiceYQS httpService;

	public static HttpServiceYQS getInstance() {
		// Created on the first call; later calls return the same object, so all callers share one
		// client and its settings.
		if (httpService == null) {
			httpService = new HttpServiceYQS();
		}
		return httpService;
	}

	/**
	 * Null is returned as null. Anything else is URL-encoded as UTF-8 for a path segment, so
	 * "a b/c" becomes "a%20b%2Fc".
	 */
	public String enCode(String str) {
		String result = null;
		if (str == null) {
			return str;
		} else {
			try {
				// URLEncoder writes form encoding, where a space becomes '+', so the replace turns
				// it into %20 for a path; a literal '+' in the input is already %2B and is not
				// affected.
				result = URLEncoder.encode(str, "UTF-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
		// UTF-8 is a charset every Java platform must support, so the catch branch that would
		// leave result null does not occur in practice.
		return result;
	}

	// 发送GET请求
	public void get(String targetUrl, LinkedHashMap<String, String> params,
			AsyncHttpResponseHandler ah) {
		String url = targetUrl;
		// A slash goes on before the loop and after every value, so the string always ends in a
		// slash that the substring below removes: values a and b give target/a/b, and an empty map
		// gives just target.
		url += "/";
		// Keys are ignored; only the values, in the map's iteration order, shape the URL. A null
		// value makes enCode return null, which concatenation writes as the segment "null".
		Iterator<String> it = params.keySet().iterator();
		while (it.hasNext()) {
			String skey = it.next();
			url += enCode(params.get(skey)) + "/";
		}
		url = url.substring(0, url.length() - 1);
		System.out.println("------GET\ufffd\ufffd\ufffd\ufffd:" + url);
		client.get(url, ah);
	}

	// 发送POST请求
	public void post(String targetUrl, Map<String, String> params,
			AsyncHttpResponseHandler ah, Map<String, File> file) {
		RequestParams rp = new RequestParams();
		Iterator<String> it = params.keySet().iterator();
		while (it.hasNext()) {
			String skey = it.next();
			// Plain entries become ordinary form fields; the file loop below adds file parts under
			// their own keys.
			rp.put(skey, params.get(skey));
		}
		if (file != null) {
			Iterator<String> it2 = file.keySet().iterator();
			while (it2.hasNext()) {
				String skey = it2.next();
				try {
					// A file that cannot be found is logged and skipped, so the request still goes
					// out with the remaining fields and files.
					rp.put(skey, file.get(skey));
				} catch (FileNotFoundException e) {
					Log.e("HttpServiceYQS", "-------------HttpServiceYQS\ufffd\u013c\ufffd\u03b4\ufffd\u04b5\ufffd");
					e.printStackTrace();
				}
			}

		}
		client.post(targetUrl, rp, ah);

	}

	// 发送POST请求
	public void post(String targetUrl, Map<String, String> params,
			AsyncHttpResponseHandler ah) {
		RequestParams rp = new RequestParams();
		Iterator<String> it = params.keySet().iterator();
		while (it.hasNext()) {
			String skey = it.next();
			rp.put(skey, params.get(skey));
		}

		client.post(targetUrl, rp, ah);

	}
	
	/**
	 * 下载在线铃声
	 */
	public void downLoadRing(String url,BinaryHttpResponseHandler bhrh){
		client.get(url, bhrh);
	}
	
	/**
	 * 下载铃声
	 */
	public void downLoadRing(String url,AsyncHttpResponseHandler asyncHttpResponseHandler){
		// This changes the parameters of the shared client, so the allowance stays on for every
		// later request made through this singleton, not just this download.
		client.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);	        // 允许循环重定向
		client.get(url, asyncHttpResponseHandler);
	}

}
