/*
 * Lets the user pick an .xlsx spreadsheet, choose one of its sheets, map header columns to contact
 * fields and insert one contact per data row through ContactHelper. Picking a file stores an
 * InputStream in the shared stream field. Below Android M a file dialog does the picking; from M
 * on the document picker does, with request code 400. LoadSheetColumnsAsyncTask then parses that
 * stream into workbook and fills the sheet spinner. Selecting a sheet sets sheet, formulaEvaluator
 * and rowsCount and fills the seven field spinners from row 0. The import button starts
 * ContactImportNotificationAsyncTask, which reads those fields and spinner positions and reports
 * progress through a dialog, the progress button and a notification, so the steps must run as
 * file, sheet, mapping, import.
 */
package in.drasanix.contactbackuptoexcel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ImportActivity extends AppCompatActivity {

    /**
     * btnImportingProgress takes the place of btnImportNow while an import runs; the two swap
     * visibility in onPreExecute, onPostExecute and when the import is cancelled from the back
     * dialog.
     */
    private Button btnImportingProgress,btnImportNow;
    private LinearLayout llmapping,llsheetnames;
    /**
     * The last toast is kept so a repeated tap on the progress button cancels the old one before
     * showing a new one, instead of queueing several.
     */
    private Toast toast;
    /**
     * Points at the dialog of the latest import task, so updateProgressNotification can change its
     * message.
     */
    private ProgressDialog progressDialog;
    private Spinner spinnerSheetNames,spinnerName,spinnerEmail,spinnerAddress,spinnerMobile1,spinnerMobile2,spinnerMobile3,spinnerMobile4;
    /**
     * Set on each file selection and parsed by the next LoadSheetColumnsAsyncTask into workbook.
     */
    InputStream stream;
    private ContentResolver contentResolver;
    private FormulaEvaluator formulaEvaluator;
    private XSSFWorkbook workbook;
    /**
     * sheet, formulaEvaluator and rowsCount are set on the main thread when a sheet is chosen and
     * read by the import task on its background thread.
     */
    private XSSFSheet sheet;
    /**
     * Index 0 holds the placeholder, and index k names column k-1 of the header row.
     */
    private String[] columnNames;
    String[] sheetNameArray;
    /**
     * Physical row count including the header row, so the messages show rowsCount-1 as the contact
     * total: 11 physical rows give 10.
     */
    private int rowsCount;
    File fileXLS;
    private TextView tvFileName;
    private boolean flag = false;
    private Context context;

    /**
     * Null until an ad has loaded, and set back to null once that ad is dismissed or fails to
     * show.
     */
    private InterstitialAd mInterstitialAdNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        context = getApplicationContext();

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.ic_launcher);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        // Set true here and false in onDestroy; onPostExecute checks it so that a task finishing
        // after the activity is gone only posts its notification and touches no views.
        isrunning = true;
        contentResolver = getContentResolver();

        btnImportingProgress = findViewById(R.id.btnImportingProgress);
        // This button is visible only during an import and only tells the user to wait.
        btnImportingProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(toast!=null){
                    toast.cancel();
                }
                toast = Toast.makeText(context, "Already Importing wait..", Toast.LENGTH_LONG);
                toast.show();
            }
        });
        llmapping = findViewById(R.id.llmapping);
        llsheetnames = findViewById(R.id.llsheetnames);
        btnImportNow = findViewById(R.id.btnImportNow);

        tvFileName = findViewById(R.id.tvFileName);
        tvFileName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFileDialog();
            }
        });

        findViewById(R.id.imageViewBrowse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a loaded ad, the file dialog is opened later by the ad's dismiss or
                // show-failure callback; without one, a new ad is requested and the dialog opens
                // at once.
                if(mInterstitialAdNew!=null){
                    mInterstitialAdNew.show(ImportActivity.this);
                }else{
                    addRequest();
                    loadFileDialog();
                }
            }
        });

        spinnerSheetNames = findViewById(R.id.spinnerSheetNames);
        spinnerName = findViewById(R.id.spinnerName);
        spinnerEmail = findViewById(R.id.spinnerEmail);
        spinnerAddress = findViewById(R.id.spinnerAddress);
        spinnerMobile1 = findViewById(R.id.spinnerMobile1);
        spinnerMobile2 = findViewById(R.id.spinnerMobile2);
        spinnerMobile3 = findViewById(R.id.spinnerMobile3);
        spinnerMobile4 = findViewById(R.id.spinnerMobile4);

        spinnerSheetNames.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder, so the mapping area hides; position p selects
                // workbook sheet p-1.
                if(position<1){
                    llmapping.setVisibility(View.INVISIBLE);
                }else{
                    llmapping.setVisibility(View.VISIBLE);
                    sheet = workbook.getSheetAt(position-1);
                    // The evaluator is rebuilt for each sheet choice from the current workbook.
                    formulaEvaluator = workbook.getCreationHelper().createFormulaEvaluator();

                    // getPhysicalNumberOfRows counts only rows that exist in the sheet, so blank
                    // rows add nothing to rowsCount.
                    rowsCount = sheet.getPhysicalNumberOfRows();
                    if(rowsCount>0){
                        Row row = sheet.getRow(0);
                        // With no row 0 the method returns with the mapping area shown, and the
                        // field spinners keep whatever adapter they had before.
                        if(row==null)return;
                        int colCounts = row.getPhysicalNumberOfCells();
                        // A header with three cells gives an array of four: the placeholder and
                        // three names, so spinner position p later means column p-1.
                        columnNames = new String[colCounts+1];
                        columnNames[0] = "---Select---";
                        for(int j=0;j<colCounts;j++){
                            String value = getCellAsString(row,j,formulaEvaluator);
                            columnNames[j+1]=value;
                        }
                        // One adapter serves all seven spinners, so each offers the same list and
                        // the same position-to-column mapping.
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ImportActivity.this, android.R.layout.simple_spinner_item, columnNames);
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerName.setAdapter(arrayAdapter);
                        spinnerEmail.setAdapter(arrayAdapter);
                        spinnerAddress.setAdapter(arrayAdapter);
                        spinnerMobile1.setAdapter(arrayAdapter);
                        spinnerMobile2.setAdapter(arrayAdapter);
                        spinnerMobile3.setAdapter(arrayAdapter);
                        spinnerMobile4.setAdapter(arrayAdapter);

                    }else{
                        Toast.makeText(context,"Sheet Does Not Contains Row 1 with Coloumns Names",Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

       btnImportNow.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // Only the Name column must be mapped; the other fields may stay on the
               // placeholder, which leaves them null in each contact.
               if(spinnerName.getSelectedItemPosition()<1){
                   AlertDialog alertDialog = new AlertDialog.Builder(ImportActivity.this)
                           .setIcon(getDrawable(R.mipmap.ic_launcher))
                           .setTitle(getString(R.string.app_name))
                           .setMessage("Map the Name Coloumns for importing contacts fields in step 3.")
                           .setPositiveButton("Ok", null)
                           .create();
                   alertDialog.show();
                   return;
               }
               Random random = new Random();
               // A random id in 0..99999 becomes the notification id, so separate imports usually
               // get separate notifications.
               int id =random.nextInt(100000);
               task = new ContactImportNotificationAsyncTask(ImportActivity.this,"Importing Contacts",id);
               // THREAD_POOL_EXECUTOR runs the task beside other AsyncTasks rather than in the
               // serial queue; the argument 10 is not read by doInBackground.
               task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,10);
           }
       });
        // Loads an ad at creation so one may be ready by the first Browse tap.
        addRequest();
    }

    /**
     * On success the ad is stored and given a callback that clears it, requests the next ad and
     * opens the file dialog, whether the ad was dismissed or failed to show. On load failure the
     * field stays null, so Browse opens the dialog directly.
     */
    public void addRequest(){
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,context.getString(R.string.minterstitialad_ad_unit_id_main), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAdNew reference will be null until
                        // an ad is loaded.
                        mInterstitialAdNew = interstitialAd;
                        mInterstitialAdNew.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                mInterstitialAdNew = null;
                                addRequest();
                                loadFileDialog();
                            }
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                mInterstitialAdNew = null;
                                addRequest();
                                loadFileDialog();
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mInterstitialAdNew = null;
                    }
                });
    }

    private void loadFileDialog() {

        // Older devices browse the public Downloads folder with FileDialogClass; newer ones use
        // ACTION_OPEN_DOCUMENT limited to the xlsx MIME type, with the result arriving in
        // onActivityResult under code 400.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            FileDialogClass fdc = new FileDialogClass(this, downloadsDir);
            fdc.addFileListener(new FileDialogClass.FileSelectedListener() {
                @Override
                public void fileSelected(File file) {
                    fileXLS = file;
                    tvFileName.setText("1. Select File  -  " + file.getName());
                    try {
                        stream = new FileInputStream(fileXLS);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    llsheetnames.setVisibility(View.VISIBLE);
                    // The title and the id 3 are only stored by the task, and the argument 10 is
                    // not read.
                    new LoadSheetColumnsAsyncTask(ImportActivity.this, "Loading Sheets..", 3).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 10);
                }

            });
            fdc.showDialog();
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            startActivityForResult(intent, 400);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When nothing is picked the returned data is null, so this branch is skipped and "No File
        // Selected" is shown.
        if (requestCode == 400 && data != null) {

            Uri uri = data.getData();
            // Only the last 20 characters of a long path are shown after "...". For a 50-character
            // path this is substring(30). A path of 20 characters or fewer is shown whole.
            int limit = 20;
            if(uri != null){
                if(Objects.requireNonNull(uri.getPath()).length()>limit)
                    limit = 20;
                else
                    limit = uri.getPath().length();
            }
            try {
                tvFileName.setText("1. Select File  -  ..."+uri.getPath().substring(uri.getPath().length() - limit));
                // The content resolver opens the picked document through the read access the
                // picker granted for this uri.
                stream = getBaseContext().getContentResolver().openInputStream(uri);
            }catch (FileNotFoundException e){
                e.printStackTrace();
            }
            llsheetnames.setVisibility(View.VISIBLE);
            new LoadSheetColumnsAsyncTask(ImportActivity.this, "Loading Sheets..", 3).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 10);
        }else {
            Toast.makeText(context,"No File Selected",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * DataFormatter renders the cell as Excel would display it, so numbers keep their format as
     * text; a missing cell yields an empty string, and a null row throws NullPointerException,
     * which is logged and also yields "".
     */
    protected String getCellAsString(Row row, int c, FormulaEvaluator formulaEvaluator) {
        String value = "";
        try {
            Cell cell = row.getCell(c);
            DataFormatter dataFormatter = new DataFormatter();
            value = dataFormatter.formatCellValue(cell);
        }catch (NullPointerException e) {
            Log.d("ImportActivity",e.toString());
        }
        return value;
    }

    /**
     * Runs the import off the main thread. onPreExecute sets up the notification, swaps the
     * buttons and shows the dialog. doInBackground inserts one contact per sheet row and publishes
     * the running count. onProgressUpdate refreshes the dialog, button and notification, and
     * onPostExecute posts the completion notification and result dialog.
     */
    public class ContactImportNotificationAsyncTask extends AsyncTask<Integer, Double, Void> {
        /**
         * The same channel id serves channel creation on Android O and later and the notification
         * builder.
         */
        String channelId ="channel-01321";
        private NotificationCompat.Builder mBuilder;
        private final Context mContext;
        private final String mTitle;
        private final int mId;
        private NotificationManager mNotifyManager;
        private int contactCount;
        private ContentResolver cr;
        ArrayList<ContactBean> contactBeanArrayList;
        private ProgressDialog dialog;
        public ContactImportNotificationAsyncTask(Context context, String title, int id) {
            mContext = context;
            mTitle = title;
            mId = id;
            cr = context.getContentResolver();
            dialog = new ProgressDialog(mContext);
            // Stored in the activity field so updateProgressNotification can reach this dialog.
            progressDialog = dialog;
            dialog.setCanceledOnTouchOutside(false);
            // Outside taps cannot dismiss the dialog, but the back key can; cancelling only hides
            // the dialog while the import keeps running, and the alert points to the notification.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                   AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                            .setIcon(getDrawable(R.mipmap.ic_launcher))
                            .setTitle(getString(R.string.app_name))
                            .setMessage("Importing Contacts in Progress..Check Progress Status on Notification Bar.")
                            .setPositiveButton("Ok", null)
                            .create();
                    alertDialog.show();
                }
            });
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            ContactBean contactBean = new ContactBean();
            ArrayList<ContactBean> contactBeanArrayList = new ArrayList<>();
            // Row 0 is the header row, so data starts at row 1. Empty rows are skipped, so with 11
            // physical rows 10 contacts are imported and reported. A cancelled import stops at the
            // next row.
            int inserted = 0;
            for(int r = 1; r <= sheet.getLastRowNum() && !isCancelled(); r++) {
                ContactBean cntBn = new ContactBean();
                Row row = sheet.getRow(r);
                if(row==null)continue;
                int colCounts = row.getPhysicalNumberOfCells();
                // Each mapped field is read from column (spinner position - 1), and position 0
                // sets the field to null; with Email at position 3, column 2 (C) of this row is
                // read. A row with no physical cells skips these assignments.
                for (int c = 0; c < colCounts; c++) {
                    String value = getCellAsString(row, c, formulaEvaluator);
                    if(spinnerName.getSelectedItemPosition()>0){
                        cntBn.name = getCellAsString(row,spinnerName.getSelectedItemPosition()-1,formulaEvaluator);
                    }else{
                        cntBn.name = null;
                    }
                    if(spinnerEmail.getSelectedItemPosition()>0){
                        cntBn.email = getCellAsString(row,spinnerEmail.getSelectedItemPosition()-1,formulaEvaluator);
                    }else{
                        cntBn.email = null;
                    }
                    if(spinnerAddress.getSelectedItemPosition()>0){
                        cntBn.city = getCellAsString(row,spinnerAddress.getSelectedItemPosition()-1,formulaEvaluator);
                    }else{
                        cntBn.city = null;
                    }
                    if(spinnerMobile1.getSelectedItemPosition()>0){
                        cntBn.mobile[0]= getCellAsString(row,spinnerMobile1.getSelectedItemPosition()-1,formulaEvaluator);
                    }else{
                        cntBn.mobile[0]= null;
                    }
                    if(spinnerMobile2.getSelectedItemPosition()>0){
                        cntBn.mobile[1]= getCellAsString(row,spinnerMobile2.getSelectedItemPosition()-1,formulaEvaluator);
                    }else{
                        cntBn.mobile[1]= null;
                    }
                    if(spinnerMobile3.getSelectedItemPosition()>0){
                        cntBn.mobile[2]= getCellAsString(row,spinnerMobile3.getSelectedItemPosition()-1,formulaEvaluator);
                    }else{
                        cntBn.mobile[2]= null;
                    }
                    if(spinnerMobile4.getSelectedItemPosition()>0){
                        cntBn.mobile[3]= getCellAsString(row,spinnerMobile4.getSelectedItemPosition()-1,formulaEvaluator);
                    }else{
                        cntBn.mobile[3]= null;
                    }
                }
                // Each row is inserted as soon as it is read, so rows already inserted stay in the
                // contacts after a cancel.
                ContactHelper.insertContact(contentResolver,cntBn);
                // The published value is the number inserted so far, starting at 1 for the first
                // contact.
                publishProgress((double)++inserted);
            }

            contactCount = contactBeanArrayList.size();
            return null;
        }

        /**
         * The manager and builder are created here and used by every notification method, and the
         * channel must exist on Android O and later before the builder's notifications can show.
         */
        private void initNotification() {
            mNotifyManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mNotifyManager.createNotificationChannel(new NotificationChannel(channelId, mTitle, NotificationManager.IMPORTANCE_DEFAULT));
            mBuilder=new NotificationCompat.Builder(mContext,channelId);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            setCompletedNotification();
            // Skips dialog and view work when onDestroy has already run.
            if(isrunning) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                btnImportNow.setVisibility(View.VISIBLE);
                btnImportingProgress.setVisibility(View.GONE);
                AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                        .setIcon(getDrawable(R.mipmap.ic_launcher))
                        .setTitle(getString(R.string.app_name))
                        .setMessage((rowsCount-1) + " Contacts Imported Successfully.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setNegativeButton("Open Contact", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // ACTION_PICK on the contacts URI opens the device's contact list.
                                Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
                               startActivity(intent);
                            }
                        })
                        .create();
                alertDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // initNotification must run first because it creates mNotifyManager and mBuilder,
            // which setStartedNotification uses.
            initNotification();
            setStartedNotification();
            btnImportNow.setVisibility(View.GONE);
            btnImportingProgress.setVisibility(View.VISIBLE);
            dialog.setMessage("Importing Contacts...");
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
            // Values arrive as doubles from publishProgress and are truncated to the count of
            // contacts inserted.
            int progress = values[0].intValue();
            if(progress == 0) {
                setProgressNotification();
            }
            updateProgressNotification(progress);
        }

        private void setCompletedNotification() {
            String msg = (rowsCount-1) + " Contact Imported Successfully";
            // Posting with the same mId replaces the progress notification, and setProgress(0, 0,
            // false) removes its bar.
            mBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(mTitle)
                    .setContentText(msg)
                    .setProgress(0, 0, false);
            // Tapping the notification opens MainActivity with the message in the msg extra, on a
            // back stack built from MainActivity's declared parents.
            Intent resultIntent = new Intent(ImportActivity.this, MainActivity.class);
            resultIntent.putExtra("msg",msg);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ImportActivity.this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =  null;
            // From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
            // added there. FLAG_UPDATE_CURRENT replaces the extras of an earlier intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            mBuilder.setContentIntent(resultPendingIntent);
            // Auto-cancel removes the notification once it is tapped.
            mBuilder.setAutoCancel(true);
            mNotifyManager.notify(mId, mBuilder.build());
        }

        private void setProgressNotification() {
            mBuilder.setContentTitle(mTitle)
                    .setContentText("Download in progress")
                    .setSmallIcon(R.mipmap.ic_launcher);
        }

        private void setStartedNotification() {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(mTitle)
                    .setContentText("Importing Contacts Please wait..");
            mNotifyManager.notify(mId, mBuilder.build());
        }

        private void updateProgressNotification(int progress) {
            // On the fourth row of a sheet with 11 physical rows this reads "4/10 Importing
            // Contacts...", and the bar uses 10 as its maximum.
            String msg = progress+"/"+(rowsCount-1)+" Importing Contacts...";
            btnImportingProgress.setText(msg);
            if(progressDialog!=null) {
                if (progressDialog.isShowing()) {
                    progressDialog.setMessage(msg);
                }
            }
            mBuilder.setContentText(msg);
            mBuilder.setProgress(rowsCount-1, progress, false);
            mNotifyManager.notify(mId, mBuilder.build());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing isrunning lets a task that is still running finish without touching this
        // activity's views.
        isrunning = false;
    }
    boolean isrunning;
    private ContactImportNotificationAsyncTask task;
    /**
     * While a task is unfinished, back offers either leaving it running in the background or
     * cancelling it. cancel(true) makes isCancelled true, so doInBackground stops before the next
     * row; AsyncTask then calls onCancelled rather than onPostExecute, so no completion
     * notification is posted.
     */
    @Override
    public void onBackPressed() {
        if(task!=null){
            if(task.getStatus()!=AsyncTask.Status.FINISHED){
                AlertDialog alertDialog = new AlertDialog.Builder(ImportActivity.this)
                        .setIcon(context.getDrawable(R.mipmap.ic_launcher))
                        .setTitle(context.getString(R.string.app_name))
                        .setMessage("Enter Your Choice.")
                        .setPositiveButton("1. Import In Background", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the user to the home screen without finishing the
                                // activity, so the task keeps running.
                                startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
                            }
                        })
                        .setNegativeButton("2. Cancel Importing Contacts", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing task makes the next back press finish the activity.
                                task.cancel(true);task=null;
                                btnImportingProgress.setVisibility(View.GONE);
                                btnImportNow.setVisibility(View.VISIBLE);
                            }
                        })
                        .create();
                alertDialog.show();
            }else {
                finish();
            }
        }else {
            finish();
        }
    }

    /**
     * Parses the chosen stream into workbook off the main thread and fills the sheet spinner with
     * a placeholder followed by each sheet name.
     */
    public class LoadSheetColumnsAsyncTask extends AsyncTask<Integer, Double, Void> {
        private NotificationCompat.Builder mBuilder;
        private final Context mContext;
        private final String mTitle;
        private final int mId;
        private NotificationManager mNotifyManager;
        private int contactCount;
        private ContentResolver cr;
        ArrayList<ContactBean> contactBeanArrayList;
        private ProgressDialog dialog;
        public LoadSheetColumnsAsyncTask(Context context, String title, int id) {
            mContext = context;
            mTitle = title;
            mId = id;
            dialog = new ProgressDialog(mContext);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Toast.makeText(mContext,"Loading Excel Sheet...",Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            try {
                // XSSFWorkbook reads the whole stream into memory and replaces any workbook from
                // an earlier file.
                workbook = new XSSFWorkbook(stream);
                int sheetsCount = workbook.getNumberOfSheets();
                // A workbook with three sheets gives an array of four, with sheet i at index i+1
                // to match the position-1 lookup in the sheet spinner.
                sheetNameArray = new String[sheetsCount+1];
                sheetNameArray[0] = "---Select---";
                for(int i=0;i<sheetsCount;i++){
                    sheetNameArray[i+1] = workbook.getSheetName(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Only the placeholder is left, so no sheet of an earlier file can be chosen.
                sheetNameArray = new String[]{"---Select---"};
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Both branches of doInBackground assign sheetNameArray, so after a run it holds
            // either the sheet names or just the placeholder.
            if(sheetNameArray!=null){
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ImportActivity.this, android.R.layout.simple_spinner_item, sheetNameArray);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                if(spinnerSheetNames!=null)
                spinnerSheetNames.setAdapter(arrayAdapter);
                // A length of 1 means only the placeholder is present, from a parse failure or a
                // workbook without sheets.
                if(sheetNameArray.length==1)
                    Toast.makeText(mContext,"Could Not Read Excel File",Toast.LENGTH_LONG).show();
            }
            if(dialog.isShowing()){
                dialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown before parsing starts and dismissed in onPostExecute once the
            // spinner is filled.
            dialog.setMessage("Reading Excel File... Please Wait..");
            dialog.show();
        }

    }
}
