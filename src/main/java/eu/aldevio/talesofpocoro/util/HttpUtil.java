/*
 * Sends a single form-encoded HTTP POST with username and password fields through Apache
 * HttpClient, and logs any failure instead of rethrowing it.
 */
package eu.aldevio.talesofpocoro.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtil {

	private final static String TAG = "HttpUtil";

	/**
	 * Blocks until execute returns, but the response is discarded, so callers cannot tell whether
	 * the post succeeded.
	 */
	public static void sendPost() {
		try {
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("username", ""));
			list.add(new BasicNameValuePair("password", ""));
			// Encodes the pairs as an application/x-www-form-urlencoded body.
			UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(list);
			HttpPost httppost = new HttpPost("URL_HERE");
			httppost.setHeader("User-Agent", "somethinghere");
			httppost.setHeader("Content-Type", "somethinghere");
			httppost.setEntity(postEntity);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.execute(httppost);

		} catch (Exception e) {
			// No checked or runtime exception leaves this method.
			Log.w(TAG, "exception while sending post " + e.getMessage());
		}
	}
}
