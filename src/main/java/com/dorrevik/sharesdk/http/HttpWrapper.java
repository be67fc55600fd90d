/*
 * Performs blocking HTTP calls through three entry points, form POST, GET with a query string and
 * multipart upload. Each one builds a request and hands it to execute, which creates a fresh
 * DefaultHttpClient and reads the whole body as UTF-8. execute rejects non-2xx statuses with
 * HttpResponseException and returns either the raw text or a Gson-parsed object. The singleton
 * holds no state, and the client is shut down after every call.
 */
package com.dorrevik.sharesdk.http;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 同步的HTTP请求（在工作线程调用）。
 * cls 为 String.class 时返回原始的响应文本，否则按JSON解析成 cls。
 */
public class HttpWrapper {
	/**
	 * Milliseconds; used for both the connect timeout and the socket read timeout.
	 */
	private static final int TIMEOUT = 20 * 1000;
	private static final String CHARSET = "UTF-8";
	private static HttpWrapper mInstance;

	private HttpWrapper() {
	}

	public static synchronized HttpWrapper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new HttpWrapper();
		}
		return mInstance;
	}

	/**
	 * 表单POST
	 */
	public <T> T post(String url, Map<String, String> params, Class<T> cls) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(toPairs(params), CHARSET));
		return execute(post, cls);
	}

	/**
	 * GET，params 作为查询参数
	 */
	public <T> T getJSON(String url, Map<String, String> params, Class<T> cls) throws IOException {
		List<NameValuePair> pairs = toPairs(params);
		if (!pairs.isEmpty()) {
			// Example: "/a?x=1" with {y: "2"} becomes "/a?x=1&y=2", and "/a" becomes "/a?y=2".
			// With no params the url is unchanged.
			url += (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(pairs, CHARSET);
		}
		return execute(new HttpGet(url), cls);
	}

	/**
	 * multipart POST：params 为文本段，files 的key为文件段的名字
	 * 
	 * @param headers 额外的请求头，可为null
	 */
	public <T> T uploadFile(Map<String, String> headers, String url, Map<String, String> params,
			Map<String, File> files, Class<T> cls) throws IOException {
		HttpPost post = new HttpPost(url);
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				post.addHeader(e.getKey(), e.getValue());
			}
		}
		MultipartEntity entity = new MultipartEntity();
		// Text parts are encoded as UTF-8 so non-ASCII values survive. A null params map adds no
		// text parts.
		for (NameValuePair pair : toPairs(params)) {
			entity.addPart(pair.getName(), new StringBody(pair.getValue(), Charset.forName(CHARSET)));
		}
		if (files != null) {
			for (Map.Entry<String, File> e : files.entrySet()) {
				entity.addPart(e.getKey(), new FileBody(e.getValue()));
			}
		}
		post.setEntity(entity);
		return execute(post, cls);
	}

	private static List<NameValuePair> toPairs(Map<String, String> params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// A null map gives an empty list, and null values are sent as empty strings.
				pairs.add(new BasicNameValuePair(e.getKey(), e.getValue() == null ? "" : e.getValue()));
			}
		}
		return pairs;
	}

	private <T> T execute(HttpUriRequest request, Class<T> cls) throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
		try {
			HttpResponse response = client.execute(request);
			StatusLine status = response.getStatusLine();
			// The body is read before the status check, so on a non-2xx reply it is read and then
			// dropped.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), CHARSET);
			if (status.getStatusCode() < 200 || status.getStatusCode() >= 300) {
				throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
			}
			// An identity check on the class: String.class returns the raw text, and any other
			// class is parsed as JSON by Gson.
			if (cls == String.class) {
				return cls.cast(body);
			}
			return new Gson().fromJson(body, cls);
		} finally {
			// Runs on success and on every exception, so each request's connections are released.
			client.getConnectionManager().shutdown();
		}
	}
}
