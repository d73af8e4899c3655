/*
 * Runs a full launch under Robolectric. boot() builds BootActivity from a launcher intent.
 * launch() reads the intent BootActivity started, builds that native activity class through resume
 * and drains the main looper. It then logs the renderer, whether the process was killed and the
 * activity's lifecycle stage. The other tests reuse boot() and launch(), so boot() first resets
 * the keystore and the killed-process record.
 */
package jp.co.valriria.subscription.Disgaearefine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import host.AndroidKeyStoreStandIn;

/**
 * The app's start on its Android host, Robolectric: the launcher starts BootActivity, and the
 * native activity that it starts is followed up to resumed, as the system would. Prints what
 * happened. Run it with: mvn test -Dtest=AppStart [-Ddevice.vulkan=true] [-Ddevice.debug=true]
 * The tests start the app through launch() too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        launch();
    }

    /** Starts the app from the launcher and returns the controller of the running native activity. */
    static ActivityController<? extends RebootableActivity> launch() {
        BootActivity boot = boot();
        Intent started = shadowOf(boot).getNextStartedActivity();
        // Any class other than NativeActivityVK is reported as GLES. The class that is actually
        // built comes from gameClass.
        boolean vulkan = started.getComponent().getClassName().equals(NativeActivityVK.class.getName());
        System.out.println("[start] renderer: " + (vulkan ? "Vulkan" : "GLES")
                + "; BootActivity started " + started.getComponent().getShortClassName());
        // The killed-process record is what tells product mode from debug mode, because boot()
        // cleared it before BootActivity ran.
        System.out.println("[start] " + (ShadowProcess.wasKilled(Process.myPid())
                ? "product mode: BootActivity finished=" + boot.isFinishing() + ", process killed"
                : "debug mode: BootActivity stays, finished=" + boot.isFinishing()));
        ActivityController<? extends RebootableActivity> game =
                Robolectric.buildActivity(gameClass(started), started).setup();
        // Runs the work the activity posted during start-up before GetInstance is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[start] GetInstance: " + RebootableActivity.GetInstance()
                + " (" + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(game.get()) + ")");
        return game;
    }

    /** Starts BootActivity as the launcher does, on a device with the keystore. */
    static BootActivity boot() {
        AndroidKeyStoreStandIn.install();
        // Without this, a kill recorded by an earlier boot would make the next launch report
        // product mode.
        ShadowProcess.clearKilledProcesses();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(BootActivity.class, launcher).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends RebootableActivity> gameClass(Intent started) {
        try {
            return (Class<? extends RebootableActivity>) Class.forName(started.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A missing class means BootActivity started something that is not on the classpath,
            // and the launch fails here.
            throw new IllegalStateException(e);
        }
    }
}
