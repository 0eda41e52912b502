/*
 * Sends HTTP GET, DELETE and POST requests with Apache HttpClient and returns the raw response
 * bytes, either blocking the caller or through an IWebserviceCallback. Each blocking overload
 * builds a request and calls doRequest directly. Each asynchronous overload builds the request,
 * hands it to a new WebserviceAsyncTask and returns that task; the task runs doRequest on a
 * background thread and reports the bytes or the exception to the callback on the main thread.
 * doRequest checks connectivity, creates a fresh client with method-dependent timeouts, adds a
 * Basic Authorization header when asked, and turns failures into WebServiceException or
 * ConnectException. Overloads without an addAuthHeader argument pass true.
 */
package com.jalvito.util;

import android.os.AsyncTask;

import com.jalvito.App;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Holds only static members, so no instance state is shared between calls; each request gets its
 * own client and, for asynchronous calls, its own task.
 */
public class WebServiceClient {

    /**
     * You can pass this callback to the asynchronous doGet, doDelete and doPost methods. The result/error is returned through onResponseReceived() and onError() methods
     * respectively.
     */
    public interface IWebserviceCallback {

        /**
         * Called when webservice has responded and response is avaialable.
         *
         * @param responseBody bytes returned by webservice.
         */
        public void onResponseReceived(byte[] responseBody);

        /**
         * Called when any error occurs.
         *
         * @param exception exception that occurs.
         */
        public void onError(Exception exception);

    }

    /**
     * Exception thrown on unsuccessful request. Asynchronous requests pass it to onError().
     */
    public static class WebServiceException extends Exception {

        /**
         * Within this class it is true only when checkError builds the exception from a response
         * body; transport, status and encoding failures wrapped elsewhere here pass false.
         */
        private final boolean serverError;

        /**
         * Creates a web service exception.
         *
         * @param message     error message.
         * @param serverError whether the server returned an error response.
         */
        public WebServiceException(String message, boolean serverError) {
            super(message);
            this.serverError = serverError;
        }

        /**
         * Creates a web service exception.
         *
         * @param exception   exception to be wrapped.
         * @param serverError whether the server returned an error response.
         */
        public WebServiceException(Throwable exception, boolean serverError) {
            super(exception);
            this.serverError = serverError;
        }

        /**
         * Creates a web service exception.
         *
         * @param message     error message.
         * @param exception   exception to be wrapped.
         * @param serverError whether the server returned an error response.
         */
        public WebServiceException(String message, Throwable exception, boolean serverError) {
            super(message, exception);
            this.serverError = serverError;
        }

        /**
         * Whether the server returned an error response.
         *
         * @return true if the server returned an error response.
         */
        public boolean isServerError() {
            return serverError;
        }

    }

    /**
     * Each task carries exactly one request and one callback; an AsyncTask can be executed only
     * once, so every asynchronous call in this class creates a new one.
     */
    private static class WebserviceAsyncTask extends AsyncTask<HttpUriRequest, Void, byte[]> {

        /**
         * Written on the background thread in doInBackground and read in onPostExecute on the main
         * thread; null means the request succeeded.
         */
        private Exception exception;

        /**
         * Kept so that onCancelled can abort the in-flight request; it stays null if the task is
         * cancelled before doInBackground starts.
         */
        private HttpUriRequest request;

        private final IWebserviceCallback callback;

        private final boolean addAuthHeader;

        public WebserviceAsyncTask(IWebserviceCallback callback, boolean addAuthHeader) {
            this.callback = callback;
            this.addAuthHeader = addAuthHeader;
        }

