/*
 * Builds one batch of provider operations and applies it to add a single contact. Operation 0
 * inserts the raw contact, and each later operation inserts one data row that points back to it.
 * The bean's name, email and city each give one row, and each of its mobile slots can give one
 * row. Empty values add nothing. A failing batch is only logged, so the caller gets no sign that
 * the contact is missing.
 */
package in.drasanix.contactbackuptoexcel;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;

/**
 * Writes contacts into the phone's contacts provider.
 */
public class ContactHelper {

    /**
     * Inserts one new contact with the bean's name, email, city and mobiles in a single batch.
     * Fields that are null or empty are left out.
     */
    public static void insertContact(ContentResolver contentResolver, ContactBean contactBean) {
        // The order matters: addData back-references index 0, so the raw contact insert must be
        // the first operation added.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());

        // A name row has no type column, so typeColumn is null and the 0 is never written.
        addData(ops, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, contactBean.name, null, 0);
        addData(ops, Email.CONTENT_ITEM_TYPE, Email.DATA, contactBean.email, Email.TYPE, Email.TYPE_HOME);
        addData(ops, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.CITY, contactBean.city, StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
        // All six slots are tried, and addData drops the empty ones, so a bean with two numbers
        // gives two phone rows.
        for (String mobile : contactBean.mobile) {
            addData(ops, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, mobile, Phone.TYPE, Phone.TYPE_MOBILE);
        }

        try {
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            // The exception is swallowed here and only logged at debug level.
            Log.d("ContactHelper", "Failed to insert contact", e);
        }
    }

    /**
     * Appends one Data insert whose RAW_CONTACT_ID is filled, when the batch runs, from the id
     * returned by operation 0. Null or empty values return before anything is added.
     */
    private static void addData(ArrayList<ContentProviderOperation> ops, String mimeType, String column, String value, String typeColumn, int type) {
        if (value == null || value.length() == 0) {
            return;
        }
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mimeType)
                .withValue(column, value);
        // The type value is written only for kinds that pass a type column.
        if (typeColumn != null) {
            builder.withValue(typeColumn, type);
        }
        ops.add(builder.build());
    }
}
