/*
 * Sends GET or form POST requests with HttpURLConnection and returns the whole response body as
 * UTF-8 text. Both go through open, which encodes the address and sets the timeouts, and through
 * read, which drains the response and disconnects.
 */
package com.wellazo.navigation.business;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 访问服务器：GET 或表单 POST，返回应答文本。
 */
public class ConnectServer {

	/**
	 * Milliseconds, used for both connecting and reading.
	 */
	private static final int TIMEOUT = 15000;

	public String getContent(String url) throws IOException {
		return read(open(url));
	}

	public String getContentPost(String url, List<BasicNameValuePair> paramList) throws IOException {
		StringBuilder form = new StringBuilder();
		// Pairs are joined as name=value with &, and a null value is sent as empty, e.g. a=1 and
		// b=null give a=1&b=.
		for (BasicNameValuePair pair : paramList) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		// The body is written before read asks for the response.
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		return read(conn);
	}

	/** 地址中的中文等字符按 UTF-8 编码后再访问 */
	private static HttpURLConnection open(String url) throws IOException {
		StringBuilder ascii = new StringBuilder();
		for (char c : url.toCharArray()) {
			// Each character beyond ASCII becomes its UTF-8 percent bytes, e.g. é gives %C3%A9.
			// Percent signs and reserved characters pass through, so an already encoded address is
			// left alone.
			if (c > 0x7f || c == ' ') {
				ascii.append(URLEncoder.encode(String.valueOf(c), "UTF-8"));
			} else {
				ascii.append(c);
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(ascii.toString()).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static String read(HttpURLConnection conn) throws IOException {
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads to the end of the stream, where read returns -1.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		} finally {
			// The connection is released even when reading fails.
			conn.disconnect();
		}
	}
}
