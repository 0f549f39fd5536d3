/*
 * Implements each API call by asking BaseApiConnectionHelper for a prepared HttpConnection and
 * running it in an AsyncTask. On completion the response text goes to
 * BaseJalmevelServerApiResponseResolver and the parsed value to the success listener. The fetch
 * calls build anonymous HttpAsyncTask subclasses that hold the success listener only weakly, so a
 * listener that has been garbage collected is skipped silently. Sign-out goes through
 * executeVoidResultTask, which ignores the body. Errors while building the connection happen
 * before any task starts and so propagate to the caller.
 */
package com.jalmevel.android.common.http;

import com.jalmevel.android.common.model.OptionalServer;
import com.jalmevel.android.common.model.dto.JalmevelSettings;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.List;

import org.json.JSONException;

public class BaseApiCommunicatorImpl implements BaseApiCommunicator {

    private BaseApiConnectionHelper connectionHelper;
    private BaseJalmevelServerApiResponseResolver responseResolver;

    public BaseApiCommunicatorImpl(BaseApiConnectionHelper connectionHelper,
                                   BaseJalmevelServerApiResponseResolver responseResolver) {
        this.connectionHelper = connectionHelper;
        this.responseResolver = responseResolver;
    }

    @Override
    public void fetchOptionalServers(HttpAsyncTaskSuccessListener<List<OptionalServer>> successListener,
                                     HttpAsyncTaskFailListener failListener,
                                     HttpRequestProgressListener listener) throws Exception {
        HttpConnection connection = connectionHelper.getFetchOptionalServersConnection(listener);
        // The success listener is held through a WeakReference so a pending request does not keep
        // it alive; the fail listener is passed to the task's own constructor.
        new HttpAsyncTask(failListener, connection) {

            final WeakReference<HttpAsyncTaskSuccessListener<List<OptionalServer>>> successListenerReference =
                    new WeakReference<HttpAsyncTaskSuccessListener<List<OptionalServer>>>(successListener);

            @Override
            protected void resolveResult(String result) throws MalformedURLException, JSONException {
                // Reading the reference once into a local keeps the listener from being cleared
                // between the null check and the call.
                HttpAsyncTaskSuccessListener<List<OptionalServer>> successListener = successListenerReference.get();
                if (successListener != null) {
                    // Parsing runs inside resolveResult, so a MalformedURLException or
                    // JSONException from the resolver leaves this method instead of reaching the
                    // success listener.
                    successListener.onSuccess(responseResolver.resolveOptionalServers(result));
                }
            }
        }.execute();
    }

    @Override
    public void fetchJalmevelSettings(HttpAsyncTaskSuccessListener<JalmevelSettings> successListener,
                                   HttpAsyncTaskFailListener failListener,
                                   HttpRequestProgressListener listener) throws Exception {
        HttpConnection connection = connectionHelper.getFetchJalmevelSettingsConnection(listener);
        new HttpAsyncTask(failListener, connection) {

            final WeakReference<HttpAsyncTaskSuccessListener<JalmevelSettings>> successListenerReference =
                    new WeakReference<HttpAsyncTaskSuccessListener<JalmevelSettings>>(successListener);

            @Override
            protected void resolveResult(String result) throws MalformedURLException, JSONException {
                HttpAsyncTaskSuccessListener<JalmevelSettings> successListener = successListenerReference.get();
                if (successListener != null) {
                    successListener.onSuccess(responseResolver.resolveJalmevelSettings(result));
                }
            }
        }.execute();
    }

    @Override
    public void fetchCustomerDateFormat(HttpAsyncTaskSuccessListener<String> successListener,
                                        HttpAsyncTaskFailListener failListener,
                                        HttpRequestProgressListener listener) throws Exception {
        HttpConnection connection = connectionHelper.getFetchCustomerDateFormatConnection(listener);
        new HttpAsyncTask(failListener, connection) {

            final WeakReference<HttpAsyncTaskSuccessListener<String>> successListenerReference =
                    new WeakReference<HttpAsyncTaskSuccessListener<String>>(successListener);

            @Override
            protected void resolveResult(String result) throws MalformedURLException, JSONException {
                HttpAsyncTaskSuccessListener<String> successListener = successListenerReference.get();
                if (successListener != null) {
                    successListener.onSuccess(responseResolver.resolveCustomerDateFormat(result));
                }
            }

        }.execute();
    }

    @Override
    public void signOut(HttpAsyncTaskSuccessListener<Void> successListener,
                        HttpAsyncTaskFailListener failListener,
                        HttpRequestProgressListener listener, String accessToken) throws Exception {
        // Passes INVALID_BUSINESS_ID, -1, so both overloads share one path.
        signOut(successListener, failListener, listener, BaseApiConnectionHelper.INVALID_BUSINESS_ID, accessToken);
    }

    @Override
    public void signOut(HttpAsyncTaskSuccessListener<Void> successListener,
                        HttpAsyncTaskFailListener failListener,
                        HttpRequestProgressListener listener,
                        long businessId, String accessToken) throws Exception {
        HttpConnection connection = connectionHelper.getSignOutConnection(listener, accessToken);
        executeVoidResultTask(successListener, failListener, connection);
    }

    /**
     * For calls whose response carries nothing needed: resolveResultOnWorker returns null whatever
     * the body, so the success listener receives null. Unlike the fetch methods, the success
     * listener is handed to HttpResolveOnWorkerAsyncTask itself rather than wrapped here;
     * protected so subclasses can reuse it for other void calls.
     */
    protected void executeVoidResultTask(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpConnection connection) {
        HttpResolveOnWorkerAsyncTask<Void> task = new HttpResolveOnWorkerAsyncTask<Void>(
                successListener, failListener, connection) {
            @Override
            protected Void resolveResultOnWorker(String result) throws Exception {
                return null;
            }
        };
        task.execute();
    }
}
