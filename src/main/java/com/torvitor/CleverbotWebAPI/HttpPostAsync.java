/*
 * Posts a form-encoded parameter list to a URL on a background thread, reads the reply as text,
 * strips every ampersand and optionally the DOCTYPE, and parses the rest into the given class with
 * Simple XML. The result, or null when any step throws, is handed to the listener in
 * onPostExecute, which AsyncTask runs on the main thread. The URL, target class, listener and
 * doctype flag are fixed at construction, and wasSuccess records whether the background step
 * threw.
 */
package com.torvitor.CleverbotWebAPI;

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

public class HttpPostAsync<ResponseBody> extends AsyncTask<List<NameValuePair>, Void, ResponseBody> {
    HttpPostResponseListener<ResponseBody> callbackListener;
    Class<ResponseBody> genericClass;
    boolean removeDoctype;
    URL url;
    boolean wasSuccess = true;

    public interface HttpPostResponseListener<ResponseType> {
        void Response(ResponseType response);
    }

    public HttpPostAsync(URL url, HttpPostResponseListener<ResponseBody> httpPostResponseListener, Class<ResponseBody> genericClass, boolean removeDoctype) {
        this.url = url;
        this.genericClass = genericClass;
        this.callbackListener = httpPostResponseListener;
        this.removeDoctype = removeDoctype;
    }

    @Override
    protected ResponseBody doInBackground(List<NameValuePair>... params) {
        // Only the first list is sent, so execute must be given at least one.
        List<NameValuePair> list = params[0];
        ResponseBody responseBody = null;
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) this.url.openConnection();
            // Timeouts are in milliseconds: ten seconds to read and fifteen to connect.
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            OutputStream outputStream = httpURLConnection.getOutputStream();
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            String query = getQuery(list);
            bufferedWriter.write(query);
            // Closing the writer flushes the body before the response is requested.
            bufferedWriter.close();
            outputStream.close();
            InputStream inputStream = httpURLConnection.getInputStream();
            String xml = removeAllAmpersands(readStream(inputStream));
            Log.w("response from cleverbot", xml);
            if (this.removeDoctype) {
                xml = removeDoctype(xml);
            }
            Serializer serializer = new Persister();
            responseBody = serializer.read(this.genericClass, xml);
        } catch (Exception e) {
            this.wasSuccess = false;
            Log.d("Failed", "Exception!", e);
        }
        return responseBody;
    }

    private String removeAllAmpersands(String str) {
        String result = "";
        // For example, the text a&b&c becomes abc.
        for (char c : str.toCharArray()) {
            if (c != '&') {
                result = result + c;
            }
        }
        return result;
    }

    // Cuts the <!DOCTYPE ...> declaration out of the XML
    private String removeDoctype(String xml) {
        if (!xml.contains("<!DOCTYPE")) {
            return xml;
        }
        int doctypeStart = xml.indexOf("<!DOCTYPE");
        String beforeDoctype = xml.substring(0, doctypeStart);
        String fromDoctype = xml.substring(doctypeStart);
        // Keeps the text before the marker and drops everything up to the first following >; for
        // <?xml?><!DOCTYPE x><a/> the result is <?xml?><a/>.
        return beforeDoctype + fromDoctype.substring(fromDoctype.indexOf(">") + 1);
    }

    private String readStream(InputStream inputStream) {
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String str = "";
        while (true) {
            try {
                String line = bufferedReader.readLine();
                // readLine strips line ends, so the lines are joined with nothing between them.
                if (line == null) {
                    str = stringBuffer.toString();
                    return str;
                }
                stringBuffer.append(line);
            } catch (IOException e) {
                // On a read error str is still empty, so lines already read are dropped and an
                // empty string is returned.
                return str;
            }
        }
    }

    @Override
    protected void onPostExecute(ResponseBody responsebody) {
        this.callbackListener.Response(responsebody);
    }

    public URL getUrl() {
        return this.url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public boolean isWasSuccess() {
        return this.wasSuccess;
    }

    public void setWasSuccess(boolean wasSuccess) {
        this.wasSuccess = wasSuccess;
    }

    public boolean isRemoveDoctype() {
        return this.removeDoctype;
    }

    /**
     * Joins URL-encoded name=value pairs with &, treating a null value as empty; for (a, x y) and
     * (b, null) the result is a=x+y&b=.
     */
    static String getQuery(List<NameValuePair> list) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (NameValuePair nameValuePair : list) {
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(nameValuePair.getName(), "UTF-8"));
            sb.append("=");
            String value = "";
            if (nameValuePair.getValue() != null) {
                value = nameValuePair.getValue();
            }
            sb.append(URLEncoder.encode(value, "UTF-8"));
        }
        return sb.toString();
    }
}
