/*
 * Posts a form-encoded name/value list to a URL in the background and reads the whole reply as
 * text. It strips every '&' and, if removeDoctype is set, the DOCTYPE declaration, then parses the
 * text with Simple XML into genericClass. The parsed object, or null if any step threw, is handed
 * to the listener in onPostExecute. wasSuccess records whether a failure occurred, and the static
 * getQuery builds the request body.
 */
package com.gp.CleverbotWebAPI;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Http POST request client. Posts the given form parameters to a URL and parses the XML reply into the given class.
 *
 * @param <ResponseBody> the class the XML reply is parsed into
 */
public class HttpPostAsync<ResponseBody> extends AsyncTask<List<NameValuePair>, Void, ResponseBody> {
	URL url;
	/**
	 * Cleared on any exception in doInBackground; only the setter turns it back on.
	 */
	boolean wasSuccess = true;
	Class<ResponseBody> genericClass;
	HttpPostResponseListener<ResponseBody> callbackListener;
	boolean removeDoctype; // whether the DOCTYPE declaration is removed from the reply before parsing

	public HttpPostAsync(URL url, HttpPostResponseListener<ResponseBody> callbackListener, Class<ResponseBody> genericClass, boolean removeDoctype) {
		this.url = url;
		this.genericClass = genericClass;
		this.callbackListener = callbackListener;
		this.removeDoctype = removeDoctype;
	}

	@Override
	protected ResponseBody doInBackground(List<NameValuePair>... params) {
		// Only the first parameter list passed to execute is posted.
		List<NameValuePair> body = params[0];
		ResponseBody returnClass = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			String query = getQuery(body);
			writer.write(query);
			// Closing the writer flushes the form body before getInputStream sends the request and
			// waits for the reply.
			writer.close();
			os.close();
			InputStream connInputStream = conn.getInputStream();

			String streamAsString = readStream(connInputStream);
			streamAsString = removeAllAmpersands(streamAsString); // strip '&' characters before parsing
			Log.w("response from cleverbot", streamAsString);
			if (removeDoctype)
				streamAsString = removeDoctype(streamAsString);
			Serializer serializer = new Persister();
			returnClass = serializer.read(genericClass, streamAsString);
		} catch (Exception ioEx) {
			// Any exception from connecting through parsing lands here and leaves the result null
			// for the listener.
			wasSuccess = false;
			Log.d("Failed", "Exception!", ioEx);
		}
		return returnClass;
	}

	/**
	 * Copies every character except '&', so "a&b" becomes "ab".
	 */
	private String removeAllAmpersands(String streamAsString) {
		String rtnString = "";
		char[] asChars = streamAsString.toCharArray();
		for (char c : asChars) {
			if (c != '&') {
				rtnString += c;
			}
		}
		return rtnString;
	}

	/**
	 * Cuts from the first "<!DOCTYPE" through the next '>', so "<?xml?><!DOCTYPE x><r/>" becomes
	 * "<?xml?><r/>".
	 */
	private String removeDoctype(String xml) {
		if (xml.contains("<!DOCTYPE")) {
			int doctypeIndex = xml.indexOf("<!DOCTYPE");
			String start = xml.substring(0, doctypeIndex);
			String end = xml.substring(doctypeIndex);
			end = end.substring(end.indexOf(">") + 1);
			xml = start + end;
		}
		return xml;
	}

	/**
	 * readLine drops line breaks, so lines are joined without separators. On an IOException the
	 * result is the empty string, not the partial text.
	 */
	private String readStream(InputStream in) {
		StringBuffer outString = new StringBuffer();
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String s = "";
		try {
			for (String read = br.readLine(); read != null; read = br.readLine()) {
				outString.append(read);
			}
			s = outString.toString();
		} catch (IOException e) {
		}

		return s;
	}

	@Override
	protected void onPostExecute(ResponseBody body) {
		// Runs after doInBackground and forwards its result, which is null on failure.
		callbackListener.Response(body);
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public boolean isWasSuccess() {
		return wasSuccess;
	}

	public void setWasSuccess(boolean wasSuccess) {
		this.wasSuccess = wasSuccess;
	}

	public boolean isRemoveDoctype() {
		return removeDoctype;
	}

	/**
	 * Joins URL-encoded UTF-8 name=value pairs with '&', and null values become empty: [(a,"x
	 * y"),(b,null)] gives "a=x+y&b=".
	 */
	static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (NameValuePair pair : params) {
			if (first)
				first = false;
			else
				result.append("&");
			result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
		}
		return result.toString();
	}

	/**
	 * HttpPOSTResponse listener
	 *
	 * @param <ResponseType>
	 */
	public static interface HttpPostResponseListener<ResponseType> {
		/**
		 * Method that is executed when this request is finished.
		 * 
		 * @param body
		 *            - The parsed response, or null if the request failed.
		 */
		void Response(ResponseType body);
	}

}
