/*
 * Checks UrlPolicy's gates: trusted needs https, the exact origin host on port 443 and no user
 * info; navigation and api accept only their own path prefixes; allowReview lets through the login
 * POST and a limited set of reads.
 */
package com.gartaro.saas.android;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UrlPolicyTest {
    private static final String API = UrlPolicy.ORIGIN + "/saas-api/v1/";

    @Test
    public void trustedNeedsHttpsTheOriginHostAndNoUserInfo() {
        assertTrue(UrlPolicy.trusted("https://retail-portal.example:443/x"));
        assertFalse(UrlPolicy.trusted("http://retail-portal.example/x"));
        assertFalse(UrlPolicy.trusted("https://retail-portal.example.evil/x"));
        // An explicit port other than 443 fails.
        assertFalse(UrlPolicy.trusted("https://retail-portal.example:8443/x"));
        assertFalse(UrlPolicy.trusted("https://user@retail-portal.example/x"));
        assertFalse(UrlPolicy.trusted(null));
    }

    @Test
    public void navigationAndApiNarrowThePath() {
        assertTrue(UrlPolicy.navigation(UrlPolicy.START));
        assertTrue(UrlPolicy.navigation(UrlPolicy.ORIGIN + "/saas/index.html?x=1"));
        // The bare /saas path lacks the trailing slash and is refused.
        assertFalse(UrlPolicy.navigation(UrlPolicy.ORIGIN + "/saas"));
        assertFalse(UrlPolicy.navigation(API + "health"));
        assertTrue(UrlPolicy.api(API + "health"));
        assertFalse(UrlPolicy.api(UrlPolicy.ORIGIN + "/saas-api/v2/health"));
    }

    @Test
    public void reviewAllowsLoginAndReadsOnly() {
        assertTrue(UrlPolicy.allowReview("POST", API + "auth/login"));
        assertFalse(UrlPolicy.allowReview("POST", API + "sales"));
        assertTrue(UrlPolicy.allowReview("GET", API + "auth/me"));
        assertTrue(UrlPolicy.allowReview("HEAD", API + "products/12"));
        // Method names are matched case-sensitively.
        assertFalse(UrlPolicy.allowReview("get", API + "products"));
        assertFalse(UrlPolicy.allowReview("DELETE", API + "products/12"));
        assertFalse(UrlPolicy.allowReview("GET", API + "orders"));
        // A percent-encoded dot-dot segment under products is refused.
        assertFalse(UrlPolicy.allowReview("GET", API + "products/%2e%2e/orders"));
        // The same report path is allowed without its query but refused with source=self_service.
        assertFalse(UrlPolicy.allowReview("GET", API + "reports/retail-documents?source=self_service"));
        assertTrue(UrlPolicy.allowReview("GET", API + "reports/retail-documents"));
        // A GET outside the API prefix is refused.
        assertFalse(UrlPolicy.allowReview("GET", UrlPolicy.ORIGIN + "/saas/"));
    }
}
