/*
 * Stand-in for Play Core's app-update manager, which asks Google Play for a newer version and
 * can't be had here. The store answers "no update": it offers the installed version, read from
 * the package manager, unless a test's own call offers a newer version code or makes the store
 * unreachable. Task listeners are called on the main thread.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    private static int offeredVersionCode = 0;
    private static boolean storeReachable = true;

    /** Test hook: the store offers this version code (0: the installed one). */
    public static synchronized void offerVersionCode(int versionCode) {
        offeredVersionCode = versionCode;
    }

    /** Test hook: whether the store answers at all. */
    public static synchronized void setStoreReachable(boolean reachable) {
        storeReachable = reachable;
    }

    private final Context context;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        synchronized (AppUpdateManager.class) {
            if (!storeReachable) {
                return Task.failed(new IllegalStateException("The store could not be reached"));
            }
            try {
                int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                boolean newer = offeredVersionCode > installed;
                return Task.succeeded(new AppUpdateInfo(newer ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE));
            } catch (PackageManager.NameNotFoundException e) {
                return Task.failed(e);
            }
        }
    }

    /** Opens the store's page of the app, where the immediate update runs. */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        // Ignores info and appUpdateType and always returns true, where the library returns false
        // for an update type that info does not allow.
        Uri page = Uri.parse("market://details?id=" + activity.getPackageName());
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, page), requestCode);
        return true;
    }
}
