/*
 * Covers sign-in in two forms. One is a browser flow whose redirect to the app's own scheme comes
 * back as a new intent. The other is a popup of sign-in buttons whose presses are queued for the
 * engine. redirect() first checks that the manifest routes the redirect to the running activity.
 * It then takes the activity through pause, stop, new intent, restart, start and resume, as the
 * system would on return from the browser.
 */
package jp.co.valriria.subscription.Disgaearefine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.google.android.gms.common.SignInButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SigninTest {
    /**
     * Each case's text is appended after '?', so it becomes the redirect's query string.
     */
    private static final String REDIRECT = "jp.co.valriria.subscription.disgaearefine://signin?";

    /** The browser opens the redirect: the manifest resolves it to the running game activity. */
    private static void redirect(ActivityController<? extends RebootableActivity> game, String query) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(REDIRECT + query)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<String> targets = new ArrayList<>();
        for (ResolveInfo info : game.get().getPackageManager().queryIntentActivities(view, 0)) {
            targets.add(info.activityInfo.name);
        }
        assertTrue(targets.contains(game.get().getClass().getName()));
        game.pause().stop();
        game.newIntent(view).restart().start().resume();
    }

    @Test
    public void browserSignInRedirectGivesTheLoginCode() {
        ActivityController<? extends RebootableActivity> game = AppStart.launch();
        RebootableActivity activity = game.get();
        activity.OpenSigninIntent("https://example.com/signin");
        Intent browser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/signin", browser.getDataString());
        // The activity counts as busy with an external app from opening the browser until the
        // redirect returns. Login state 0 means it is still waiting.
        assertTrue(activity.IsBusyExternal());
        assertEquals(0, activity.GetLoginState());

        redirect(game, "login_code=abc123");
        assertFalse(activity.IsBusyExternal());
        assertEquals(1, activity.GetLoginState());
        assertEquals("abc123", activity.GetLoginCode());

        game.pause().resume();
        // A later resume without a redirect changes the state to 4, even after a successful login.
        assertEquals(4, activity.GetLoginState());
    }

    @Test
    public void redirectQueryRules() {
        ActivityController<? extends RebootableActivity> game = AppStart.launch();
        RebootableActivity activity = game.get();
        // Each row gives the query, the expected state and the expected error message. An empty
        // code, a message or an error gives state 3. With repeated keys the last one wins, and
        // error is reported rather than error_description.
        String[][] cases = {
                {"login_code=&flag", "3", ""},
                {"message=first&message=second", "3", "second"},
                {"error=access_denied", "3", "access_denied"},
                {"error=denied&error_description=no", "3", "denied"},
        };
        for (String[] c : cases) {
            redirect(game, c[0]);
            assertEquals(c[0], Integer.parseInt(c[1]), activity.GetLoginState());
            assertEquals(c[0], c[2], activity.GetLoginErrorMessage());
        }
        // Only the text before a second '=' is kept as the code.
        redirect(game, "login_code=a=b");
        assertEquals(1, activity.GetLoginState());
        assertEquals("a", activity.GetLoginCode());
    }

    @Test
    public void signinButtonsPopupReportsEachPressOnce() {
        RebootableActivity activity = AppStart.launch().get();
        activity.MakeSigninButton();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup column = (ViewGroup) popup.getContentView();
        // The test presses children 0, 2 and 4 of the column; the ones in between are not touched.
        View apple = column.getChildAt(0);
        SignInButton google = (SignInButton) column.getChildAt(2);
        Button close = (Button) column.getChildAt(4);
        Button googleInner = (Button) google.getChildAt(0);
        assertEquals("閉じる", close.getText().toString());
        assertTrue(googleInner.getText().length() > 0);

        apple.performClick();
        assertEquals(1, activity.PopButtonState());
        // PopButtonState pops: each press is read once, then 0 until the next press.
        assertEquals(0, activity.PopButtonState());
        // A sign-in press disables both sign-in buttons until SetSigninButtonEnabled(true), while
        // the close button stays enabled.
        assertFalse(apple.isEnabled());
        assertFalse(google.isEnabled());

        activity.SetSigninButtonEnabled(true);
        assertTrue(apple.isEnabled() && google.isEnabled());
        // The click goes to the inner Button of SignInButton, which is where a real tap lands.
        googleInner.performClick();
        assertEquals(2, activity.PopButtonState());
        close.performClick();
        assertEquals(3, activity.PopButtonState());
        assertTrue(close.isEnabled());

        activity.DeleteSigninButton();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
        activity.MakeSigninButton();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow rebuilt = shadowOf(activity.getApplication()).getLatestPopupWindow();
        // DeleteSigninButton dismisses the popup, and a later MakeSigninButton builds a new one
        // rather than showing the old one again.
        assertNotSame(popup, rebuilt);
        assertTrue(rebuilt.isShowing());
    }
}
