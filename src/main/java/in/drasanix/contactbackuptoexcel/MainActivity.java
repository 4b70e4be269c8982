/*
 * Main screen that backs up the device's contacts to an .xlsx spreadsheet and opens the import
 * screen. When an interstitial ad is loaded, tapping export shows it, and the ad's dismiss or
 * show-failure callback then calls exportOperation; with no ad loaded, exportOperation runs at
 * once. Both buttons set the operation field and ask PermissionUtils for permissions, and
 * PermissionGranted then either starts a ContactNotificationExportAsyncTask or opens
 * ImportActivity. The task reports progress through a dialog, a notification and
 * textViewExportProgress. Its completion notification reopens this activity with msg and filepath
 * extras, which onCreate turns into a result dialog.
 */
package in.drasanix.contactbackuptoexcel;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.Random;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The activity passes itself to PermissionUtils as the callback, so the outcome of
 * check_permission comes back through PermissionGranted and the three other callback methods
 * below, not through onRequestPermissionsResult.
 */
public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, PermissionResultCallback {

    /**
     * Created in onCreate before any click listener can use it; onRequestPermissionsResult
     * forwards every system result to it.
     */
    PermissionUtils permissionUtils;
    /**
     * Holds READ_CONTACTS and WRITE_CONTACTS from onCreate; below API 30 each export or import
     * press appends WRITE_EXTERNAL_STORAGE before the check.
     */
    ArrayList<String> permissions = new ArrayList<>();
    TextView textViewExportProgress;
    /**
     * The application context, used for resources, toasts and the content resolver; dialogs are
     * built on MainActivity.this instead, because an AlertDialog needs an activity window.
     */
    Context context;

    /**
     * Written by the export task's writeWorkbookToFile on its background thread, and read in
     * onPostExecute, where null means the write failed.
     */
    private File file;
    private String strAppName;
    /**
     * Either "export" or "import". It is set before each permission check because both buttons use
     * request code 1, so PermissionGranted can tell them apart only through this field.
     */
    String operation = "export";
    /**
     * Comes from the notification's "filepath" extra in onCreate, or is set by onPostExecute after
     * a successful write; the onCreate Share File button reads it.
     */
    private String filepath;

    /**
     * Used only by PermissionGranted to count contacts before an export starts; the task runs its
     * own query.
     */
    private Cursor cur;

    /**
     * The most recent export task. Non-null and not FINISHED means an export is running, which
     * PermissionGranted and onBackPressed both check.
     */
    private ContactNotificationExportAsyncTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // requireNonNull throws if the theme provides no action bar, so the two calls after it can
        // use getSupportActionBar directly.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.ic_launcher);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        this.context = getApplicationContext();

        MobileAds.initialize(this);

        // The extras are those put by setCompletedNotification. With a filepath the dialog offers
        // sharing; with only msg it offers the contacts picker; with neither no dialog is shown.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String msg = extras.getString("msg");
            filepath = extras.getString("filepath");
            if (filepath != null) {
                new AlertDialog.Builder(this)
                        .setIcon(context.getDrawable(R.mipmap.ic_launcher))
                        .setTitle(context.getString(R.string.app_name))
                        .setMessage(msg + "\nFile Location - " + filepath)
                        .setPositiveButton("Ok", null)
                        .setNegativeButton("Share File", new OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                // The authority is the package name plus ".provider" and has to
                                // match the FileProvider declared for the app, or getUriForFile
                                // throws IllegalArgumentException.
                                Uri uriTo = FileProvider.getUriForFile(context, getPackageName() + ".provider", new File(filepath));
                                emailIntent.putExtra(Intent.EXTRA_STREAM, uriTo);
                                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // strAppName is assigned later in onCreate, but this click can
                                // only happen after onCreate returns, so it is set by then.
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, strAppName + " : Date => " + new Date());
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "Dear \nBackup taken from App on Date => " + new Date());
                                // The message/rfc822 type limits the chooser to apps that handle
                                // mail.
                                emailIntent.setType("message/rfc822");
                                startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
                            }
                        })
                        .setNeutralButton("Give Rating", new OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                            }
                        })
                        .create()
                        .show();
            } else if (msg != null) {
                new AlertDialog.Builder(this)
                        .setIcon(context.getDrawable(R.mipmap.ic_launcher))
                        .setTitle(context.getString(R.string.app_name))
                        .setMessage(msg)
                        .setPositiveButton("Ok", null)
                        .setNegativeButton("Open Contacts", new OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Started with startActivity, so whatever contact the user picks
                                // is not returned to this activity.
                                Intent open = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
                                startActivity(open);
                            }
                        })
                        .setNeutralButton("Give Rating", new OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                            }
                        })
                        .create()
                        .show();
            }
        }

        this.strAppName = context.getResources().getString(R.string.app_name);

        this.permissionUtils = new PermissionUtils(this);

        this.permissions.add(Manifest.permission.READ_CONTACTS);
        this.permissions.add(Manifest.permission.WRITE_CONTACTS);

        TextView mTextViewAppAuthor = findViewById(R.id.textView);
        textViewExportProgress = findViewById(R.id.textViewExportProgress);

        // With an ad loaded, the export is deferred to the ad's FullScreenContentCallback.
        // Otherwise a new load is requested and the export starts straight away, so a tap never
        // waits on the ad network.
        findViewById(R.id.imageViewExport).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mInterstitialAdNew != null) {
                    mInterstitialAdNew.show(MainActivity.this);
                } else {
                    addRequest();
                    exportOperation();
                }
            }
        });

        findViewById(R.id.imageViewImport).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the previous progress or result text before a new operation is chosen.
                textViewExportProgress.setText("");
                operation = "import";
                // From API 30 (R) the storage permission is not requested, and only the contacts
                // permissions are checked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    permissionUtils.check_permission(permissions, "To Use This App Functionality Permissions Required", 1);
                } else {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    permissionUtils.check_permission(permissions, "To Use This App Functionality Permissions Required", 1);
                }
            }
        });

        // Preloads the first ad so the first export tap can already show it.
        addRequest();
    }

    /**
     * Starts an export by marking the operation and checking permissions; the actual work begins
     * in PermissionGranted once PermissionUtils reports the grant.
     */
    private void exportOperation() {
        textViewExportProgress.setText("");
        operation = "export";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissionUtils.check_permission(permissions, "To Use This App Functionality Permissions Required", 1);
        } else {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionUtils.check_permission(permissions, "To Use This App Functionality Permissions Required", 1);
        }

    }

    //NEW AD
    private InterstitialAd mInterstitialAdNew;

    /**
     * Loads one interstitial asynchronously. On success it is stored and given a callback that, on
     * dismissal or on a failure to show, clears the field, preloads the next ad and runs
     * exportOperation. On a load failure the field stays null, so the next export tap exports
     * directly.
     */
    public void addRequest() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, context.getString(R.string.minterstitialad_ad_unit_id_main), adRequest, new InterstitialAdLoadCallback() {

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAdNew = interstitialAd;

                mInterstitialAdNew.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // An interstitial object can be shown only once, so the field is cleared
                        // before the replacement is requested.
                        mInterstitialAdNew = null;
                        addRequest();
                        exportOperation();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        mInterstitialAdNew = null;
                        addRequest();
                        exportOperation();
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mInterstitialAdNew = null;
            }

        });

    }

    /**
     * Forwards to PermissionUtils, which decides which of the PermissionResultCallback methods to
     * call.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * request_code is not examined here; the operation field alone chooses between starting an
     * export and opening the import screen.
     */
    public void PermissionGranted(int request_code) {
        Log.i("PERMISSION", "GRANTED");
        if (this.operation.equalsIgnoreCase("export")) {
            // This query only checks that there is at least one contact, and its cursor is closed
            // below on both branches.
            cur = context.getContentResolver().query(Contacts.CONTENT_URI, null, null, null, "display_name COLLATE LOCALIZED ASC");

            if (cur.getCount() > 0) {

                // The random id falls in 0 to 99999, so a new export usually gets its own
                // notification instead of replacing an earlier one.
                int idNotification = new Random().nextInt(100000);
                // Only one export runs at a time. A second request while the task is unfinished
                // shows this notice instead of starting another task.
                if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                    new AlertDialog.Builder(this)
                            .setIcon(context.getDrawable(R.mipmap.ic_launcher))
                            .setTitle(context.getString(R.string.app_name))
                            .setMessage("Already Exporting Contacts, Check Progress Status on Notification Bar.")
                            .setPositiveButton("Ok", null)
                            .create()
                            .show();
                } else {
                    task = new ContactNotificationExportAsyncTask(getApplicationContext(), "Exporting Contacts", idNotification);
                    // THREAD_POOL_EXECUTOR runs the task on the parallel pool rather than
                    // AsyncTask's default serial executor, so it is not queued behind other
                    // AsyncTasks.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 10);
                }
            } else {
                Toast.makeText(context, "No Contacts To Export", Toast.LENGTH_LONG).show();
            }
            cur.close();
        } else {
            startActivity(new Intent(MainActivity.this, ImportActivity.class));
        }
    }

    public void PartialPermissionGranted(int request_code, ArrayList<String> granted_permissions) {
        Log.i("PERMISSION PARTIALLY", "GRANTED");
    }

    public void PermissionDenied(int request_code) {
        Log.i("PERMISSION", "DENIED");
    }

    public void NeverAskAgain(int request_code) {
        Log.i("PERMISSION", "NEVER ASK AGAIN");
    }

    /**
     * While an export runs, Back offers to move to the home screen, so the task keeps running, or
     * to cancel it; otherwise the activity finishes.
     */
    public void onBackPressed() {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            new AlertDialog.Builder(this)
                    .setIcon(context.getDrawable(R.mipmap.ic_launcher))
                    .setTitle(context.getString(R.string.app_name))
                    .setMessage("Enter Your Choice.")
                    .setPositiveButton("1. Export In Background", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Intent.ACTION_MAIN)
                                    .addCategory(Intent.CATEGORY_HOME));
                        }
                    })
                    .setNegativeButton("2. Cancel Exporting Contacts", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel(true) sets the cancelled flag that doInBackground checks
                            // before each contact. AsyncTask then calls onCancelled instead of
                            // onPostExecute, so no completion notification or result dialog
                            // follows.
                            task.cancel(true);
                            // Clearing the field lets the next export request start a fresh task
                            // without hitting the already-exporting notice.
                            task = null;
                            textViewExportProgress.setText("");
                        }
                    })
                    .create()
                    .show();
        } else {
            finish();
        }
    }

    /**
     * Worker that writes all contacts to an .xlsx sheet and reports progress in a dialog, a
     * notification and textViewExportProgress. As an inner class it reads and writes the
     * activity's file and filepath fields. Its cursor is its own.
     */
    public class ContactNotificationExportAsyncTask extends AsyncTask<Integer, Double, Void> {
        /**
         * On API 26 and later initNotification registers a channel under this id, and every
         * notification of the task is posted to it.
         */
        String channelId = "channel-013214";
        private final String mTitle;
        /**
         * Notification id chosen by the caller; the start, progress and completion notifications
         * all reuse it, so each replaces the one before.
         */
        private final int mId;
        private final Context mContext;
        private ProgressDialog dialog;
        private NotificationManager mNotifyManager;
        private NotificationCompat.Builder mBuilder;

        private ContentResolver cr;
        private Cursor cur;
        /**
         * Fixed in the constructor, so contacts added while the export runs do not change the
         * "n/total" text.
         */
        private int countContact;
        private String filepathNotification;

        public ContactNotificationExportAsyncTask(Context context, String title, int id) {
            super();
            mContext = context;
            mTitle = title;
            mId = id;
            cr = context.getContentResolver();
            // The task's own query, so a cancelled task still running cannot share a newer task's
            // cursor. countContact is taken from this query and is the denominator of every
            // progress message.
            cur = cr.query(Contacts.CONTENT_URI, null, null, null, "display_name COLLATE LOCALIZED ASC");
            countContact = cur.getCount();
            // Built on the UI thread here, since the constructor runs from PermissionGranted, and
            // shown in onPreExecute.
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setMessage("Exporting Contacts..");
            dialog.setCanceledOnTouchOutside(false);
            // Only outside touches are blocked, so Back still cancels the dialog. The export then
            // continues, and onPostExecute finds the dialog not showing and skips the result
            // dialog, leaving the notification and the progress text as the only report.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Toast.makeText(mContext, "Exporting in background", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            // Reused for the address and organization queries; both slots are overwritten before
            // each query.
            String[] selectionArgs = new String[2];
            ContactBean contactBean = new ContactBean();
            contactBean.reset();
            // An empty contacts table builds no workbook and writes no file.
            if (cur.getCount() > 0) {
                XSSFWorkbook xssfWorkbook = new XSSFWorkbook();
                XSSFSheet sheet = xssfWorkbook.createSheet(WorkbookUtil.createSafeSheetName("contactbackup"));
                // Header layout: 0 SNo, 1 Full Name, 2 Email ID, 3 Address, 4 to 7 Mobile 1 to 4,
                // 9 Birthday; column 8 stays empty in every row.
                Row row = sheet.createRow(0);

                Cell cellSNo = row.createCell(0);
                cellSNo.setCellValue("SNo");
                Cell cell1 = row.createCell(1);
                cell1.setCellValue("Full Name");
                Cell cell2 = row.createCell(2);
                cell2.setCellValue("Email ID");
                Cell cellAddress = row.createCell(3);
                cellAddress.setCellValue("Address");
                Cell c;
                // cMobile 0 to 3 maps to columns 4 to 7, labelled "Mobile 1" to "Mobile 4".
                for (int cMobile = 0; cMobile < 4; cMobile++) {
                    c = row.createCell(cMobile + 4);
                    c.setCellValue("Mobile " + (cMobile + 1));
                }
                Cell birthDay = row.createCell(9);
                birthDay.setCellValue("Birthday");

                int SNo = 0;
                // The cancellation check runs before each contact, so cancel(true) stops the
                // export after the contact currently being read.
                while (!isCancelled() && cur.moveToNext()) {
                    contactBean = new ContactBean();
                    contactBean.reset();
                    SNo += 1;
                    // SNo starts at 1 and also serves as the sheet row index, because row 0 holds
                    // the header.
                    contactBean.sno = SNo;
                    contactBean.id = cur.getString(cur.getColumnIndex("_id"));
                    contactBean.name = cur.getString(cur.getColumnIndex("display_name"));
                    // has_phone_number is read as a string and parsed; a value of 0 skips the
                    // phone query.
                    int phoneCnt = Integer.parseInt(cur.getString(cur.getColumnIndex("has_phone_number")));

                    if (phoneCnt > 0) {
                        Cursor phones = cr.query(Phone.CONTENT_URI, null, "contact_id = ?", new String[]{contactBean.id}, null);
                        if (phones != null) {
                            int j = 0;
                            // Stores up to six numbers in contactBean.mobile (the loop breaks when
                            // j reaches 6), but only indices 0 to 3 are written to the sheet.
                            while (phones.moveToNext()) {
                                contactBean.mobile[j] = phones.getString(phones.getColumnIndex("data1"));
                                j++;
                                if (j == 6) {
                                    break;
                                }
                            }
                            phones.close();
                        }
                    }

                    Cursor emails = cr.query(Email.CONTENT_URI, null, "contact_id = ?", new String[]{contactBean.id}, null);
                    if (emails != null) {
                        // Addresses are joined with commas, so two rows "a@x" and "b@y" give
                        // "a@x,b@y". The length() call relies on reset leaving email non-null.
                        while (emails.moveToNext()) {
                            String tmp = emails.getString(emails.getColumnIndex("data1"));
                            if (contactBean.email.length() > 0) {
                                contactBean.email += "," + tmp;
                            } else {
                                contactBean.email = tmp;
                            }
                        }
                        emails.close();
                    }

                    String[] noteWhereParams = new String[]{contactBean.id, "vnd.android.cursor.item/note"};
                    Cursor note = cr.query(Data.CONTENT_URI, null, "contact_id = ? AND mimetype = ?", noteWhereParams, null);
                    if (note != null) {
                        // Only the first note row is read.
                        if (note.moveToFirst()) {
                            contactBean.note = note.getString(note.getColumnIndex("data1"));
                        }
                        note.close();
                    }

                    selectionArgs[0] = contactBean.id;
                    selectionArgs[1] = "vnd.android.cursor.item/postal-address_v2";
                    // Columns data4, data5, data7, data8, data9 and data10 are the street, PO box,
                    // city, region, postcode and country of StructuredPostal. The loop overwrites
                    // the fields for each row, so a contact with several addresses keeps the last
                    // one.
                    Cursor addresses = cr.query(Data.CONTENT_URI, null, "contact_id = ? AND mimetype = ?", selectionArgs, null);
                    if (addresses != null) {
                        while (addresses.moveToNext()) {
                            contactBean.poBox = addresses.getString(addresses.getColumnIndex("data5"));
                            contactBean.street = addresses.getString(addresses.getColumnIndex("data4"));
                            contactBean.city = addresses.getString(addresses.getColumnIndex("data7"));
                            contactBean.state = addresses.getString(addresses.getColumnIndex("data8"));
                            contactBean.postalCode = addresses.getString(addresses.getColumnIndex("data9"));
                            contactBean.country = addresses.getString(addresses.getColumnIndex("data10"));
                        }
                        addresses.close();
                    }

                    selectionArgs[0] = contactBean.id;
                    selectionArgs[1] = "vnd.android.cursor.item/organization";
                    Cursor organization = cr.query(Data.CONTENT_URI, null, "contact_id = ? AND mimetype = ?", selectionArgs, null);
                    if (organization != null) {
                        if (organization.moveToFirst()) {
                            contactBean.orgname = organization.getString(organization.getColumnIndex("data1"));
                            contactBean.orgtitle = organization.getString(organization.getColumnIndex("data4"));
                        }
                        organization.close();
                    }

                    // The selection keeps only event rows whose type is birthday. Because the
                    // projection is START_DATE alone, column 0 is the date, and with several rows
                    // the last one is kept.
                    Cursor birthdays = cr.query(Data.CONTENT_URI,
                            new String[]{Event.START_DATE}, Event.CONTACT_ID + " = " + contactBean.id + " AND " + Data.MIMETYPE + " = '" + Event.CONTENT_ITEM_TYPE + "' AND "
                                    + Event.TYPE + " = " + Event.TYPE_BIRTHDAY, null, Data.DISPLAY_NAME);

                    if (birthdays != null) {
                        if (birthdays.getCount() > 0) {
                            while (birthdays.moveToNext()) {
                                contactBean.birthday = birthdays.getString(0);
                            }
                        }

                        birthdays.close();
                    }

                    // The index is zero-based. The first contact sends 0, which makes
                    // onProgressUpdate set the in-progress text, and contact 3 of 120 sends 2,
                    // shown as "Exporting Contacts 3/120".
                    publishProgress((double) (SNo - 1));

                    Row rowInner = sheet.createRow(SNo);
                    Cell cellInnerSNo = rowInner.createCell(0);
                    cellInnerSNo.setCellValue(SNo);

                    Cell cellInnerName = rowInner.createCell(1);
                    cellInnerName.setCellValue(contactBean.name);

                    Cell cellInnerEmail = rowInner.createCell(2);
                    cellInnerEmail.setCellValue(contactBean.email);

                    Cell cellInnerAddress = rowInner.createCell(3);
                    // getAddress builds the single address cell from the postal fields read above.
                    cellInnerAddress.setCellValue(contactBean.getAddress());

                    Cell cellInnerMobile;
                    for (int cInnerMobile = 0; cInnerMobile < 4; cInnerMobile++) {
                        cellInnerMobile = rowInner.createCell(cInnerMobile + 4);
                        cellInnerMobile.setCellValue(contactBean.mobile[cInnerMobile]);
                    }

                    Cell cellInnerBirthday = rowInner.createCell(9);
                    cellInnerBirthday.setCellValue(contactBean.birthday);
                }
                // Reached both after the last contact and after a cancellation, so the task's
                // cursor is closed either way.
                cur.close();
                // A cancelled export stops at the next contact and writes no file.
                if (isCancelled()) {
                    return null;
                }

                // Writing errors are already logged inside writeWorkbookToFile, which then leaves
                // the file field null. onPostExecute reads the file field, which is assigned only
                // there.
                try {
                    writeWorkbookToFile(mContext, xssfWorkbook);
                } catch (Exception ignored) {
                }
            }

            return null;
        }

        /**
         * Runs on the background thread. It stores the result in the activity's file field and
         * also returns it: the written File on success, or null after any exception.
         */
        public File writeWorkbookToFile(Context context, Workbook workbook) {
            // The "dd-MMM-yyyy-HH-mm" pattern gives names like "Contacts-05-Mar-2024-14-07.xlsx".
            // A second export in the same minute produces the same name and overwrites the
            // earlier file.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy-HH-mm");

            String name = "Contacts-" + simpleDateFormat.format(new Date()) + ".xlsx";

            // Any state other than read-only, including unmounted, chooses the app's external
            // files directory; only a read-only medium falls back to internal storage.
            if (!Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
                file = context.getExternalFilesDir(null);
            } else {
                file = context.getFilesDir();
            }
            OutputStream os = null;
            try {
                file = new File(file, name);
                os = new FileOutputStream(file);
                workbook.write(os);
                os.close();
            } catch (Exception e) {
                Log.d("FileUtils", "Failed to save file", e);
                // A null file tells onPostExecute that the write failed, so it reports failure
                // instead of success.
                file = null;
                try {
                    if (os != null) os.close();
                } catch (Exception ignored) {
                }
            }
            return file;
        }

        /**
         * Must run before any notification is built, because it creates mNotifyManager and
         * mBuilder. Creating a channel whose id already exists does not add a second channel.
         */
        private void initNotification() {
            mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mNotifyManager.createNotificationChannel(new NotificationChannel(channelId, mTitle, NotificationManager.IMPORTANCE_DEFAULT));
            mBuilder = new NotificationCompat.Builder(mContext, channelId);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A file that could not be written is reported as a failure, not as an export.
            if (file == null) {
                mNotifyManager.cancel(mId);
                dialog.dismiss();
                textViewExportProgress.setText("Failed to save file");
                Toast.makeText(mContext, "Failed to save file", Toast.LENGTH_LONG).show();
                return;
            }
            // The completion notification is posted before the dialog check, so it appears even
            // when the user dismissed the progress dialog.
            setCompletedNotification(file.getAbsolutePath());
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                String msg = countContact + " Contact Exported Successfully";
                // Kept in the activity field, the same field the onCreate Share File button reads.
                filepath = file.getAbsolutePath();

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(strAppName);
                builder.setMessage(msg + "\nFile Location (Internal Memory): \n" + strAppName + "/" + file.getName());
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setPositiveButton("Open File", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Uri path = FileProvider.getUriForFile(context, getApplicationContext().getPackageName() + ".provider", file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(path, "application/vnd.ms-excel");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, path);
                        Intent chooserIntent = Intent.createChooser(intent, "Open excel file using");
                        if (chooserIntent != null)
                            startActivity(chooserIntent);
                        else
                            Toast.makeText(context, "No App Available on mobile to open xlsx file.", Toast.LENGTH_LONG).show();
                    }
                });
                builder.setNegativeButton("Share File", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        Uri uriTo = FileProvider.getUriForFile(context, getApplicationContext().getPackageName() + ".provider", file);
                        emailIntent.putExtra(Intent.EXTRA_STREAM, uriTo);
                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, strAppName + " : Date => " + new Date());
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "Dear \nBackup taken from App on Date => " + new Date());
                        emailIntent.setType("message/rfc822");
                        startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
                    }
                });
                builder.setNeutralButton("Ok", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
                builder.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            initNotification();
            filepathNotification = filepath;
            setStartedNotification();
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
            // The double from publishProgress is truncated to an int position, which is always a
            // whole number here.
            int progress = values[0].intValue();
            // Position 0 marks the first contact, when the start text is replaced by the
            // in-progress title and text before the first count is shown.
            if (progress == 0) {
                setProgressNotification();
            }
            updateProgressNotification(progress);
        }

        /**
         * Replaces the progress bar with the final count, then attaches an intent that reopens
         * MainActivity with the msg and filepath extras that onCreate shows in its result dialog.
         */
        private void setCompletedNotification(String filepath) {
            String msg = countContact + " Contact Exported Successfully";
            mBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(mTitle)
                    .setContentText(msg)
                    .setProgress(0, 0, false);
            textViewExportProgress.setText(msg);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Intent notificationIntent = new Intent(MainActivity.this, MainActivity.class);
            notificationIntent.putExtra("msg", msg);
            notificationIntent.putExtra("filepath", filepath);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(MainActivity.this);
            // Adds the parent activities declared for MainActivity in the manifest, so Back from
            // the reopened screen follows that declared hierarchy.
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(notificationIntent);

            PendingIntent resultPendingIntent;
            // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
            // there. FLAG_UPDATE_CURRENT replaces the extras of an existing request-code-0 intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                resultPendingIntent =
                        stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                resultPendingIntent =
                        stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            mBuilder.setContentIntent(resultPendingIntent);
            // Tapping the notification removes it after the intent fires.
            mBuilder.setAutoCancel(true);
            mBuilder.setSound(soundUri);
            mNotifyManager.notify(mId, mBuilder.build());
        }

        /**
         * Sets the text only and does not post. The updateProgressNotification call that follows
         * it in onProgressUpdate posts the change.
         */
        private void setProgressNotification() {
            mBuilder.setContentTitle(mTitle)
                    .setContentText("Download in progress")
                    .setSmallIcon(R.mipmap.ic_launcher);
        }

        private void setStartedNotification() {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(mTitle)
                    .setContentText("Starting...wait");
            mNotifyManager.notify(mId, mBuilder.build());
        }

        /**
         * Turns a zero-based position into the on-screen count. With 120 contacts and position 2
         * the text reads "3/120", while the bar is set to 2 of 120.
         */
        private void updateProgressNotification(int position) {
            String msg = "Exporting Contacts " + (position + 1) + "/" + countContact;
            textViewExportProgress.setText(msg);
            if (dialog != null) {
                dialog.setMessage(msg);
            }
            mBuilder.setContentText(msg);
            // The last position is countContact - 1, so the bar stops one short of full until
            // setCompletedNotification removes it.
            mBuilder.setProgress(countContact, position, false);
            mNotifyManager.notify(mId, mBuilder.build());
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; any other id falls through to the superclass.
        int id = item.getItemId();

        if (id == R.id.actionRating) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            return true;
        } else if (id == R.id.actionShareApp) {
            // The shared text is the share_msg string followed directly by the package name.
            String msg = getResources().getString(R.string.share_msg) + context.getPackageName();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            Intent chooser = Intent.createChooser(intent, "Share via");
            startActivity(chooser);
            return true;
        } else if (id == R.id.actionUserGuide) {
            startActivity(new Intent(MainActivity.this, UserGuideActivity.class));
            return true;
        } else if (id == R.id.actionOurApps) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example Publisher")));
            return true;
        } else if (id == R.id.actionDownloadSampleXLSX) {
            Intent downloadSampleXLSX = new Intent(Intent.ACTION_VIEW);
            downloadSampleXLSX.setData(Uri.parse("http://samples.example/samplexlsxandxls/contacttoexcelxlsxsample.xlsx"));
            startActivity(downloadSampleXLSX);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
