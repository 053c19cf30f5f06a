/*
 * Shows a non-modal AWT confirmation dialog in one of two setups: one constructor builds an
 * Enter/Cancel prompt that saves edited machine settings, and the other builds a Yes/No prompt
 * that closes the file manager frame through an rp handler. Both setups share showDialog,
 * actionPerformed (which dispatches on the buttons' action commands) and the Enter-key path, where
 * a DialogKeyListener sits on the default button and handleEnterKey reacts only to line feed or
 * carriage return. Only the fields set by the constructor that was used hold values; the other
 * setup's fields stay null, so each setup can only reach its own actions.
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

class MachineConfirmDialog extends Dialog implements ActionListener
{
    /**
     * Clears the visible flag, then hides and disposes the dialog; the Cancel path closes the
     * dialog this way.
     */
    public void hideDialog()
    {
        visible = false;
        setVisible(false);
        dispose();
    }

    private void addEnterKeyListener(Component component)
    {
        component.addKeyListener(new DialogKeyListener(this));
    }

    /**
     * The cast holds because the key listener is only added to enterButton and yesButton. Each
     * constructor creates just one of these two buttons, so at most one branch can match: the
     * Enter button saves the machine and the Yes button confirms the close.
     */
    private void handleButtonKey(KeyEvent keyevent)
    {
        Button button = (Button)keyevent.getSource();

        if (button == enterButton)
            submit();

        if (button == yesButton)
            confirmYes();
    }

    /**
     * Tears down in a fixed order: the handler first drops the parent frame, then this dialog
     * goes, then the frame's other dialogs, then the frame itself, with the wait cursor covering
     * the whole sequence. This only works in the Yes/No setup, because resultHandler is null in
     * the other one.
     */
    private void confirmYes()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        resultHandler.removeWindow(parentFrame);
        setVisible(false);
        dispose();
        parentFrame.setVisible(false);
        parentFrame.disposeAllDialogs();
        parentFrame.dispose();
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Builds the Enter/Cancel setup. The strings map as follows: s is domain, s1 machineName, s2
     * machineType, s3 originalName, s4 password, s5 originalUser and s6 userName. obj becomes the
     * prompt label only when it is a String.
     */
    MachineConfirmDialog(FileManagerFrame fileManagerFrame, ShareBrowserPanel sharebrowserpanel, Object obj, String s, String s1, String s2, String s3, String s4, String s5, String s6,
                         RemoteRegistrar remoteregistrar, DirectoryView directoryview, ListItemView listitemview)
    {
        super(fileManagerFrame, false);
        parentFrame = null;
        target = null;
        directoryView = null;
        treeView = null;
        originalName = "";
        originalUser = "";
        userName = "";
        password = "";
        visible = false;
        parentFrame = fileManagerFrame;
        domain = s;
        machineName = s1;
        machineType = s2;
        target = remoteregistrar;
        directoryView = directoryview;
        treeView = sharebrowserpanel;
        statusBar = listitemview;
        originalName = s3;
        originalUser = s5;
        userName = s6;
        password = s4;
        setTitle((String)NetFileUtil
                .messages.get("confirmTitle"));
        setLayout(new GridBagLayout());
        // addNotify creates the dialog's native peer before the components are added and the
        // dialog is packed.
        addNotify();
        byte byte0 = 0;

        // A message that is not a String leaves row 0 empty, so only the button row appears.
        if (obj instanceof String)
            NetFileUtil.addGridComponent(this, new Label((String)obj), byte0, 0, 2, 1, 1,
                                         13, 1.0, 1.0);

        // The button panel goes on the row after the message, which is row 1.
        int i = byte0 + 1;

        enterButton = new Button((String)NetFileUtil
                .messages.get("enter"));
        enterButton.setActionCommand("enter");
        enterButton.addActionListener(this);
        addEnterKeyListener(enterButton);
        cancelButton = new Button((String)NetFileUtil
                .messages.get("cancel"));
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        Container container = new Panel();

        container.setLayout(new FlowLayout(FlowLayout.CENTER));
        container.add(enterButton);
        container.add(cancelButton);
        NetFileUtil.addGridComponent(this, container, 0, i++, 2, 1, 1, 10, 1.0, 1.0);
        addWindowListener(new WindowCloseAdapter(this));
        // Focus is requested only after the dialog is showing, so the Enter button receives the
        // first key press.
        showDialog();
        enterButton.requestFocus();
    }

    /**
     * Wraps saveMachine in a wait cursor; if saveMachine throws, the cursor is not switched back.
     */
    private void submit()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        saveMachine();
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Characters 10 and 13 are line feed and carriage return, so either form of Enter triggers the
     * focused button's action; every other key is ignored.
     */
    final void handleEnterKey(KeyEvent keyevent)
    {
        char c = keyevent.getKeyChar();

        if (c == 10 || c == 13)
            handleButtonKey(keyevent);
    }

    /**
     * Copies the constructor's strings onto the machine through its setters, clears the tree
     * children, the directory view and the machine's shares, and then re-registers the machine's
     * cache folder and property entry under its current cache key before refreshing the tree.
     */
    public void saveMachine()
    {
        NetworkMachine networkmachine = (NetworkMachine)target;

        networkmachine.setPassword(machineName);
        networkmachine.setDescription(machineType);
        networkmachine.setUsername(domain);
        networkmachine.setMachineEncoding(password);
        treeView.removeChildren(directoryView, statusBar);
        directoryView.clear();

        // The current type is saved, and getCacheKey is read while the type is temporarily set to
        // originalName, so the entry and folder removed here are the ones keyed by the original
        // type; the saved type is then restored.
        String type = networkmachine.getMachineType();
        networkmachine.setMachineType(originalName);
        NetFileUtil.properties.remove(networkmachine.getCacheKey());
        NetFileUtil.removeFolder(networkmachine.getCacheKey());
        networkmachine.setMachineType(type);
        networkmachine.clearShares();
        parentFrame.resetListing("", null);

        // Non-NT machines use the bare machine name as the path. NT machines take userName as
        // their domain and get a UNC-style path, e.g. domain D1 and machine m1 give \\D1\m1.
        if (!type.equals("NT"))
            directoryView.setPath(networkmachine.getMachine());
        else
        {
            networkmachine.setDomain(userName);
            directoryView.setPath("\\\\" + networkmachine.getDomain() + "\\" + networkmachine.getMachine());
        }

        NetFileUtil.addFolder(networkmachine.getCacheKey());
        // The stored value is pipe-separated key=value pairs, e.g.
        // type=NT|machineencoding=E|username=u|password=p.
        NetFileUtil.properties.put(networkmachine.getCacheKey(), "type=" + type + "|" + "machineencoding=" + networkmachine.getMachineEncoding() + "|" + "username=" +
                      networkmachine.getUsername() + "|" + "password=" + networkmachine.getPassword());
        treeView.refreshTree();
        dispose();
    }

    /**
     * Dispatches on the action commands set by the constructors: cyes and cno belong to the Yes/No
     * setup, and enter and cancel belong to the Enter/Cancel setup.
     */
    public void actionPerformed(ActionEvent actionevent)
    {
        String s = actionevent.getActionCommand();

        if (s.equals("cyes"))
        {
            confirmYes();
        }
        else if (s.equals("cancel"))
        {
            // Cancel puts the machine's type and domain back to originalName and originalUser and
            // updates its server type label to the restored type.
            hideDialog();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            NetworkMachine networkmachine = (NetworkMachine)target;

            networkmachine.setMachineType(originalName);
            networkmachine.setDomain(originalUser);
            NetFileUtil.setServerTypeLabel(networkmachine, originalName);
            setVisible(false);
            dispose();
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        else if (s.equals("cno"))
        {
            // No closes the frame and its dialogs and then asks the handler to close the applet,
            // whereas Yes only removes the frame from the handler.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            parentFrame.setVisible(false);
            parentFrame.disposeAllDialogs();
            parentFrame.dispose();
            resultHandler.closeApplet();
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        else if (s.equals("enter"))
        {
            submit();
        }
    }

    /**
     * The 200x150 size is replaced by pack's preferred size; the dialog is placed 100 pixels right
     * of and 20 pixels below the parent frame's top-left corner.
     */
    synchronized void showDialog()
    {
        setSize(200, 150);
        Rectangle rectangle = parentFrame.getBounds();

        setLocation(rectangle.x + 100, rectangle.y + 20);
        pack();
        visible = true;
        setVisible(true);
    }

    /**
     * Builds the Yes/No setup around an rp handler; no Enter or Cancel button exists here, and the
     * machine-editing fields stay null.
     */
    MachineConfirmDialog(FileManagerFrame fileManagerFrame, rp appletBase, Object obj)
    {
        super(fileManagerFrame, false);
        parentFrame = null;
        resultHandler = null;
        yesButton = null;
        noButton = null;
        userName = "";
        password = "";
        parentFrame = fileManagerFrame;
        resultHandler = appletBase;
        setTitle((String)NetFileUtil
                .messages.get("confirmTitle"));
        setLayout(new GridBagLayout());
        addNotify();
        byte byte0 = 0;

        if (obj instanceof String)
            NetFileUtil.addGridComponent(this, new Label((String)obj), byte0, 0, 2, 1, 1,
                                         13, 1.0, 1.0);

        int i = byte0 + 1;

        yesButton = new Button((String)NetFileUtil
                .messages.get("cyes"));
        yesButton.setActionCommand("cyes");
        yesButton.addActionListener(this);
        addEnterKeyListener(yesButton);
        noButton = new Button((String)NetFileUtil
                .messages.get("cno"));
        noButton.setActionCommand("cno");
        noButton.addActionListener(this);
        Container container = new Panel();

        container.setLayout(new FlowLayout(FlowLayout.CENTER));
        container.add(yesButton);
        container.add(noButton);
        NetFileUtil.addGridComponent(this, container, 0, i++, 2, 1, 1, 10, 1.0, 1.0);
        addWindowListener(new WindowCloseAdapter(this));
        showDialog();
        yesButton.requestFocus();
    }

    FileManagerFrame parentFrame;
    /**
     * Cast to NetworkMachine by saveMachine and by Cancel; only the Enter/Cancel constructor sets
     * it.
     */
    RemoteRegistrar target;
    DirectoryView directoryView;
    ShareBrowserPanel treeView;
    ListItemView statusBar;
    Button enterButton;
    Button yesButton;
    Button noButton;
    Button cancelButton;
    /**
     * Only the Yes/No constructor sets this; it stays null in the Enter/Cancel setup.
     */
    rp resultHandler;
    String domain;
    String password;
    String machineName;
    String machineType;
    String originalName = "";
    String originalUser = "";
    String userName;
    /**
     * True from showDialog until hideDialog.
     */
    boolean visible;
}
