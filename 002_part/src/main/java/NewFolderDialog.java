/*
 * Asks for a folder name and creates that folder under the chosen target on a background thread.
 * The constructor records the target, builds the layout and shows the dialog. The enter button, or
 * Enter typed in the name field or on that button, calls createFolder. createFolder checks the
 * name and starts a worker thread that runs run(). A VmsSession target is retried until it
 * succeeds, a RemoteDirectory target is tried once, and any other target only gets a warning.
 * activeFolder is static, so every instance shares it.
 */
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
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

class NewFolderDialog extends Dialog implements ActionListener, FocusListener,
        Runnable {
    FileManagerFrame applet;
    Thread worker;
    VmsSession folder;
    /**
     * Loop flag for run(). It is set once an attempt succeeds, fails with CodedException or needs
     * no retry.
     */
    boolean done = false;
    RemoteRegistrar target;
    /**
     * Set to true when the dialog is shown and to false by dismiss, so it records whether the
     * dialog was cancelled.
     */
    boolean confirmed;
    Button enterButton;
    Button cancelButton;
    /**
     * The VmsSession most recently handled by any run(). abort uses it, and it is null until a
     * worker has run against a VmsSession.
     */
    static VmsSession activeFolder;
    TextField nameField;
    RemoteDirectory fileTarget;

    /**
     * Dispatches on the action commands that buildLayout gives the two buttons.
     */
    public void actionPerformed(ActionEvent actionEvent) {
        String actionCommand = actionEvent.getActionCommand();
        if (actionCommand.equals("enter")) {
            createFolder();
        }
        if (actionCommand.equals("cancel")) {
            dismiss();
        }
    }

    /**
     * For a VmsSession, a failed createDirectory puts the thread to sleep in one-second steps
     * until it is interrupted, for example by abort; then the loop tries again. The finally block
     * hides the dialog after every pass, including a failed pass before its retry.
     */
    public void run() {
        while (!done) {
            try {
                if (target instanceof VmsSession) {
                    activeFolder = (VmsSession) target;
                    done = activeFolder.createDirectory(applet, nameField
                            .getText());
                    if (!done) {
                        // wait until interrupted, then try again
                        boolean sleep = true;
                        while (sleep) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                                sleep = false;
                            } catch (Exception e) {
                                sleep = false;
                            }
                        }
                    } else {
                        applet.refreshView();
                        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        setVisible(false);
                        return;
                    }
                } else if (target instanceof RemoteDirectory) {
                    done = true;
                    ((RemoteDirectory) target).createDirectory(applet,
                            nameField.getText());
                    applet.refreshView();
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                } else {
                    done = true;
                    applet.showWarning((String) NetFileUtil.messages
                            .get("warning36"));
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    setVisible(false);
                }
            } catch (CodedException ce) {
                done = true;
                applet.showWarning(ce.toString());
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                worker.stop();
                setVisible(false);
            } finally {
                setVisible(false);
            }
        }
    }

    /**
     * Attaches a LoginKeyListener bound to this dialog to the given component.
     */
    private void addKeyHandler(Component component) {
        component.addKeyListener(new LoginKeyListener(this));
    }

    private void onEnterKey(KeyEvent event) {
        createFolder();
    }

    /**
     * Interrupts the worker, which ends its sleep, and then makes one attempt of its own on
     * activeFolder before hiding the dialog. activeFolder must already be set by a run() against a
     * VmsSession.
     */
    public void abort() {
        worker.interrupt();
        try {
            done = activeFolder.createDirectory(applet, nameField.getText());
        } catch (CodedException ce) {
            applet.showWarning(ce.toString());
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        setVisible(false);
        worker.stop();
    }

    public void focusLost(FocusEvent event) {
    }

    /**
     * The target is stored in folder or fileTarget before buildLayout, because the heading label
     * reads them. buildLayout must create nameField before the focus request below.
     */
    NewFolderDialog(FileManagerFrame frame, RemoteRegistrar parent) {
        super(frame);
        addFocusListener(this);
        setTitle((String) NetFileUtil.messages.get("folderTitle"));
        target = parent;
        applet = frame;
        if (parent instanceof VmsSession) {
            folder = (VmsSession) parent;
        } else if (parent instanceof RemoteDirectory) {
            fileTarget = (RemoteDirectory) parent;
        }
        buildLayout();
        addWindowListener(new WindowCloseAdapter(this));
        showDialog();
        nameField.requestFocus();
    }

    public void focusGained(FocusEvent event) {
        Object source = event.getSource();
        if (source == nameField) {
            nameField.requestFocus();
        }
        if (source == enterButton) {
            enterButton.requestFocus();
        }
        if (source == cancelButton) {
            cancelButton.requestFocus();
        }
    }

    /**
     * Treats a typed line feed (10) or carriage return (13) as Enter.
     */
    final void handleKeyPress(KeyEvent event) {
        int iv_KEY_LF = 10;
        int iv_KEY_CR = 13;
        char c = event.getKeyChar();
        if ((c == iv_KEY_LF) || (c == iv_KEY_CR)) {
            onEnterKey(event);
        }
    }

    /**
     * An empty name shows warning35 and starts no thread. While a worker is still alive, further
     * calls return at once, so pressing Enter again cannot start a second creation. The enter
     * button is disabled before the thread starts.
     */
    protected void createFolder() {
        if (nameField.getText().length() == 0) {
            applet.showWarning((String) NetFileUtil.messages.get("warning35"));
            nameField.requestFocus();
            return;
        }
        if (worker != null && worker.isAlive()) {
            return;
        }
        enterButton.setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        worker = new Thread(this, "newfolderdialog");
        worker.start();
    }

    /**
     * Places the dialog 100 pixels right of and 20 below the frame's top-left corner; a frame at
     * (50, 30) puts it at (150, 50). pack() then sizes it to the layout's preferred size.
     */
    public synchronized void showDialog() {
        setSize(200, 150);
        Rectangle applet = this.applet.getBounds();
        setLocation(applet.x + 100, applet.y + 20);
        pack();
        confirmed = true;
        setVisible(true);
    }

    /**
     * addNotify creates the native peer before components are added. Row 0 is a heading spanning
     * two columns, anchored EAST (13). Row 1 holds the name label and the text field, anchored
     * WEST (17) with weightx 1, so the field takes the extra width. The button panel goes in the
     * next RELATIVE row (-1), centered (10). The heading ends with the session's share or the
     * directory's name, and only one of the two is set.
     */
    private void buildLayout() {
        setLayout(new GridBagLayout());
        addNotify();
        int row = 0;
        String text = "";
        if (folder != null) {
            text = folder.share;
        }
        if (fileTarget != null) {
            text = fileTarget.name;
        }
        Label label = new Label(((String) NetFileUtil.messages.get("newFolderLabel"))
                + text);
        NetFileUtil.addGridComponent(this, label, 0, row, 2, 1, 1, 13, 0.0D, 1.0D);

        row++;
        NetFileUtil.addGridComponent(this, new Label((String) NetFileUtil.messages
                .get("foldernameLabel")), 0, row, 1, 1, 1, 13, 0.0D, 1.0D);
        nameField = new TextField(40);
        nameField.setEditable(true);
        NetFileUtil.addGridComponent(this, nameField, 1, row, 1, 1, 1, 17, 1.0D, 1.0D);

        enterButton = new Button((String) NetFileUtil.messages.get("enter"));
        enterButton.setActionCommand("enter");
        enterButton.addActionListener(this);
        enterButton.addFocusListener(this);
        addKeyHandler(enterButton);

        cancelButton = new Button((String) NetFileUtil.messages.get("cancel"));
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        cancelButton.addFocusListener(this);

        Container panelContainer = new Panel();
        panelContainer.setLayout(new FlowLayout(FlowLayout.CENTER));
        panelContainer.add(enterButton);
        panelContainer.add(cancelButton);
        NetFileUtil.addGridComponent(this, panelContainer, 0, -1, 2, 1, 1, 10, 1.0D, 1.0D);
        nameField.addFocusListener(this);
        addKeyHandler(nameField);
    }

    /**
     * Marks the dialog as cancelled and hides it without creating anything.
     */
    public void dismiss() {
        confirmed = false;
        setVisible(false);
    }
}
