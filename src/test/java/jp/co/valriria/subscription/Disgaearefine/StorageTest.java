/*
 * Checks the activity's storage helpers after a normal launch: values kept in encrypted shared
 * preferences, deletion of save slots, clearing of notifications on focus loss, and the plain file
 * calls of JNIFunctionsForFileOperations. Each test reads results back through the same API, and
 * also reads the raw prefs file or the files dir where the stored form matters.
 */
package jp.co.valriria.subscription.Disgaearefine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private RebootableActivity game;

    @Before
    public void start() {
        game = AppStart.launch().get();
    }

    @Test
    public void encryptedValuesAndTheLoginTokenRoundTripWithoutPlainText() throws Exception {
        game.SaveEncryptedValue("player", "secret-player-value");
        game.SaveLoginToken("secret-token-value");
        assertEquals("secret-player-value", game.GetEncryptedValue("player"));
        assertEquals("secret-token-value", game.GetLoginToken());
        // A key that was never saved reads as an empty string.
        assertEquals("", game.GetEncryptedValue("never-saved"));

        game.DeleteLoginToken();
        assertEquals("", game.GetLoginToken());
        // Deleting the login token leaves the other encrypted values in place.
        assertEquals("secret-player-value", game.GetEncryptedValue("player"));
        File prefs = new File(game.getDataDir(), "shared_prefs/secret_shared_prefs.xml");
        String stored = new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8);
        // Neither the value nor the quoted key name appears in the XML, so both are stored in
        // encrypted form.
        assertFalse(stored.contains("secret-player-value") || stored.contains("player\""));
        game.DeleteEncryptedValue("player");
        assertEquals("", game.GetEncryptedValue("player"));
    }

    @Test
    public void deleteSaveFilesKeepsTheOtherFiles() throws Exception {
        // The test expects the two slot.save files to be removed and config.dat to stay.
        for (String name : new String[] {"slot.save.0", "slot.save.1", "config.dat"}) {
            assertTrue(new File(game.getFilesDir(), name).createNewFile());
        }
        // IsDefaultSaveFiles is false while any save file exists.
        assertFalse(game.IsDefaultSaveFiles());
        game.DeleteSaveFiles();
        assertTrue(game.IsDefaultSaveFiles());
        assertEquals(Arrays.asList("config.dat"), Arrays.asList(game.getFilesDir().list()));
    }

    @Test
    public void notificationsAreClearedOnlyWhenTheWindowLosesFocus() {
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(1, new Notification.Builder(game, "news").setContentTitle("Stamina full").build());
        // Gaining focus keeps the notification; only losing focus cancels all of them.
        game.onWindowFocusChanged(true);
        assertEquals(1, shadowOf(manager).size());
        game.onWindowFocusChanged(false);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void fileOperations() {
        assertEquals("", JNIFunctionsForFileOperations.ReadAll(game, "log.txt"));
        assertFalse(JNIFunctionsForFileOperations.Exists(game, "log.txt"));
        // The first append creates the missing file, and two appends give "ab".
        JNIFunctionsForFileOperations.AppendIfExists(game, "log.txt", "a");
        JNIFunctionsForFileOperations.AppendIfExists(game, "log.txt", "b");
        assertEquals("ab", JNIFunctionsForFileOperations.ReadAll(game, "log.txt"));
        JNIFunctionsForFileOperations.CreateEmptyFile(game, "log.txt");
        // CreateEmptyFile leaves a single space as the content, not zero bytes.
        assertEquals(" ", JNIFunctionsForFileOperations.ReadAll(game, "log.txt"));
        JNIFunctionsForFileOperations.DeleteFile(game, "log.txt");
        assertFalse(JNIFunctionsForFileOperations.Exists(game, "log.txt"));
        // Deleting a file that is already gone must not throw.
        JNIFunctionsForFileOperations.DeleteFile(game, "log.txt");
    }
}
