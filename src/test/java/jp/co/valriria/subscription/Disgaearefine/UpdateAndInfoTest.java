/*
 * Tests the in-app update check and the app info getters against AppUpdateManager; the tests set
 * its offered version and reachability, and @After restores them. checkUpdate() asserts the state
 * is 0 right after CheckUpdate, then idles the main looper and returns the settled state. That
 * state is 1 when an update is available, 2 when there is none and 4 when the store is
 * unreachable.
 */
package jp.co.valriria.subscription.Disgaearefine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.android.play.core.appupdate.AppUpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndInfoTest {
    private RebootableActivity game;

    @Before
    public void start() {
        game = AppStart.launch().get();
    }

    @After
    public void resetStore() {
        // Puts the store back to no offer and reachable, so later tests see no update.
        AppUpdateManager.offerVersionCode(0);
        AppUpdateManager.setStoreReachable(true);
    }

    private int checkUpdate() {
        game.CheckUpdate();
        assertEquals(0, game.GetCheckUpdateState());
        shadowOf(Looper.getMainLooper()).idle();
        return game.GetCheckUpdateState();
    }

    @Test
    public void updateCheckFindsNoUpdate() {
        assertEquals(2, checkUpdate());
    }

    @Test
    public void updateCheckStatesFollowTheStore() {
        // A version code one above the build is enough to count as an update.
        AppUpdateManager.offerVersionCode(BuildConfig.VERSION_CODE + 1);
        assertEquals(1, checkUpdate());
        ShadowActivity.IntentForResult flow = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, flow.intent.getAction());
        // The update flow starts as a view intent for result with request code 300.
        assertEquals(300, flow.requestCode);

        AppUpdateManager.setStoreReachable(false);
        assertEquals(4, checkUpdate());
    }

    @Test
    public void exitDialogCannotBeCancelled() {
        game.OpenExitDialog("Maintenance", "The server is under maintenance.");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Maintenance", shadowOf(dialog).getTitle().toString());
        assertEquals("The server is under maintenance.", shadowOf(dialog).getMessage().toString());
        // The dialog is not cancelable, and IsDismissExitDialog stays false while it shows.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(game.IsDismissExitDialog());
    }

    @Test
    public void appInfoIsTheManifestsValues() {
        // The getters return the build's own id, version name and version code, the last one as a
        // string.
        assertEquals(BuildConfig.APPLICATION_ID, game.GetPackageName());
        assertEquals(BuildConfig.VERSION_NAME, game.GetAppVersionName());
        assertEquals(String.valueOf(BuildConfig.VERSION_CODE), game.GetAppVersionCode());
    }
}
