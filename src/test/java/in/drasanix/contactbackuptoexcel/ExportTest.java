/*
 * Drives MainActivity's export control against contacts stored in the provider. AsyncTasks are
 * queued, so the tests run them with runTasks at the moment they choose. The tests check the
 * written xlsx with Apache POI, as well as the progress text, the notification, and the view and
 * share intents. Other tests cover a sheet that can't be written, an empty phone book, and a
 * second tap or Back while an export is still queued or running.
 */
package in.drasanix.contactbackuptoexcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.TextView;


import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The export, from the export control to the written sheet, and Back while it runs. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest extends ContactsTaskTest {

    /** Stores one contact in the provider; each row is a mimetype, then column/value pairs. */
    private static void addContact(ContentResolver cr, Object[]... rows) {
        // The raw contact has a null account name, and the id parsed from the returned uri links
        // each data row below to it.
        ContentValues raw = new ContentValues();
        raw.putNull(RawContacts.ACCOUNT_NAME);
        long id = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, raw));
        for (Object[] row : rows) {
            ContentValues values = new ContentValues();
            values.put(Data.RAW_CONTACT_ID, id);
            values.put(Data.MIMETYPE, (String) row[0]);
            // Pairs start at index 1. For example, {Event, START_DATE, "1990-04-01", TYPE,
            // TYPE_BIRTHDAY} gives two puts, at i=1 and i=3, and String.valueOf stores the int
            // type as text.
            for (int i = 1; i < row.length; i += 2) {
                values.put((String) row[i], String.valueOf(row[i + 1]));
            }
            cr.insert(Data.CONTENT_URI, values);
        }
    }

    private static File[] sheets(Context context) {
        // The pattern matches "Contacts-" followed by the dd-MMM-yyyy-HH-mm date that the failure
        // test uses, then ".xlsx". A folder that can't be listed gives null, which becomes an
        // empty array.
        File[] files = context.getExternalFilesDir(null).listFiles((dir, name) -> name.matches("Contacts-\\d\\d-\\w{3}-\\d{4}-\\d\\d-\\d\\d\\.xlsx"));
        return files == null ? new File[0] : files;
    }

    private static List<String> cells(Row row) {
        List<String> cells = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        // Always ten cells, so the header and rows compare as ten-item lists. A missing cell is
        // null, and DataFormatter gives "" for it.
        for (int c = 0; c < 10; c++) {
            cells.add(formatter.formatCellValue(row.getCell(c)));
        }
        return cells;
    }

    private void tapExport() {
        main.findViewById(R.id.imageViewExport).performClick();
        // Idling runs the work that the click posts to the main looper. The export task stays
        // queued until runTasks.
        idle();
    }

    @Test
    public void exportWritesOneRowPerContactInNameOrder() throws Exception {
        ContentResolver cr = app.getContentResolver();
        addContact(cr,
                new Object[]{StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Zoe Park"},
                new Object[]{Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-0101"},
                new Object[]{Email.CONTENT_ITEM_TYPE, Email.DATA, "zoe@example.com"});
        addContact(cr,
                new Object[]{StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Adam Bell"},
                new Object[]{Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-0201"},
                new Object[]{Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-0202"},
                new Object[]{Email.CONTENT_ITEM_TYPE, Email.DATA, "adam@example.com"},
                new Object[]{Email.CONTENT_ITEM_TYPE, Email.DATA, "bell@example.com"},
                new Object[]{StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "1 High St", StructuredPostal.CITY, "Leeds", StructuredPostal.POSTCODE, "LS1"},
                new Object[]{Event.CONTENT_ITEM_TYPE, Event.START_DATE, "1990-04-01", Event.TYPE, Event.TYPE_BIRTHDAY});

        tapExport();
        runTasks();

        File[] files = sheets(app);
        assertEquals(1, files.length);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(files[0]))) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            // Birthday stands in column 9, after an empty column 8, in the header and the rows alike.
            assertEquals(List.of("SNo", "Full Name", "Email ID", "Address", "Mobile 1", "Mobile 2", "Mobile 3", "Mobile 4", "", "Birthday"),
                    cells(sheet.getRow(0)));
            // The second contact added comes first because rows follow name order, and SNo counts
            // from 1. Its emails are joined by "," with no space. The address keeps only street,
            // city and postcode, joined by ", ".
            assertEquals(List.of("1", "Adam Bell", "adam@example.com,bell@example.com", "1 High St, Leeds, LS1", "555-0201", "555-0202", "", "", "", "1990-04-01"),
                    cells(sheet.getRow(1)));
            assertEquals(List.of("2", "Zoe Park", "zoe@example.com", "", "555-0101", "", "", "", "", ""),
                    cells(sheet.getRow(2)));
            // Two contacts give exactly two data rows under the header.
            assertNull(sheet.getRow(3));
        }
        assertEquals("2 Contact Exported Successfully", ((TextView) main.findViewById(R.id.textViewExportProgress)).getText().toString());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("channel-013214"));
        Notification done = shadowOf(nm).getAllNotifications().get(0);
        // The notification's content intent carries the result text in "msg" and the sheet's
        // absolute path in "filepath".
        Intent reopen = shadowOf(done.contentIntent).getSavedIntents()[0];
        assertEquals("2 Contact Exported Successfully", reopen.getStringExtra("msg"));
        assertEquals(files[0].getAbsolutePath(), reopen.getStringExtra("filepath"));

        // The positive button starts a chooser that wraps a view intent. Its data is a
        // FileProvider uri: the app's provider authority, the "external_files" root, then the file
        // name.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://in.drasanix.contactbackuptoexcel.provider/external_files/" + files[0].getName(), view.getData().toString());

        // Share File hands on the same content uri.
        ShadowDialog.getLatestDialog().show();
        click(DialogInterface.BUTTON_NEGATIVE);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A later export's notification reopens the app with the later result.
        addContact(cr, new Object[]{StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Cleo"});
        tapExport();
        runTasks();
        // Every notification is checked, so one still holding the first export's count of 2 would
        // fail here.
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            assertEquals("3 Contact Exported Successfully", shadowOf(notification.contentIntent).getSavedIntents()[0].getStringExtra("msg"));
        }
    }

    @Test
    public void sheetThatCannotBeWrittenIsReportedAsAFailure() {
        addContact(app.getContentResolver(), new Object[]{StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Ann"});
        // A folder standing where the sheet is to be written, this minute or the next.
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy-HH-mm");
        // The file name is exact to the minute, so folders for this minute and the next one still
        // block the write if the export crosses a minute boundary. mkdirs returning true shows
        // that neither folder was there before.
        long now = System.currentTimeMillis();
        for (long time : new long[]{now, now + 60_000}) {
            assertTrue(new File(app.getExternalFilesDir(null), "Contacts-" + format.format(new Date(time)) + ".xlsx").mkdirs());
        }

        tapExport();
        runTasks();

        assertEquals("Failed to save file", ShadowToast.getTextOfLatestToast());
        assertEquals("Failed to save file", ((TextView) main.findViewById(R.id.textViewExportProgress)).getText().toString());
    }

    @Test
    public void noContactsGivesToastAndNoFile() {
        // No runTasks call: the empty case is reported on the tap itself, before any task runs.
        tapExport();

        assertEquals("No Contacts To Export", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sheets(app).length);
    }

    @Test
    public void whileExportRunsASecondTapAlertsAndBackOffersChoices() throws Exception {
        addContact(app.getContentResolver(), new Object[]{StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Ann"});
        // The export is only queued here and stays pending, so the next tap finds an export
        // already in progress.
        tapExport();

        tapExport();
        assertEquals("Already Exporting Contacts, Check Progress Status on Notification Bar.", message(ShadowDialog.getLatestDialog()));

        main.onBackPressed();
        assertEquals("Enter Your Choice.", message(ShadowDialog.getLatestDialog()));
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive choice sends the user to the home screen and leaves the export queued.
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // Cancelled while it reads the contact, the export stops and writes no sheet.
        main.onBackPressed();
        // The worker is held at its first query on the email uri, and then the negative choice
        // cancels the task there.
        cancelWhileRunning(Email.CONTENT_URI, () -> click(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(0, sheets(app).length);

        main.onBackPressed();
        // With no export left running, Back finishes the activity at once.
        assertTrue(main.isFinishing());
    }
}
