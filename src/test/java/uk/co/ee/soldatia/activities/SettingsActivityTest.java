/*
 * Drives the settings screen end to end against the stub server. With nothing stored it signs in
 * on the host of BASE_URLs[1], labels the build Preprod and writes nothing under the "url" log
 * tag. A long press on the version label, the password and the options dialog then pick Dev,
 * logging and all countries. Confirming calls System.exit(0), which a temporary SecurityManager
 * turns into an exception so the test can go on. The intent of the scheduled alarm then rebuilds
 * the login screen, which logs the USER request and offers the full country list.
 */
package uk.co.ee.soldatia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.util.Collections;

import stubserver.StubServer;
import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.TestSupport;
import uk.co.ee.soldatia.helpers.SharedPrefs;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.CountryModel;
import uk.co.ee.soldatia.models.data.CurrentUserModel;

/**
 * The hidden developer settings (server, logging, all countries), through the real settings screen
 * and its dialogs, then the login screen that the settings restart opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void nothingStoredTalksToPreprod_thenLoggingAndAllCountriesReachTheRestartedLogin() throws Exception {
        StubServer server = StubServer.start();
        // Clearing the server makes requests() and hosts() hold only this test's traffic, which
        // the single-host assertion below depends on.
        server.reset();
        TestSupport.phone("a1b2c3d4e5f60718");
        SharedPrefs.putLoggedIn(true);
        CurrentUserModel.getInstance().setFacebookAccessToken(null);

        // Nothing stored: the screen signs in again on BASE_URLs[1], says Preprod, and logs nothing.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The host check is only meaningful once the sign-in request has arrived, so poll for it
        // first.
        TestSupport.waitFor("the sign-in", () -> server.requests().contains("POST /api/v1/user"));
        // A one-element set means every request of the sign-in went to that one host.
        assertEquals(Collections.singleton(Uri.parse(SettingsActivity.BASE_URLs[1]).getHost()), server.hosts());
        TextView version = (TextView) settings.findViewById(R.id.as_tv_version);
        assertTrue(version.getText().toString(), version.getText().toString().contains("Preprod"));
        assertTrue(ShadowLog.getLogsForTag("url").isEmpty());

        // Hold the version label over 2 s (the screen times it by the wall clock), give the password,
        // choose Dev, tick logging and all countries.
        version.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A real sleep, because the event times given to MotionEvent.obtain are not what the
        // screen measures; 2100 ms leaves 100 ms over the 2 s hold.
        Thread.sleep(2100);
        version.dispatchTouchEvent(MotionEvent.obtain(0, 2100, MotionEvent.ACTION_UP, 0, 0, 0));
        // The long press has opened the password prompt, the newest dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_edit_text)).setText("Ww");
        press(dialog);
        // Pressing OK on the password replaced it with the options dialog.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.radio_button_dev).performClick();
        dialog.findViewById(R.id.logging_checkbox).performClick();
        dialog.findViewById(R.id.countries_checkbox).performClick();
        press(dialog);

        // OK ends the process with System.exit(0); the tests' JVM refuses that exit and goes on.
        System.setSecurityManager(new SecurityManager() {
            // An empty permission check lets everything else pass while this manager is installed,
            // so only the exit is refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            press((AlertDialog) ShadowDialog.getLatestDialog());
            // Reached only if OK did not try to exit.
            fail("no exit");
        } catch (SecurityException e) {
            // The message carries the exit status, so this proves the status was 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removing the manager lets later tests and the JVM itself exit normally.
            System.setSecurityManager(null);
        }

        // The restart that the settings scheduled: the login screen, now with logging and all countries.
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent keeps the relaunch intent, so the login screen is built with
        // the same extras the restart would give it.
        SoldatiaLoginActivity login = Robolectric.buildActivity(SoldatiaLoginActivity.class,
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent()).setup().get();
        login.findViewById(R.id.af_chb_agree).performClick();
        login.findViewById(R.id.af_btn_connect).performClick();
        TestSupport.waitFor("the phone number", () -> login.findViewById(R.id.flc_tv_country) != null);
        // An error-level entry under "url" whose message is RequestManager.USER shows that the
        // logging choice now applies.
        assertTrue(ShadowLog.getLogsForTag("url").stream().anyMatch(l -> l.type == Log.ERROR && RequestManager.USER.equals(l.msg)));

        login.findViewById(R.id.flc_tv_country).performClick();
        TestSupport.waitFor("countries", () -> login.findViewById(R.id.fcc_list) != null
                && ((ListView) login.findViewById(R.id.fcc_list)).getChildCount() > 0);
        ListView list = (ListView) login.findViewById(R.id.fcc_list);
        int france = 0;
        // Linear search for France's adapter position; the loop expects France to be in the list.
        while (!"France".equals(((CountryModel) list.getItemAtPosition(france)).getName())) {
            france++;
        }
        // ListView children are only the rows on screen, so the child index is the position minus
        // the first visible one: France at 10 with row 3 first gives child 7.
        list.performItemClick(list.getChildAt(france - list.getFirstVisiblePosition()), france, france);
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, the country chooser fragment is gone and the chosen name is on
        // the label.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("choose_country_fragment"));
        assertEquals("France", ((TextView) login.findViewById(R.id.flc_tv_country)).getText().toString());
    }

    /**
     * Clicks OK and runs the main looper, so whatever the click opens or dismisses exists before
     * the next ShadowDialog.getLatestDialog().
     */
    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
