/*
 * Lets the user pick a local file and a name to store it under, checks the file, and uploads it on
 * a background thread to the target given at construction. Browse fills both fields from a native
 * file chooser. The Store button, or Enter through handleEnterKey, goes through submit, which
 * refreshes the file flags with checkFileAccess, fills a blank name and then calls validateInput.
 * validateInput stops at the first failing check with a warning and puts focus on the field to
 * correct. Otherwise it copies the path and name into selectedPath and fileName and starts run.
 * run picks the upload call by the target's concrete type, refreshes the owner's view and closes
 * the dialog.
 */
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.Button;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

/**
 * A dialog for uploading files
 */
class UploadDialog extends Dialog implements ActionListener, FocusListener, Runnable {
    /**
     * These flags are written by checkFileAccess and read by validateInput, so they describe the
     * last path checked. submit must therefore run checkFileAccess before validateInput.
     */
    boolean isDirectory, canRead, isFile, exists;
    boolean initialized;
    boolean showing;
    boolean fileTooLarge=false;

    Thread uploadThread;
    FileManagerFrame owner;
    RemoteRegistrar uploadTask;
    TextField fileNameField;
    TextField filePathField;
    /**
     * Holds the browsed path after Browse. Once validation passes it holds the canonical path that
     * run uploads.
     */
    String selectedPath = "";
    /**
     * Set by chooseFile to the bare chosen name and by validateInput to the name field's text. run
     * passes it as the stored name.
     */
    String fileName = "";
    /**
     * Updated only when getCanonicalPath succeeds; on an IOException it keeps its previous value.
     * Warnings in validateInput use it as a prefix.
     */
    String canonicalPath;
    Button storeButton, cancelButton, browseButton;

    /**
     * Runs on uploadThread. VmsSession is tested first, so a target of both types takes the upload
     * call. A target of neither type only shows warning1. Only CodedException is caught, and the
     * finally block always restores the cursor and closes the dialog.
     */
    public void run() {
        try {
            if (uploadTask instanceof VmsSession) {
                ((VmsSession)uploadTask).upload(owner, selectedPath, fileName);
                owner.refreshView();
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                closeDialog();
            }

            else if (uploadTask instanceof RemoteDirectory) {
                ((RemoteDirectory)uploadTask).uploadFile(owner, selectedPath, fileName);
                owner.refreshView();
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                closeDialog();
            }

            else
                owner.showWarning((String)NetFileUtil.messages.get("warning1"));
        }
        catch (CodedException lc) {
            owner.showWarning(lc.toString());
            // This stops the thread running run, which throws ThreadDeath, and the finally block
            // still executes.
            uploadThread.stop();
        } finally {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            closeDialog();
        }
    }


    /**
     * The order matters: the flags must be refreshed from the current path text before
     * validateInput reads them.
     */
    private void submit() {

        checkFileAccess(filePathField.getText());

        // A blank name takes the last chosen file's name. For example, browsing to report.txt and
        // then clearing the name field restores "report.txt".
        if (fileNameField.getText().length() == 0)
            fileNameField.setText(fileName);

        validateInput();
    }

    /** Get the name of a file from it's canonical path */
    public String extractFileName(String canonicalPath) {

        String file = "";

        // A forward slash is checked first, so in a mixed path only the part after the last slash
        // counts. For example, "C:\docs/a\b.txt" gives "a\b.txt". "/home/u/a.txt" gives "a.txt",
        // and a string with no separator is returned unchanged.
        if (canonicalPath.indexOf("/") >= 0)
            file = canonicalPath.substring(canonicalPath.lastIndexOf("/")+1, canonicalPath.length());
        else if (canonicalPath.indexOf("\\") >= 0)
            file = canonicalPath.substring(canonicalPath.lastIndexOf("\\")+1, canonicalPath.length());
        else
            file = canonicalPath;

        return file;
    }

    /** Create the upload dialog for the file manager
     *  @param ms the filemanager frame, so we can position the dialog
     *  @param t the target that stores the uploaded file
     */

