/*
 * Picks the native rendering backend at launch. On API 24 and later it loads the check library,
 * which reports whether Vulkan is supported and whether the build is debug. Byte 7 of the system
 * save can then turn Vulkan off. It then loads the matching app library and starts the Vulkan or
 * GLES native activity. JniFunctions.s_isVulkanSupport is set before the save is read, so it holds
 * the device result, not the user's preference. In product mode it then finishes and kills its own
 * process.
 */
package jp.co.valriria.subscription.Disgaearefine;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public class BootActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isVkOk    = false;
        boolean isDebug   = false;

        // Below API 24 both flags stay false, so GLES and product mode are always chosen.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            System.loadLibrary("VKC");
            isVkOk = VulkanSupportCheck();
            isDebug = IsDebug();
        }

        JniFunctions.s_isVulkanSupport = isVkOk;

        if(isVkOk) {
            File externalFilesDir = getApplicationContext().getExternalFilesDir(null);
            File f = new File(externalFilesDir, ".systemsave");

            // The byte at offset 7 of the system save holds the user's Vulkan preference
            if (f.exists() && f.canRead()) {
                // If opening or skipping throws, isVkOk keeps the device result of true.
                try (FileInputStream in = new FileInputStream(f)) {
                    in.skip(7);
                    // A file shorter than eight bytes makes read return -1, which, like any value
                    // other than 1, selects GLES.
                    int vkflg = in.read();
                    isVkOk = vkflg == 0x01;
                } catch (Exception e) {
                }
            }
        }

        if (isVkOk) {
            System.loadLibrary("dis1_appVK");
            startActivity(new Intent(this, NativeActivityVK.class));
        } else {
            System.loadLibrary("dis1_app");

            Intent intent = new Intent(this, NativeActivityGLES.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        if( !isDebug ) {
            Log.w("disgaearefine", "[BootActivity] Product Mode");
            finish();
            Process.killProcess(Process.myPid());
        }
        else {
            Log.w("disgaearefine", "[BootActivity] Debug Mode");
        }

    }
    public native boolean VulkanSupportCheck();
    public native boolean IsDebug();
}
