/*
 * Holds an ordered Vector of Address objects and converts between it and text. formattedList joins
 * the entries with commas. addAddresses splits comma separated text into tokens, expands names
 * from the personal address book, checks each address and appends it. Both removeAddress methods
 * drop only the first matching entry, and clone copies each Address into a new list.
 */
package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;
import java.util.Vector;

/** A list of mail addresses (To, Cc, From ...). */
public class AddressList implements Serializable, Cloneable {
    public Vector addresses = new Vector();

    public int size() {
        return addresses.size();
    }

    public String formattedList() {
        return formattedList(false, false);
    }

    /**
     * With names, a short form "addr (name)" or, verbose, "name <addr>".
     */
    public String formattedList(boolean names, boolean verbose) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < addresses.size(); i++) {
            Address a = (Address) addresses.elementAt(i);
            if (i > 0)
                b.append(", ");
            if (names && a.name != null && a.name.length() > 0)
                b.append(verbose ? a.name + " <" + a.address + ">" : a.address + " (" + a.name + ")");
            else
                b.append(a.address);
        }
        return b.toString();
    }

    /** Removes the address that the given text (e.g. a list row) ends with. */
    public void removeAddress(String s) {
        for (int i = 0; i < addresses.size(); i++) {
            Address a = (Address) addresses.elementAt(i);
            // The text may carry a name before the address, so its end is compared with both the
            // full and the bare form.
            if (s.endsWith(a.getAddress(true)) || s.endsWith(a.address)) {
                addresses.removeElementAt(i);
                return;
            }
        }
    }

    public void removeAddress(Address r) {
        for (int i = 0; i < addresses.size(); i++) {
            // Only the address is compared, ignoring case; the name plays no part.
            if (((Address) addresses.elementAt(i)).address.equalsIgnoreCase(r.address)) {
                addresses.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Adds the comma separated addresses of text; a name of the personal
     * address book stands for its addresses.
     * @exception IllegalArgumentException if an address can't be read
     */
    public void addAddresses(String text, PersonalAddressBook pab) {
        Vector tokens = new Vector();
        int depth = 0, start = 0;
        boolean quoted = false;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ',';
            if (c == '"') quoted = !quoted;
            else if (!quoted && (c == '<' || c == '(')) depth++;
            else if (!quoted && (c == '>' || c == ')')) depth--;
            else if (i == text.length() || !quoted && depth <= 0 && c == ',') {
                tokens.addElement(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        for (int i = 0; i < tokens.size(); i++) {
            String t = (String) tokens.elementAt(i);
            if (t.length() == 0)
                continue;
            // A token that is a key of the personal book is replaced by its stored text, which is
            // parsed again with no book, so names in that text are not expanded.
            if (pab != null && pab.addressBook != null && pab.addressBook.get(t) != null) {
                addAddresses((String) pab.addressBook.get(t), null);
                continue;
            }
            String name = null, addr = t;
            // Reads "name <addr>", "addr (name)" or a bare address; the paren form needs text
            // before '(' because k1 must be above 0.
            int k1 = t.indexOf('<'), k2 = t.lastIndexOf('>');
            if (k1 >= 0 && k2 > k1) {
                name = t.substring(0, k1).trim();
                addr = t.substring(k1 + 1, k2).trim();
            } else if ((k1 = t.indexOf('(')) > 0 && (k2 = t.lastIndexOf(')')) > k1) {
                name = t.substring(k1 + 1, k2).trim();
                addr = t.substring(0, k1).trim();
            }
            if (name != null && name.startsWith("\"") && name.endsWith("\"") && name.length() > 1)
                name = name.substring(1, name.length() - 1);
            int at = addr.indexOf('@');
            // Exactly one '@' with text on both sides: "a@b" passes, while "@b", "a@" and "a@b@c"
            // throw.
            if (at <= 0 || at != addr.lastIndexOf('@') || at == addr.length() - 1)
                throw new IllegalArgumentException(t);
            for (int j = 0; j < addr.length(); j++) {
                // A space, tab, quote, bracket, comma, semicolon, colon or backslash left in the
                // address throws as well.
                if (" \t\"<>(),;:[]\\".indexOf(addr.charAt(j)) >= 0)
                    throw new IllegalArgumentException(t);
            }
            // An empty name is stored as null, so the address is printed bare.
            addresses.addElement(new Address(name != null && name.length() > 0 ? name : null, addr));
        }
    }

    public Object clone() throws CloneNotSupportedException {
        AddressList l = new AddressList();
        for (int i = 0; i < addresses.size(); i++)
            l.addresses.addElement(((Address) addresses.elementAt(i)).clone());
        return l;
    }
}
