/*
 * Checks BootActivity's choice of renderer and its exit, and RebootableActivity's reboot. The
 * cases are driven by the device.vulkan and device.debug system properties, which tests set and
 * @After clears, and by a .systemsave file in the app's external files dir. Each case boots afresh
 * through AppStart, which resets the killed-process record.
 */
package jp.co.valriria.subscription.Disgaearefine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @After
    public void resetDevice() {
        // Properties are process-wide, so leaving one set would switch the renderer or mode of
        // later tests.
        System.clearProperty("device.vulkan");
        System.clearProperty("device.debug");
    }

    private static String bootTarget(BootActivity boot) {
        return shadowOf(boot).getNextStartedActivity().getComponent().getClassName();
    }

    private static void writeSystemSave(byte[] bytes) throws IOException {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File save = new File(dir, ".systemsave");
        // null deletes the file, giving the case with no save.
        if (bytes == null) {
            save.delete();
            return;
        }
        try (FileOutputStream out = new FileOutputStream(save)) {
            out.write(bytes);
        }
    }

    @Test
    public void bootWithoutVulkanStartsGlesInNewTaskAndProductModeKillsTheProcess() {
        BootActivity boot = AppStart.boot();
        Intent started = shadowOf(boot).getNextStartedActivity();
        assertEquals(NativeActivityGLES.class.getName(), started.getComponent().getClassName());
        // The flags are masked because others may be set as well; only NEW_TASK is required.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertTrue(boot.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void vulkanStaysOnlyWhenByteSevenOfTheSystemSaveIsOne() throws IOException {
        System.setProperty("device.vulkan", "true");
        // The test expects Vulkan only when the save is missing or its byte at index 7 is 1. Any
        // other value there, or a file too short to reach index 7, falls back to GLES.
        byte[] keep = {0, 0, 0, 0, 0, 0, 0, 1, 9};
        byte[] off = {0, 0, 0, 0, 0, 0, 0, 2, 1};
        byte[] tooShort = {1, 1, 1, 1, 1, 1, 1};
        Object[][] cases = {{null, NativeActivityVK.class}, {keep, NativeActivityVK.class},
                {off, NativeActivityGLES.class}, {tooShort, NativeActivityGLES.class}};
        for (Object[] c : cases) {
            writeSystemSave((byte[]) c[0]);
            assertEquals(((Class<?>) c[1]).getName(), bootTarget(AppStart.boot()));
        }
    }

    @Test
    public void debugModeStays() {
        // Debug mode keeps BootActivity open and the process alive after the game starts.
        System.setProperty("device.debug", "true");
        BootActivity boot = AppStart.boot();
        assertFalse(boot.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void nativeActivitySetsTheVulkanFlagAndTheInstance() {
        System.setProperty("device.vulkan", "true");
        RebootableActivity game = AppStart.launch().get();
        assertTrue(game instanceof NativeActivityVK);
        assertTrue(JniFunctions.s_isVulkanSupport);
        // GetInstance must return the activity that just resumed.
        assertSame(game, RebootableActivity.GetInstance());
    }

    @Test
    public void rebootStartsBootActivityInANewTaskAndKillsTheProcess() {
        RebootableActivity game = AppStart.launch().get();
        // Clears the kill recorded at boot, so the assertion below sees only the one from Reboot.
        ShadowProcess.clearKilledProcesses();
        game.Reboot();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(BootActivity.class.getName(), started.getComponent().getClassName());
        // Unlike boot, Reboot's intent carries exactly NEW_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
