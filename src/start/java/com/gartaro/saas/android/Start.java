/*
 * Starts the app as Android would, with Robolectric as the host: launches the real MainActivity
 * and plays the part of the WebView, the system and the user from a file of page actions, one a
 * line (see README.md), printing after each line what came back. Run it with
 * mvn -q test -Dtest=Start -Dpage=FILE; it does not run among the tests.
 */
package com.gartaro.saas.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import printer.PrinterConnection;
import printer.StandInPrinter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under the same runner and native graphics mode as MainActivityTest, so the activity it
 * launches is built the same way as in the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /** Kept from the launch, so a page script can still call it after teardown. */
    private Object bridge;
    private WebView web;
    /**
     * The last dialog already printed. Dialogs are compared by identity, so only a newly shown
     * dialog is reported.
     */
    private AlertDialog dialog;
    /**
     * The last page script already printed; report prints a script only when it differs from this
     * one.
     */
    private String script;
    /**
     * jobsSeen counts the printer job files already printed, calls numbers the generated call ids,
     * and reloads holds the last WebView reload count seen.
     */
    private int jobsSeen, calls, reloads;

    @Test
    public void run() throws Exception {
        // The path comes from the page system property; without it Paths.get receives null and the
        // run fails before launch.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("page")), StandardCharsets.UTF_8);
        // Header lines are read before the activity is built, because the WebView package version
        // and the preview assets must be in place when it starts. The first other line ends the
        // header and is the first action.
        int first = 0;
        for (; first < lines.size(); first++) {
            if (lines.get(first).isBlank() || lines.get(first).startsWith("#")) {
                continue;
            } else if (lines.get(first).startsWith("webview ")) {
                PackageInfo info = new PackageInfo();
                info.packageName = "com.google.android.webview";
                // Drops the eight characters of "webview ": for example "webview 69.0.3497.100"
                // sets version 69.0.3497.100.
                info.versionName = lines.get(first).substring(8).trim();
                ShadowWebView.setCurrentWebViewPackage(info);
            } else if (lines.get(first).trim().equals("preview")) {
                preview();
            } else {
                break;
            }
        }
        // setup() takes the activity through create, start and resume, so the launch result can be
        // printed at once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        System.out.println("> launch");
        // With no screen, web and bridge stay null and the report covers only dialogs and
        // finishing.
        if (screen(activity) != null) {
            // A TextView as the first child is the banner; its text is printed before the loaded
            // URL.
            if (screen(activity).getChildAt(0) instanceof TextView) System.out.println("banner: " + ((TextView) screen(activity).getChildAt(0)).getText());
            web = webView(activity);
            System.out.println("loaded: " + web.getUrl());
            bridge = shadowOf(web).getJavascriptInterface("GartaroAndroid");
        }
        // Reports what the launch itself produced, such as a first dialog or page script, before
        // any action runs.
        report();
        for (String line : lines.subList(first, lines.size())) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Splits at the first space only: "call version {}" gives action call and rest
            // "version {}", and a line with no space gives an empty rest.
            String[] parts = line.trim().split(" ", 2);
            act(parts[0], parts.length > 1 ? parts[1] : "");
            report();
        }
        System.out.flush();
    }

    private void act(String action, String rest) throws Exception {
        // Words are split on single spaces, so an empty rest gives one empty word; request needs
        // two words and usb at least two.
        String[] words = rest.split(" ");
        switch (action) {
            case "info":
                System.out.println("getInfo: " + invoke(bridge, "getInfo"));
                break;
            case "call": {
                // "call NAME JSON" takes a new id; "call id=ID NAME JSON" sends the page's own.
                boolean given = words[0].startsWith("id=");
                // For example, "call id=a1 version {}" uses id a1 and sends version with {}. "call
                // version" takes the next id (page-1, page-2 and so on) and sends {} as the JSON.
                String id = given ? words[0].substring(3) : "page-" + (++calls);
                String[] call = (given ? rest.substring(rest.indexOf(' ') + 1) : rest).split(" ", 2);
                // Waits up to 15 seconds. The reply itself is printed by the next report, as the
                // new page script.
                if (call(web, bridge, id, call[0], call.length > 1 ? call[1] : "{}", 15_000) == null) System.out.println("no reply");
                break;
            }
            case "request": {
                WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(words[0], words[1], true));
                if (response == null) {
                    System.out.println("response: null (goes to the network)");
                } else {
                    byte[] body = response.getData().readAllBytes();
                    // A status code of 0 is printed as the default 200, followed by the MIME type
                    // and the header map.
                    System.out.println("response: " + (response.getStatusCode() == 0 ? "200 (default)" : response.getStatusCode()) + " " + response.getMimeType() + " " + response.getResponseHeaders());
                    String text = new String(body, StandardCharsets.UTF_8);
                    // Bodies over 300 characters are cut to 300, with the full byte count added.
                    System.out.println("body: " + (text.length() > 300 ? text.substring(0, 300) + "... (" + body.length + " bytes)" : text));
                }
                break;
            }
            case "open":
            case "frame": {
                // open sends a main-frame request and frame a subframe one. The URL is loaded only
                // when the client does not cancel, so later bridge calls and callbacks see the new
                // URL.
                boolean cancelled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("GET", rest, action.equals("open")));
                System.out.println(cancelled ? "navigation cancelled" : "navigation allowed");
                if (!cancelled) web.loadUrl(rest);
                break;
            }
            case "started":
                // started, finished and error replay the WebView's load callbacks for the current
                // URL, so load dialogs and timers can be driven by hand.
                shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
                break;
            case "finished":
                shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
                break;
            case "error":
                shadowOf(web).getWebViewClient().onReceivedError(web, request("GET", web.getUrl(), true), loadError());
                break;
            case "gone":
                System.out.println("handled: " + shadowOf(web).getWebViewClient().onRenderProcessGone(web, crash()));
                break;
            case "download":
                // Offers a download whose URL is the current page URL with export.xlsx appended,
                // declared as 100 bytes.
                shadowOf(web).getDownloadListener().onDownloadStart(web.getUrl() + "export.xlsx", "", "attachment", "application/octet-stream", 100);
                break;
            case "choose":
                // The callback prints how many files came back, or none when the client answers
                // with null.
                System.out.println("shown: " + shadowOf(web).getWebChromeClient().onShowFileChooser(web,
                        value -> System.out.println("files: " + (value == null ? "none" : value.length)), null));
                break;
            case "camera":
                // Asks for camera capture from the app's origin; grant or deny prints which way
                // the client chose.
                shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                    @Override public Uri getOrigin() { return Uri.parse(UrlPolicy.ORIGIN); }
                    @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                    @Override public void grant(String[] resources) { System.out.println("permission granted"); }
                    @Override public void deny() { System.out.println("permission denied"); }
                });
                break;
            case "console":
                System.out.println("swallowed: " + shadowOf(web).getWebChromeClient().onConsoleMessage(
                        new ConsoleMessage(rest, web.getUrl(), 1, ConsoleMessage.MessageLevel.LOG)));
                break;
            case "back":
                // Sends both key down and key up, as a hardware back press does.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "wait":
                // wait N advances the main looper clock by N seconds, running any delayed tasks
                // that fall due, such as load timeouts.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(rest)));
                break;
            case "press": {
                // press TEXT clicks the first of the positive, negative and neutral buttons of the
                // latest dialog whose text equals TEXT exactly. With no dialog or no match,
                // nothing is clicked.
                AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                    Button button = shown == null ? null : shown.getButton(which);
                    if (button != null && rest.contentEquals(button.getText())) {
                        button.performClick();
                        break;
                    }
                }
                break;
            }
            case "destroy":
                // Takes the activity through pause, stop and destroy in that order before checking
                // the WebView.
                controller.pause().stop().destroy();
                System.out.println("webview destroyed: " + shadowOf(web).wasDestroyCalled()
                        + ", bridge attached: " + (shadowOf(web).getJavascriptInterface("GartaroAndroid") != null));
                break;
            case "usb":
                // usb A B [STATE] attaches a printer through StandInPrinter with the two numbers,
                // using STATE granted when it is left out.
                StandInPrinter.attach(Integer.parseInt(words[0]), Integer.parseInt(words[1]), words.length > 2 ? words[2] : "granted");
                System.out.println("attached printer " + words[0] + ":" + words[1]);
                break;
            default:
                System.out.println("unknown action");
        }
        // Idles the main looper after every action, so work the action posted has run before
        // report looks at the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints what came back: a new script for the page, a new dialog, a printer job, finishing. */
    private void report() {
        // A script equal to the one printed last is not printed again, so a reply shows once even
        // across several reports.
        if (web != null && shadowOf(web).getLastEvaluatedJavascript() != null && !shadowOf(web).getLastEvaluatedJavascript().equals(script)) {
            script = shadowOf(web).getLastEvaluatedJavascript();
            System.out.println("page script: " + script);
        }
        AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Compares by identity, so a new dialog with the same text is still reported.
        if (latest != null && latest != dialog) {
            dialog = latest;
            StringBuilder buttons = new StringBuilder();
            // Only visible positive and negative buttons are listed, in that order, each in
            // brackets.
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = latest.getButton(which);
                if (button != null && button.getVisibility() == android.view.View.VISIBLE) buttons.append(" [").append(button.getText()).append("]");
            }
            System.out.println("dialog: " + shadowOf(latest).getMessage() + buttons);
        }
        // Prints each job file added since the last report with its length in bytes, advancing
        // jobsSeen past it.
        for (; jobsSeen < PrinterConnection.jobs.size(); jobsSeen++) {
            File job = PrinterConnection.jobs.get(jobsSeen);
            System.out.println("printer received " + job.length() + " bytes: " + job);
        }
        // A count above the last one seen means at least one reload happened since the previous
        // report.
        if (web != null && shadowOf(web).getReloadInvocations() > reloads) {
            reloads = shadowOf(web).getReloadInvocations();
            System.out.println("page reloaded");
        }
        // Printed on every report once the activity is finishing, not only the first time.
        if (activity.isFinishing()) System.out.println("activity finishing");
    }

    /** The activity's screen: the optional banner, then the WebView; null when it has none. */
    static LinearLayout screen(Activity activity) {
        // Takes the first child of the content view. ViewGroup.getChildAt gives null when the
        // content has no child, which is what a blocked launch leaves.
        return (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The WebView, below the banner when there is one. */
    static WebView webView(Activity activity) {
        // The last child is the WebView: child 1 with a banner, child 0 without. screen must not
        // be null here.
        return (WebView) screen(activity).getChildAt(screen(activity).getChildCount() - 1);
    }

    /** Installs the preview build: its packaged build-settings.json says review true. */
    static void preview() {
        // Adds the assets packaged at target/preview.ap_ to the application. It has to run before
        // the activity is built, which is how run() and the preview test use it.
        RuntimeEnvironment.getApplication().getAssets().addAssetPath(new File("target/preview.ap_").getAbsolutePath());
    }

    /**
     * The page calls the bridge; the call runs on the app's job thread, so this waits for the
     * reply with that id, idling the main thread, and gives its script, or null after timeoutMs.
     */
    static String call(WebView web, Object bridge, String id, String name, String json, long timeoutMs) throws Exception {
        // Invokes the bridge's call method reflectively; the reply arrives later as JavaScript
        // evaluated on the WebView.
        invoke(bridge, "call", id, name, json);
        long end = System.currentTimeMillis() + timeoutMs;
        // A do-while, so the main looper is idled and the script checked at least once even with a
        // tiny timeout, then again every 10 ms.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(web).getLastEvaluatedJavascript();
            // Only the last evaluated script is checked, and it must contain the id as "id":"ID".
            // An earlier reply that is overwritten before a check is not seen.
            if (script != null && script.contains("\"id\":\"" + id + "\"")) return script;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * Calls the first method declared directly on the target's runtime class with that name,
     * whatever its parameters. setAccessible lets it reach non-public methods; inherited methods
     * are not searched.
     */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A main-frame load that failed as the WebView reports it. */
    static WebResourceError loadError() {
        // Reports a failed host lookup through both the error code and the description.
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    /** The render process crashed, as the WebView reports it. */
    static RenderProcessGoneDetail crash() {
        return new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            // Marks the renderer as crashed rather than killed, with an exit priority of 0.
            @Override public int rendererPriorityAtExit() { return 0; }
        };
    }

    static WebResourceRequest request(String method, String url, boolean mainFrame) {
        // A request that is not a redirect, carries a user gesture and has no headers; only the
        // URL, method and frame flag vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
