package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;

/**
 * An address book on the server. field: 0 name, 1 address, 2 user name,
 * 3 domain, 4 any of them.
 */
public class AddressBook implements Serializable {
    public String name;

    public String getName() {
        return name;
    }

    /** Starts a search at once; the results come to foundAddresses. */
    public Request search(Controller ctl, String text, int field, int max) {
        ctl.getRequest().add(this, new Serializable[] { new Integer(Request.ADDRESSES), getName(), text,
            new Integer(field), new Integer(max) });
        return ctl.startRequest();
    }

    // answer: {message, AddressList}
    void answer(Controller ctl, Serializable[] op, Serializable[] res) {
        // Without an answer the listener still gets an empty list and a null message.
        if (res == null)
            ctl.foundAddresses(this, new AddressList(), null);
        else
            ctl.foundAddresses(this, (AddressList) res[1], (String) res[0]);
    }
}
