package com.jalmevel.android.common.model;

import java.net.URL;

/**
 * Describes an alternative server: an API endpoint, a media URL, a display name and an operator
 * name. Equality and hashing use only the endpoint, so two entries with the same endpoint count as
 * one server in sets and maps.
 */
public class OptionalServer {
    private long id;
    private URL endpoint;
    private URL mediaContext;
    private String name;
    private String operatorName;

    public OptionalServer(long id, URL endpoint, URL mediaContext, String name, String operatorName) {
        this.id = id;
        this.endpoint = endpoint;
        this.mediaContext = mediaContext;
        this.name = name;
        this.operatorName = operatorName;
    }

    public long getId() {
        return id;
    }

    public URL getEndpoint() {
        return endpoint;
    }

    public URL getMediaContext() {
        return mediaContext;
    }

    public String getName() {
        return name;
    }

    public String getOperatorName() {
        return operatorName;
    }

    @Override
    public boolean equals(Object o) {
        // Only the endpoint is compared; id, names and media URL are ignored. The endpoint must be
        // non-null.
        if (o != null && o instanceof OptionalServer) {
            OptionalServer otherServer = (OptionalServer) o;
            if (this.getEndpoint().equals(otherServer.getEndpoint())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal servers always hash alike.
        return getEndpoint().hashCode();
    }

    @Override
    public String toString() {
        return this.name;
    }
}
