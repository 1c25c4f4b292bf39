/*
 * Pluggable fetcher contract: returns a ServiceConfig for a URL and parameters.
 */
package app.httpdns;

import java.util.Map;

import model.ServiceConfig;

public interface CustomRequester {
     ServiceConfig request(final String url, Map<String, String> params);
}
