/*
 * Keeps per-career statistics in Paper books, one book per named series, each holding either
 * single values keyed by day index or a rolling float list. appendToListWithLimit reads the stored
 * list, appends the new value and writes it back, dropping the oldest entry once the limit is
 * reached. readAsDataPoints turns that list into graph points indexed from 0.
 */
package de.elvevio.android.storage;

import android.content.Context;
import android.util.Log;

import com.jjoe64.graphview.series.DataPoint;

import io.paperdb.Book;
import io.paperdb.Paper;

import java.util.Arrays;

public class StatisticsStorage {

    private final Context context;
    private final String book;

	public StatisticsStorage(Context context, String careerId) {
		this.context = context;
        Paper.init(context);

        if (careerId == null || careerId.equalsIgnoreCase("career")) {
            book = "Stats";
        } else {
            book = "Stats" + careerId;
        }
	}
	
	public void write(String name, int index, float value) {
        Log.i("KiO", "writing stats: " + name + ", day " + index + ", value " + value);

		getBookFor(name).write(Integer.toString(index), value);
	}

	private Book getBookFor(String name) {
		// Series books are named from the career book, so for example the name "goals" gives
		// "Stats-goals", or "Stats7-goals" for career "7".
		return Paper.book(book + "-" + name);
	}

	public void appendToListWithLimit(String name, float value, int limit) {
		Log.i("KiO", "appending stats: " + name + ", value " + value);

		synchronized (getBookFor(name)) {
			float[] list = getBookFor(name).read("list", new float[]{});
			if (list.length == 0) {
				list = new float[1];
				list[0] = value;

				getBookFor(name).write("list", list);
			} else {
				float[] newList;
				// With limit 3 and a stored list [a, b, c], copyOfRange gives [b, c], copyOf pads
				// it to [b, c, 0], and the new value then replaces the trailing 0.
				if (list.length >= limit) {
					float[] sub = Arrays.copyOfRange(list, 1, limit);
					newList = Arrays.copyOf(sub, sub.length + 1);
				} else {
					newList = Arrays.copyOf(list, list.length + 1);
				}

					newList[newList.length - 1] = value;

				getBookFor(name).write("list", newList);
			}
		}
	}

	public float[] readList(String name) {
		return getBookFor(name).read("list", new float[] {});
	}

	public void clearSeries(String name) {
		getBookFor(name).write("list", new float[] {});
	}

	public DataPoint[] readAsDataPoints(String name) {
		float[] list = readList(name);
		DataPoint[] datapoints = new DataPoint[list.length];
		for (int i = 0; i < list.length; i++) {
			Float f = list[i];
			if (f != null) {
				datapoints[i] = new DataPoint(i, f);
			}
			else {
				datapoints[i] = new DataPoint(i, 0);
			}
		}
		return datapoints;
	}

}
