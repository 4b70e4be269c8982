/*
 * Tests the runtime permission flow behind the import control. A tap starts ImportActivity at once
 * when READ_CONTACTS and WRITE_CONTACTS are both held; otherwise it asks only for the missing
 * ones, with request code 1. The tests pass results straight into onRequestPermissionsResult and
 * judge the outcome by the dialog shown, the last permission request made, whether ImportActivity
 * started, and the newest log entry whose tag begins with PERMISSION. Rationale flags are set
 * after the tap, so they shape only how the result is handled.
 */
package in.drasanix.contactbackuptoexcel;

import static in.drasanix.contactbackuptoexcel.ContactsTaskTest.click;
import static in.drasanix.contactbackuptoexcel.ContactsTaskTest.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** PermissionUtils as MainActivity's import control uses it. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    private static final String READ = Manifest.permission.READ_CONTACTS;
    private static final String WRITE = Manifest.permission.WRITE_CONTACTS;
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /**
     * A fresh activity per test from setUp; its shadow records the activity's permission requests
     * and the intents it starts.
     */
    private MainActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    private void tapImport() {
        activity.findViewById(R.id.imageViewImport).performClick();
    }

    /**
     * Idling after the result lets a dialog posted by the handler appear before the test inspects
     * it.
     */
    private void answer(int readResult, int writeResult) {
        activity.onRequestPermissionsResult(1, new String[]{READ, WRITE}, new int[]{readResult, writeResult});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Makes shouldShowRequestPermissionRationale true for this permission, the state of a refusal
     * without "don't ask again".
     */
    private void rationaleFor(String permission) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
    }

    /** Whether ImportActivity was started since the last look; permission requests are passed over. */
    private boolean startedImport() {
        // Drains the started-intent queue, so a second call returns false unless something new has
        // started since.
        boolean started = false;
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            started |= intent.getComponent() != null && intent.getComponent().getClassName().equals(ImportActivity.class.getName());
        }
        return started;
    }

    private static String lastLog() {
        // Keeps the later item of each pair, which leaves the newest match. get throws if no such
        // entry was logged, which fails the test. The expected strings are the tag and the message
        // joined by a space.
        ShadowLog.LogItem item = ShadowLog.getLogs().stream().filter(l -> l.tag.startsWith("PERMISSION")).reduce((a, b) -> b).get();
        return item.tag + " " + item.msg;
    }

    @Test
    public void allGrantedStartsTheJobAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ, WRITE);

        tapImport();

        // Nothing was missing, so no request was made at all.
        assertNull(shadow.getLastRequestedPermission());
        assertTrue(startedImport());
    }

    @Test
    public void asksOnlyForWhatIsMissingAndStartsWhenGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);

        tapImport();

        // READ was already held, so WRITE alone is requested.
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{WRITE}, shadow.getLastRequestedPermission().requestedPermissions);
        assertFalse(startedImport());
        activity.onRequestPermissionsResult(1, new String[]{WRITE}, new int[]{GRANTED});
        // The result names only WRITE, the one permission that was asked for. Granting it starts
        // the import.
        assertTrue(startedImport());
    }

    @Test
    public void explainedRefusalShowsDialogThatAsksAgainOrDenies() {
        tapImport();
        rationaleFor(WRITE);
        // READ is now held by the app, which is why the request made again from the dialog asks
        // for WRITE only.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);

        // WRITE is refused while its rationale flag is set, so a dialog explains the refusal
        // instead of logging a final outcome.
        answer(GRANTED, DENIED);
        assertEquals("To Use This App Functionality Permissions Required", message(ShadowDialog.getLatestDialog()));
        click(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{WRITE}, shadow.getLastRequestedPermission().requestedPermissions);

        // After this second refusal the test expects the explaining dialog again. Declining it
        // logs DENIED, and no import starts.
        activity.onRequestPermissionsResult(1, new String[]{WRITE}, new int[]{DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("PERMISSION DENIED", lastLog());
        assertFalse(startedImport());
    }

    @Test
    public void partialGrantDeclinedReachesPartialPermissionGranted() {
        tapImport();
        rationaleFor(WRITE);

        answer(GRANTED, DENIED);
        // The same dialog, declined after the first answer, in which READ was granted: the test
        // expects a partial grant, not DENIED.
        click(DialogInterface.BUTTON_NEGATIVE);

        assertEquals("PERMISSION PARTIALLY GRANTED", lastLog());
        assertFalse(startedImport());
    }

    @Test
    public void refusalWithDontAskAgainReachesNeverAskAgain() {
        tapImport();

        // Both are refused and no rationale flag is set, which reads as "don't ask again", so no
        // dialog offers to ask again.
        answer(DENIED, DENIED);

        assertEquals("PERMISSION NEVER ASK AGAIN", lastLog());
        assertFalse(startedImport());
        // Export is tapped with the permissions still refused. No dialog appeared earlier in this
        // test, so getLatestDialog staying null shows that export opened none either.
        activity.findViewById(R.id.imageViewExport).performClick();
        assertNull("no export dialog", ShadowDialog.getLatestDialog());
    }
}
