/*
 * Performs one HTTP request with HttpURLConnection. The constructor stores the request
 * description, encodes form parameters, opens and configures the connection and adds a bearer
 * token. connect or connectBinary then sends any form data or body, follows redirects and returns
 * the response as text or bytes. Statuses outside the success and redirect sets become a
 * JalmevelException carrying the error body. A redirect rebuilds the connection from the stored
 * request description. While text is read, progress goes to a weakly held listener as a percentage
 * of the content length.
 */
package com.jalmevel.android.common.http;

import android.util.Log;

import com.jalmevel.android.common.exception.JalmevelException;
import com.jalmevel.android.common.util.Is;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class BaseHttpConnection implements HttpConnection {
    private static final String LOG_TAG = BaseHttpConnection.class.getSimpleName();

    /**
     * Added per line read to count the terminator that readLine strips, assuming CRLF endings.
     */
    private static final int CARRIAGE_RETURN_AND_LINEFEED = 2;

    /**
     * Checked after each increment, so four redirects are followed and the fifth ends the chain
     * with a null stream.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Any status outside these two sets is turned into a JalmevelException.
     */
    private static final Set<Integer> SUCCESS_HTTP_CODES = new HashSet<Integer>(){{ add(HttpURLConnection.HTTP_OK); add(HttpURLConnection.HTTP_CREATED); add(HttpURLConnection.HTTP_NO_CONTENT);}};
    private static final Set<Integer> REDIRECT_HTTP_CODES = new HashSet<Integer>(){{add(HttpURLConnection.HTTP_MOVED_PERM); add(HttpURLConnection.HTTP_MOVED_TEMP);}};

    /**
     * Counts redirects followed by this object; it starts at zero and only grows.
     */
    private int currentRedirectsCount;

    private URL url;
    private Map<String, String> urlParameters;
    private Map<String, String> headers;
    /**
     * Encoded once in the constructor so prepareConnection can set Content-Length and a redirect
     * can send the same bytes again.
     */
    private byte[] formData;
    private String body;
    private WeakReference<HttpRequestProgressListener> progressListenerReference;

    private HttpMethod method;

    private int timeoutMillisecondsWaitForResponse;
    private int timeoutMillisecondsEstablishConnection;

    private String encoding;

    /**
     * Replaced by prepareConnection on each redirect, so getUrl reports the last URL opened.
     */
    private HttpURLConnection connection;


    public BaseHttpConnection(int timeoutMillisecondsWaitForResponse,
                          int timeoutMillisecondsEstablishConnection,
                          String encoding,
                          HttpMethod httpMethod,
                          URL url,
                          Map<String, String> urlParameters,
                          Map<String, String> formParameters,
                          HttpRequestProgressListener listener,
                          Map<String, String> headers) throws IOException {
        this(timeoutMillisecondsWaitForResponse, timeoutMillisecondsEstablishConnection, encoding, httpMethod, url, urlParameters, formParameters, listener, null, headers);
    }

    public BaseHttpConnection(int timeoutMillisecondsWaitForResponse,
                              int timeoutMillisecondsEstablishConnection,
                              String encoding,
                              HttpMethod httpMethod,
                              URL url,
                              Map<String, String> urlParameters,
                              Map<String, String> formParameters,
                              HttpRequestProgressListener listener,
                              String accessToken,
                              Map<String, String> headers
    ) throws IOException {
        this(timeoutMillisecondsWaitForResponse, timeoutMillisecondsEstablishConnection, encoding, httpMethod, url, urlParameters, formParameters, listener, accessToken, headers, null);
    }

    /**
     * Order matters: formData and body must be set before prepareConnection, which reads them to
     * decide on output mode and Content-Length, and the Authorization header can only be added
     * once the connection exists.
     */
    public BaseHttpConnection(int timeoutMillisecondsWaitForResponse,
                          int timeoutMillisecondsEstablishConnection,
                          String encoding,
                          HttpMethod httpMethod,
                          URL url,
                          Map<String, String> urlParameters,
                          Map<String, String> formParameters,
                          HttpRequestProgressListener listener,
                          String accessToken,
                          Map<String, String> headers,
                          String body
    )
            throws IOException {
        this.timeoutMillisecondsWaitForResponse = timeoutMillisecondsWaitForResponse;
        this.timeoutMillisecondsEstablishConnection = timeoutMillisecondsEstablishConnection;
        this.encoding = encoding;
        method = httpMethod;
        this.url = url;
        this.urlParameters = urlParameters;
        progressListenerReference = new WeakReference<HttpRequestProgressListener>(listener);
        this.headers = headers;
        // An empty or null map leaves formData null, so getInputStream writes no form data.
        this.formData = Is.empty(formParameters) ? null : parametersToBytes(formParameters);
        this.body = body;

        prepareConnection();

        if (!Is.empty(accessToken)) {
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
    }

    @Override
    public String connect() throws Exception {
        InputStream inputStream = getInputStream();
        // Each line of the returned text ends in "\n".
        return readInputStreamAsString(inputStream);
    }

    @Override
    public byte[] connectBinary() throws Exception {
        InputStream inputStream = getInputStream();
        return readInputStreamAsBytes(inputStream);
    }

    @Override
    public URL getUrl() {
        // After redirects this is the final URL, not the one first passed in.
        return connection.getURL();
    }

    /**
     * Builds key=value pairs joined by "&", encoding only the values; keys are used as given and a
     * null or empty value gives "key=". E.g. {q: "a b"} with UTF-8 appends "?q=a+b". On an
     * encoding or URL error the stack trace is printed and the original URL is returned.
     */
    protected URL addParametersToUrl(URL url, Map<String, String> parameters, String encoding) {
        if (!Is.empty(parameters)) {
            try {
                String joinedParameters = "";

                for (String key : parameters.keySet()) {
                    String parameterValue = parameters.get(key);
                    joinedParameters += (!Is.empty(joinedParameters) ? "&" : "") + key + "=";
                    joinedParameters += Is.empty(parameterValue) ? "" : URLEncoder.encode(parameterValue, encoding);
                }

                if (!Is.empty(joinedParameters)) {
                    joinedParameters = url.toExternalForm() + "?" + joinedParameters;
                    url = new URL(joinedParameters);
                }

            } catch (UnsupportedEncodingException | MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Unlike addParametersToUrl, keys are encoded too; e.g. {a: "x&y", b: null} gives a=x%26y and
     * b= joined by "&" in the map's iteration order, as bytes in the configured encoding.
     */
    protected byte[] parametersToBytes(Map<String, String> parameters) throws UnsupportedEncodingException {
        String joinedParameters = "";
        boolean firstParameter = true;
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (firstParameter) {
                firstParameter = false;
            } else {
                joinedParameters += "&";
            }

            joinedParameters += URLEncoder.encode(entry.getKey(), encoding);
            joinedParameters += "=";

            String parameterValue = entry.getValue();

            joinedParameters += Is.empty(parameterValue) ? "" : URLEncoder.encode(entry.getValue(), encoding);
        }

        return joinedParameters.getBytes(encoding);
    }

    private InputStream getInputStream() throws Exception {
        // Form data takes precedence over a body, and only one of them is written; both are
        // written before getResponseCode, which sends the request.
        if (!Is.empty(formData)) {
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write(formData);
            outputStream.close();
        } else if (!Is.empty(body)) {
            OutputStreamWriter outputStream = new OutputStreamWriter(connection.getOutputStream());
            outputStream.write(body);
            outputStream.close();
        }

        int responseCode = connection.getResponseCode();
        InputStream inputStream = null;

        // Follows the Location header: prepareConnection reopens against the new URL with the
        // stored parameters and headers, and the recursive call writes any form data again.
        if (REDIRECT_HTTP_CODES.contains(responseCode)){
            String location = connection.getHeaderField("Location");
            url = new URL(location);
            prepareConnection();
            currentRedirectsCount ++;
            if (currentRedirectsCount < MAX_REDIRECTS) {
                return getInputStream();
            } else {
                return null;
            }
        } else if (SUCCESS_HTTP_CODES.contains(responseCode)) {
            inputStream = connection.getInputStream();
        } else {
            Log.e(LOG_TAG, "Server error: " + responseCode + ", request url: " + url);
            // A 404 gets a fixed body, in the single-quoted form org.json accepts, instead of the
            // server's, so the exception still carries a parsable message.
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new JalmevelException("{'code':0,'message':'(" + HttpURLConnection.HTTP_NOT_FOUND +
                        ") Url not found.'}", responseCode);
            } else {
                inputStream = connection.getErrorStream();
                // If IOException it will be thrown from here. An error without a body has no stream.
                throw new JalmevelException(inputStream == null ? null : readInputStreamAsString(inputStream), responseCode);
            }
        }
        return inputStream;
    }

    private String readInputStreamAsString(InputStream inputStream) throws IOException {
        int countProcessedBytes = 0;
        // Progress is measured against the Content-Length header.
        int totalBytes = connection.getContentLength();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
		HttpRequestProgressListener progressListener;
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line).append("\n");
            progressListener = progressListenerReference.get();
            if (progressListener != null) {
                countProcessedBytes += line.getBytes(encoding).length;
                // There were CR/LF added (splitting response to lines was done):
                countProcessedBytes += CARRIAGE_RETURN_AND_LINEFEED;
                // Long arithmetic keeps the multiplication from overflowing before the division;
                // e.g. 300 bytes read of 1200 gives 25.
                progressListener.onProgressCalculated((int) (countProcessedBytes * 100L / totalBytes));
            }
        }
        bufferedReader.close();
        return stringBuilder.toString();
    }

    /**
     * Reads in 4096-byte chunks until end of stream, closing the stream whether or not reading
     * fails and ignoring errors from close.
     */
    private byte[] readInputStreamAsBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[4096];
            int nbRead;
            while ((nbRead = inputStream.read(buffer)) > 0) {
                baos.write(buffer, 0, nbRead);
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {

                }
            }
        }

        return baos.toByteArray();
    }

    /**
     * Always opens a fresh connection from the stored url with urlParameters appended, then sets
     * timeouts, method and default headers. Caller headers come last, so they can override the
     * defaults. Output is enabled only for non-GET requests that have form data or a body, and
     * Content-Length is set only for form data.
     */
    private void prepareConnection() throws IOException {
        connection = (HttpURLConnection) addParametersToUrl(url, urlParameters, encoding).openConnection();
        connection.setReadTimeout(timeoutMillisecondsWaitForResponse);
        connection.setConnectTimeout(timeoutMillisecondsEstablishConnection);
        connection.setRequestMethod(method.toString());
        connection.setRequestProperty("Connection", "keep-alive");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Accept", "application/json");

        connection.setDoInput(true);

        if (method != HttpMethod.GET && !Is.empty(formData)) {
            connection.setRequestProperty("Content-Length", formData.length + "");
            connection.setDoOutput(true);
        } else if (method != HttpMethod.GET && !Is.empty(body)) {
            connection.setDoOutput(true);
        }

        if (headers != null) {
            for (String headerName : headers.keySet()) {
                connection.setRequestProperty(headerName, headers.get(headerName));
            }
        }
    }
}
