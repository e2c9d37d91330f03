/*
 * Stand-in for KJFrame's HttpParams (org.kymjs.kjframe.http), a library that no registry serves:
 * text and file parameters of a request, kept in the order they were put.
 */
package org.kymjs.kjframe.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpParams {
	private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
	private final Map<String, File> fileParams = new LinkedHashMap<String, File>();

	public void put(String key, String value) {
		urlParams.put(key, value);
	}

	public void put(String key, int value) {
		put(key, String.valueOf(value));
	}

	public void put(String key, File file) {
		fileParams.put(key, file);
	}

	/** The text parameters as "?k=v&k2=v2", unencoded. */
	public StringBuilder getUrlParams() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : urlParams.entrySet()) {
			sb.append(sb.length() == 0 ? "?" : "&").append(e.getKey()).append("=").append(e.getValue());
		}
		return sb;
	}

	/** Used by KJHttp to write the request body. */
	public Map<String, String> urlParamsMap() {
		return urlParams;
	}

	public Map<String, File> fileParamsMap() {
		return fileParams;
	}
}
