/*
 * Downloads the JSON newsfeed and keeps a short list of recent entries for one category, chosen by
 * the device language. fetchObject is the fetch hook of the cacheable holder base. It keeps only
 * entries tagged with that category and younger than ten days, and at most the first three of them
 * in feed order. Any failure is logged and returns whatever was collected so far, so the result is
 * never null.
 */
package de.elvevio.android.kickitout.game;

import android.util.Log;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.Settings;
import de.elvevio.android.kickitout.model.KioNews;
import de.elvevio.android.transport.JSONDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/** Keeps the news coming from the JSON newsfeed */
public class KioNewsHolder extends CacheableObjectHolder<List<KioNews>> {
    /**
     * Created lazily by getInstance and shared afterwards.
     */
    protected static KioNewsHolder instance;

    /** singleton */
    public static KioNewsHolder getInstance() {
        if (instance == null) {
            instance = new KioNewsHolder();
        }
        return instance;
    }

    @Override
    protected List<KioNews> fetchObject() {

        List<KioNews> newsList = new ArrayList<KioNews>();

        JSONDownloader downloader = new JSONDownloader();

        try {
            JSONArray news = downloader.makeHttpRequest(Settings.KIO_JSONFEED_URL, "GET", Collections.EMPTY_LIST);

            if (news != null) {
                Log.d("KiO", "found " + news.length() + " newsfeed entries");
                int count = 0;

                // A German device language selects the other category name; every other language
                // uses this default.
                String cat = "KngNews";
                String lang = KickItOutApplication.getInstance().getResources().getConfiguration().locale.getLanguage();
                if ("de".equalsIgnoreCase(lang)) {
                    cat = "KngNeues";
                }
                Date now = new Date();

                for (int i = 0; i < news.length(); i++) {
                    KioNews e = new KioNews(news.optJSONObject(i));
                    if (!e.getCategories().contains(cat)) {
                        continue;
                    }
                    Date d = e.getDate();
                    // 86400 s * 10 * 1000 = 864,000,000 ms, which still fits in an int. An entry
                    // dated in the future gives a negative age and is kept.
                    if (now.getTime() - d.getTime() < 86400 * 10 * 1000) { // less than 10 days old
                        newsList.add(e);
                        count++;

                        // Stops once three entries are kept; entries skipped by the filters do not
                        // count.
                        if (count >= 3) {
                            break;
                        }
                    }
                }

            }
        } catch (Exception ex) {
            // Catches everything, including errors while building single entries, so the entries
            // added before the failure are still returned.
            Log.d("KiO", "could not load JSON newsfeed", ex);
        }
        return newsList;

    }

}
