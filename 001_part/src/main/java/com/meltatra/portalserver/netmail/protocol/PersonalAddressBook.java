/*
 * Holds the user's own address book as a Hashtable from a display name to a comma-separated
 * address string, and answers address searches on it locally: Request.run never sends operations
 * aimed at a PersonalAddressBook and passes them a null answer. The name is static, so setName
 * changes it for every instance.
 */
package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/** The user's own address book: name -> "addr1,addr2,...", searched here. */
public class PersonalAddressBook extends AddressBook {
    static String pabName = "";
    public Hashtable addressBook = new Hashtable();

    public static void setName(String n) {
        pabName = n;
    }

    public String getName() {
        return pabName;
    }

    void answer(Controller ctl, Serializable[] op, Serializable[] res) {
        // op[2] is the search text and op[4] the most addresses to return; both sides are lowered,
        // so matching ignores case.
        String text = ((String) op[2]).toLowerCase();
        int max = ((Integer) op[4]).intValue();
        AddressList l = new AddressList();
        for (Enumeration e = addressBook.keys(); e.hasMoreElements(); ) {
            String n = (String) e.nextElement();
            String list = (String) addressBook.get(n);
            if (n.toLowerCase().indexOf(text) < 0 && list.toLowerCase().indexOf(text) < 0)
                continue;
            // For entry "Team" -> "ann@x, bob@y" and text "ann", both tokens are added, as
            // Address("Team", "ann@x") and Address("Team", "bob@y"). Once max is reached the scan
            // goes on but adds nothing, and Hashtable order decides which entries fill the list.
            for (StringTokenizer t = new StringTokenizer(list, ","); t.hasMoreTokens() && l.size() < max; )
                l.addresses.addElement(new Address(n, t.nextToken().trim()));
        }
        ctl.foundAddresses(this, l, null);
    }
}
