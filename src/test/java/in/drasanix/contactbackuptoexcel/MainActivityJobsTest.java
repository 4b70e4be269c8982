/*
 * Drives MainActivity through the ways in other than export and import: each options-menu item, a
 * launch intent carrying a result message with or without a file path, and Back. Each test starts
 * the activity through start, which also drains the main looper. It then reads the intents the
 * activity tried to start from its shadow. Each getNextStartedActivity call removes the intent it
 * returns, so every press is followed by one read of the intent that press started.
 */
package in.drasanix.contactbackuptoexcel;

import static in.drasanix.contactbackuptoexcel.ContactsTaskTest.click;
import static in.drasanix.contactbackuptoexcel.ContactsTaskTest.forgetFileProviderRoots;
import static in.drasanix.contactbackuptoexcel.ContactsTaskTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Reopening from a notification, Back with no task, the menu, the user guide. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {

    /**
     * Application id expected in the store links and in the file provider authority.
     */
    private static final String PACKAGE = "in.drasanix.contactbackuptoexcel";

    /**
     * A null intent lets Robolectric supply a default launch intent. Idling the looper lets a
     * dialog posted during startup appear before the test looks for it.
     */
    private static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * assertTrue fails the test at once if the item is not in the options menu or its click was
     * not handled.
     */
    private static Intent menu(MainActivity activity, int itemId) {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(shadow.clickMenuItem(itemId));
        return shadow.getNextStartedActivity();
    }

    @Test
    public void menuItemsStartTheirIntents() {
        MainActivity activity = start(null);

        assertEquals("market://details?id=" + PACKAGE, menu(activity, R.id.actionRating).getDataString());
        assertEquals("market://search?q=pub:Example Publisher", menu(activity, R.id.actionOurApps).getDataString());
        assertEquals("http://samples.example/samplexlsxandxls/contacttoexcelxlsxsample.xlsx",
                menu(activity, R.id.actionDownloadSampleXLSX).getDataString());
        // The intent started by the share item carries the message intent in EXTRA_INTENT, as a
        // chooser intent does. Its text is share_msg followed directly by the package name, with
        // no separator.
        Intent share = menu(activity, R.id.actionShareApp).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_msg) + PACKAGE, share.getStringExtra(Intent.EXTRA_TEXT));

        Intent guide = menu(activity, R.id.actionUserGuide);
        assertEquals(UserGuideActivity.class.getName(), guide.getComponent().getClassName());
        // Robolectric does not launch the activities an activity starts, so the guide intent is
        // replayed by hand to check its text.
        UserGuideActivity guideActivity = Robolectric.buildActivity(UserGuideActivity.class, guide).setup().get();
        assertEquals(activity.getString(R.string.user_guide), ((TextView) guideActivity.findViewById(R.id.tvUserGuide)).getText().toString());
    }

    @Test
    public void reopenedWithAFileOffersShareAndRating() {
        forgetFileProviderRoots();
        // The file is never created: the test checks only the dialog text and the content URI
        // built from this path.
        String path = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Contacts-01.xlsx").getAbsolutePath();
        // Extras msg and filepath together make the dialog join the message, a newline, "File
        // Location - " and the path.
        MainActivity activity = start(new Intent().putExtra("msg", "2 Contact Exported Successfully").putExtra("filepath", path));

        assertEquals("2 Contact Exported Successfully\nFile Location - " + path, message(ShadowDialog.getLatestDialog()));
        // With a file path, the negative button shares the file: the send intent's stream is the
        // provider URI, which names the external files root and keeps the file name unchanged.
        click(DialogInterface.BUTTON_NEGATIVE);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://" + PACKAGE + ".provider/external_files/Contacts-01.xlsx", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void reopenedWithAMessageOffersContactsAndRating() {
        // Only msg, without filepath: the dialog shows the message alone, and its buttons lead to
        // the contacts list and to the rating page instead of to sharing.
        MainActivity activity = start(new Intent().putExtra("msg", "3 Contact Imported Successfully"));

        assertEquals("3 Contact Imported Successfully", message(ShadowDialog.getLatestDialog()));
        // Here the negative button opens the contacts list through ACTION_PICK on the contacts
        // content URI.
        click(DialogInterface.BUTTON_NEGATIVE);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        // Pressing an AlertDialog button dismisses the dialog, so it is shown again before the
        // neutral button is tested.
        ShadowDialog.getLatestDialog().show();
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("market://details?id=" + PACKAGE, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backWithNoTaskFinishes() {
        MainActivity activity = start(null);

        // No task is running, so Back is not held back and the activity finishes.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
    }
}
