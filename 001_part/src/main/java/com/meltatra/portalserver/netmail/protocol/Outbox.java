package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;
import java.util.Vector;

/** Messages queued for sending (NewMessage). */
public class Outbox implements Serializable {
    public Vector msgs = new Vector();
}
