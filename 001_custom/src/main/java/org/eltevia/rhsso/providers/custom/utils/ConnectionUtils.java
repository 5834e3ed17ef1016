/*
 * Supplies the HTTP plumbing for outgoing calls.
 */
package org.eltevia.rhsso.providers.custom.utils;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class ConnectionUtils {

    /**
     * Each call builds a new default Apache client and the caller must close it, for example with
     * try-with-resources.
     */
    public static CloseableHttpClient getHttpClient() {
        return HttpClients.createDefault();
    }

    // 3scale answers XML, the validation service JSON
    public static void configureDefaultHeaders(final HttpUriRequest request) {
        request.setHeader(HttpHeaders.ACCEPT, "application/json, application/xml");
    }
}
