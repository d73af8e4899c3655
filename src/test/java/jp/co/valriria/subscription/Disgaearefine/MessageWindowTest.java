/*
 * Tests the popup windows the engine opens through JNIFunctionsForGUIWindowOperation: a web view
 * over a row of one or two buttons, loading either a URL or inline HTML. Each call posts to the
 * main looper, so the helpers idle it before reading the latest PopupWindow. Answers are read back
 * through IsResponded and IsAgreed. @After dismisses whatever is left, so the static state does
 * not carry over between tests.
 */
package jp.co.valriria.subscription.Disgaearefine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessageWindowTest {
    private static final String URL = "https://example.com/notice";
    private RebootableActivity game;

    @Before
    public void start() {
        game = AppStart.launch().get();
    }

    @After
    public void close() {
        JNIFunctionsForGUIWindowOperation.Dismiss(game);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PopupWindow window() {
        idle();
        return shadowOf(game.getApplication()).getLatestPopupWindow();
    }

    private static WebView webView(PopupWindow window) {
        // Child 0 of the content view is the web view and child 1 is the button row; button()
        // relies on the same layout.
        return (WebView) ((ViewGroup) window.getContentView()).getChildAt(0);
    }

    /** The button of cell i of the button row. */
    private static ButtonWithScaleAnimation button(PopupWindow window, int i) {
        ViewGroup row = (ViewGroup) ((ViewGroup) window.getContentView()).getChildAt(1);
        // Each cell of the row holds its button as child 0.
        return (ButtonWithScaleAnimation) ((ViewGroup) row.getChildAt(i)).getChildAt(0);
    }

    /** A finger on the button: it shrinks while down, comes back on release, and the click fires. */
    private static void press(View button) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Idling 200 ms lets the 80 ms scale animation finish before the size is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(button.getScaleX() < 1f && button.getScaleY() < 1f);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1f, button.getScaleX(), 0f);
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // Only the URL and the main-frame flag matter to the client under test; the other methods
        // return fixed values.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(URL); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void urlWindowsLoadAnswerAndClose() {
        JNIFunctionsForGUIWindowOperation.Show1ButtonWindow(game, URL, "OK");
        PopupWindow one = window();
        assertTrue(one.isShowing() && JNIFunctionsForGUIWindowOperation.IsShowing());
        WebView page = webView(one);
        assertEquals(URL, shadowOf(page).getLastLoadedUrl());
        // Load success stays false until the client reports that the page finished.
        assertFalse(JNIFunctionsForGUIWindowOperation.IsSuccessLoad());
        shadowOf(page).getWebViewClient().onPageFinished(page, URL);
        assertTrue(JNIFunctionsForGUIWindowOperation.IsSuccessLoad());
        press(button(one, 0));
        assertTrue(JNIFunctionsForGUIWindowOperation.IsResponded());
        // The single button answers without agreeing.
        assertFalse(JNIFunctionsForGUIWindowOperation.IsAgreed());
        JNIFunctionsForGUIWindowOperation.Show2ButtonWindow(game, URL, "Yes", "No", false);
        // Showing again while a window is open creates no new popup; the latest is still the
        // first.
        assertSame(one, window());
        JNIFunctionsForGUIWindowOperation.Dismiss(game);
        idle();
        assertFalse(one.isShowing() || JNIFunctionsForGUIWindowOperation.IsShowing());

        JNIFunctionsForGUIWindowOperation.Show2ButtonWindow(game, URL, "Buy", "No", true);
        PopupWindow two = window();
        ButtonWithScaleAnimation yes = button(two, 0);
        // The last argument true gives the yes button the buy_button drawable.
        assertEquals(R.drawable.buy_button, shadowOf(yes.getBackground()).getCreatedFromResId());
        // Button 1 is the no button: pressing it responds without agreeing.
        press(button(two, 1));
        assertTrue(JNIFunctionsForGUIWindowOperation.IsResponded());
        assertFalse(JNIFunctionsForGUIWindowOperation.IsAgreed());
        // Disabling turns the yes text gray, and enabling turns it white again.
        JNIFunctionsForGUIWindowOperation.SetActiveYesButton(game, false);
        assertFalse(yes.isEnabled());
        assertEquals(Color.GRAY, yes.getCurrentTextColor());
        JNIFunctionsForGUIWindowOperation.SetActiveYesButton(game, true);
        assertTrue(yes.isEnabled());
        assertEquals(Color.WHITE, yes.getCurrentTextColor());
        press(yes);
        assertTrue(JNIFunctionsForGUIWindowOperation.IsAgreed());
        JNIFunctionsForGUIWindowOperation.Dismiss(game);
        // Dismiss also clears both answer flags, so the next window starts unanswered.
        assertFalse(JNIFunctionsForGUIWindowOperation.IsAgreed() || JNIFunctionsForGUIWindowOperation.IsResponded());
    }

    @Test
    public void onlyAMainFrameErrorFailsTheLoad() {
        JNIFunctionsForGUIWindowOperation.Show2ButtonWindow(game, URL, "Yes", "No", false);
        WebView page = webView(window());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A sub-resource error followed by the page finishing still counts as a successful load.
        // Only a main-frame error clears it, even after the page has finished.
        client.onReceivedError(page, request(false), null);
        client.onPageFinished(page, URL);
        assertTrue(JNIFunctionsForGUIWindowOperation.IsSuccessLoad());
        client.onReceivedError(page, request(true), null);
        assertFalse(JNIFunctionsForGUIWindowOperation.IsSuccessLoad());
    }

    /** The page that the web view's data URL carries: base64 decoded, else percent-decoded up to '#'. */
    private static String page(WebView view) {
        ShadowWebView.LoadData data = shadowOf(view).getLastLoadData();
        return "base64".equals(data.encoding)
                ? new String(Base64.decode(data.data, Base64.DEFAULT), StandardCharsets.UTF_8)
                : Uri.decode(data.data.split("#", -1)[0]);
    }

    @Test
    public void htmlWindowsShowTheTextAndAnswer() {
        // The notice holds '%', '#' and quotes, which a data URL must escape, so the check shows
        // the HTML survives encoding unchanged.
        String notice = "<p style=\"color:#ff0000\">100%41 off</p>";
        JNIFunctionsForGUIWindowOperation.Show1ButtonWindowHtml(game, notice, "OK");
        PopupWindow one = window();
        assertEquals(notice, page(webView(one)));
        press(button(one, 0));
        assertTrue(JNIFunctionsForGUIWindowOperation.IsResponded());
        JNIFunctionsForGUIWindowOperation.Dismiss(game);
        idle();

        JNIFunctionsForGUIWindowOperation.Show2ButtonWindowHtml(game, notice, "Buy", "No", true);
        PopupWindow two = window();
        assertTrue(two.isShowing());
        assertEquals(notice, page(webView(two)));
        // In the HTML form, the no button gets the no_button drawable.
        assertEquals(R.drawable.no_button, shadowOf(button(two, 1).getBackground()).getCreatedFromResId());
        press(button(two, 0));
        assertTrue(JNIFunctionsForGUIWindowOperation.IsAgreed());
    }
}
