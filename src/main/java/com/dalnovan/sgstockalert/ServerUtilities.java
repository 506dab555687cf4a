/*
 * Sends form-encoded POST requests to the app's server. updateRegID packs the device id, push
 * registration id, app version and OS version into four pairs and hands them to post, which other
 * callers also use with their own lists. post blocks the calling thread until the request
 * completes or fails.
 */
package com.dalnovan.sgstockalert;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public final class ServerUtilities {

	/**
	 * Sends this device's push registration id to the server.
	 */
	static void updateRegID(Context context, String imei, String regId,
			String appVersion, String osVersion) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("imei", imei));
		nameValuePairs.add(new BasicNameValuePair("regID", regId));
		nameValuePairs.add(new BasicNameValuePair("ver", appVersion));
		nameValuePairs.add(new BasicNameValuePair("os", osVersion));
		post(MainActivity.UPDATE_TOKEN_URL, nameValuePairs);
	}

	/**
	 * Posts the parameters to the server the way the app's other posts do.
	 */
	static void post(String url, List<NameValuePair> nameValuePairs) {
		// Any failure, from encoding the pairs to the connection, is printed and not rethrown, so
		// callers never learn whether the post reached the server, and nothing here retries.
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			httppost.setHeader("User-Agent", "SGStockAlert-Android");
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httpclient.execute(httppost);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
