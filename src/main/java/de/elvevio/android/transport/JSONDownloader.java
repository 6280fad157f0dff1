/*
 * Sends a form POST or a query-string GET with short timeouts, reads the whole response body as
 * UTF-8 text and parses it as a JSON array. Failures are logged and turned into a null return
 * instead of an exception: connection errors, unreadable bodies and non-array JSON all yield null.
 */
package de.elvevio.android.transport;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;

public class JSONDownloader {

	private static final String LOG_TAG = "JSONDownloader";

	public JSONArray makeHttpRequest(String url, String method,
			List<NameValuePair> params) throws IOException {

		InputStream is = null;
		String json;
		JSONArray jArr;

		 // Making HTTP request
	    try {
	    	BasicHttpParams httpParams = new BasicHttpParams();
	    	HttpConnectionParams.setConnectionTimeout(httpParams, 2500);
	    	// Both limits are in milliseconds: 2500 ms to connect and 2500 ms of silence between
	    	// reads.
	    	HttpConnectionParams.setSoTimeout(httpParams, 2500);
	    	
	        // The method must be exactly "POST" or "GET"; anything else leaves is null, which
	        // fails in the read step, sets json to "" and makes the parse return null.
	        if("POST".equals(method)){
	            DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
	            HttpPost httppost = new HttpPost(url);
	            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params);
	            httppost.setEntity(ent);
	            HttpResponse httpResponse = httpclient.execute(httppost);
	            HttpEntity httpEntity = httpResponse.getEntity();
	            is = httpEntity.getContent();        
	            
	        }else if("GET".equals(method)){	            
	            DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
	            
	            String paramString = URLEncodedUtils.format(params, "utf-8");
	            // An empty list adds no "?"; params a=1 and b="x y" give url?a=1&b=x+y.
	            if (!params.isEmpty())
	            	url += "?" + paramString;
	            Log.i(LOG_TAG, "json request url: "+url);
	            	
	            HttpGet httpget = new HttpGet(url);
	            HttpResponse httpResponse = httpclient.execute(httpget);
	            HttpEntity httpEntity = httpResponse.getEntity();
	            is = httpEntity.getContent();    
	           
	        }           

	    } catch (Exception e) {
	        Log.w(LOG_TAG, "connection error", e);
	        return null;
	    }

        try {
            // readLine drops the original line endings, so each line gets "\n" appended, which
            // JSON parsing ignores.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();

            json = sb.toString();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error converting result " + e.toString());
            json = "";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Error closing stream", e);
                }
            }
        }

        // try parse the string to a JSON object
        try {
            // Only a top-level array is accepted; an object body such as {"a":1} throws
            // JSONException here.
            jArr = new JSONArray(json);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error parsing data " + e.toString());
            return null;
        }

        // return JSONArray
        return jArr;
	}

}
