/*
 * Base for a server call: a subclass keeps the server URL and parameter list given at construction
 * and runs the request in execute, which returns a result of type T or throws IOException.
 */
package com.milerix.ultra.net;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * A request to a playlist server: the server URL and its parameters, run by execute().
 */
public abstract class BaseCommand<T> {
    protected String urlServer;
    protected ArrayList<NameValuePair> params;

    public BaseCommand(String urlServer, ArrayList<NameValuePair> params) {
        this.urlServer = urlServer;
        this.params = params;
    }

    public abstract T execute() throws IOException;
}
