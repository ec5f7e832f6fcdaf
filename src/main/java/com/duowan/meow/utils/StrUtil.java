/*
 * Static string helpers for URLs and formatting: they rewrite, extract or strip the host of a URL,
 * set a query parameter, zero-pad a time, URL-encode and decode in UTF-8, and build an upper-case
 * hex MD5. The methods share no state. The host helpers take the host as the text between the
 * first "://" and the next '/'. Encoding and hashing failures are logged rather than thrown, and
 * the result is then the input or null.
 */
package com.duowan.meow.utils;

import android.util.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class StrUtil {

	private static final String TAG = "StrUtil";
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	public static final byte[] CDATA_START = { 0x3C, 0x21, 0x5B, 0x43, 0x44,
			0x41, 0x54, 0x41, 0x5B };
	public static final byte[] CDATA_END = { 0x5D, 0x5D, 0x3E };

	/**
	 * if url = "/abc", host = "www.example.com"
	 * 
	 * @return "http://www.example.com/abc"
	 */
	public static String fixUrlHost(String url, String host) {
		if (url == null || url.length() < 1) {
			return url;
		}

		if (host == null || host.length() < 1) {
			return url;
		}

		// Only root-relative paths get a scheme and host; any other URL comes back unchanged.
		if (url.startsWith("/")) {
			url = "http://" + host + url;
		}

		return url;
	}

	/**
	 * @return the host part after "://", or null if there is none
	 */
	public static String getUrlHost(String url) {
		String ret = null;

		if (url == null || url.length() < 1) {
			return ret;
		}

		int idx = url.indexOf("://");
		if (idx >= 0) {
			idx = idx + 3; // skip "://"
			int idxend = url.indexOf("/", idx);
			if (idxend < 0) {
				idxend = url.length();
			}
			ret = url.substring(idx, idxend);
		}

		return ret;
	}

	/**
	 * @return the url with its host replaced by newHost
	 */
	public static String replaceUrlHost(String url, String newHost) {

		if (url == null || url.length() < 1) {
			return url;
		}

		if (url.startsWith("/")) { // relative path such as /xyz
			return "http://" + newHost + url;
		}

		int idx = url.indexOf("://");
		if (idx < 0) {
			return url;
		}

		idx = idx + 3; // skip "://"

		StringBuffer ret = new StringBuffer();
		ret.append(url.substring(0, idx));
		ret.append(newHost);
		int idx_1 = url.indexOf("/", idx);
		if (idx_1 < 0) {
			//no part after host:port
		} else {
			ret.append(url.substring(idx_1));
		}

		return ret.toString();
	}

	public static String removeHost(String url, String host) {

		if (url == null || url.length() < 1) {
			return url;
		}

		int idx_a = url.indexOf("://");
		if (idx_a < 0) {
			return url;
		}

		if (host != null && host.length() > 0) {
			// remove the host only if it directly follows "://"
			int idx_b = url.indexOf(host, (idx_a + 3));
			if (idx_a + 3 == idx_b) {
				// http://host/abc => /abc, http://host => ""
				return url.substring(idx_a + 3 + host.length()); 
			} else{
				return url;
			}
		} else {
			// leave the part starting at the first '/' after the host, for example:
			// http://host/123 => /123
			int idx_b = url.indexOf("/", (idx_a + 3));
			return (idx_b >= 0) ? url.substring(idx_b) : url;
		}
	}

	/**
	 * Replaces or adds one query parameter, with its value URL-encoded. A null or empty url or
	 * name, or a null value, is logged and the url is returned unchanged.
	 */
	public static String setUrlParam(String url, String param, String value) {

		String ret = url;

		if (url != null && url.length() >= 1 && param != null
				&& param.length() >= 1 && value != null) {

			StringBuffer sb = new StringBuffer(param.length() + url.length()
					+ value.length() * 3 + 20);
			param = param + "=";

			int idx = url.indexOf(param);
			// Only a whole name, right after '?' or '&', is this param.
			while (idx >= 0 && (idx == 0 || "?&".indexOf(url.charAt(idx - 1)) < 0)) {
				idx = url.indexOf(param, idx + 1);
			}
			if (idx < 0) {
				sb.append(url);
			} else {
				// remove this old param
				sb.append(url.substring(0, idx)); // part before this param
				// The old pair runs to the next '&', and that '&' is dropped too: "p?a=1&b=2" with
				// a set to "x" gives "p?b=2", then "p?b=2&a=x".
				idx = url.indexOf("&", idx + param.length()); // idx of '&' if
																// any
				if (idx >= 0) {
					sb.append(url.substring(idx + 1)); // part after this param
														// if any
				}
			}

			char lastC = 'x';
			if (sb.length() > 0) {
				lastC = sb.charAt(sb.length() - 1);
			}

			// When the old pair was last, the buffer already ends with the '?' or '&' that came
			// before it, as in "p?b=2&", so no second separator is added.
			if (lastC == '?' || lastC == '&') {
				// separator already present
			} else if (sb.indexOf("?") >= 0) { // exist param
				sb.append('&');
			} else {
				sb.append('?');
			}
			sb.append(param);
			sb.append(urlEncode(value));

			ret = sb.toString();

		} else {
			Log.e(TAG, "Invalid param. url: " + url + ", paramName: " + param
					+ ", paramValue: " + value);
		}

		return ret;
	}

	/**
	 * Each part below 10 gets a leading zero: (9, 5) gives "09:05".
	 */
	public static String formatTimeStr(int hour, int minutes) {

		StringBuffer sb = new StringBuffer(10);
		if (hour < 10) {
			sb.append("0");
		}
		sb.append(Integer.toString(hour));

		sb.append(':');

		if (minutes < 10) {
			sb.append("0");
		}
		sb.append(Integer.toString(minutes));

		return sb.toString();
	}

	/**
	 * Null or empty input, or input whose encoding throws, is returned as is. A space becomes '+'.
	 */
	public static String urlEncode(String string) {

		String ret = string;

		if (string != null && string.length() >= 1) {
			try {
				ret = URLEncoder.encode(string, "UTF-8");
			} catch (Exception e) {
				Log.e(TAG, "Exception ", e);
			}
		}

		return ret;
	}

	public static String urlDecode(String string) {

		String ret = string;

		if (string != null && string.length() >= 1) {
			try {
				ret = URLDecoder.decode(string, "UTF-8");
			} catch (Exception e) {
				Log.e(TAG, "Exception ", e);
			}
		}

		return ret;
	}

	/**
	 * Hashes the bytes in the platform default charset into 32 upper-case hex characters. A null s
	 * throws NullPointerException, which is caught, so the method returns null.
	 */
	public static final String toMD5(String s) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		try {
			byte[] strTemp = s.getBytes();
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(strTemp);
			byte[] md = mdTemp.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// byte0 is sign-extended to int, and the mask after the shift keeps only the high
				// nibble: 0xA7 gives 0xA, then 0x7, written "A7".
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
