package com.syrerio.xtela.availability.net;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * An HttpURLConnection whose connect() makes the whole exchange: it sends the method, the request
 * properties and the content set beforehand, and reads the response code and message, which
 * getResponseCode() and getResponseMessage() then return. The message is kept as the server sent
 * it.
 */
public class HTTPConnection extends HttpURLConnection {

	private byte[] content;
	private boolean loggingOn = false;

	public HTTPConnection(URL url) {
		super(url);
	}

	/**
	 * Sets the request body, sent as UTF-8.
	 */
	public void setContent(String content) {
		setContent(content.getBytes(StandardCharsets.UTF_8));
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	/**
	 * Makes connect() print the request and the response's status and message.
	 */
	public void setLoggingOn() {
		loggingOn = true;
	}

	public void connect() throws IOException {
		if (connected) {
			return;
		}
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		http.setRequestMethod(method);
		for (Map.Entry<String, List<String>> property : getRequestProperties().entrySet()) {
			for (String value : property.getValue()) {
				http.addRequestProperty(property.getKey(), value);
			}
		}
		if (loggingOn) {
			System.out.println(method + " " + url + " "
					+ (content == null ? "" : new String(content, StandardCharsets.UTF_8)));
		}
		if (content != null) {
			http.setDoOutput(true);
			try (OutputStream out = http.getOutputStream()) {
				out.write(content);
			}
		}
		try {
			responseCode = http.getResponseCode();
			responseMessage = http.getResponseMessage();
		} finally {
			http.disconnect();
		}
		connected = true;
		if (loggingOn) {
			System.out.println(responseCode + " " + responseMessage);
		}
	}

	public void disconnect() {
	}

	public boolean usingProxy() {
		return false;
	}
}
