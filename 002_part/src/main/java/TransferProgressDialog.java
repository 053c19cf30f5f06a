/*
 * Asks the user to confirm opening or downloading one remote file, then runs that transfer on a
 * background thread. Both constructors turn the caller's "open" or "download" into the internal
 * "openFile" or "downloadFile", build a message label with enter and cancel buttons, and show the
 * dialog. Enter, clicked or typed on the enter button, calls startTransfer; the worker's run calls
 * openFile or downloadFiles on the RemoteFile and then dismiss. Cancel calls dismiss, which
 * interrupts a still-running worker, hides the window and tells the owner through
 * disposeOpenDialog.
 */
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

/**
 * Confirmation dialog for opening or downloading a remote file
 */
class TransferProgressDialog extends Dialog implements ActionListener, FocusListener, Runnable {
    Button cancelButton, enterButton;
    FileManagerFrame owner;
    String dialogType;
    RemoteFile fileItem;
    String localPath = "";
    /**
     * The worker thread; null until startTransfer runs and cleared again when dismiss interrupts
     * it.
     */
    Thread t;

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if (command.equals("enter"))
            startTransfer();

        if (command.equals("cancel"))
            dismiss();
    }

    /**
     * The label joins a localized prefix with the file's full path and is the only content row in
     * the layout.
     */
    private void setMessage() {
        Label message = null;
        if (dialogType.equals("openFile"))
            message = new Label(((String) NetFileUtil.messages.get("openfileLabel")) + fileItem.getFullPath());
        else if (dialogType.equals("downloadFile"))
            message = new Label(((String) NetFileUtil.messages.get("downloadfileLabel")) + fileItem.getFullPath());
        else
            message = new Label(((String) NetFileUtil.messages.get("downloadfileLabel")) + fileItem.getFullPath());
        buildLayout(message);
    }

    TransferProgressDialog(FileManagerFrame owner, RemoteFile fileItem, String dialogType) {
        super(owner);
        addFocusListener(this);
        // Only "open" and "download" are recognized; any other value leaves dialogType null and
        // sets no title.
        if (dialogType.equals("open")) {
            setTitle(((String) NetFileUtil.messages.get("openTitle")));
            this.dialogType = "openFile";
        } else if (dialogType.equals("download")) {
            setTitle(((String) NetFileUtil.messages.get("downloadTitle")));
            this.dialogType = "downloadFile";
        }
        this.fileItem = fileItem;
        this.owner = owner;
        setMessage();
        addWindowListener(new WindowCloseAdapter(this));
        showDialog();
    }

    /**
     * dismiss runs on the event thread for cancel and on the worker when run ends; the
     * current-thread check keeps the worker from interrupting itself.
     */
    protected void dismiss() {
        if (t != null) {
            if (t.isAlive() && t != Thread.currentThread()) {
                // The interrupt asks the transfer to end; it is only reached when cancel is
                // pressed while the worker is still running.
                t.interrupt();
                t = null;
            }
        }
        setVisible(false);
        owner.disposeOpenDialog();
    }

    /**
     * Both line feed and carriage return count as Enter.
     */
    final void onKeyTyped(KeyEvent e) {
        int LF = 10;
        int CR = 13;
        char keyChar = e.getKeyChar();

        if ((keyChar == LF) || (keyChar == CR)) {
            handleEnter(e);
        }
    }

    /**
     * The finally block puts the normal cursor back and dismisses the dialog even when the
     * transfer throws.
     */
    public void run() {
        try {
            if (dialogType.equals("openFile")) {
                fileItem.openFile(owner);
            }
            if (dialogType.equals("downloadFile")) {
                fileItem.downloadFiles(owner, localPath);
            }
            dismiss();
        } finally {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            dismiss();
        }
    }

    /**
     * Used when a local path is known. The path is handed to downloadFiles, and the label shows
     * only the prefix without the file path, because setMessage is not called.
     */
    TransferProgressDialog(FileManagerFrame owner, RemoteFile fileItem, String localPath, String dialogType) {
        super(owner);
        addFocusListener(this);
        if (dialogType.equals("open")) {
            setTitle(((String) NetFileUtil.messages.get("openTitle")));
            this.dialogType = "openFile";
        } else if (dialogType.equals("download")) {
            setTitle(((String) NetFileUtil.messages.get("downloadTitle")));
            this.dialogType = "downloadFile";
        }
        this.fileItem = fileItem;
        this.owner = owner;
        this.localPath = localPath;
        buildLayout(new Label(((String) NetFileUtil.messages.get("downloadfileLabel"))));
        addWindowListener(new WindowCloseAdapter(this));
        showDialog();
    }

    private void handleEnter(KeyEvent e) {
        startTransfer();
    }

    /**
     * Starts a new worker each time; t keeps only the latest one, and the wait cursor stays until
     * run's finally block.
     */
    protected void startTransfer() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        t = new Thread(this, "openfiledialog");
        t.start();
    }

    public void showDialog() {
        setSize(200, 150);
        Rectangle frameRect = owner.getBounds();
        setLocation(frameRect.x + 100, frameRect.y + 20);
        pack();
        setVisible(true);
        // Focus goes to enter after the dialog is visible, so Enter typed straight away reaches
        // the key listener attached to that button.
        enterButton.requestFocus();
    }

    private void attachKeyListener(Component c) {
        c.addKeyListener(new KeyTypedAdapter(this));
    }

    public void focusLost(FocusEvent e) {
    }

    /**
     * Asks again for focus on whichever button gained it.
     */
    public void focusGained(FocusEvent e) {
        Object t = e.getSource();
        if (t == enterButton) {
            enterButton.requestFocus();
        }
        if (t == cancelButton) {
            cancelButton.requestFocus();
        }
    }

    private void buildLayout(Label title) {
        setLayout(new GridBagLayout());
        addNotify();
        int row = 0;

        // The message spans both grid columns in row 0.
        NetFileUtil.addGridComponent(this, title, 0, row, 2, 1, 1, GridBagConstraints.EAST, 0, 1);
        row++;
        enterButton = new Button((String) NetFileUtil.messages.get("enter"));
        enterButton.setActionCommand("enter");
        enterButton.addActionListener(this);
        enterButton.addFocusListener(this);
        attachKeyListener(enterButton);
        cancelButton = new Button((String) NetFileUtil.messages.get("cancel"));
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        cancelButton.addFocusListener(this);
        Container buttonPanel = new Panel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(enterButton);
        buttonPanel.add(cancelButton);
        NetFileUtil.addGridComponent(this, buttonPanel, 0, -1, 2, 1, 1, GridBagConstraints.CENTER, 1, 1);
    }
}
