/*
 * Adapts the async client's byte-array callbacks into JSON-level callbacks for subclasses. A
 * successful reply is decoded with the platform default charset and parsed as a JSONObject, and
 * the subclass receives either onSuccessYQS with that object or onFailureYQS with a message
 * string. Transport failures, bodies that do not parse, and an empty object {} all end in
 * onFailureYQS.
 */
package com.talmerio.morning.http;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpResponseHandlerYQS extends AsyncHttpResponseHandler {

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		JSONObject jo;
		String str = "";
		try {
			str = new String(responseBody);
			System.out.println("\ufffd\ufffd\u04e6\ufffd\ufffd" + str);
			jo = new JSONObject(str);
			// jo cannot be null after the constructor, so only the length check decides: a body of
			// "{}" has length 0 and goes to failure with the raw text as its message.
			if (jo != null && jo.length() > 0) {
				onSuccessYQS(jo, statusCode, headers);
			} else {
				onFailureYQS(str, headers, statusCode, new Throwable(str));
			}

		} catch (JSONException e) {
			Log.e("httpresponseYQS", "-------------httpresponseYQS\ufffd\ufffd\ufffd\ucce3");
			e.printStackTrace();
			// str already holds the decoded body here, since the exception can only come from the
			// JSONObject constructor.
			onFailureYQS(str, headers, statusCode, new Throwable(e.getMessage()));
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {
		// A fixed default message is used when the server sent no body; otherwise the body text
		// replaces it, and the library's Throwable is passed on unchanged.
		String errormsg = "\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3";
		if (responseBody != null) {
			errormsg = new String(responseBody);
		}

		onFailureYQS(errormsg, headers, statusCode, error);

	}

	public abstract void onSuccessYQS(JSONObject jo, int statusCode,
			Header[] headers);

	public abstract void onFailureYQS(String errormsg, Header[] headers,
			int statusCode, Throwable error);

}
