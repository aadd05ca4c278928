/*
 * Robolectric tests that drive the game activity TestProj and the web page activity PayActivity
 * and check the views, settings and results they produce. A charge or general page goes out from
 * the game through openWebView as PayActivity started for result, with the page type as request
 * code. The page ends by its JavaScript bridge or the back key, and the result is fed back to the
 * game. A notice page instead lies in a layer over the game's GL view. Several checks read static
 * members of TestProj and PayActivity, such as isCharge, isNotice and getJavaActivity, which
 * belong to the class rather than to one activity.
 */
package net.obnerio.matgo;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MatgoTest {
    /**
     * Fixed address that the page tests compare loaded URLs against.
     */
    private static final String URL = "http://pay.example/charge.html";
    /**
     * Carries the address under "webview_url", the same extra key chargePageStartsForResult finds
     * in intents the game builds.
     */
    private static final Intent PAGE = new Intent().putExtra("webview_url", URL);

    private static ViewGroup content(Activity activity) {
        // android.R.id.content is the frame holding what setContentView set, so the child indices
        // used below count from the activity's own root view.
        return activity.findViewById(android.R.id.content);
    }

    private static TestProj game() {
        // setup() runs create, start, resume and makes the window visible, so the game is in its
        // resumed state, with the wake lock held.
        return Robolectric.buildActivity(TestProj.class).setup().get();
    }

    private static LinearLayout overlay(TestProj game) {
        // Child 0 is the GL view, so the game must add this layer after it for index 1 to hold.
        return (LinearLayout) content(game).getChildAt(1);
    }

    private static PayActivity pay(Intent intent) {
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    private static WebView webViewOf(PayActivity pay) {
        // PayActivity wraps its WebView in a container, so the WebView is the first child of the
        // root's first child.
        return (WebView) ((ViewGroup) content(pay).getChildAt(0)).getChildAt(0);
    }

    private static PayActivity.NativeBridge bridgeOf(PayActivity pay) {
        // Reads back the object registered under "NativeBridge" with addJavascriptInterface; a
        // different registered type fails the cast.
        return (PayActivity.NativeBridge) shadowOf(webViewOf(pay)).getJavascriptInterface("NativeBridge");
    }

    /** Opens a page from the game, ends it by execClose("1") or the back key, and hands its result back. */
    private static void openAndEnd(TestProj game, int webtype, boolean execClose) {
        game.openWebView(webtype, URL, 0, 0, 100, 100);
        IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // The page type doubles as request code, which is how the game tells charge results from
        // general ones.
        assertEquals(webtype, started.requestCode);
        // The page is built from the game's own intent, so it sees the URL extra the game put
        // there.
        PayActivity page = pay(started.intent);
        if (execClose) {
            bridgeOf(page).execClose("1");
        } else {
            page.onBackPressed();
        }
        // Both endings must finish the page, or no result would reach the game.
        assertTrue(page.isFinishing());
        // receiveResult matches the intent to its request code and delivers the page's result code
        // and data to the game.
        shadowOf(game).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    @Test
    public void launcherStartsTheGame() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.obnerio.matgo");
        // The manifest's launcher entry must name TestProj.
        assertEquals(TestProj.class.getName(), launch.getComponent().getClassName());
        ActivityController<TestProj> controller = Robolectric.buildActivity(TestProj.class, launch).setup();
        TestProj game = controller.get();

        Object glView = content(game).getChildAt(0);
        assertTrue(glView instanceof Cocos2dxGLSurfaceView);
        // Reads GLSurfaceView's internal config chooser by reflection; 8 means the view asked for
        // an 8-bit stencil buffer.
        assertEquals(8, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(glView, "mEGLConfigChooser"), "mStencilSize"));
        assertTrue(overlay(game) instanceof LinearLayout);
        assertEquals(AudioManager.STREAM_MUSIC, game.getVolumeControlStream());
        // The latest wake lock is held while resumed and released on pause.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void chargePageStartsForResult() {
        TestProj game = game();
        // isCharge then reads "0" although "1" was set just before, so opening a charge page
        // resets what it reports.
        TestProj.mStrResult = "1";
        game.openWebView(0, URL, 0, 0, 100, 100);

        assertEquals("0", TestProj.isCharge());
        IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(PayActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0, started.requestCode);
        assertEquals(URL, started.intent.getStringExtra("webview_url"));
    }

    @Test
    public void generalPageResultLeavesTheChargeAlone() {
        TestProj game = game();
        // Type 1 results leave isCharge at "0" whether the page sends "1" through execClose or is
        // left by the back key.
        openAndEnd(game, 1, true);
        assertEquals("0", TestProj.isCharge());
        openAndEnd(game, 1, false);
        assertEquals("0", TestProj.isCharge());
    }

    @Test
    public void chargeResultComesBackToTheGame() {
        TestProj game = game();
        openAndEnd(game, 0, true);
        assertEquals("1", TestProj.isCharge());
        // Ending the second round by the back key still leaves isCharge at "1".
        openAndEnd(game, 0, false);
        assertEquals("1", TestProj.isCharge());
    }

    @Test
    public void payActivityShowsTheWebPage() {
        PayActivity pay = pay(PAGE);
        WebView web = webViewOf(pay);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(URL, shadow.getLastLoadedUrl());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.supportZoom() && settings.getBuiltInZoomControls());
        assertTrue(settings.getLoadWithOverviewMode() && settings.getUseWideViewPort());
        // The same client object the tests later call directly for the JavaScript dialog hooks.
        assertSame(pay.wClient, shadow.getWebChromeClient());
        assertTrue(bridgeOf(pay) instanceof PayActivity.NativeBridge);

        pay.updateURL("http://pay.example/other.html");
        assertEquals("http://pay.example/other.html", shadow.getLastLoadedUrl());
        // After removal the WebView is detached and destroyed, so it must not be used again.
        pay.removeWebView();
        assertNull(web.getParent());
        assertTrue(shadow.wasDestroyCalled());
    }

    private static void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("page says", shadowOf(dialog).getMessage());
        // Positive and negative buttons carry fixed labels, checked here by text.
        assertEquals(button == BUTTON_POSITIVE ? "确认" : "取消", dialog.getButton(button).getText());
        dialog.getButton(button).performClick();
        // Runs work posted by the click so the result reaches the receiver before the caller
        // asserts.
        idleMainLooper();
    }

    @Test
    public void jsDialogsAnswerThePage() {
        PayActivity pay = pay(PAGE);
        WebView web = webViewOf(pay);
        // A one-element array lets the lambda change the count, since captured locals must be
        // effectively final.
        int[] confirmed = {0};
        JsResult.ResultReceiver receiver = result -> confirmed[0]++;

        // Returning true means the client shows its own dialog instead of the WebView default.
        assertTrue(pay.wClient.onJsAlert(web, URL, "page says", new JsResult(receiver)));
        click(BUTTON_POSITIVE);
        assertEquals(1, confirmed[0]);
        assertTrue(pay.wClient.onJsConfirm(web, URL, "page says", new JsResult(receiver)));
        // Confirm with the positive button counts a second completion, 2.
        click(BUTTON_POSITIVE);
        assertEquals(2, confirmed[0]);
        // Kept in a variable so its shadow can report whether cancel was called.
        JsResult cancelled = new JsResult(receiver);
        assertTrue(pay.wClient.onJsConfirm(web, URL, "page says", cancelled));
        click(BUTTON_NEGATIVE);
        assertTrue(shadowOf(cancelled).wasCancelled());
        // The count stays 2 after the negative button.
        assertEquals(2, confirmed[0]);
    }

    /** An .apk link in upper case is queued into Downloads and not loaded; another link loads. */
    private static void checkDownloads(Activity activity, WebView web) {
        // The same check serves both activities because each installs its own client on the
        // WebView it shows.
        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // False lets the WebView load the page itself, and nothing is queued.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://files.example/index.html"));
        assertEquals(0, downloads.getRequestCount());

        // True keeps the WebView from loading the link; a toast shows and one request is queued.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://files.example/get/Matgo.APK"));
        assertEquals("正在开始下载...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        // Title is the last path segment of the link.
        assertEquals("Matgo.APK", shadowOf(request).getTitle());
        // The file goes to the public Downloads folder under the same name.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/Matgo.APK"));
    }

    @Test
    public void apkLinksAreDownloadedOnThePage() {
        PayActivity pay = pay(PAGE);
        checkDownloads(pay, webViewOf(pay));
    }

    @Test
    public void apkLinksAreDownloadedInTheNotice() {
        TestProj game = game();
        // Child 0 of the layer is the notice WebView.
        game.showWebView(0, 0, 100, 100);
        checkDownloads(game, (WebView) overlay(game).getChildAt(0));
    }

    private static String closeWith(String state) {
        PayActivity pay = pay(PAGE);
        bridgeOf(pay).execClose(state);
        assertTrue(pay.isFinishing());
        // The result code is RESULT_OK for every state; only the extra differs.
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        return shadowOf(pay).getResultIntent().getStringExtra("close_state");
    }

    @Test
    public void pageClosesItself() {
        assertEquals("1", closeWith("1"));
        // "1" comes back unchanged, while "2" comes back as "0".
        assertEquals("0", closeWith("2"));

        PayActivity pay = pay(PAGE);
        bridgeOf(pay).nativeMethod();
        bridgeOf(pay).getMessage("hello");
        // Each bridge call writes one entry under tag "NativeBride", and neither finishes the
        // page.
        assertEquals(2, ShadowLog.getLogsForTag("NativeBride").size());
        assertFalse(pay.isFinishing());
    }

    private static boolean takesTouches(LinearLayout layer) {
        // A down event at (5, 5); true means the layer or a child consumed it.
        return layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    @Test
    public void noticeLiesOverTheGame() {
        TestProj game = game();
        // Each side loses its margin twice: on a 480x800 display, margins 20 and 30 give a 440x740
        // notice.
        game.showWebView(20, 30, 100, 100);
        LinearLayout layer = overlay(game);
        // isNotice reports 1 while a notice is open.
        assertEquals(1, TestProj.isNotice());
        // Black at alpha 128 of 255 dims the game, and the layer swallows touches so they do not
        // reach it.
        assertEquals(Color.argb(128, 0, 0, 0), ((ColorDrawable) layer.getBackground()).getColor());
        assertTrue(takesTouches(layer));

        WebView notice = (WebView) layer.getChildAt(0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) notice.getLayoutParams();
        Display display = game.getWindowManager().getDefaultDisplay();
        assertEquals(20, params.leftMargin);
        assertEquals(30, params.topMargin);
        assertEquals(display.getWidth() - 40, params.width);
        assertEquals(display.getHeight() - 60, params.height);
        // Child 1 is the close button, drawn from quick_launcher_x.
        assertEquals(R.drawable.quick_launcher_x, shadowOf(layer.getChildAt(1).getBackground()).getCreatedFromResId());

        // The game's updateURL loads into the notice WebView, not a PayActivity.
        game.updateURL(URL);
        assertEquals(URL, shadowOf(notice).getLastLoadedUrl());
    }

    private static void assertNoticeClosed(LinearLayout layer, WebView notice) {
        // A closed notice leaves no children, a destroyed WebView, a transparent layer that passes
        // touches through, and isNotice 0.
        assertEquals(0, layer.getChildCount());
        assertTrue(shadowOf(notice).wasDestroyCalled());
        assertEquals(Color.argb(0, 0, 0, 0), ((ColorDrawable) layer.getBackground()).getColor());
        assertFalse(takesTouches(layer));
        assertEquals(0, TestProj.isNotice());
    }

    @Test
    public void noticeCloses() {
        TestProj game = game();
        LinearLayout layer = overlay(game);
        game.showWebView(0, 0, 100, 100);
        WebView notice = (WebView) layer.getChildAt(0);
        ((ImageButton) layer.getChildAt(1)).performClick();
        assertNoticeClosed(layer, notice);

        game.showWebView(0, 0, 100, 100);
        notice = (WebView) layer.getChildAt(0);
        // With a notice open, the back key only closes it and the game keeps running.
        game.onBackPressed();
        assertNoticeClosed(layer, notice);
        assertFalse(game.isFinishing());

        game.showWebView(0, 0, 100, 100);
        notice = (WebView) layer.getChildAt(0);
        // Third way out: removeWebView called by the game.
        game.removeWebView();
        assertNoticeClosed(layer, notice);

        // With no notice open, the back key falls through and finishes the game.
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    @Test
    public void getJavaActivityHandsOverTheRunningActivity() {
        TestProj game = game();
        // Each class hands back its own running instance through its static getJavaActivity.
        assertSame(game, TestProj.getJavaActivity());
        PayActivity pay = pay(PAGE);
        assertSame(pay, PayActivity.getJavaActivity());
    }
}
