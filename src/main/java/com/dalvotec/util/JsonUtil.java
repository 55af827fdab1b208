/*
 * Static helpers that read OkHttp responses and org.json objects without throwing and return fixed
 * defaults on failure. Also provides regex checks and a hand-built serializer from Map to JSON.
 */
package com.dalvotec.util;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	// 判断返回是否是json数据
	public static Boolean isJsonString(String str) {
		Boolean rs = false;
		// Only the first and last characters are checked. For example, "{x}" passes here, and
		// stringToJson then returns null for it.
		if (str.startsWith("{") && str.endsWith("}")) { // 初步判断是json类型的文本内容
			rs = true;
		} 
		return rs;
	}

	// 字符串转换成JSON
	public static JSONObject stringToJson(String result) {
		JSONObject json = null;
		try {
			try {
				json = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Throwable err) {

		}
		return json;
	}

	// json获取字符串
	public static String jsonGetString(JSONObject json, String key) {
		// Returns "" when the key is missing or its value cannot be read as a string.
		String value = "";
		if (json.has(key)) {
			try {
				try {
					value = json.getString(key);
				} catch (JSONException e) {
					e.printStackTrace();
					value = "";
				}
			} catch (Throwable err) {

			}
		}
		return value;
	}
	
	// string
	public static String ResponseToString(Response response) {
		// "nothing" stands for a null response or a failed body read. Reading the body consumes
		// it, so this works once per response.
		String value = "nothing";
		if (response == null) {
			return value;
		} else {
			try {
				try {
					value = response.body().string();
				} catch (IOException e) {
					e.printStackTrace();
					value = "nothing";
				}
			} catch (Throwable err) {
				value = "nothing";
			}
		}
		return value;
	}

	// Int
	public static int jsonGetInt(JSONObject json, String key) {
		// -1 marks a missing key or a value that cannot be read as an int.
		int value = -1;
		if (json.has(key)) {
			try {
				try {
					value = json.getInt(key);
				} catch (JSONException e) {
					e.printStackTrace();
					value = -1;
				}
			} catch (Throwable err) {

			}
		}

		return value;
	}
	
	/**
	 * 判断字符串是否全是数字
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNumStr(final String str) {
		// The * quantifier also matches the empty string, so "" returns true.
		return Pattern.matches("^[0-9]*$", str);
	}
	
	/**
	 * 判断字符串是否是ip地址
	 * 
	 * @param iptxt
	 * @return
	 */
	public static boolean isIP(final String iptxt) {
		final String regex = "[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}";
		return Pattern.compile(regex).matcher(iptxt).matches();
	}
	
	/**
	 * 获取json-string
	 * @param map
	 * @return
	 */
	public static String map2JsonString(Map map) {
		String jsonString = "";
		if (map != null) {
			jsonString = "{";
			Iterator iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String key = (String) entry.getKey();
				Object value = entry.getValue();
				String splitStr = "\"";
				// Any text past the opening brace means an earlier entry exists, so this entry
				// needs a comma first. For example, the entries a="x" then n=1 give
				// {"a":"x","n":1}.
				if (jsonString.length() > 1) {
					splitStr = ",\"";
				}
				String jString = splitStr + key + "\":";
				jsonString += jString;
				if (value instanceof String) {
					jsonString += JSONObject.quote(String.valueOf(value));
				} else {
					jsonString += String.valueOf(value);
				}
			}
			jsonString += "}";
		}
		return jsonString;
	}
}
