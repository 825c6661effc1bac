/*
 * Decides which URLs belong to the fixed portal origin, which page loads are allowed, and which
 * API calls pass a read-only gate on method and route. trusted is the base check; navigation and
 * api narrow the path, and allowReview adds method rules.
 */
package com.gartaro.saas.android;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class UrlPolicy {
    public static final String ORIGIN = "https://retail-portal.example";
    public static final String START = ORIGIN + "/saas/#/login";
    private static final Set<String> READ = values(
        "users", "members", "member-insights", "member-recharge-plans", "stores", "chain", "products", "product-combinations",
        "categories", "inventory", "sales", "cashier-shifts", "audit-logs", "returns", "purchase-orders", "transfers",
        "suppliers", "reports", "payment-binding"
    );

    private static Set<String> values(String... items) { return new HashSet<>(Arrays.asList(items)); }
    private UrlPolicy() { }

    public static boolean trusted(String value) {
        try {
            URI uri = URI.create(value);
            // Unparsable or null input ends in the catch and gives false.
            return "https".equals(uri.getScheme())
                && "retail-portal.example".equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getRawUserInfo() == null;
        } catch (Exception exception) {
            return false;
        }
    }

    public static boolean navigation(String value) {
        // The fragment is not part of the raw path, so START, whose path is /saas/, passes.
        return trusted(value) && (URI.create(value).getRawPath().equals("/saas/")
            || URI.create(value).getRawPath().equals("/saas/index.html"));
    }

    public static boolean api(String value) {
        return trusted(value) && URI.create(value).getRawPath().startsWith("/saas-api/v1/");
    }

    public static boolean allowReview(String method, String value) {
        if (!api(value)) return false;
        URI uri = URI.create(value);
        String path = uri.getRawPath();
        // Percent escapes, backslashes and dot segments are refused, so routes are compared
        // literally.
        if (path.contains("%") || path.contains("\\") || path.contains("..")) return false;
        String route = path.substring("/saas-api/v1/".length());
        // Without a query, String.valueOf gives the text null, which never contains the marker.
        if (route.equals("reports/retail-documents") && String.valueOf(uri.getRawQuery()).contains("source=self_service")) {
            return false;
        }
        if ("POST".equals(method)) return values("auth/login", "auth/refresh", "auth/logout").contains(route);
        if (!values("GET", "HEAD", "OPTIONS").contains(method)) return false;
        if (values("health", "auth/me").contains(route)) return true;
        // Only the first segment is checked, so GET /saas-api/v1/products/12 passes through
        // products. Methods match case-sensitively.
        return READ.contains(route.split("/")[0]);
    }
}
