package com.zaldaren.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** An HTTP GET over java.net, so the JVM's standard proxy settings apply. */
public class HttpClient {

	private HttpURLConnection conn;

	public HttpClient(String url) throws IOException {
		conn = (HttpURLConnection) new URL(url).openConnection();
		conn.connect();
	}

	/** the charset that the response's Content-Type reports, or null if it names none */
	public String getCharSet(){
		String type = conn.getContentType();
		if(type == null)
			return null;
		for(String param : type.split(";")){
			param = param.trim();
			if(param.toLowerCase().startsWith("charset="))
				return param.substring(8).replace("\"", "");
		}
		return null;
	}

	public InputStream getInputStream() throws IOException {
		return conn.getInputStream();
	}

	public void close(){
		conn.disconnect();
	}
}
