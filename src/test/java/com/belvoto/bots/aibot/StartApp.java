/*
 * Launches whichever activity the manifest names as launcher, grants any permission prompt it
 * raises, then prints the prompt, the launcher's own log lines, each top-level entry of its
 * preference screen with any summary, and its options menu titles. It asserts nothing; the printed
 * output is what the run is for.
 */
package com.belvoto.bots.aibot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * Starts the app as Android would, with Robolectric as the host: the manifest's launch intent,
 * a user who grants the permission prompt, the app's own log lines and then the screen it shows.
 * Run with {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent, so the run follows the manifest; the cast after
        // setup requires it to be a PreferenceActivity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        PreferenceActivity activity = (PreferenceActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("Permission prompt: " + Arrays.toString(request.requestedPermissions));
            // Granting in the shadow app before the callback lets any permission check the
            // activity makes inside it see the grants.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only lines tagged with the launcher's simple class name are printed, leaving out
            // Robolectric's and the framework's own logging.
            if (item.tag.equals(launcher.getSimpleName())) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }

        System.out.println("Screen of " + launcher.getName() + ":");
        PreferenceScreen screen = activity.getPreferenceScreen();
        // When no screen was built, only the heading line above gets printed.
        for (int i = 0; screen != null && i < screen.getPreferenceCount(); i++) {
            Preference pref = screen.getPreference(i);
            System.out.println("  " + pref.getTitle() + (pref.getSummary() == null ? "" : ": " + pref.getSummary()));
        }
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  menu: " + menu.getItem(i).getTitle());
        }
    }
}
