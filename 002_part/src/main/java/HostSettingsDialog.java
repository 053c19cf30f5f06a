/*
 * Shows an AWT dialog where the user edits a remote host's connection settings: host, directory,
 * user name, password, character encoding and system type. The constructor stores its context
 * through setup, then buildLayout creates the fields and shows the window before the constructor
 * returns. Choice events keep systype and encoding up to date. The Enter button, or Enter typed in
 * a field, runs applySettings and hides the dialog. applySettings compares systype with
 * savedSystype: a new system type triggers machine detection and may open a MachineConfirmDialog,
 * otherwise the credentials go straight to the session.
 */
import java.awt.Button;
import java.awt.Choice;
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
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

/**
 * Dialogo per le impostazioni della connessione
 */
class HostSettingsDialog extends Dialog
        implements ActionListener, FocusListener, ItemListener,Runnable {
    Button cancelButton,enterButton;
    TextField userField,passwordField;
    Label passwordLabel,userLabel;
    Label encodingLabel;
    Label systypeLabel;
    Label directoryLabel;
    FileManagerFrame owner;
    Label titleLabel;
    String message="";
    String defaultUser="";
    String hostText="";
    RemoteRegistrar session;
    TextField directoryField;
    String initialUsername="";
    TextField hostField;
    DirectoryView serverContext;
    boolean newEntry;
    String initialEncoding;
    ListItemView callback;
    boolean retainSettings;
    /**
     * Both this and systype start empty, so unless the user picks a system type, applySettings
     * takes the branch that only stores credentials.
     */
    String savedSystype="";
    String initialPassword="";
    boolean canEdit;
    /**
     * Holds a charset name, not a display label; buildLayout replaces it with a non-null
     * encodingName, and encoding choices replace it through encodingMap.
     */
    String encoding="ISO-8859-1";
    Choice encodingChoice;
    String systype="";
    Choice systypeChoice;

    /**
     * Maps each encoding label shown in encodingChoice back to its charset name.
     */
    Hashtable encodingMap;
    boolean secureFlag;
    /**
     * Cleared when machine detection fails so that no confirmation dialog opens; nothing in this
     * class sets it back to true.
     */
    boolean showWarning=true;
    ShareBrowserPanel connectionInfo;

    /**
     * Records the context the constructor needs; the dialog title set here is replaced by the
     * constructor afterwards.
     */
    private void setup(FileManagerFrame owner,RemoteRegistrar session,
        DirectoryView serverContext, String encoding,boolean retainSettings, boolean canEdit) {
        addFocusListener(this);
        setTitle(NetFileUtil.portalName+" "+NetFileUtil.productName);
        this.session=session;
        this.owner=owner;
        this.serverContext=serverContext;
        initialEncoding=encoding;
        this.retainSettings=retainSettings;
    }

    private void addKeyListenersToFields() {
        attachKeyListener(hostField);
        attachKeyListener(directoryField);
        attachKeyListener(userField);
        attachKeyListener(passwordField);
    }

    HostSettingsDialog(FileManagerFrame owner, ShareBrowserPanel c, String title,String hostLabel,
            String hostText, boolean canCreate,String directoryLabel,String directoryText,boolean canEdit,
            String userLabel,String username,boolean newEntry,String passwordLabel,
            String password,boolean secure,boolean canEditUsername, String encodingName,
            String systypeText, RemoteRegistrar session,DirectoryView serverCntxt,String initialEncoding,
            ListItemView callback) {
        // Field assignments come before buildLayout because buildLayout shows the dialog.
        // canCreate becomes the host field's editable state and canEdit the directory field's.
        super(owner);
        setup(owner,session,serverCntxt,initialEncoding,canCreate,false);
        connectionInfo=c;
        this.callback=callback;
        retainSettings=canCreate;
        this.canEdit=canEdit;
        this.newEntry=newEntry;
        this.secureFlag=secure;
        this.initialUsername=username;
        initialPassword=password;
        setTitle(((String)NetFileUtil.messages.get("edithostTitle")));
        buildLayout(title,hostLabel,hostText,canCreate,directoryLabel,directoryText,canEdit,userLabel,username,newEntry,passwordLabel,
            password,secure,canEditUsername,encodingName,systypeText);
        addWindowListener(new WindowCloseAdapter(this));
        // Runs after the dialog is already visible, since buildLayout ended by calling showDialog.
        hostField.requestFocus();
    }

    public void focusLost(FocusEvent e) {
    }

    /**
     * Settings are applied before the window hides; close only makes it invisible and does not
     * dispose it.
     */
    private void enterProc() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        applySettings();
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        close();
    }

    private void buildLayout(String title,
            String hostLabel,
            String hostText,
            boolean canEdit,
            String directoryLabel,
            String directoryText,
            boolean canEditDirectory,
            String userLabel,
            String username,
            boolean newEntry,
            String passwordLabel,
            String password,
            boolean secure,
            boolean canEditUsername,
            String encodingName,
            String systypeText
            ) {
        setLayout(new GridBagLayout());
        addNotify();

        titleLabel=new Label(title);
        NetFileUtil.addGridComponent(this,titleLabel,0,0,2,1,1,GridBagConstraints.EAST,1,1);

        int row=1;
        hostField=new TextField(20);
        hostField.setText(hostText);
        // The parameter called canEdit here carries the constructor's canCreate value.
        hostField.setEditable(canEdit);
        NetFileUtil.addGridComponent(this,new Label(hostLabel),0,row,1,1,GridBagConstraints.NONE,GridBagConstraints.WEST,0,0);
        NetFileUtil.addGridComponent(this,hostField,1,row,1,1,GridBagConstraints.BOTH,GridBagConstraints.WEST,1,1);
        row++;

        this.directoryLabel=new Label(directoryLabel);
        NetFileUtil.addGridComponent(this,this.directoryLabel,0,row,1,1,GridBagConstraints.NONE,GridBagConstraints.WEST,0,0);
        directoryField=new TextField(30);
        directoryField.setText(directoryText);
        NetFileUtil.addGridComponent(this,directoryField,1,row++,1,1,GridBagConstraints.BOTH,GridBagConstraints.WEST,1,1);
        directoryField.setText(directoryText);
        directoryField.setEditable(canEditDirectory);
        directoryField.addFocusListener(this);

        this.userLabel = new Label(userLabel);
        NetFileUtil.addGridComponent(this, this.userLabel,0,row,1,1,GridBagConstraints.NONE,GridBagConstraints.WEST,0,0);
        userField = new TextField(20);
        userField.setText(username);
        NetFileUtil.addGridComponent(this, userField, 1,row++,1,1,GridBagConstraints.BOTH,GridBagConstraints.WEST,1,1);
        userField.addFocusListener(this);
        // Editable only for a new entry.
        userField.setEditable(newEntry);

        this.passwordLabel=new Label(passwordLabel);
        NetFileUtil.addGridComponent(this,this.passwordLabel,0,row,1,1,GridBagConstraints.NONE,GridBagConstraints.WEST,0,0);
        passwordField=new TextField(20);
            passwordField.setText(password);
        passwordField.setEchoChar('*');
        // Editable only when secure is true, until a system type choice changes it in
        // itemStateChanged.
        passwordField.setEditable(secure);
        NetFileUtil.addGridComponent(this,passwordField,1,row++,1,1,GridBagConstraints.BOTH,GridBagConstraints.WEST,1,1);
        passwordField.addFocusListener(this);
        addKeyListenersToFields();

        // Supported encodings
        encodingLabel=new Label((String)NetFileUtil.messages.get("systemencoding"));
        NetFileUtil.addGridComponent(this,encodingLabel,0,row,1,1,GridBagConstraints.NONE,GridBagConstraints.WEST,0,0);
        encodingChoice=new Choice();
        encodingMap=new Hashtable(20);
        String selectedEncoding="";
        if (encodingName!=null)
            encoding=encodingName;
        // charsetNames is read in triples of message key, label suffix and charset name. The bound
        // length-2 keeps n+2 inside the array, so with 7 entries only n=0 and n=3 run and the last
        // entry is ignored.
        for (int n=0;n<NetFileUtil.charsetNames.length-2;n=n+3) {
            String s1=(String)NetFileUtil.messages.get(NetFileUtil.charsetNames[n]);
            // The visible label is the localized text plus the suffix, and it is the key into
            // encodingMap.
            String currentEncoding=s1+NetFileUtil.charsetNames[n+1];
            encodingChoice.add(currentEncoding);
            encodingMap.put(currentEncoding,NetFileUtil.charsetNames[n+2]);
            // If no triple has the current charset name, selectedEncoding stays empty, although
            // encoding still keeps that name.
            if (encoding.equals(NetFileUtil.charsetNames[n+2]))
                selectedEncoding=currentEncoding;
        }
        encodingChoice.select(selectedEncoding);
        NetFileUtil.addGridComponent(this,encodingChoice,1,row++,1,1,GridBagConstraints.BOTH,GridBagConstraints.WEST,1,1);
        encodingChoice.addItemListener(this);
        encodingChoice.addFocusListener(this);

        systypeLabel=new Label(((String)NetFileUtil.messages.get("systypeLabel")));

        NetFileUtil.addGridComponent(this,systypeLabel,0,row,0,1,GridBagConstraints.NONE,
                GridBagConstraints.WEST,0,0);
        // System type
        systypeChoice=new Choice();
        String s2=((String)NetFileUtil.messages.get("auto"));
        if (systypeText==null)
            systypeText=s2;
        // The current system type goes first, and each fixed option below is skipped when it
        // equals it, so nothing appears twice. For example, a current value equal to the win label
        // gives win, auto, netware, nfs, ftp. An empty value adds nothing here, so auto comes
        // first.
        if (!systypeText.equals(""))
            systypeChoice.add(systypeText);
        if (!systypeText.equals(s2))
            systypeChoice.add(s2);
        s2=(String)NetFileUtil.messages.get("win");
        if (!systypeText.equals(s2))
            systypeChoice.add(s2);
        s2=(String)NetFileUtil.messages.get("netware");
        if (!systypeText.equals(s2))
            systypeChoice.add(s2);
        s2=(String)NetFileUtil.messages.get("nfs");
        if (!systypeText.equals(s2))
            systypeChoice.add(s2);
        s2=(String)NetFileUtil.messages.get("ftp");
        if (!systypeText.equals(s2))
            systypeChoice.add(s2);
        NetFileUtil.addGridComponent(this,systypeChoice,1,row++,1,1,GridBagConstraints.BOTH,GridBagConstraints.WEST,
            1,1);
        // Until one of these events fires, systype stays empty even though an item is shown
        // selected.
        systypeChoice.addItemListener(this);
        systypeChoice.addFocusListener(this);

        enterButton=new Button((String)NetFileUtil.messages.get("enter"));
        enterButton.setActionCommand("enter");
        enterButton.addActionListener(this);
        enterButton.addFocusListener(this);
        // Of the two buttons only enter gets the key listener, so Enter typed on the cancel button
        // does not reach onEnterKey.
        attachKeyListener(enterButton);
        cancelButton=new Button((String)NetFileUtil.messages.get("cancel"));
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        cancelButton.addFocusListener(this);
        Container buttonPanel=new Panel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add (enterButton);
        buttonPanel.add (cancelButton);
        NetFileUtil.addGridComponent(this,buttonPanel,0,row++,2,1,1,GridBagConstraints.CENTER,1,1);

        hostField.addFocusListener(this);
        userField.requestFocus();
        // Showing happens here, inside layout, so the constructor continues with a visible dialog;
        // resizing is turned off only afterwards.
        showDialog();
        setResizable(false);
    }

    /**
     * Accepts both line feed and carriage return, since either may arrive as the typed character
     * for Enter.
     */
    final void onEnterKey(KeyEvent e) {
        int LF=10;
        int CR=13;
        char keyChar=e.getKeyChar();

        if ((keyChar==LF) || (keyChar==CR))  {
            enterProc();
        }
    }

    private void attachKeyListener(Component c) {
        c.addKeyListener(new KeyTypedForwarder(this));
    }

    public void close() {
        setVisible(false);
    }

    /**
     * Commands are the strings set with setActionCommand in buildLayout.
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if (command.equals("enter")) {
            enterProc();
        }
        if (command.equals("cancel")) {
            close();
        }
    }

    public void run() {
    }

    /**
     * Picking the win type locks the password field and unlocks the directory field. Any other
     * type unlocks the password field but leaves the directory field as it was.
     */
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource().equals(systypeChoice)) {
            systype=(String)e.getItem();
            if (systype.equals((String)NetFileUtil.messages.get("win"))) {
                passwordField.setEditable(false);
                directoryField.setEditable(true);
            } else {
                passwordField.setEditable(true);
            }
        } else if (e.getSource().equals(encodingChoice)) {
            // Converts the shown label back to a charset name through encodingMap.
            encoding=(String)encodingMap.get(e.getItem());
        }
    }

    /**
     * pack runs after setSize, so the final size comes from the components' preferred sizes; the
     * position is offset 100 right and 20 down from the owner frame.
     */
    public void showDialog() {
        setSize(200, 150);
        Rectangle frameRect=owner.getBounds();
        setLocation(frameRect.x+100,frameRect.y+20);
        pack();
        setVisible(true);
    }

    /**
     * Reads the fields, then either reconfigures the machine type or just saves credentials. The
     * session must be a NetworkMachine, or the cast fails.
     */
    protected void applySettings() {
        String username=userField.getText();
        String password=passwordField.getText();
        String homeDirectory=directoryField.getText();
        NetworkMachine session=(NetworkMachine) this.session;
        String oldSystype=session.getMachineType();
        String oldDomain=session.getDomain();
        // A changed system type goes through detection; choosing auto first sets the type to
        // autodetect.
        if (!systype.equals(savedSystype)) {
            if (systype.equals((String) NetFileUtil.messages.get("auto")))
                session.setMachineType("autodetect");
            try {
                NetFileUtil.selectServerType(session,systype);
                session.detectMachineType();
            } catch (ConnectionException e) {
                session.setMachineType(oldSystype);
                showWarning=false;
                String message=(String)NetFileUtil.messages.get("warning50");
                owner.showWarning(message);
            }

            String message=(String) NetFileUtil.messages.get("warning48");
            if (showWarning) {
                new MachineConfirmDialog(owner,connectionInfo,message,
                    username,
                    password,
                    systype,oldSystype,encoding,oldDomain,homeDirectory,this.session,serverContext,callback);
            }
            // Caches credentials under whatever type the session now has: the detected one, or the
            // restored old one after a failure.
            session.cacheCredentials(session.getMachineType(),username,password,encoding);
        } else {
            session.setUsername(username);
            session.setPassword(password);
            session.setMachineEncoding(encoding);
            // An empty directory field keeps the session's existing domain.
            if (!homeDirectory.equals(""))
               session.setDomain(homeDirectory);
            session.storeCredentials(username,password,encoding);
        }
    }

    /**
     * Asks again for focus on the component that gained it; the user field does so only while
     * editable.
     */
    public void focusGained(FocusEvent e) {
        Object t=e.getSource();
        if ((t==userField)&&(userField.isEditable())) {
            userField.requestFocus();
        }
        if (t==passwordField) {
            passwordField.requestFocus();
        }
        if (t==systypeChoice) {
            systypeChoice.requestFocus();
        }
        if (t==enterButton) {
            enterButton.requestFocus();
        }
        if (t==cancelButton) {
            cancelButton.requestFocus();
        }
    }
}
