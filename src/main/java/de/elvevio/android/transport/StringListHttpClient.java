/*
 * Calls a server function by POSTing form fields to one base URL: the function name as "f" plus
 * the given parameters. It returns the response body as a list of text lines. Any failure,
 * including a non-200 status, is logged and rethrown as ConnectivityException with the message. A
 * Timestamp response header is forwarded to GameState on each successful call. The single-result
 * variants return the first line; the timeout variant swaps the shared timeout field for one call.
 */
package de.elvevio.android.transport;

import android.util.Log;

import de.elvevio.android.kickitout.game.GameState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class StringListHttpClient {
	private final static String USERAGENT = "KiOCsvClient";

	private String charset = "UTF-8";
	private String baseUrl;
	/**
	 * Milliseconds, used for both the connect and the socket read timeout of each request; 30 s by
	 * default.
	 */
	private int connection_Timeout = 30000;

	public StringListHttpClient(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * Reads until end of stream and keeps lines without their terminators; an empty reader gives
	 * an empty list, and the reader is not closed here.
	 */
	public static List<String> readLines(Reader reader) throws IOException {
		BufferedReader in = new BufferedReader(reader, 2000);
		List<String> list = new ArrayList<String>();
		String line = in.readLine();
		while (line != null) {
			list.add(line);
			line = in.readLine();
		}
		return list;
	}

	public String callSingleResult(String functionName,
			Map<String, String> params) throws ConnectivityException {
		List<String> resultLines = callMultiResult(functionName, params);
		// The literal text "null", not a Java null, marks an empty body.
		if (resultLines.size() == 0)
			return "null";
		else
			return resultLines.get(0);
	}

	public String callSingleResultWithTimeout(String functionName, Map<String, String> params, int ticks) throws ConnectivityException {
		int tmp = connection_Timeout;
		// ticks is in milliseconds like the field it replaces, and finally restores the old value
		// even when the call throws.
		connection_Timeout = ticks;
		List<String> resultLines;
		try {
			resultLines = callMultiResult(functionName, params);
		} finally {
			connection_Timeout = tmp;
		}
		if (resultLines.size() == 0)
			return "null";
		else
			return resultLines.get(0);
		
	}
	
	/**
	 * post a query and result must be string with csv items
	 */
	public List<String> callMultiResult(String functionName,
			Map<String, String> params) throws ConnectivityException {

		List<String> resultLines = new ArrayList<String>();
		HttpPost post = null;
		
		long tick = System.currentTimeMillis();

		try {
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, this.connection_Timeout);
			HttpConnectionParams.setSoTimeout(httpParams, this.connection_Timeout);
			HttpClient client = new DefaultHttpClient(httpParams);
			
			// A malformed base URL makes new URI throw, which surfaces as ConnectivityException
			// like any other error.
			post = new HttpPost(new URI(baseUrl));
			post.addHeader("User-Agent", USERAGENT);
			// add POST parameters
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// "f" is added first; a params key "f" adds a second field rather than replacing it.
			parameters.add(new BasicNameValuePair("f", functionName));
			for (String key : params.keySet()) {
				parameters.add(new BasicNameValuePair(key, params.get(key)));
			}
			UrlEncodedFormEntity uef = new UrlEncodedFormEntity(parameters);
			post.setEntity(uef);

			// execute request
			HttpResponse response = client.execute(post);
			int resultCode = response.getStatusLine().getStatusCode();
			// Any status but 200, including other 2xx codes, is treated as failure and goes
			// through the same catch.
			if (resultCode != 200) {
				Log.e("KiO", "resultCode: " + resultCode);
				throw new Exception("HTTP status code: " + resultCode);
			}
			
			Header serverTimstampHeader = response.getFirstHeader("Timestamp");
			if (serverTimstampHeader != null) {
				// A non-numeric header value throws NumberFormatException, which aborts the call
				// as a ConnectivityException even though the status was 200.
				GameState.getInstance().notifyServerTimestamp(Long.parseLong(serverTimstampHeader.getValue()));				
			}

			HttpEntity entity = response.getEntity();
			// No entity leaves the result list empty, which the single-result methods turn into
			// "null".
			if (entity != null) {
				InputStream instream = entity.getContent();

				resultLines = readLines(new InputStreamReader(instream, charset));
			}
			
			// Abort releases the connection once the lines are read; the finally block aborts
			// again, which covers the error path.
			post.abort();
			
		} catch (Exception e) {
			Log.e("KiO", "exception during query to " + baseUrl + ": "
					+ e.getLocalizedMessage(), e);
			throw new ConnectivityException("httpclient exception: "
					+ e.getMessage());
		} finally {
			if (post != null) {
				post.abort();
			}
		}

		long tock = System.currentTimeMillis();
		// Timing is logged only for calls that succeed, since failures throw before this point.
		Log.d("KiOTiming", "call to "+functionName+" took "+(tock-tick)+"ms");
		
		return resultLines;
	}

	/**
	 * Wraps the https scheme's hostname verifier in MyVerifier only once; if it is already
	 * wrapped, the client is returned unchanged. The cast expects the https scheme to use an
	 * SSLSocketFactory.
	 */
	public DefaultHttpClient getTolerantClient(HttpParams params) {
		DefaultHttpClient client = new DefaultHttpClient(params);
		SSLSocketFactory sslFactory = (SSLSocketFactory) client
				.getConnectionManager().getSchemeRegistry().getScheme("https")
				.getSocketFactory();
		X509HostnameVerifier hostnameVerifier = sslFactory
				.getHostnameVerifier();
		if (hostnameVerifier instanceof MyVerifier) {
			return client;
		}
		sslFactory.setHostnameVerifier(new MyVerifier(hostnameVerifier));
		return client;
	}

	/**
	 * Delegates to the wrapped verifier and rethrows its failure unless the domain check below
	 * passes.
	 */
	class MyVerifier extends AbstractVerifier {

		private final X509HostnameVerifier delegate;

		public MyVerifier(X509HostnameVerifier delegate) {
			this.delegate = delegate;
		}

		@Override
		public void verify(String host, String[] cns, String[] subjectAlts)
				throws SSLException {
			try {
				delegate.verify(host, cns, subjectAlts);
			} catch (SSLException e) {
				// accept the certificate anyway if the host and one of its common names belong to the game server domain
				String h = host.toLowerCase(java.util.Locale.US);
				// Matching is by the exact name or a "." suffix, so a host such as
				// xgame-server.example is not in the domain.
				boolean hostInDomain = h.equals("game-server.example") || h.endsWith(".game-server.example");
				boolean ok = false;
				// The loop does not stop at a match, and ok only records whether any common name
				// matched; an empty cns leaves ok false and rethrows the original exception.
				for (String cn : cns) {
					if (hostInDomain && (cn.equalsIgnoreCase("game-server.example")
							|| cn.toLowerCase(java.util.Locale.US).endsWith(".game-server.example"))) {
						ok = true;
					}
				}
				if (!ok) {
					throw e;
				}
			}
		}
	};

}
