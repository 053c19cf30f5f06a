/*
 * A mail address with an optional personal name; getAddress(true) gives "name <address>" when the
 * name is not empty and the bare address otherwise, and clone builds a new Address from the same
 * two strings.
 */
package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;

/** One mail address with an optional personal name. */
public class Address implements Serializable, Cloneable {
    public String name;
    public String address;

    public Address(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getAddress(boolean full) {
        if (full && name != null && name.length() > 0)
            return name + " <" + address + ">";
        return address;
    }

    public Object clone() {
        return new Address(name, address);
    }
}
