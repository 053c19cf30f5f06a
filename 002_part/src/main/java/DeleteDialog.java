/*
 * Asks the user to confirm deleting one remote file, or a list of files passed as a single string,
 * and then runs the delete on a background thread so the event thread stays free. Either
 * constructor builds the layout and shows the dialog right away. A non-empty names string selects
 * the list form. Clicking the Enter button, or an Enter or Return key handled by handleKeyTyped,
 * calls startDelete. startDelete disables the button and starts run, which calls deleteFile on the
 * remote file, refreshes the owner's view and closes. closeDialog hides the dialog and asks the
 * owner to dispose of it.
 */
import java.awt.Button;
import java.awt.Component;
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

/** Dialog for confirming a delete */
class DeleteDialog extends Dialog implements Runnable, ActionListener, FocusListener {
    Label messageLabel;
    Button cancelButton, enterButton;

    RemoteFile fileItem;

    Thread deleteThread;
    FileManagerFrame owner;
    /**
     * An empty string means single-file mode. buildLayout calls names.equals, so a null list
     * passed to the list constructor would throw there.
     */
    String names="";

    /**
     * Handles the "enter" and "cancel" commands set in buildLayout and ignores any other command.
     */
    public void actionPerformed(ActionEvent evt) {
        String command = (String)evt.getActionCommand();
        if (command.equals("enter")) {
            startDelete();
        }
        if (command.equals("cancel"))
            closeDialog();
    }

    /** Create the dialog
     *  @param ms the file manager, for positioning
     *  @param d the remote file that performs the delete
     *  @param list the files to delete
     */
    DeleteDialog(FileManagerFrame ms, RemoteFile d, String list) {
        super (ms);
        addFocusListener(this);
        setTitle((String)NetFileUtil.messages.get("deleteMultiTitle"));
        fileItem = d;
        names = list;
        owner = ms;
        buildLayout();
        addWindowListener(new WindowCloseAdapter(this));
        showDialog();
    }

    /**
     * Runs on deleteThread. Whether the delete succeeds or throws, the finally block restores the
     * default cursor and closes the dialog.
     */
    public void run() {
        try {
            fileItem.deleteFile(owner, names);
            owner.refreshView();
            closeDialog();
        }
        catch (Exception e) {
            // On failure the exception text goes to the owner's warning, and the dialog is hidden
            // before the thread is stopped.
            owner.showWarning(e.toString());
            setVisible(false);
            // deleteThread is normally the thread running this code, so stop ends it by throwing
            // ThreadDeath, and the finally block below still runs.
            deleteThread.stop();
        } finally {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            closeDialog();
        }
    }

    private void addEnterKeyListener(Component c) {
        c.addKeyListener(new ComposeKeyListener(this));
    }

    private void handleEnterKey(KeyEvent evt) {
        startDelete();
    }

    public void focusLost(FocusEvent focusLostEvent){
    }


    /** Create the dialog
     *  @param ms the file manager, for positioning
     *  @param d the remote file to delete
     */
    DeleteDialog(FileManagerFrame ms, RemoteFile d) {
        super (ms);
        addFocusListener(this);
        setTitle((String)NetFileUtil.messages.get("deleteTitle"));
        fileItem = d;
        owner = ms;
        buildLayout();
        addWindowListener(new WindowCloseAdapter(this));
        showDialog();
    }

    /**
     * Only the two buttons are handled here. Focus arriving from any other source is ignored.
     */
    public void focusGained(FocusEvent focusGainedEvent) {
        Object source = focusGainedEvent.getSource();
        if (source == enterButton)
            enterButton.requestFocus();
        if (source == cancelButton)
            cancelButton.requestFocus();
    }

    /**
     * Both LF and CR count as Enter, so either line-end character starts the delete. Every other
     * character is ignored.
     */
    final void handleKeyTyped(KeyEvent event) {
        int LF = 10;
        int CR = 13;
        char ch = event.getKeyChar();

        if (ch == LF || ch == CR)
                handleEnterKey(event);
    }

    /**
     * Disabling the button stops it from being clicked again while the delete runs. A new Thread
     * is made on each call because a Thread can be started only once.
     */
    protected void startDelete() {
        enterButton.setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        deleteThread = new Thread(this, "deletefiledialog");
        deleteThread.start();
    }

    /** Show the dialog */
    public void showDialog() {
        // The dialog is placed 100 pixels right of and 20 pixels below the owner's corner. For
        // example, an owner at (50,40) puts it at (150,60). Focus then goes to the Enter button so
        // a key press confirms.
        setSize(200,150);
        Rectangle mr = owner.getBounds();
        setLocation(mr.x+100, mr.y+20);
        pack();
        setVisible(true);
        enterButton.requestFocus();
    }

    private void buildLayout() {
        setLayout(new GridBagLayout());
        addNotify();

        int row = 0;

        // In single-file mode the label is the deleteLabel text followed by the full path. For
        // example, a path of "/a/b.txt" is appended as is. The list form shows a generic label
        // without the names.
        if (names.equals("")) {
            messageLabel = new Label((String)NetFileUtil.messages.get("deleteLabel")+fileItem.getFullPath());
        } else
            messageLabel = new Label((String)NetFileUtil.messages.get("deleteMultiLabel"));


        NetFileUtil.addGridComponent(this, messageLabel, 0, row, 2, 1, 1, GridBagConstraints.EAST, 0.f, 1.f);
        row++;
        enterButton = new Button((String)NetFileUtil.messages.get("enter"));
        enterButton.setActionCommand("enter");
        enterButton.addActionListener(this);
        enterButton.addFocusListener(this);
        addEnterKeyListener(enterButton);

        cancelButton = new Button((String)NetFileUtil.messages.get("cancel"));
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        cancelButton.addFocusListener(this);

        Panel p = new Panel();
        p.setLayout(new FlowLayout(FlowLayout.CENTER));
        p.add(enterButton);
        p.add(cancelButton);
        // RELATIVE puts the button panel in the row after the label, and it spans the same two
        // columns.
        NetFileUtil.addGridComponent(this, p, 0, GridBagConstraints.RELATIVE, 1+1, 1, 1, GridBagConstraints.CENTER, 1.f, 1.f);
    }


    /**
     * Interrupts a delete still running before the dialog is hidden and handed back to the owner.
     */
    protected void closeDialog() {
        // The current-thread test stops run, which calls closeDialog on deleteThread itself, from
        // interrupting its own thread. Clearing the field drops the reference after the interrupt.
        if (deleteThread != null && deleteThread.isAlive() && deleteThread != Thread.currentThread()) {
            deleteThread.interrupt();
            deleteThread = null;
        }
        setVisible(false);

        owner.disposeDeleteDialog();
    }
}
