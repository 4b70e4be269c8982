package in.drasanix.contactbackuptoexcel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.contacts.ContactsProvider;

/**
 * Shared set-up of the export and import tests: the contacts provider stand-in registered as the
 * phone holds it, the contacts permissions granted, and AsyncTasks held until runTasks().
 */
public abstract class ContactsTaskTest {

    final PausedExecutorService executor = new PausedExecutorService();
    final Context app = RuntimeEnvironment.getApplication();
    MainActivity main;

    @Before
    public void startMain() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(executor);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopTasks() {
        executor.shutdownNow();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void runTasks() {
        executor.runAll();
        idle();
    }

    /** Clicks a button of the latest androidx AlertDialog and lets its handler run. */
    static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
