/*
 * Extends Volley's HurlStack with an optional check of the URL scheme before each connection is
 * opened.
 */
package com.evlarex.imageloader;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The HTTP stack of the SSL queue. With sslOnly, a request whose URL is not https is refused.
 */
public class SslHttpStack extends HurlStack {
    private final boolean sslOnly;

    public SslHttpStack(boolean sslOnly) {
        this.sslOnly = sslOnly;
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        // The check runs before super opens anything. With sslOnly, an http URL throws
        // IOException; with sslOnly false, every URL passes through unchanged.
        if (sslOnly && !"https".equals(url.getProtocol()))
            throw new IOException("Not an https URL: " + url);
        return super.createConnection(url);
    }
}