    UploadDialog(FileManagerFrame ms, RemoteRegistrar t) {
        super (ms);
        initialized=false;
        addFocusListener(this);
        setTitle((String)NetFileUtil.messages.get("uploadTitle"));
        uploadTask = t;
        owner = ms;
        buildLayout();
        addWindowListener(new WindowCloseAdapter(this));
        showDialog();
    }
    private void addEnterKeyListener(Component c) {

        c.addKeyListener(new KeyTypedForwarder2(this));

    }
    /**
     * Checks run in this order: name present, path present, no wildcards, size, exists, not a
     * directory, readable, regular file. Only the first failing check is reported.
     */
    protected void validateInput() {
        if (fileNameField.getText().length() == 0) {
            owner.showWarning((String)NetFileUtil.messages.get("warning40"));
            fileNameField.requestFocus();
            return;
        }

        if (filePathField.getText().length() == 0) {
            owner.showWarning((String)NetFileUtil.messages.get("warning39"));
            filePathField.requestFocus();
            return;
        }
        // A * or ? anywhere in the path is refused.
        if ((filePathField.getText().indexOf("*", 0)) >= 0 || (filePathField.getText().indexOf("?", 0)) >= 0) {
            owner.showWarning((String)NetFileUtil.messages.get("warning43"));
            filePathField.requestFocus();
            return;
        }

        // This comes before the existence check because checkFileAccess returns right after
        // setting fileTooLarge and does not update the other flags.
        if (fileTooLarge) {
            owner.showWarning((String)NetFileUtil.messages.get("warning54"));
            filePathField.requestFocus();
            return;
        }

        if (!exists) {
            owner.showWarning(canonicalPath +(String)NetFileUtil.messages.get("warning45"));
            filePathField.requestFocus();
            return;
        }

        if (isDirectory) {
            owner.showWarning(canonicalPath+(String)NetFileUtil.messages.get("warning47"));
            filePathField.requestFocus();
            return;
        }

        if (!canRead) {
            owner.showWarning(canonicalPath +(String)NetFileUtil.messages.get("warning44"));
            filePathField.requestFocus();
            return;
        }

        if (!isFile) {
            owner.showWarning(canonicalPath +(String)NetFileUtil.messages.get("warning46"));
            filePathField.requestFocus();
            return;
        }

        // All checks passed. Disabling Store blocks a second click while the new thread uploads.
        selectedPath = canonicalPath;
        fileName = fileNameField.getText();
        storeButton.setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        uploadThread = new Thread(this, "fileupload");
        uploadThread.start();

    }

    /**
     * LF and CR both count as Enter. Any other character typed is ignored.
     */
    final void handleEnterKey(KeyEvent event) {
         int LF = 10;
     int CR = 13;
     char ch = event.getKeyChar();

     if (ch == LF || ch == CR)
             submit();
    }


    public void focusGained(FocusEvent focusGainedEvent) {
        Object source = focusGainedEvent.getSource();

        // When the name field gains focus while empty, it is filled from the path. For example,
        // "C:\tmp\x.doc" becomes "x.doc".
        if (source == fileNameField) {
            fileNameField.requestFocus();
            // fill in the file name from the local path if none was given
            if (fileNameField.getText().length() == 0)
                fileNameField.setText(extractFileName(filePathField.getText()));
        }

        if (source == storeButton) {
            storeButton.requestFocus();
        }

        if (source == cancelButton) {
            cancelButton.requestFocus();
        }
    }

    /** Call this to display the dialog */
    public synchronized void showDialog() {
        // Same placement rule as the delete dialog: 100 pixels right of and 20 pixels below the
        // owner's corner. showing records that the dialog is up until closeDialog clears it.
        setSize(200,150);
        Rectangle mr = owner.getBounds();
        setLocation(mr.x+100, mr.y+20);
        pack();
        showing=true;
        setVisible(true);
    }

    private void buildLayout() {
        setLayout(new GridBagLayout());
        addNotify();

        int row =0;

        // The grid uses rows 0 to 2 for the heading, the local path with Browse, and the stored
        // name. The button panel goes in row 4 because row is incremented twice, and GridBagLayout
        // gives the empty row 3 no height.
        NetFileUtil.addGridComponent(this, new Label((String)NetFileUtil.messages.get("uploadLabel")), 0, row, 2, 1, 1, GridBagConstraints.EAST, 1.f, 1.f);
        row++;
        NetFileUtil.addGridComponent(this, new Label((String)NetFileUtil.messages.get("localfileLabel")), 0, row, 1, 1, 0, GridBagConstraints.WEST, 0.f, 0.f);

        filePathField = new TextField(20);
        filePathField.setEditable(true);
        NetFileUtil.addGridComponent(this, filePathField, 1, row, 1, 1, 0, GridBagConstraints.WEST, 0.f, 0.f);

        browseButton = new Button((String)NetFileUtil.messages.get("browse"));
        browseButton.setActionCommand("browse");
        browseButton.addActionListener(this);
        browseButton.addFocusListener(this);
        NetFileUtil.addGridComponent(this,browseButton,1+1,row,1,1,0,GridBagConstraints.CENTER,0.f,0.f);

        row ++;

                // name under which the file is stored
        fileNameField = new TextField(20);
        fileNameField.setEditable(true);
        addKeyListeners();

        NetFileUtil.addGridComponent(this, new Label((String)NetFileUtil.messages.get("uploadfileLabel")), 0, row, 1, 1, 0, GridBagConstraints.WEST, 0.f, 0.f);
        NetFileUtil.addGridComponent(this, fileNameField, 1, row, 1,1, GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.f, 1.f );

        row ++;

        storeButton = new Button((String)NetFileUtil.messages.get("storefile"));
        storeButton.setActionCommand("enter");
        storeButton.addActionListener(this);
        storeButton.addFocusListener(this);
        addEnterKeyListener(storeButton);

        cancelButton = new Button((String)NetFileUtil.messages.get("cancel"));
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        cancelButton.addFocusListener(this);


        Panel p = new Panel();
        p.setLayout(new FlowLayout(FlowLayout.CENTER));
        p.add(storeButton);
        p.add(cancelButton);

        row++;

        NetFileUtil.addGridComponent(this, p, 0, row, 3+1, 1, 1, GridBagConstraints.CENTER, 1.f, 1.f);

        // These listeners let focusGained fill the stored name when the user moves from the path
        // field to the name field.
        filePathField.addFocusListener(this);
        fileNameField.addFocusListener(this);
    }

