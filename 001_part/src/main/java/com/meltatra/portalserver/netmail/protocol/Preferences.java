package com.meltatra.portalserver.netmail.protocol;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Vector;

/**
 * The user's mail settings, kept in the user's profile by the server.
 * Names in disabled are fixed by the administrator and not shown for editing.
 */
public class Preferences implements Serializable {
    /**
     * Preferences travels serialized to the server in SAVEPROFILE and into the offline cache
     * inside Session. With no serialVersionUID, adding or removing fields changes its serial form.
     */
    public String IMAPServerName = "", IMAPUserName = "", IMAPPassword = "", SMTPServerName = "",
        rootFolder = "", sentMessagesFolder = "Sent", replyToAddress = "", fromAddress = "",
        defaultDomain = "", indentPrefix = "> ", signature = "", textColor = "0",
        backgroundColor = "16777215", gridColWidths = "";
    public int inactivityInterval = 5, initialHeaders = 50, autoload, maxAttachLen = 1024,
        textSize = 12, textStyle, gridHeight, sortKey, viewKey;
    public boolean logMessages = true, multipleReadWindows, autopurge, autosave, autoFolderLoad,
        addSignature, replyWithAuthor = true, replyWithDate, replyWithBody = true;
    public Rectangle readWinBounds = new Rectangle(), composeWinBounds = new Rectangle(),
        folderWinBounds = new Rectangle();
    public Vector disabled = new Vector();

    /**
     * Exact, case-sensitive match, since Vector.contains compares with equals.
     */
    public boolean isDisabled(String name) {
        return disabled.contains(name);
    }
}
