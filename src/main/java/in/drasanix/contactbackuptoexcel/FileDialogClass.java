/*
 * Shows a folder's entries as a list dialog and walks the folder tree. loadFileList sets
 * currentPath and fileList together, and the constructor calls it, so they are ready before
 * showDialog. A tap resolves the entry against currentPath. A folder reloads both fields and opens
 * a fresh dialog. A file is passed to each registered listener.
 */
package in.drasanix.contactbackuptoexcel;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * In-app file browser: a list dialog of one folder's entries, ".." first to go up. A folder
 * opens in the dialog's place; a file goes to every FileSelectedListener.
 */
public class FileDialogClass {

    /**
     * This entry is listed only when the current folder has a parent, and a tap on it moves up to
     * that parent.
     */
    private static final String PARENT_DIR = "..";

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    private final Activity activity;
    private final ArrayList<FileSelectedListener> fileListenerList = new ArrayList<>();
    private File currentPath;
    /**
     * The click handler indexes this array by the tapped position, so it must hold the same
     * entries, in the same order, as the dialog on screen.
     */
    private String[] fileList;

    public FileDialogClass(Activity activity, File path) {
        this.activity = activity;
        loadFileList(path);
    }

    public void addFileListener(FileSelectedListener listener) {
        fileListenerList.add(listener);
    }

    public void showDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(currentPath.getPath())
                .setItems(fileList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String fileChosen = fileList[which];
                        // For example, in root/sub a tap on ".." gives root, and a tap on
                        // "contacts.xlsx" gives root/sub/contacts.xlsx.
                        File chosenFile = PARENT_DIR.equals(fileChosen) ? currentPath.getParentFile() : new File(currentPath, fileChosen);
                        if (chosenFile.isDirectory()) {
                            loadFileList(chosenFile);
                            // The old dialog is dismissed before the new one opens, so only one
                            // list is on screen at a time.
                            dialog.dismiss();
                            showDialog();
                        } else {
                            for (FileSelectedListener listener : fileListenerList) {
                                listener.fileSelected(chosenFile);
                            }
                        }
                    }
                })
                .create()
                .show();
    }

    private void loadFileList(File path) {
        currentPath = path;
        ArrayList<String> entries = new ArrayList<>();
        if (path.getParentFile() != null) {
            entries.add(PARENT_DIR);
        }
        // list() gives null when the path can't be listed, and then only ".." remains, if the
        // folder has a parent.
        String[] names = path.list();
        if (names != null) {
            // This is String order, so upper-case names come before lower-case ones.
            Arrays.sort(names);
            entries.addAll(Arrays.asList(names));
        }
        fileList = entries.toArray(new String[0]);
    }
}
