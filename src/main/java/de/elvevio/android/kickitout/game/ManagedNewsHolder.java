/*
 * Fetches the start-screen news from the game webservice as JSON and turns the block for the
 * device language into a ManagedNews, cached for five minutes. The request asks for getLatestNews
 * in JSON form with the news included. The first array element's "news" object is expected to hold
 * one object per language code.
 */
package de.elvevio.android.kickitout.game;

import de.elvevio.android.kickitout.KickItOutApplication;
import de.elvevio.android.kickitout.model.ManagedNews;
import de.elvevio.android.kickitout.webservice.BaseCsvWebservice;
import de.elvevio.android.transport.ConnectivityException;
import de.elvevio.android.transport.JSONDownloader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/** keeps the news on the start screen */
public class ManagedNewsHolder extends CacheableObjectHolder<ManagedNews> {
    protected static ManagedNewsHolder instance;

    /** singleton */
    public static ManagedNewsHolder getInstance() {
        if (instance == null) {
            instance = new ManagedNewsHolder();
        }
        return instance;
    }

    @Override
    protected ManagedNews fetchObject() throws ConnectivityException {
        JSONDownloader downloader = new JSONDownloader();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("f", "getLatestNews"));
        params.add(new BasicNameValuePair("json", "1"));
        params.add(new BasicNameValuePair("news", "1"));

        // Any exception in the block below ends in the catch, and the method returns null instead
        // of throwing ConnectivityException. This covers a null response, a missing "news" object
        // and no entry for the current language.
        JSONArray arr = null;
        try {
            arr = downloader.makeHttpRequest(BaseCsvWebservice.ACTUAL_URL, "GET", params);
            if (arr.length() > 0) {
                JSONObject news = arr.getJSONObject(0);
                news = news.optJSONObject("news");

                String lang;
                lang = KickItOutApplication.getInstance().getResources().getConfiguration().locale.getLanguage();
                // Keyed by the locale's lowercase language code, e.g. "de". getJSONObject throws
                // when that key is absent.
                news = news.getJSONObject(lang);
                // optString yields an empty string for each missing field.
                return new ManagedNews(news.optString("special"), news.optString("img"), news.optString("banner"));
            }
        } catch (Exception ex) {
        }
        // Also reached when the response array is empty.
        return null;
    }

    @Override
    protected int getTtlSec() {
        return 60 * 5; // valid for five minutes
    }

}
