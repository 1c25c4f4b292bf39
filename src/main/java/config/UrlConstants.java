/*
 * Fixed addresses of the agreement and privacy pages, held as compile-time constants.
 */
package config;

/**
 * Addresses of the app's own pages.
 */
public final class UrlConstants {

    private UrlConstants() {
    }

    public static final String USER_AGREEMENT_URL = "https://cdn.example/4/app/agreement.html";
    public static final String PRIVACY_POLICY_URL = "https://cdn.example/4/app/privacy.html";
}
