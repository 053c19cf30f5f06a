package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;
import java.util.Date;

/**
 * A message search. searchIn: 0 subject, 1 body, 2 whole message;
 * status: 0 any, 1 unread, 2 read, 3 answered, 4 deleted, 5 not deleted;
 * dateRelation: 0 every date given must hold, 1 any of them;
 * sizeRelation: 0 none, 1 larger than size, 2 smaller than size.
 */
public class SearchCriteria implements Serializable {
    public String text = "", to = "", cc = "", bcc = "", from = "";
    /**
     * All zero by default: search the subject, any status, no size limit.
     */
    public int searchIn, status, dateRelation, sizeRelation, size;
    /**
     * Left null unless set; dateRelation combines only the dates that are given.
     */
    public Date before, after, on;
}
