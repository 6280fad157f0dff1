/*
 * Static helpers: MD5 hex digests, mapping a country code to a language, parsing URL query strings
 * into a map, a December check, stream copying, a numeric-string check and random picking from an
 * int array. The only state they share is the Random used by rndElem.
 */
package de.elvevio.android.tools;

import android.util.Log;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Tools {
	private static Random rnd = new Random();
	
	public static String md5sum(String value) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] dao = value.getBytes("ASCII"); 
			md.update(dao);
			// BigInteger drops leading zeros, so the hex string can be shorter than 32 characters;
			// a digest starting with byte 0x0f yields 31 digits.
			return new BigInteger(1, md.digest()).toString(16);
		} catch(NoSuchAlgorithmException e){
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	public static String getLanguageForCountryCode(String cc) {
		// Only de, ch and at, in any letter case, map to de; everything else, including null, maps
		// to en.
		if (!"de".equalsIgnoreCase(cc) && !"ch".equalsIgnoreCase(cc) && !"at".equalsIgnoreCase(cc)) {
			return "en";
		} else {
			return "de";
		}
	}
	
	public static Map<String, String> getHashMapFromQuery(String query) {
		Map<String, String> result = new HashMap<String, String>();
		String keyValues[] = query.split("&");
		for (String keyValue : keyValues) {
			// For "a=b=c" the value is b and the rest is dropped; a pair without = gets an empty
			// value, and a later duplicate key overwrites an earlier one.
			String kv[] = keyValue.split("=");
			try {
				String key = URLDecoder.decode(kv[0], "UTF-8");
				String value = "";
				if (kv.length > 1) {
					value = URLDecoder.decode(kv[1], "UTF-8");
				}
				result.put(key, value);
			} catch (UnsupportedEncodingException e) {
				Log.w("getHashMapFromQuery", "unsupported encoding", e);
			}
		}

		return result;
	}
	
	public static boolean isNearXmas() {
		// Calendar months are zero-based, so 11 is December.
		return (Calendar.getInstance().get(Calendar.MONTH) == 11);
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		// read returns -1 at end of stream; neither stream is flushed or closed here.
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}
	
	public static class SmoothScrollMethodHolder {
		public static void smoothScrollToPosition(ListView lst, int position) {
			lst.smoothScrollToPosition(position);
		}
	}
	
	public static String nullTo0(Object o) {
		if (o == null) {
			return "0";
		}
		return o.toString();
	}
	
	public static boolean isNumeric(String str) {
		NumberFormat formatter = NumberFormat.getInstance();
		ParsePosition pos = new ParsePosition(0);
		formatter.parse(str, pos);
		// True only if the parser used the whole string: "12abc" stops at index 2 and fails, while
		// an empty string passes because both lengths are 0.
		return str.length() == pos.getIndex();
	}
	
	public static int rndElem(int[] values) {
		// values must not be empty, because nextInt(0) throws IllegalArgumentException.
		return values[rnd.nextInt(values.length)];
	}
	

}
