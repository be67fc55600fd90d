/*
 * Turns a map of request parameters into query-string text: one method appends it to a base URL
 * for GET, the other returns the bare form body for POST. Each entry is written through
 * Map.Entry.toString, which for the standard java.util maps gives key=value.
 */
package com.dorrevik.sharesdk.utils;

import java.util.Iterator;
import java.util.Map;

/**
 * 
 * 描述 将post和get方式中表单中的内容拼接为一个标准的url
 * 
 */
public class CommonLoadToolsUtils {

	/**
	 * 将get方式中的参数拼接为url 后面
	 * 
	 * @param cgi
	 *            请求的连接url
	 * @param paramsDatas
	 *            终端发出的参数
	 * @return
	 */
	public static String retGetMthDatas(String cgi,
			Map<String, String> paramsDatas) {
		StringBuilder url = new StringBuilder(cgi);
		int start = 0;
		String linkstart = "?";
		String linktag = "&";
		// The first entry is preceded by ? and each later one by &, in the map's iteration order,
		// so {a=1, b=2} on cgi x gives x?a=1&b=2; an empty map returns cgi unchanged.
		for (Iterator<Map.Entry<String, String>> i = paramsDatas.entrySet()
				.iterator(); i.hasNext();) {
			if (start == 0) {
				url.append(linkstart);
			} else {
				url.append(linktag);
			}
			Object entry = i.next();
			url.append(entry.toString());
			start++;
		}
		return url.toString();
	}

	/**
	 * 将post方式中指定的参数（终端）拼接为url的格式
	 * 
	 * @param forms
	 *            终端发出的参数
	 * @return
	 */
	public static String retPostMthDatas(final Map<String, String> forms) {
		StringBuilder linkForms = new StringBuilder();
		String linktag = "&";
		for (Iterator<Map.Entry<String, String>> i = forms.entrySet().iterator(); i
				.hasNext();) {
			Object entry = i.next();
			linkForms.append(entry.toString());
			// & is added only when another entry follows, so no separator leads or trails; an
			// empty map gives an empty string.
			if (i.hasNext()) {
				linkForms.append(linktag);
			}
		}
		return linkForms.toString();
	}

}
