/*
 * Parses one news entry from a JSON object in the constructor, and the getters return the stored
 * fields. Every key except priority is required: a missing or mistyped key makes the constructor
 * throw JSONException, and a badly formed date throws ParseException.
 */
package de.elvevio.android.kickitout.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One entry of the JSON news feed, e.g. {"id":7, "title":"..", "excerpt":"..", "content":"..",
 * "date":"2024-05-01 12:00:00", "categories":["KngNews"], "priority":20}.
 */
public class KioNews {
	private int id;
	private String title;
	private String excerpt;
	private String content;
	private Date date;
	private List<String> categories = new ArrayList<String>();
	private int priority;

	public KioNews(JSONObject json) throws JSONException, ParseException {
		id = json.getInt("id");
		title = json.getString("title");
		excerpt = json.getString("excerpt");
		content = json.getString("content");
		// A new formatter is made on each call, fixed to the US locale so the digits parse the
		// same on every device. It uses the device's default time zone, and parse reads only a
		// leading match, so any text after the seconds is ignored.
		date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(json.getString("date"));
		JSONArray cats = json.getJSONArray("categories");
		for (int i = 0; i < cats.length(); i++) {
			categories.add(cats.getString(i));
		}
		// optInt gives 0 when priority is absent or not a number.
		priority = json.optInt("priority");
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	/** HTML teaser text. */
	public String getExcerpt() {
		return excerpt;
	}

	/** The full text as HTML. */
	public String getContent() {
		return content;
	}

	public Date getDate() {
		return date;
	}

	public List<String> getCategories() {
		// The internal list itself is returned, so changes a caller makes alter this entry.
		return categories;
	}

	public int getPriority() {
		return priority;
	}
}
