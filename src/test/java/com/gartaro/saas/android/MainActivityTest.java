/*
 * Exercises the app end to end. Each test builds MainActivity, then drives the WebView client,
 * chrome client, download listener and JavaScript bridge that the activity installed, and checks
 * what shows on the shadows: evaluated scripts, dialogs, reload counts, started intents and
 * printer job files. Start supplies the helpers that find the WebView, call the bridge by
 * reflection and wait for replies, and build requests, load errors and crashes. Bridge replies
 * arrive as a script, and call cuts the detail object out of it to parse. Anything that must hold
 * at startup, a WebView version or preview assets, is set before launch.
 */
package com.gartaro.saas.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import printer.PrinterConnection;
import printer.StandInPrinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job of the app, through MainActivity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Base of the network API paths that the request tests use.
     */
    private static final String API = UrlPolicy.ORIGIN + "/saas-api/v1/";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private Object bridge;
    /**
     * Numbers the default call ids t1, t2 and so on, so replies within one test are told apart.
     */
    private int calls;

    /**
     * Also used to start again after destroy; it replaces the activity, WebView and bridge fields.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = Start.webView(activity);
        bridge = shadowOf(web).getJavascriptInterface("GartaroAndroid");
    }

    /** The reply's detail, or null when none came. */
    private JSONObject call(String id, String name, String json, long timeoutMs) throws Exception {
        String script = Start.call(web, bridge, id, name, json, timeoutMs);
        // Cuts the detail object out of the reply script: 8 is the length of "{detail:" and the
        // object ends at the last "}));". For example, ...{detail:{"value":"0.1.3"}})); gives
        // {"value":"0.1.3"}.
        return script == null ? null : new JSONObject(script.substring(script.indexOf("{detail:") + 8, script.lastIndexOf("}));")));
    }

    private JSONObject call(String name, String json) throws Exception {
        // Uses a 30 second timeout. Tests that expect no reply use the four-argument form with 100
        // ms instead.
        return call("t" + (++calls), name, json, 30_000);
    }

    /**
     * Sends the request through the installed client as a main-frame request.
     */
    private WebResourceResponse request(String method, String url) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Start.request(method, url, true));
    }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchLoadsTheLoginPageWithTheBridge() {
        launch();
        assertEquals(UrlPolicy.START, web.getUrl());
        // Without preview assets the screen holds only the WebView, with no banner.
        assertEquals(1, Start.screen(activity).getChildCount());
        // The user agent ends with the bridge name and version 0.1.3. The device id saved in the
        // device preferences is ANDROID_ followed by 32 lowercase hex digits.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" GartaroAndroid/0.1.3"));
        assertTrue(activity.getSharedPreferences("device", 0).getString("id", "").matches("ANDROID_[0-9a-f]{32}"));
    }

    @Test
    public void oldWebViewBlocksWithADialog() {
        // A WebView version of 69 is set before the build, so the launch shows no screen, only a
        // dialog naming the version.
        PackageInfo info = new PackageInfo();
        info.versionName = "69.0.3497.100";
        ShadowWebView.setCurrentWebViewPackage(info);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(Start.screen(activity));
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("69.0.3497.100"));
        // The positive button opens the system WebView settings and finishes the activity.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android.settings.WEBVIEW_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewModeShowsTheBannerAndBlocksTradingAndPrinting() throws Exception {
        // Preview assets go in before launch, which adds a banner as the first child.
        Start.preview();
        launch();
        assertEquals("云朵 SAAS 安卓预览版 · 可登录查看 · 交易和打印暂未开放", ((TextView) Start.screen(activity).getChildAt(0)).getText().toString());
        // In preview, a POST to sales is answered locally with 423 while a GET still goes to the
        // network, and both print calls reply with errors.
        assertEquals(423, request("POST", API + "sales").getStatusCode());
        assertNull(request("GET", API + "products/12"));
        assertEquals("安卓预览版暂不发送打印，请在设备联调版确认后测试", call("testPrint", "{}").getString("error"));
        assertEquals("安卓预览版暂不发送打印", call("labelPrint", "{}").getString("error"));
    }

    @Test
    public void pageFilesAreServedFromTheAssets() throws Exception {
        launch();
        WebResourceResponse page = request("GET", UrlPolicy.START);
        assertEquals("text/html", page.getMimeType());
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
        // The start page body matches the asset file exactly and carries the no-store, nosniff and
        // CSP headers; app.js gets a JavaScript type and no CSP.
        assertEquals(new String(Files.readAllBytes(new java.io.File("src/main/assets/www/index.html").toPath()), StandardCharsets.UTF_8), body(page));
        WebResourceResponse script = request("GET", UrlPolicy.ORIGIN + "/saas/js/app.js");
        assertEquals("application/javascript", script.getMimeType());
        assertFalse(script.getResponseHeaders().containsKey("Content-Security-Policy"));
        // A plain or percent-encoded dot-dot path gets 403, an absent file 404, and a POST for the
        // page 403.
        assertEquals(403, request("GET", UrlPolicy.ORIGIN + "/saas/../x").getStatusCode());
        assertEquals(403, request("GET", UrlPolicy.ORIGIN + "/saas/%2e.html").getStatusCode());
        assertEquals(404, request("GET", UrlPolicy.ORIGIN + "/saas/missing.js").getStatusCode());
        assertEquals(403, request("POST", UrlPolicy.START).getStatusCode());
    }

    @Test
    public void untrustedUrlsAreDeniedAndApiCallsGoToTheNetwork() throws Exception {
        launch();
        WebResourceResponse denied = request("GET", "https://other.example/saas/");
        assertEquals(403, denied.getStatusCode());
        // Any other host gets 403 with a JSON body marking the request as not submitted, while an
        // API POST returns null and goes to the network.
        assertEquals("{\"code\":403,\"message\":\"仅允许云朵收银可信服务\",\"data\":{\"not_submitted\":true}}", body(denied));
        assertNull(request("POST", API + "sales"));
    }

    @Test
    public void navigationStaysOnTheLoginPage() {
        launch();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The start URL is cancelled as a subframe, index.html is allowed as the main frame, and
        // any other page under /saas/ is cancelled.
        assertTrue(client.shouldOverrideUrlLoading(web, Start.request("GET", UrlPolicy.START, false)));
        assertFalse(client.shouldOverrideUrlLoading(web, Start.request("GET", UrlPolicy.ORIGIN + "/saas/index.html", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, Start.request("GET", UrlPolicy.ORIGIN + "/saas/other.html", true)));
    }

    @Test
    public void bridgeGivesInfoAndKeepsTheDeviceIdAcrossRestarts() throws Exception {
        launch();
        // getInfo returns its JSON string at once, unlike call, whose reply comes back as a
        // script.
        assertEquals("{\"platform\":\"android\",\"review\":false,\"version\":\"0.1.3\"}", Start.invoke(bridge, "getInfo"));
        assertEquals("0.1.3", call("version", "{}").get("value"));
        assertTrue(call("network", "{}").getJSONObject("value").has("isOnline"));
        String id = call("deviceId", "{}").getString("value");
        // After destroy and a fresh launch the device id is unchanged, read back from the shared
        // preferences.
        controller.pause().stop().destroy();
        launch();
        assertEquals(id, call("deviceId", "{}").getString("value"));
    }

    @Test
    public void bridgeDropsBadCallsAndAnswersErrors() throws Exception {
        launch();
        // Each dropped call waits only 100 ms. An id with a space, JSON of over 12,000,000
        // characters, and a call made after the WebView loads a URL outside /saas/ get no reply at
        // all, while bad JSON and an unknown name get error replies.
        assertNull(call("bad id", "version", "{}", 100));
        assertNull(call("big", "version", " ".repeat(12_000_001), 100));
        assertEquals("设备请求格式无效", call("version", "{bad").getString("error"));
        assertEquals("此设备功能尚未开放", call("nope", "{}").getString("error"));
        web.loadUrl(UrlPolicy.ORIGIN + "/elsewhere");
        assertNull(call("off", "version", "{}", 100));
    }

    @Test
    public void closeLoginOnlyClosesFromTheLoginRoute() throws Exception {
        launch();
        // closeLogin replies with an error on the home route and leaves the activity open, but on
        // the start URL it replies true and finishes the activity.
        web.loadUrl(UrlPolicy.ORIGIN + "/saas/#/home");
        assertEquals("请先退出登录", call("closeLogin", "{}").getString("error"));
        assertFalse(activity.isFinishing());
        web.loadUrl(UrlPolicy.START);
        assertEquals(true, call("closeLogin", "{}").get("value"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesToThePageOnlyOnThePolicyUrl() {
        launch();
        // On the start URL, back is passed to the page as a gartaro:back event; on another URL it
        // finishes the activity.
        activity.onBackPressed();
        assertEquals("window.dispatchEvent(new Event('gartaro:back'))", shadowOf(web).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
        web.loadUrl(UrlPolicy.ORIGIN + "/elsewhere");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void printersAreListedWithReceiptAndLabelIds() throws Exception {
        launch();
        // One attached printer is listed twice, as usb:1155:22304:0 among receipt printers and
        // label:1155:22304:0 among label printers.
        StandInPrinter.attach(1155, 22304, "granted");
        JSONObject receipt = call("printers", "{}").getJSONObject("value").getJSONArray("devices").getJSONObject(0);
        assertEquals("usb:1155:22304:0", receipt.getString("id"));
        assertEquals("label:1155:22304:0", call("labelPrinters", "{}").getJSONObject("value").getJSONArray("devices").getJSONObject(0).getString("id"));
    }

    @Test
    public void receiptsReachThePrinterAfterPermission() throws Exception {
        launch();
        // With the allow state the print still goes through. Each job file must equal the
        // renderer's bytes for the same receipt and copy count.
        StandInPrinter.attach(1155, 22304, "allow");
        JSONObject receipt = new JSONObject("{\"storeName\":\"一号店\",\"items\":[{\"name\":\"水\",\"quantity\":2,\"totalInCents\":500}],\"totalInCents\":500}");
        JSONObject reply = call("print", new JSONObject().put("deviceId", "usb:1155:22304:0").put("receipt", receipt).put("copies", 2).toString());
        assertTrue(reply.getJSONObject("value").getBoolean("accepted"));
        assertArrayEquals(PrintRenderer.receipt(receipt, 2), lastJob());
        call("testPrint", "{\"deviceId\":\"usb:1155:22304:0\"}");
        assertArrayEquals(PrintRenderer.receipt(PrintRenderer.testReceipt(), 1), lastJob());
    }

    @Test
    public void labelsReachThePrinter() throws Exception {
        launch();
        StandInPrinter.attach(4611, 4, "granted");
        // A 40 by 30 label with a 320 by 240 PNG, eight pixels per unit each way, printed twice.
        JSONObject job = new JSONObject().put("width", 40).put("height", 30).put("pages", new org.json.JSONArray()
                .put(new JSONObject().put("png", PrintRendererTest.png(320, 240, Color.BLACK)).put("copies", 2)));
        assertTrue(call("labelPrint", new JSONObject().put("deviceId", "label:4611:4:0").put("job", job).toString()).getJSONObject("value").getBoolean("ok"));
        assertArrayEquals(PrintRenderer.labels(job), lastJob());
    }

    /**
     * Reads the file of the newest printer job.
     */
    private static byte[] lastJob() throws Exception {
        return Files.readAllBytes(PrinterConnection.jobs.get(PrinterConnection.jobs.size() - 1).toPath());
    }

    @Test
    public void pageGuardsRefuseDownloadsFilesPermissionsAndConsole() {
        launch();
        // Each guard is checked in turn: a download shows a dialog, the file chooser is claimed
        // and answered with null, a camera request is denied, and a console message is consumed.
        shadowOf(web).getDownloadListener().onDownloadStart(UrlPolicy.START, "", "", "text/csv", 1);
        assertEquals("请在电脑后台导出文件；安卓版当前不保存业务下载", shadowOf(dialog()).getMessage().toString());
        // got[0] records a null chooser answer and got[1] a denial.
        boolean[] got = new boolean[2];
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, files -> got[0] = files == null, null));
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(UrlPolicy.ORIGIN); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { }
            @Override public void deny() { got[1] = true; }
        });
        assertTrue(got[0] && got[1]);
        assertTrue(shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("x", UrlPolicy.START, 1, ConsoleMessage.MessageLevel.LOG)));
    }

    @Test
    public void loadProblemsShowOneRecoveryDialogPerLoad() throws Exception {
        launch();
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceError error = Start.loadError();
        // The first failed load shows a recovery dialog; a second error in the same load reuses it
        // rather than stacking another.
        client.onPageStarted(web, UrlPolicy.START, null);
        client.onReceivedError(web, Start.request("GET", UrlPolicy.START, true), error);
        idle();
        AlertDialog first = dialog();
        assertTrue(shadowOf(first).getMessage().toString().startsWith("页面未能加载"));
        client.onReceivedError(web, Start.request("GET", UrlPolicy.START, true), error);
        idle();
        assertSame(first, dialog());
        // Its positive button reloads the page once.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // A new load that has not finished after 20 seconds brings up a slow-load dialog.
        client.onPageStarted(web, UrlPolicy.START, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("本机页面加载较慢"));
        // A render crash is claimed, the WebView is destroyed and removed from its parent, and
        // later calls get no reply; the dialog's positive button then finishes the activity.
        assertTrue(client.onRenderProcessGone(web, Start.crash()));
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(web.getParent());
        assertNull(call("late", "version", "{}", 100));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void teardownReleasesTheWebViewAndSilencesLateCalls() throws Exception {
        launch();
        // Destroy releases the WebView and removes the JavaScript interface, and a late call gets
        // no reply within 100 ms.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(shadowOf(web).getJavascriptInterface("GartaroAndroid"));
        assertNull(call("late", "version", "{}", 100));
    }
}
