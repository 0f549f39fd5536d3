/*
 * Declares the shared asynchronous calls against the server: fetching optional servers, server
 * settings and the customer date format, and signing out. Each call takes a success listener typed
 * to its result, a fail listener for errors and a progress listener, and delivers its outcome
 * through them rather than by return value. Any exception thrown directly comes from setting up
 * the request.
 */
package com.jalmevel.android.common.http;

import com.jalmevel.android.common.model.OptionalServer;
import com.jalmevel.android.common.model.dto.JalmevelSettings;

import java.util.List;

public interface BaseApiCommunicator {

    public void fetchOptionalServers(HttpAsyncTaskSuccessListener<List<OptionalServer>> successListener,
                                     HttpAsyncTaskFailListener failListener,
                                     HttpRequestProgressListener listener) throws Exception;

    public void fetchJalmevelSettings(HttpAsyncTaskSuccessListener<JalmevelSettings> successListener,
                                   HttpAsyncTaskFailListener failListener,
                                   HttpRequestProgressListener listener) throws Exception;

    public void fetchCustomerDateFormat(HttpAsyncTaskSuccessListener<String> successListener,
                                        HttpAsyncTaskFailListener failListener,
                                        HttpRequestProgressListener listener) throws Exception;

    /**
     * The two signOut overloads differ only in the businessId argument; both need the access token
     * of the session to end.
     */
    public void signOut(HttpAsyncTaskSuccessListener<Void> successListener,
                        HttpAsyncTaskFailListener failListener,
                        HttpRequestProgressListener listener,
                        long businessId, String accessToken) throws Exception;

    public void signOut(HttpAsyncTaskSuccessListener<Void> successListener,
                        HttpAsyncTaskFailListener failListener,
                        HttpRequestProgressListener listener,
                        String accessToken) throws Exception;
}