        @Override
        protected byte[] doInBackground(HttpUriRequest... params) {
            // Only the first request is used; every execute call in this class passes exactly one.
            request = params[0];
            byte[] result=null;
            // Any exception, including runtime ones, is caught and stored so that nothing escapes
            // the background thread; result then stays null and the callback receives the stored
            // exception instead.
            try {
                result = doRequest(request,addAuthHeader);
            } catch (Exception e) {
                exception = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(byte[] result) {
            // A cancelled task delivers nothing, so the callback sees neither a result nor an
            // error after cancel().
            if (!isCancelled()) {
                super.onPostExecute(result);
                if (exception == null) {
                    callback.onResponseReceived(result);
                } else {
                    callback.onError(exception);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Aborting makes a blocked client.execute in the background fail, which doRequest
            // wraps and doInBackground stores; because the task is cancelled, that error is not
            // delivered to the callback.
            if (request != null) {
                request.abort();
            }
        }

    }

    /**
     * The returned task lets the caller cancel the request, which aborts the HTTP call through
     * onCancelled.
     */
    public static AsyncTask<?, ?, ?> doGet(String urlWithParams, IWebserviceCallback callback,boolean addAuthHeader) {
        HttpGet request = new HttpGet(urlWithParams);
        WebserviceAsyncTask task = new WebserviceAsyncTask(callback,addAuthHeader);
        task.execute(request);
        return task;
    }
    public static AsyncTask<?, ?, ?> doDelete(String urlWithParams, IWebserviceCallback callback,boolean addAuthHeader) {
        HttpDelete request = new HttpDelete(urlWithParams);
        WebserviceAsyncTask task = new WebserviceAsyncTask(callback,addAuthHeader);
        task.execute(request);
        return task;
    }
    /**
     * The two-argument asynchronous GET and DELETE forms always send the Authorization header.
     */
    public static AsyncTask<?, ?, ?> doGet(String urlWithParams, IWebserviceCallback callback) {
        return doGet(urlWithParams, callback,true);
    }
    public static AsyncTask<?, ?, ?> doDelete(String urlWithParams, IWebserviceCallback callback) {
        return doDelete(urlWithParams, callback,true);
    }
    /**
     * Blocks the calling thread until the whole response body is read or an exception is thrown.
     */
    public static byte[] doGet(String urlWithParams,boolean addAuthHeader) throws WebServiceException, ConnectException {
        HttpGet request = new HttpGet(urlWithParams);
        return doRequest(request,addAuthHeader);
    }

    public static byte[] doGet(String urlWithParams) throws WebServiceException, ConnectException {
        return doGet(urlWithParams,true);
    }

    public static AsyncTask<?, ?, ?> doPost(String urlWithParams, Map<String, String> postParams, IWebserviceCallback callback,boolean addAuthHeader) {
        HttpPost request = new HttpPost(urlWithParams);
        try {
            // The map becomes an application/x-www-form-urlencoded UTF-8 body in the map's
            // iteration order; for example, {"q": "a b"} is sent as q=a+b.
            request.setEntity(new UrlEncodedFormEntity(preparePostParams(postParams), HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            callback.onError(e);
        }
        WebserviceAsyncTask task = new WebserviceAsyncTask(callback,addAuthHeader);
        task.execute(request);
        return task;
    }

    /**
     * Sends a multipart body: each parameter as a UTF-8 text part and the file under "media_body".
     * A null filename is passed to callback.onError; then no request is sent and null is returned.
     */
    public static AsyncTask<?, ?, ?> doPost(String urlWithParams, Map<String, String> postParams, String filename, IWebserviceCallback callback,boolean addAuthHeader) {
        HttpPost request = new HttpPost(urlWithParams);
        MultipartEntity entityM = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            // Every parameter becomes its own UTF-8 text part; postParams must not be null.
            for (HashMap.Entry<String, String> param : postParams.entrySet()) {
                entityM.addPart(param.getKey(),
                        new StringBody(param.getValue(), Charset.forName(HTTP.UTF_8)));
            }
            if (filename == null) {
                // Raising this particular exception routes a null filename into the same catch
                // block as a charset failure, so both reach callback.onError.
                throw new UnsupportedEncodingException("Error in filename");
            }

            // The file's existence is not checked here; FileBody reads it only when the entity is
            // written during execute, so a missing file surfaces later through doRequest and
            // arrives at onError wrapped in a WebServiceException.
            File file = new File(filename);
            entityM.addPart("media_body", new FileBody(file));
            request.setEntity(entityM);
        } catch (UnsupportedEncodingException e) {
            callback.onError(e);
            return null;
        }
        WebserviceAsyncTask task = new WebserviceAsyncTask(callback,addAuthHeader);
        task.execute(request);
        return task;
    }

    public static AsyncTask<?, ?, ?> doPost(String urlWithParams, Map<String, String> postParams, String filename, IWebserviceCallback callback,boolean addAuthHeader,MultipartEntityWithProgress.ProgressListener progressListener) {
        HttpPost request = new HttpPost(urlWithParams);
        // Builds the same parts and field names as the plain multipart overload, but uses
        // MultipartEntityWithProgress built with the given progress listener.
        MultipartEntityWithProgress entityM = new MultipartEntityWithProgress(HttpMultipartMode.BROWSER_COMPATIBLE,progressListener);
        try {
            for (HashMap.Entry<String, String> param : postParams.entrySet()) {
                entityM.addPart(param.getKey(), new StringBody(param.getValue(), Charset.forName(HTTP.UTF_8)));
            }
            if (filename == null) {
                throw new UnsupportedEncodingException("Error in filename");
            }
            File file = new File(filename);
            entityM.addPart("media_body", new FileBody(file));
            request.setEntity(entityM);
        } catch (UnsupportedEncodingException e) {
            callback.onError(e);
            return null;
        }
        WebserviceAsyncTask task = new WebserviceAsyncTask(callback,addAuthHeader);
        task.execute(request);
        return task;
    }

    /**
     * Sends the main file under "media_body" and the thumbnail under "thumb_body"; neither
     * filename is checked for null here.
     */
    public static AsyncTask<?, ?, ?> doPost(String urlWithParams, Map<String, String> postParams, String filename, String thumbfilename, IWebserviceCallback callback,boolean addAuthHeader) {
        HttpPost request = new HttpPost(urlWithParams);
        MultipartEntity entityM = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            for (HashMap.Entry<String, String> param : postParams.entrySet()) {
                entityM.addPart(param.getKey(),
                        new StringBody(param.getValue(), Charset.forName(HTTP.UTF_8)));
            }
            File file = new File(filename);
            File thumbFile = new File(thumbfilename);
            entityM.addPart("media_body", new FileBody(file));
            entityM.addPart("thumb_body", new FileBody(thumbFile));
            request.setEntity(entityM);
        } catch (UnsupportedEncodingException e) {
            callback.onError(e);
        }
        WebserviceAsyncTask task = new WebserviceAsyncTask(callback,addAuthHeader);
        task.execute(request);
        return task;
    }

    public static AsyncTask<?, ?, ?> doPost(String urlWithParams, Map<String, String> postParams, String filename, String thumbfilename, IWebserviceCallback callback,boolean addAuthHeader,MultipartEntityWithProgress.ProgressListener progressListener) {
        HttpPost request = new HttpPost(urlWithParams);
        MultipartEntityWithProgress entityM = new MultipartEntityWithProgress(HttpMultipartMode.BROWSER_COMPATIBLE,progressListener);
        try {
            for (HashMap.Entry<String, String> param : postParams.entrySet()) {
                entityM.addPart(param.getKey(), new StringBody(param.getValue(), Charset.forName(HTTP.UTF_8)));
            }

            File file = new File(filename);
            File thumbFile = new File(thumbfilename);
            entityM.addPart("media_body", new FileBody(file));
            entityM.addPart("thumb_body", new FileBody(thumbFile));
            request.setEntity(entityM);
        } catch (UnsupportedEncodingException e) {
            callback.onError(e);
        }
        WebserviceAsyncTask task = new WebserviceAsyncTask(callback,addAuthHeader);
        task.execute(request);
        return task;
    }

    /**
     * Convenience overloads that forward with addAuthHeader set to true and otherwise keep the
     * arguments unchanged.
     */
    public static AsyncTask<?, ?, ?> doPost(String urlWithParams, Map<String, String> postParams, IWebserviceCallback callback) {
        return  doPost(urlWithParams, postParams, callback,true);
    }

    public static AsyncTask<?, ?, ?> doPost(String urlWithParams, Map<String, String> postParams, String filename, IWebserviceCallback callback) {
        return doPost(urlWithParams, postParams, filename, callback,true);
    }

    public static AsyncTask<?, ?, ?> doPost(String urlWithParams, Map<String, String> postParams, String filename, IWebserviceCallback callback, MultipartEntityWithProgress.ProgressListener progressListener) {
        return doPost(urlWithParams, postParams, filename, callback,true, progressListener);
    }

    public static AsyncTask<?, ?, ?> doPost(String urlWithParams, Map<String, String> postParams, String filename, String thumbfilename, IWebserviceCallback callback) {
        return  doPost(urlWithParams, postParams, filename, thumbfilename, callback,true);
    }

    public static AsyncTask<?, ?, ?> doPost(String urlWithParams, Map<String, String> postParams, String filename, String thumbfilename, IWebserviceCallback callback, MultipartEntityWithProgress.ProgressListener progressListener) {
        return  doPost(urlWithParams, postParams, filename, thumbfilename, callback,true, progressListener);
    }
    /**
     * An encoding failure while building the form body is wrapped with serverError false and never
     * reaches doRequest, so no connection is attempted.
     */
    public static byte[] doPost(String urlWithParams, Map<String, String> postParams,boolean addAuthHeader) throws WebServiceException, ConnectException {
        HttpPost request = new HttpPost(urlWithParams);
        try {
            request.setEntity(new UrlEncodedFormEntity(preparePostParams(postParams), HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            throw new WebServiceException(e, false);
        }
        return doRequest(request,addAuthHeader);
    }

    public static byte[] doPost(String urlWithParams, Map<String, String> postParams) throws WebServiceException, ConnectException {
        return doPost(urlWithParams, postParams,true);
    }

    /**
     * Decodes the bytes as UTF-8; a null array is not accepted.
     */
    public static String convertResponseToString(byte[] response) throws UnsupportedEncodingException {
        return new String(response, HTTP.UTF_8);
    }

    /**
     * Prepares a list of key value pairs used for HTTP POST request.
     *
     * @param postParams key value pairs collection.
     * @return list of key value pairs.
     */
    private static List<NameValuePair> preparePostParams(Map<String, String> postParams) {
        // Pairs keep the map's iteration order; since the source is a Map, each key appears once.
        List<NameValuePair> nvpParams = new ArrayList<NameValuePair>();
        for (HashMap.Entry<String, String> param : postParams.entrySet()) {
            nvpParams.add(new BasicNameValuePair(param.getKey(), param.getValue()));
        }
        return nvpParams;
    }

    /**
     * Prepares Http parameters, such as connection timeout etc.
     */
    private static HttpParams createHttpParams(int millis) {
        // The same millis value bounds connecting, waiting for data and obtaining a pooled
        // connection. For example, 20000 allows up to 20 s for each of these.
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, millis);
        HttpConnectionParams.setSoTimeout(httpParameters, millis);
        ConnManagerParams.setTimeout(httpParameters, millis);
        // Disables Nagle's algorithm so small request packets are sent without waiting to be
        // coalesced.
        HttpConnectionParams.setTcpNoDelay(httpParameters, true);
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
        return httpParameters;
    }

    /**
     * Performs the HTTP request and returns response data as bytes. Method sets basic authentication headers, handles errors,
     * etc.
     *
     * @param request request to perform.
     * @param addAuthHeader whether to add the authorization header.
     * @return response data.
     * @throws WebServiceException when unrecoverable error occurs.
     * @throws ConnectException when there is no connection.
     */
    private static byte[] doRequest(HttpUriRequest request,boolean addAuthHeader) throws WebServiceException, ConnectException {
        // Connectivity is checked before any client is created; in that case a ConnectException is
        // thrown after its stack trace is printed, and it is not wrapped because it is raised
        // outside the try block below.
        if(ConnectionStatus.getConnectionStatus(App.getContext())==ConnectionStatus.NO_CONNECTION){
            try {
                throw new ConnectException("Connection error while performing HTTP request: " + request.getURI());
            } catch (ConnectException e) {
                e.printStackTrace();
                throw e;
            }
        }

        // A new client is created for every request, so connections are not pooled across calls.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams httpParameters=null;
        // POST requests get 40000 ms for each timeout; GET and every other method, such as DELETE,
        // get 20000 ms.
        if(request.getMethod().equalsIgnoreCase("POST")){
            httpParameters = createHttpParams(40000);
        }else if(request.getMethod().equalsIgnoreCase("GET")){
            httpParameters = createHttpParams(20000);
        }else{
            httpParameters = createHttpParams(20000);
        }

        client.setParams(httpParameters);
        // Connections are treated as reusable for 5000 ms whatever the server's keep-alive header
        // says; this only matters within this single client.
        client.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {

                return 5000;
            }
        });
        // The header is added only if the request has no Authorization header yet, so one set by
        // the caller wins.
        if(addAuthHeader)
        addAuthHeaderIfNeeded(request);
        LogUtil.logD("REQUEST: " + request.getURI());
        try {
            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();

            // Both 200 and 500 bodies are read and returned; any other status becomes an
            // IOException that the generic catch wraps with serverError false, for example 404
            // gives a WebServiceException whose cause reads "Error 404 while performing HTTP
            // request: ...".
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream inputStream = null;
                    try {
                        inputStream = entity.getContent();
                        byte[] bytes = IOUtil.readBytes(inputStream);
                        // The body is read in full before the check, so checkError can decode it
                        // without touching the stream again.
                        checkError(response,bytes);
                        return bytes;
                    } finally {
                        // Runs even if reading or checkError throws, closing the stream and
                        // consuming the entity so the connection is released.
                        IOUtil.close(inputStream);
                        entity.consumeContent();
                    }
                } else {
                    throw new IOException("HTTP response entity is null");
                }
            } else {
                throw new IOException("Error " + statusCode + " while performing HTTP request: " + request.getURI());
            }
        } catch (WebServiceException e) {
            request.abort();
            LogUtil.logE("Error while performing HTTP request: " + request.getURI(),e);
            throw e;
        } catch (Exception e) {
            request.abort();
            LogUtil.logE("Error while performing HTTP request: " + request.getURI(),e);
            throw new WebServiceException(e, false);
        }
    }

    /**
     * If there is no authorization header present, we add basic authorization header to the request.
     *
     * @param request request.
     */
    private static void addAuthHeaderIfNeeded(HttpUriRequest request) {
        // Only an absent header triggers the add; the stored "USER_TOKEN" preference is appended
        // verbatim after "Basic ".
        if (request.getHeaders("Authorization").length == 0) {
            request.addHeader("Authorization", "Basic " + PreferencesUtil.getString("USER_TOKEN"));
        }
    }

    /**
     * Checks if server returned error response and if so, throws WebServiceException.
     *
     * @param response response from server.
     * @param body existing response body.
     * @throws IOException in case the body can't be decoded.
     * @throws WebServiceException if the server returned an error status.
     */
    private static void checkError(HttpResponse response, byte[] body) throws IOException, WebServiceException {
        // Matches any status from 400 upward except 500; for example, 404 throws with the body as
        // message and serverError true, while 500 does not throw.
        if (response.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST && response.getStatusLine().getStatusCode() != HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            // The exception message is the whole response body decoded as UTF-8.
            String responseText = new String(body,"UTF-8");
                throw new WebServiceException(responseText, true);
        }
    }

}
