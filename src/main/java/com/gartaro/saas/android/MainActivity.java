/*
 * Hosts a web point-of-sale page inside a locked-down WebView and exposes a small set of device
 * functions to it through a JavaScript bridge. onCreate checks the WebView major version, reads
 * build settings, sets up a persistent device id, then configures the WebView and its clients
 * before loading the login page. Every request passes through shouldInterceptRequest, which lets
 * trusted API calls reach the network, gates them by the review flag, and serves all other GET
 * resources from the bundled www/ assets. Page calls into NativeBridge.call hop to the UI thread,
 * run on the single job thread, and come back through reply as a DOM event. The destroyed flag is
 * shared by all of these paths, so late callbacks do nothing once onDestroy has run or the render
 * process has gone.
 */
package com.gartaro.saas.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private String deviceId;
    private WebView web;
    private UsbPrinter printer;
    /**
     * One worker thread, so printer and other bridge jobs run strictly one at a time in the order
     * the page sent them.
     */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    /**
     * Starts true and is forced back to true when build-settings.json cannot be read, so any
     * failed read leaves trading and printing blocked.
     */
    private boolean review = true;
    private boolean destroyed;
    /**
     * Set when a recovery dialog is shown and cleared in onPageStarted, so at most one recovery
     * dialog appears per page load.
     */
    private boolean loadFailed;
    private String version = "0.1.3";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        PackageInfo current = WebView.getCurrentWebViewPackage();
        int major = 0;
        // The major version is the text before the first dot, e.g. "69.0.3497.100" gives 69. If
        // the package is null or the name does not parse, major stays 0 and the check below is
        // skipped.
        try { major = Integer.parseInt(current.versionName.split("[.]")[0]); } catch (Exception e) {}
        if (major > 0 && major < 70) {
            new AlertDialog.Builder(this)
                    .setMessage("当前显示内核版本：" + current.versionName + "。云朵收银兼容版需要WebView 70及以上。请更新系统正在使用的Android System WebView后重开；仅安装Chrome不一定会切换内核。")
                    .setCancelable(false)
                    .setPositiveButton("系统设置", (d, w) -> {
                        // Not every device has an activity for the WebView settings action; when
                        // starting it throws, the general settings screen opens instead.
                        try { startActivity(new Intent("android.settings.WEBVIEW_SETTINGS")); }
                        catch (Exception e) { startActivity(new Intent("android.settings.SETTINGS")); }
                        finish();
                    })
                    .setNegativeButton("关闭", (d, w) -> finish())
                    .show();
            // The activity stops here with no content view; the dialog buttons are the only way
            // out.
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try (InputStream in = getAssets().open("build-settings.json")) {
            JSONObject o = new JSONObject(read(in));
            review = o.getBoolean("review");
            version = o.getString("version");
        } catch (Exception e) {
            // A failure on the version key still resets the flag, even if "review" was read as
            // false just before.
            review = true;
        }
        SharedPreferences prefs = getSharedPreferences("device", MODE_PRIVATE);
        // The id is generated once per install and kept in preferences, e.g. "ANDROID_" followed
        // by a 32-character UUID with its hyphens removed.
        if ((deviceId = prefs.getString("id", null)) == null) {
            deviceId = "ANDROID_" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("id", deviceId).apply();
        }
        printer = new UsbPrinter(this);

        LinearLayout root = new LinearLayout(this);
        root.setFitsSystemWindows(true);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(255, 248, 241));
        if (review) {
            TextView banner = new TextView(this);
            banner.setText("云朵 SAAS 安卓预览版 · 可登录查看 · 交易和打印暂未开放");
            banner.setTextColor(Color.rgb(157, 80, 25));
            banner.setBackgroundColor(Color.rgb(255, 231, 205));
            banner.setGravity(Gravity.CENTER);
            banner.setTextSize(12.0F);
            banner.setPadding(8, 6, 8, 6);
            root.addView(banner);
        }

        web = new WebView(this);
        // Zero height with weight 1 lets the WebView fill the space left below the optional
        // banner.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(false);
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        // The page can recognise the app and its version from the appended "
        // GartaroAndroid/<version>" suffix.
        s.setUserAgentString(s.getUserAgentString() + " GartaroAndroid/" + version);
        s.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setBackgroundColor(Color.rgb(255, 248, 241));
        WebView.setWebContentsDebuggingEnabled(false);
        // Registered before the first load so the page's scripts can reach the bridge object under
        // the name GartaroAndroid.
        web.addJavascriptInterface(new NativeBridge(), "GartaroAndroid");
        web.setDownloadListener((u, ua, cd, mime, len) -> new AlertDialog.Builder(this)
                .setMessage("请在电脑后台导出文件；安卓版当前不保存业务下载")
                .setPositiveButton("知道了", null)
                .show());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) { request.deny(); }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Passing null completes the chooser request with no files, and returning true
                // means no picker is ever shown.
                callback.onReceiveValue(null);
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Swallow page console output.
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Returning true cancels the load: subframe navigations are always cancelled, and
                // main-frame ones only proceed when UrlPolicy.navigation accepts the URL.
                return !r.isForMainFrame() || !UrlPolicy.navigation(r.getUrl().toString());
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                String u = r.getUrl().toString();
                // The trust check comes first, so no later branch ever sees an untrusted URL.
                if (!UrlPolicy.trusted(u)) {
                    return denied("仅允许云朵收银可信服务", 403);
                }
                if (UrlPolicy.api(u)) {
                    if (review && !UrlPolicy.allowReview(r.getMethod(), u)) {
                        return denied("安卓预览版可登录查看，交易、改密、打印及未发布报表暂未开放", 423);
                    }
                    // Returning null hands the request to the network unchanged.
                    return null;
                }
                if (!"GET".equals(r.getMethod())) {
                    return denied("请求未开放", 403);
                }
                // Serve page resources from the bundled www/ assets.
                String path = r.getUrl().getEncodedPath();
                // The encoded path is rejected if it holds "..", any percent escape or a
                // backslash, so the asset name taken from it is used only as plain text.
                if (path == null || path.contains("..") || path.contains("%") || path.contains("\\")) {
                    return denied("资源地址无效", 403);
                }
                // "/saas/js/app.js" becomes "js/app.js" and is opened from "www/js/app.js";
                // "/saas/" leaves an empty name, which maps to index.html; other paths only lose
                // the leading slash.
                String asset = path.substring(path.startsWith("/saas/") ? 6 : 1);
                if (asset.isEmpty()) asset = "index.html";
                try {
                    WebResourceResponse response = new WebResourceResponse(mimeType(asset), "UTF-8",
                            getAssets().open("www/" + asset));
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cache-Control", "no-store");
                    headers.put("X-Content-Type-Options", "nosniff");
                    // Only HTML documents get the content security policy; scripts, styles and
                    // images are served with the cache and nosniff headers alone.
                    if (asset.endsWith(".html")) {
                        headers.put("Content-Security-Policy",
                                "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; font-src 'self' data:; connect-src 'self'; frame-src 'none'; object-src 'none'; base-uri 'self'; form-action 'none'");
                    }
                    response.setResponseHeaders(headers);
                    return response;
                } catch (IOException e) {
                    return denied("本机资源不存在，请重装完整安装包", 404);
                }
            }
            @Override
            public void onPageStarted(WebView v, String u, Bitmap b) {
                handler.removeCallbacks(slowLoad);
                // Each new page start restarts the 20-second slow-load timer and re-arms the
                // recovery dialog.
                handler.postDelayed(slowLoad, 20000);
                loadFailed = false;
            }

            @Override
            public void onPageFinished(WebView v, String u) {
                handler.removeCallbacks(slowLoad);
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only main-frame failures show the dialog, so a failed subresource does not
                // interrupt the page.
                if (r.isForMainFrame()) showRecovery("页面未能加载，请更新Android System WebView并重新打开");
            }

            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // The dead WebView cannot be used again: it leaves the screen and is destroyed,
                // and the destroyed flag makes later replies, timers and bridge calls do nothing.
                destroyed = true;
                ((ViewGroup) web.getParent()).removeView(web);
                web.destroy();
                web = null;
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage("显示组件已停止，请关闭后重新打开；未确认收款请查询原交易，不要重复收款")
                        .setCancelable(false)
                        .setPositiveButton("关闭", (w, x) -> finish())
                        .show();
                // Returning true tells WebView the app handled the crash, so the process keeps
                // running while the dialog asks the user to close.
                return true;
            }
        });
        web.loadUrl(UrlPolicy.START);
    }

    /**
     * Methods are called from the page's scripts on a WebView background thread, not the UI
     * thread.
     */
    private final class NativeBridge {
        @JavascriptInterface public String getInfo() {
            try {
                return new JSONObject().put("platform", "android").put("review", review)
                        .put("version", version).toString();
            } catch (JSONException e) {
                return "{}";
            }
        }

        @JavascriptInterface public void call(String id, String name, String json) {
            // The id must be 1 to 80 letters, digits or hyphens, and the payload at most
            // 12,000,000 characters; other calls are dropped without any reply.
            if (id == null || !id.matches("[a-zA-Z0-9-]{1,80}") || json == null || json.length() > 12_000_000)
                return;
            runOnUiThread(() -> {
            // WebView may only be read on the UI thread, hence the hop before getUrl is checked
            // against UrlPolicy.navigation.
            if (destroyed || !UrlPolicy.navigation(web.getUrl())) return;
            if (name.equals("closeLogin")) {
                // Closing is only honoured while the page sits on the login route, e.g. a URL
                // ending "#/login".
                if (!web.getUrl().endsWith("#/login")) {
                    reply(id, null, "请先退出登录");
                    return;
                }
                reply(id, true, null);
                finish();
                return;
            }
            jobs.execute(() -> {
                try {
                    // The payload is parsed even for calls that ignore it, so malformed JSON
                    // always ends in the format error below.
                    JSONObject payload = new JSONObject(json);
                    Object value;
                    switch (name) {
                        case "deviceId":
                            value = deviceId;
                            break;
                        case "version":
                            value = version;
                            break;
                        case "network":
                            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
                            value = new JSONObject().put("isOnline", caps != null
                                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
                            break;
                        case "printers":
                            value = printer.list(false);
                            break;
                        case "labelPrinters":
                            value = printer.list(true);
                            break;
                        case "testPrint":
                        case "print":
                            {
                                if (review) throw new Exception("安卓预览版暂不发送打印，请在设备联调版确认后测试");
                                // testPrint uses optJSONObject and falls back to
                                // PrintRenderer.testReceipt when no receipt is given, while print
                                // uses getJSONObject and so fails with a JSONException instead.
                                JSONObject receipt = name.equals("testPrint") ? payload.optJSONObject("receipt") : payload.getJSONObject("receipt");
                                if (receipt == null) receipt = PrintRenderer.testReceipt();
                                // copies defaults to 1 when absent, and a missing deviceId is
                                // passed as an empty string.
                                value = printer.send(payload.optString("deviceId"), false, PrintRenderer.receipt(receipt, payload.optInt("copies", 1)));
                                break;
                            }
                        case "labelPrint":
                            if (review) throw new Exception("安卓预览版暂不发送打印");
                            value = printer.send(payload.getString("deviceId"), true, PrintRenderer.labels(payload.getJSONObject("job")));
                            break;
                        default:
                            throw new Exception("此设备功能尚未开放");
                    }
                    reply(id, value, null);
                } catch (Exception e) {
                    // JSON errors get one fixed message; other exceptions pass their own message
                    // to the page, and a null message becomes a generic one.
                    String safe = e instanceof JSONException ? "设备请求格式无效" : e.getMessage();
                    reply(id, null, safe == null ? "设备操作未完成" : safe);
                }
            });
            });
        }
    }

    @Override
    public void onBackPressed() {
        // While the page is on an accepted URL, back presses become a "gartaro:back" event for the
        // page to handle, and the activity is not closed here.
        if (web != null && UrlPolicy.navigation(web.getUrl())) {
            web.evaluateJavascript("window.dispatchEvent(new Event('gartaro:back'))", null);
        } else {
            super.onBackPressed();
        }
    }

    private static WebResourceResponse denied(String message, int status) {
        // The JSON body carries the HTTP status in "code" and data.not_submitted true; e.g. a
        // review block returns status 423 with reason phrase "Blocked".
        String body = "{\"code\":" + status + ",\"message\":" + JSONObject.quote(message) + ",\"data\":{\"not_submitted\":true}}";
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse("application/json", "UTF-8", status, "Blocked", headers,
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable slowLoad = () -> {
        // Progress below 100 after the timeout counts as slow; onPageFinished removes this
        // callback first when the page finishes in time.
        if (!destroyed && web.getProgress() < 100) showRecovery("本机页面加载较慢，请检查Android System WebView是否已更新");
    };

    private void showRecovery(String message) {
        // Checked and set on the caller's thread before posting, so repeated errors during one
        // load produce a single dialog.
        if (destroyed || loadFailed) return;
        loadFailed = true;
        runOnUiThread(() -> {
            if (destroyed) return;
            new AlertDialog.Builder(this)
                    .setMessage(message + "。已有交易请先查询原结果，不要重复收款。")
                    .setPositiveButton("重新加载", (d, w) -> web.reload())
                    .setNegativeButton("关闭", (d, w) -> finish())
                    .show();
        });
    }

    private void reply(String id, Object value, String error) {
        if (destroyed) return;
        try {
            // A null value is stored as JSONObject.NULL so the "value" key is always present in
            // the event detail, and "error" is added only when set.
            JSONObject o = new JSONObject().put("id", id).put("value", value == null ? JSONObject.NULL : value);
            if (error != null) o.put("error", error);
            final String script = "window.dispatchEvent(new CustomEvent('gartaro:native',{detail:" + o.toString() + "}));";
            runOnUiThread(() -> {
                // Checked again on the UI thread because the page may have navigated away or the
                // activity been destroyed while the job ran.
                if (!destroyed && UrlPolicy.navigation(web.getUrl())) web.evaluateJavascript(script, null);
            });
        } catch (JSONException ignored) {}
    }

    @Override
    protected void onDestroy() {
        // Set first so callbacks and jobs that are already posted return early instead of touching
        // the released WebView or printer.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (printer != null) printer.close();
        // shutdownNow drops queued bridge jobs and interrupts the running one; the executor cannot
        // be reused afterwards.
        jobs.shutdownNow();
        if (web != null) {
            // The bridge is detached before the WebView is destroyed so the page cannot call it
            // during teardown.
            web.removeJavascriptInterface("GartaroAndroid");
            web.stopLoading();
            web.destroy();
        }
        super.onDestroy();
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8; the caller keeps ownership of
     * the stream and closes it.
     */
    private static String read(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = stream.read(buffer)) != -1) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Common web types are matched by suffix first, e.g. "app.mjs" gives application/javascript;
     * other names go to URLConnection's guess and fall back to application/octet-stream.
     */
    private static String mimeType(String path) {
        if (path.endsWith(".js") || path.endsWith(".mjs")) return "application/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".wasm")) return "application/wasm";
        String type = URLConnection.guessContentTypeFromName(path);
        return type == null ? "application/octet-stream" : type;
    }
}
