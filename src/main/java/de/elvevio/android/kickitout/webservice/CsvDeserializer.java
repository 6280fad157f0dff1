/*
 * Splits one separator-delimited line into fields and maps them, in order, onto the given keys.
 */
package de.elvevio.android.kickitout.webservice;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class CsvDeserializer {
	private char separator = ';';

	public CsvDeserializer(char separator) {
		this.separator = separator;
	}
	
	public Map<String, String> deserialize(String input, CsvDeserializable info) {
		return deserialize(input, info.getSerializationKeys());
	}

	/**
	 * For example, "5|null| x" with keys a, b, c gives a="5", b=null and c="x". Fields beyond the
	 * key count are ignored. If there are fewer fields than keys, the later keys are left absent.
	 */
	public Map<String, String> deserialize(String input, String keys[]) {
		Map<String, String> target = new HashMap<String, String>();
		
		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(separator);
		splitter.setString(input);
		
		int keyIndex = 0;
		for (String stringValue : splitter) {
			String tmpValue = String.copyValueOf(stringValue.toCharArray());
			if (tmpValue != null) {
				// The literal text "null" becomes a null value. The key is still present, unlike a
				// missing field.
				if ("null".equals(tmpValue)) {
					target.put(keys[keyIndex], null);
				} else {
					target.put(keys[keyIndex], tmpValue.trim());
				}
			}
			keyIndex++;
			if (keyIndex >= keys.length) {
				break;
			}
		}

		return target;
	}
}
