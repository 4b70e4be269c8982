package in.drasanix.contactbackuptoexcel;

import java.util.ArrayList;

/**
 * Outcome of a PermissionUtils request, reported to the activity that asked.
 */
public interface PermissionResultCallback {

    void PermissionGranted(int request_code);

    void PartialPermissionGranted(int request_code, ArrayList<String> granted_permissions);

    void PermissionDenied(int request_code);

    void NeverAskAgain(int request_code);
}
