/*
 * Drives PreferencesActivity under Robolectric through the app's launch intent and checks the
 * permission prompt, the stored permission flag, the trimmed field values, the email account list
 * and the login and main-page paths. Each test starts with launch(), and most settle the prompt
 * through answer() or launchGranted() before reading fields, since the tests expect the preference
 * screen to be built once permissions are settled. The default shared preferences and the shadow
 * application's granted permissions carry over between launches within one test, so a later launch
 * sees the flag, grants or login left by an earlier one.
 */
package com.belvoto.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;

import com.belvoto.android.util.BelvotoConstants;
import com.belvoto.bots.aibot.MainActivity;
import com.belvoto.bots.aibot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences file the activity writes, so a test can seed values before
     * launch and read back what the activity stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Builds the activity from the manifest's launch intent and takes it through create, start and
     * resume with setup(), which is where the first permission prompt gets raised.
     */
    private ActivityController<PreferencesActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
    }

    /** Answers the pending prompt as the user does: grants all that it asked but the denied ones, or none. */
    private void answer(PreferencesActivity activity, boolean grant, String... denied) {
        // The launch must have raised a prompt, because the request is read without a null check.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // A permission counts as granted only when the whole answer is a grant and it is not
            // listed in denied; for example grant=true with RECORD_AUDIO denied marks just that
            // one denied, while grant=false denies every entry whatever denied holds.
            boolean granted = grant && !Arrays.asList(denied).contains(request.requestedPermissions[i]);
            if (granted) {
                // Granting in the shadow application as well lets later permission checks see it,
                // which is why a relaunch after a partial denial asks only for what stayed denied.
                shadowOf(app).grantPermissions(request.requestedPermissions[i]);
            }
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Calls the activity's callback directly with the prompt's own request code, as the system
        // does after the dialog closes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Clearing here keeps started() from returning the prompt instead of the activity a test
        // expects.
        shadowOf(activity).clearNextStartedActivities(); // the prompt itself shows up as one
    }

    private PreferencesActivity launchGranted() {
        PreferencesActivity activity = launch().get();
        answer(activity, true);
        return activity;
    }

    private void clickMenu(PreferencesActivity activity, int id) {
        // The menu is built fresh on a RoboMenu and the item fired through onMenuItemSelected with
        // the options-panel feature; the assertion fails fast when the menu lacks the id.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(id));
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    private EditTextPreference text(PreferencesActivity activity, String key) {
        return (EditTextPreference) activity.findPreference(key);
    }

    /**
     * Fills every field the login tests rely on; the email goes through setValue because
     * primary_email is a list of account entries.
     */
    private void fillLogin(PreferencesActivity activity, String mobile, String reentered) {
        text(activity, "mobile_number").setText(mobile);
        text(activity, "reenter_mobile_number").setText(reentered);
        text(activity, "api_ai_token").setText("token");
        ((ListPreference) activity.findPreference("primary_email")).setValue("me@example.com");
    }

    private String started(PreferencesActivity activity) {
        // getNextStartedActivity consumes the intent, so each call sees only what was started
        // since the previous one, and null means nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * The permissions the first launch is expected to ask for; they are compared as sets, so their
     * order does not matter.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET};

    @Test
    public void firstLaunchAsksForEachPermissionOnce() {
        String[] asked = shadowOf(launch().get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(PERMISSIONS.length, asked.length);
        assertEquals(new HashSet<>(Arrays.asList(PERMISSIONS)), new HashSet<>(Arrays.asList(asked)));
    }

    @Test
    public void grantStoresFlagAndBuildsScreenThenLaterLaunchAsksNothing() {
        // A granted first run stores permissionStatus true, and the second launch, sharing those
        // preferences and grants, builds the screen without any prompt.
        PreferencesActivity first = launchGranted();
        assertTrue(prefs.getBoolean(BelvotoConstants.permissionStatus, false));
        assertNotNull(first.findPreference("login"));

        PreferencesActivity later = launch().get();
        assertNull(shadowOf(later).getLastRequestedPermission());
        assertNotNull(later.findPreference("login"));
    }

    @Test
    public void nothingMissingBuildsScreenWithoutPrompt() {
        // With everything granted up front nothing is missing, so the screen is built even though
        // permissionStatus was never stored.
        shadowOf(app).grantPermissions(PERMISSIONS);
        PreferencesActivity activity = launch().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNotNull(activity.findPreference("login"));
    }

    @Test
    public void denialPartialDenialOrInterruptedRequestShowsToastAndCloses() {
        PreferencesActivity denied = launch().get();
        answer(denied, false);
        assertEquals(app.getString(R.string.permissions_denied_closing_app), ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());
        assertFalse(prefs.getBoolean(BelvotoConstants.permissionStatus, false));

        PreferencesActivity partly = launch().get();
        // Denying one of four is handled like denying all; since the other three were granted in
        // the shadow app, the next launch asks only for RECORD_AUDIO.
        answer(partly, true, Manifest.permission.RECORD_AUDIO);
        assertTrue(partly.isFinishing());
        assertFalse(prefs.getBoolean(BelvotoConstants.permissionStatus, false));
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(launch().get()).getLastRequestedPermission().requestedPermissions);

        PreferencesActivity interrupted = launch().get();
        // Empty result arrays, as delivered when a permission request is interrupted, also close
        // the screen.
        interrupted.onRequestPermissionsResult(PreferencesActivity.REQUEST_ID_MULTIPLE_PERMISSIONS, new String[0], new int[0]);
        assertTrue(interrupted.isFinishing());
    }

    @Test
    public void screenShowsStoredValuesTrimmedAndEmailAccountsOnce() {
        // A padded stored number plus four accounts, one of them a repeated address under another
        // account type and one a name that is not an address, exercise trimming, the email filter
        // and de-duplication.
        prefs.edit().putString("mobile_number", "  98765  ").apply();
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("a@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("not an email", "com.google"));
        shadowOf(accounts).addAccount(new Account("b@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("a@example.com", "com.other"));

        PreferencesActivity activity = launchGranted();
        // Both the summary and the stored value become the trimmed "98765", and the list keeps the
        // two addresses in the order added, dropping the repeat and the non-address.
        assertEquals("98765", text(activity, "mobile_number").getSummary());
        assertEquals("98765", prefs.getString("mobile_number", null));
        assertArrayEquals(new CharSequence[]{"a@example.com", "b@example.com"},
                ((ListPreference) activity.findPreference("primary_email")).getEntryValues());
    }

    @Test
    public void editedFieldShowsAndStoresTrimmedTextAlsoAfterReturn() {
        ActivityController<PreferencesActivity> controller = launch();
        PreferencesActivity activity = controller.get();
        answer(activity, true);
        // The activity both shows and stores the trimmed text, so summary and preference read
        // "abc".
        text(activity, "api_ai_token").setText("  abc  ");
        assertEquals("abc", text(activity, "api_ai_token").getSummary());
        assertEquals("abc", prefs.getString("api_ai_token", null));

        // A pause and resume in between checks that edits made after returning to the screen are
        // still trimmed and stored.
        controller.pause().resume();
        text(activity, "api_ai_token").setText("  def  ");
        assertEquals("def", text(activity, "api_ai_token").getSummary());
        assertEquals("def", prefs.getString("api_ai_token", null));
    }

    @Test
    public void loginMenuItemOpensMainPageOnlyForValidFields() {
        PreferencesActivity activity = launchGranted();
        // With every field empty, login only shows the enter-number toast and starts nothing.
        clickMenu(activity, R.id.firebase_login);
        assertEquals(app.getString(R.string.enter_mobile_number), ShadowToast.getTextOfLatestToast());
        assertNull(started(activity));

        // Numbers that differ in the last digit give the verify toast and leave
        // isLoginClickedAlready unset; the empty default tells unset apart from stored.
        fillLogin(activity, "9876543210", "9876543211");
        clickMenu(activity, R.id.firebase_login);
        assertEquals(app.getString(R.string.verify_mobile_number), ShadowToast.getTextOfLatestToast());
        assertNull(started(activity));
        assertEquals("", prefs.getString("isLoginClickedAlready", ""));

        // A leading zero on the re-entered number still counts as a match: "09876543210" against
        // "9876543210" opens MainActivity.
        text(activity, "reenter_mobile_number").setText("09876543210");
        clickMenu(activity, R.id.firebase_login);
        assertEquals(MainActivity.class.getName(), started(activity));
    }

    @Test
    public void loginPreferenceOnFirstLaunchOpensMainPageOnlyForValidFields() {
        PreferencesActivity activity = launchGranted();
        Preference login = activity.findPreference("login");
        // The screen's login entry runs the same checks as the menu item; with matching "12345" it
        // opens MainActivity.
        login.performClick(activity.getPreferenceScreen());
        assertEquals(app.getString(R.string.enter_mobile_number), ShadowToast.getTextOfLatestToast());
        assertNull(started(activity));

        fillLogin(activity, "12345", "12345");
        login.performClick(activity.getPreferenceScreen());
        assertEquals(MainActivity.class.getName(), started(activity));
    }

    @Test
    public void mainMenuItemOpensMainPageOnlyAfterLogin() {
        PreferencesActivity activity = launchGranted();
        // Before any login the main item only toasts; after a successful login it opens
        // MainActivity, and a fresh launch still does, so the logged-in state outlives the
        // activity.
        clickMenu(activity, R.id.main_menu);
        assertEquals(app.getString(R.string.login_and_try), ShadowToast.getTextOfLatestToast());
        assertNull(started(activity));

        fillLogin(activity, "12345", "12345");
        clickMenu(activity, R.id.firebase_login);
        // Drops the MainActivity start caused by login, so the next check sees only the main
        // item's start.
        shadowOf(activity).clearNextStartedActivities();
        clickMenu(activity, R.id.main_menu);
        assertEquals(MainActivity.class.getName(), started(activity));

        PreferencesActivity later = launch().get();
        clickMenu(later, R.id.main_menu);
        assertEquals(MainActivity.class.getName(), started(later));
    }

    @Test
    public void registeredNumberKeepsStatusOtpAndNumberDisabled() {
        // Seeding the flag lets the screen be read without answering a prompt, and the status is
        // stored under the key the status field reads, since both constants name the same key.
        prefs.edit().putBoolean(BelvotoConstants.permissionStatus, true)
                .putString(BelvotoConstants.mobileRegistrationStatusOfClient, BelvotoConstants.otpStatusRegistered)
                .apply();
        ActivityController<PreferencesActivity> controller = launch();
        PreferencesActivity activity = controller.get();
        EditTextPreference status = text(activity, BelvotoConstants.mobileVerificationStatusTag);
        // Typing into the status field is undone: its text stays "Registered".
        status.setText("typed");
        assertEquals(BelvotoConstants.otpStatusRegistered, status.getText());

        // After a pause and resume, the status, OTP and mobile-number fields are disabled and the
        // two text fields also grey out their views.
        controller.pause().resume();
        for (String key : new String[]{BelvotoConstants.mobileVerificationStatusTag, BelvotoConstants.otpTopElement, "mobile_number"}) {
            assertFalse(key, activity.findPreference(key).isEnabled());
        }
        assertTrue(status.getShouldDisableView());
        assertTrue(text(activity, BelvotoConstants.otpTopElement).getShouldDisableView());
    }
}
