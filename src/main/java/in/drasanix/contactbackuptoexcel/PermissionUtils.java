package in.drasanix.contactbackuptoexcel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for the runtime permissions that are not granted yet and reports the outcome to the
 * activity, which must implement PermissionResultCallback.
 */
public class PermissionUtils {

    private final Activity current_activity;
    private final PermissionResultCallback permissionResultCallback;

    private ArrayList<String> permission_list = new ArrayList<>();
    private String dialog_content = "";
    private int req_code;

    public PermissionUtils(Activity activity) {
        this.current_activity = activity;
        this.permissionResultCallback = (PermissionResultCallback) activity;
    }

    /**
     * Requests the permissions of the list that are not granted. When all are granted already,
     * PermissionGranted is called at once.
     */
    public void check_permission(ArrayList<String> permissions, String dialog_content, int request_code) {
        this.permission_list = permissions;
        this.dialog_content = dialog_content;
        this.req_code = request_code;

        ArrayList<String> listPermissionsNeeded = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(current_activity, permission) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(permission);
            }
        }
        if (listPermissionsNeeded.isEmpty()) {
            permissionResultCallback.PermissionGranted(request_code);
        } else {
            ActivityCompat.requestPermissions(current_activity, listPermissionsNeeded.toArray(new String[0]), request_code);
        }
    }

    /**
     * All asked permissions granted: PermissionGranted. A refusal that the system would explain
     * shows dialog_content with the choice to ask again; declining it gives
     * PartialPermissionGranted when some were granted, else PermissionDenied. A refusal with
     * "don't ask again" gives NeverAskAgain.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request delivers empty arrays: nothing was decided.
        if (grantResults.length == 0) {
            return;
        }
        final ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> pending = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                pending.add(permissions[i]);
            }
        }
        if (pending.isEmpty()) {
            permissionResultCallback.PermissionGranted(req_code);
            return;
        }
        for (String permission : pending) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(current_activity, permission)) {
                showMessageOKCancel(dialog_content, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            check_permission(permission_list, dialog_content, req_code);
                        } else if (granted.isEmpty()) {
                            permissionResultCallback.PermissionDenied(req_code);
                        } else {
                            permissionResultCallback.PartialPermissionGranted(req_code, granted);
                        }
                    }
                });
                return;
            }
        }
        permissionResultCallback.NeverAskAgain(req_code);
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(current_activity)
                .setMessage(message)
                .setPositiveButton("Ok", onClickListener)
                .setNegativeButton("Cancel", onClickListener)
                .setCancelable(false)
                .create()
                .show();
    }
}
