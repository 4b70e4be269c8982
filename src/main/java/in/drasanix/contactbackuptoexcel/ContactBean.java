package in.drasanix.contactbackuptoexcel;

import java.util.Arrays;

/**
 * One contact as the export reads it from the phone and the import reads it from a sheet row.
 */
public class ContactBean {

    public int sno;
    public String id;
    public String name;
    public String email;
    // Up to six phone numbers; the sheet holds the first four.
    public String[] mobile = new String[6];
    public String note;
    public String poBox;
    public String street;
    public String city;
    public String state;
    public String postalCode;
    public String country;
    public String orgname;
    public String orgtitle;
    public String birthday;

    /** Sets every text field, and every mobile slot, to an empty string. */
    public void reset() {
        id = name = email = note = "";
        poBox = street = city = state = postalCode = country = "";
        orgname = orgtitle = birthday = "";
        Arrays.fill(mobile, "");
    }

    /** The postal parts that are set, joined with ", ", as the sheet's Address column. */
    public String getAddress() {
        StringBuilder address = new StringBuilder();
        for (String part : new String[]{street, poBox, city, state, postalCode, country}) {
            if (part != null && part.length() > 0) {
                if (address.length() > 0) {
                    address.append(", ");
                }
                address.append(part);
            }
        }
        return address.toString();
    }
}
