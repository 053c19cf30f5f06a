/*
 * Keeps the account's folders in a table keyed by name and brings it in line with the mail host.
 * list and listAll only queue a LIST operation on the controller's request. The reply comes to
 * answer, which adds unknown folders, copies the parent flag onto known ones and, after a full
 * listing, drops created folders the host no longer reports. It then tells the controller the
 * account changed.
 */
package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** The mail account on the mail host: its folders by name. */
public class Account implements Serializable {
    public Hashtable folders = new Hashtable();
    public String folderSeparator = ".";

    public Folder getFolder(String name) {
        if (name == null)
            return null;
        if (name.equalsIgnoreCase("INBOX"))
            name = "INBOX";
        return (Folder) folders.get(name);
    }

    public Enumeration folderNames() {
        return folders.keys();
    }

    /** Lists the folders below f: its children, or all of them. */
    public void list(Controller ctl, Folder f, boolean all) {
        ctl.getRequest().add(this, new Serializable[] { new Integer(Request.LIST), f.getName(),
            new Boolean(all) });
    }

    public void listAll(Controller ctl) {
        // The empty name marks a full listing, which is what makes answer prune folders.
        ctl.getRequest().add(this, new Serializable[] { new Integer(Request.LIST), "", Boolean.TRUE });
    }

    void answer(Controller ctl, Serializable[] op, Serializable[] res) {
        if (res != null && res[0] instanceof Vector) {
            Vector found = (Vector) res[0];
            Hashtable names = new Hashtable();
            for (int i = 0; i < found.size(); i++) {
                Folder f = (Folder) found.elementAt(i);
                // Looked up through getFolder so that INBOX in any case finds the stored entry.
                Folder old = getFolder(f.name);
                names.put(f.name, f);
                if (old == null) {
                    f.account = this;
                    folders.put(f.name, f);
                } else {
                    old.isParent = f.isParent;
                }
            }
            if (((String) op[1]).length() == 0) {
                // a full list also drops folders that are gone from the host
                for (Enumeration e = folders.keys(); e.hasMoreElements(); ) {
                    String n = (String) e.nextElement();
                    // Only folders whose created flag is set are dropped, so those with created
                    // false stay even when the host did not list them.
                    if (names.get(n) == null && getFolder(n).isCreated())
                        folders.remove(n);
                }
            }
        }
        ctl.accountUpdated(this);
    }
}
