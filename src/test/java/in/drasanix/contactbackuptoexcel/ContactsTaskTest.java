package in.drasanix.contactbackuptoexcel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.Semaphore;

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
        Robolectric.setupContentProvider(HoldingProvider.class, ContactsContract.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(executor);
        forgetFileProviderRoots();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopTasks() {
        executor.shutdownNow();
    }

    /** The provider stand-in, which holds a task's worker at its first call on holdAt until the task is cancelled. */
    public static class HoldingProvider extends ContactsProvider {
        static volatile Uri holdAt;
        static final Semaphore held = new Semaphore(0);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            hold(uri);
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            hold(uri);
            return super.insert(uri, values);
        }

        private static void hold(Uri uri) {
            if (uri.equals(holdAt)) {
                holdAt = null;
                held.release();
                try {
                    Thread.sleep(60_000);
                } catch (InterruptedException cancelled) {
                    // cancel(true) interrupts the worker, which then goes on as the task decides.
                }
            }
        }
    }

    /** Runs the queued task until the provider holds it at the given uri, cancels it there, and lets it end. */
    void cancelWhileRunning(Uri at, Runnable cancel) throws InterruptedException {
        HoldingProvider.holdAt = at;
        Thread worker = new Thread(executor::runAll);
        worker.start();
        HoldingProvider.held.acquire();
        cancel.run();
        worker.join();
        idle();
    }

    /** FileProvider caches its roots statically, where they would still name an earlier test's folders. */
    static void forgetFileProviderRoots() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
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