    /** Choose a local file */
    public String chooseFile() {
        String file="";
        // Returns the chooser's directory joined to the chosen name, for example "/home/u/" and
        // "a.txt" give "/home/u/a.txt". On cancel it returns null. fileName is set as a side
        // effect in both cases.
        FileDialog uploadChooser = new FileDialog( owner,(String)NetFileUtil.messages.get("uploadLabel"), FileDialog.LOAD );
        uploadChooser.setFile( "" );
        uploadChooser.show();

        file = uploadChooser.getFile();
        fileName = file;

        if ( file == null ) { // if no file chosen, then bail

            System.out.println( "No file selected ");

        } else { // extract the file information

            file = uploadChooser.getDirectory() + file;

        }

        return file;
    }
    public void focusLost(FocusEvent event) { }

    public void closeDialog() {
        // As in the delete dialog, the current-thread test keeps a call from run from interrupting
        // its own thread.
        if (uploadThread != null && uploadThread.isAlive() && uploadThread != Thread.currentThread()) {
            uploadThread.interrupt();
            uploadThread = null;
        }
        showing= false;
        setVisible(false);
        owner.disposeAttributesDialog();
    }

    public void actionPerformed(ActionEvent event) {
        String command = (String)event.getActionCommand();

        if (command.equals("enter"))
            submit();

        if (command.equals("cancel"))
            closeDialog();

        // chooseFile sets fileName as a side effect, so both fields are refreshed from the
        // chooser's result. Focus then moves to Store.
        if (command.equals("browse") ) {
            selectedPath = chooseFile();
            filePathField.setText(selectedPath);
            fileNameField.setText(fileName);
            storeButton.requestFocus();
        }

    }

    /**
     * Requests browser file privileges, then reads the file's size, canonical path and type flags
     * for validateInput.
     */
    public void checkFileAccess(String fileName) {

            // The privilege requests run only when BrowserType reports a Java version of 1.
            // Otherwise the code goes straight to the file checks.
            if (new BrowserType().getJavaVersion() == 1) {

        try {
            try {
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
            } catch (Exception e) {
                // the browser's security classes may be missing
                if (!(e instanceof ClassNotFoundException) && !(e instanceof FileNotFoundException))
                    throw e;
            } catch (NoClassDefFoundError e) {
            }

            try {
                PolicyEngine.assertPermission(PermissionID.FILEIO);
            } catch (Exception e) {
                if (!(e instanceof ClassNotFoundException))
                    throw e;
            } catch (NoClassDefFoundError e) {
            }
        } catch (SecurityException ex) {
                System.out.println ("SecurityException: no access to file: " + fileName);
                canRead = false;
            return;

        } catch (ForbiddenTargetException ee) {
            System.out.println ("ForbiddenTargetException: no access to file: " + fileName);
            canRead = false;
            return;
        } catch (Exception e) {
            System.out.println ("exception:" + e + ":" +fileName);
            canRead = false;
            e.printStackTrace();
        }

            }

        File f = new File(fileName);

        // files larger than 500 MB are refused
        if (f.length() > 524288000L) {
            fileTooLarge= true;
            return;
        }
        fileTooLarge = false;
        try {
            canonicalPath = f.getCanonicalPath();
        } catch (IOException e) { }
        if (f.canRead()) canRead= true; else canRead = false;
        if (f.isDirectory()) isDirectory= true; else isDirectory = false;
        if (f.exists()) exists= true; else exists = false;
        if (f.isFile()) isFile= true; else isFile = false;
    }
    /**
     * The path and name fields get the same key forwarding as the Store button, so Enter typed in
     * either one submits.
     */
    private void addKeyListeners() {
        addEnterKeyListener(filePathField);
        addEnterKeyListener(fileNameField);
    }
}
