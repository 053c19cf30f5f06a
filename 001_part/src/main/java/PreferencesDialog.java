/*
 * A modeless AWT dialog that edits mail client settings held in a Preferences object, on up to
 * five tab panels. Each setting appears only if prefs.isDisabled does not report it as disabled,
 * and a panel becomes a tab only if at least one of its settings appears. loadPreferences copies
 * prefs into the widgets and shows the dialog. Appearance choices change working fields that only
 * the preview uses until OK. OK or Enter runs savePreferences, which checks the numeric fields,
 * writes everything back to prefs and the NetMail globals, then asks the owner to save and reload
 * as needed.
 */
import com.meltatra.portalserver.netmail.protocol.Preferences;
import com.meltatra.portalserver.netmail.protocol.Session;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * The dialog shown to allow the user to change NetMail preferences.
 * The dialog has up to 5 tabbed panels: server, general, reply, advanced, and appearance.
 * @see Preferences
 */
class PreferencesDialog extends Dialog implements ActionListener, WindowListener,
    ItemListener, KeyListener {
  // Server settings panel
  Panel serverPanel;
  /**
   * Server widgets are created even when their rows are hidden, so load and save still copy their
   * values to and from prefs.
   */
  TextField imapServerField;
  TextField smtpServerField;
  TextField imapUserField, passwordField;

  // General, reply and advanced settings panels
  Panel generalPanel;
  TextField rootFolderField, inactivityIntervalField, initialHeadersField,
      indentPrefixField, sentFolderField;
  /**
   * Only some checkboxes are built here; the constructor builds the rest before any panel is laid
   * out, and every one must exist before loadPreferences or savePreferences touches it.
   */
  Checkbox replyWithAuthorCheckbox = new Checkbox(NetMail.getString("pd.a")), replyDateCheckbox, replyWithBodyCheckbox,
           logMessagesCheckbox = new Checkbox(),
           multipleReadWindowsCheckbox = new Checkbox(), autopurgeCheckbox, autosaveCheckbox,
           addSignatureCheckbox, resetSizeCheckbox, autoFolderLoadCheckbox;
  Choice autoloadChoice;
  Button signatureButton;
  /**
   * Signature editor opened from the signature button; any button action or closing this window
   * closes it and clears this reference.
   */
  SignatureDialog activeDialog;
  Panel replyPanel, advancedPanel;
  TextField maxAttachField, replyToField;

  // Appearance settings panel
  Panel appearancePanel;
  TextField previewLabel;
  Choice textStyleChoice, sizeChoice;
  Choice textColorChoice, backgroundChoice;
  Button previewButton, resetButton;

  // Values being edited, not yet saved
  String signature;
  /**
   * Working appearance values, first taken from the NetMail globals; they reach prefs only through
   * savePreferences and go back to the globals on cancel or reset.
   */
  Color textColor, backgroundColor;
  int textStyle, textSize;

  /**
   * Kept only from the constructor; every read of settings goes through prefs, which starts as
   * session.prefs and is replaced by loadPreferences.
   */
  Session session;
  Preferences prefs;
  TabPanel tabs;
  Button okButton, cancelButton, helpButton;
  /**
   * Client window that owns this dialog; it supplies the connection state, status line, help,
   * window reset and folder saving.
   */
  MailClient owner;
  /**
   * True while the dialog is shown through display, false after save, cancel or window close; a
   * save that fails validation calls display and sets it back to true.
   */
  boolean isOpen = false;
  /**
   * Position of the appearance tab among the tabs actually added, or -1 if that panel exposed no
   * setting.
   */
  int appearanceTabIndex = -1;

  /**
   * Replaces the edited Preferences object, fills every widget from it, resets the working style
   * from the current globals and then shows the dialog.
   */
  void loadPreferences(Preferences p) {
    prefs = p;

    imapServerField.setText(prefs.IMAPServerName);
    imapUserField.setText(prefs.IMAPUserName);
    passwordField.setText(prefs.IMAPPassword);

    rootFolderField.setText(prefs.rootFolder);
    // The root folder can only be edited while the owner reports a live connection.
    rootFolderField.setEnabled(owner.isConnected());
    sentFolderField.setText(prefs.sentMessagesFolder);
    smtpServerField.setText(prefs.SMTPServerName);
    replyToField.setText(prefs.replyToAddress);
    indentPrefixField.setText(prefs.indentPrefix);
    inactivityIntervalField.setText(String.valueOf(prefs.inactivityInterval));
    logMessagesCheckbox.setState(prefs.logMessages);
    initialHeadersField.setText(String.valueOf(prefs.initialHeaders));
    multipleReadWindowsCheckbox.setState(prefs.multipleReadWindows);
    autopurgeCheckbox.setState(prefs.autopurge);
    autosaveCheckbox.setState(prefs.autosave);
    autoFolderLoadCheckbox.setState(prefs.autoFolderLoad);
    // The stored autoload value is used as a Choice index, so it must lie within the entries the
    // constructor adds.
    autoloadChoice.select(prefs.autoload);
    addSignatureCheckbox.setState(prefs.addSignature);
    signature = prefs.signature;
    maxAttachField.setText(String.valueOf(prefs.maxAttachLen));
    // The attachment limit starts disabled when the selected autoload entry's text is "none",
    // ignoring case.
    maxAttachField.setEnabled(!autoloadChoice.getSelectedItem().equalsIgnoreCase("none"));
    replyWithAuthorCheckbox.setState(prefs.replyWithAuthor);
    replyDateCheckbox.setState(prefs.replyWithDate);
    replyWithBodyCheckbox.setState(prefs.replyWithBody);
    loadCurrentStyle();
    // Lays out again after the texts change, before display makes the dialog visible.
    validate();
    display();
  }

  public void windowDeactivated(WindowEvent e) {
  }

  /**
   * Updates only the working values for choice changes; the preview field is not redrawn here,
   * only by the preview, reset or cancel paths.
   */
  public void itemStateChanged(ItemEvent e) {
    Object o = e.getSource();
    if (o == backgroundChoice) {
      // A name that colorByName cannot resolve returns null, and the working color then stays as
      // it was.
      Color c = NetMail.colorByName(backgroundChoice.getSelectedItem());
      if (c != null) {
        backgroundColor = c;
        return;
      }
    }
    else if (o == textColorChoice) {
      Color c = NetMail.colorByName(textColorChoice.getSelectedItem());
      if (c != null) {
        textColor = c;
        return;
      }
    }
    else if (o == textStyleChoice) {
      // indexTable maps the selected entry's position to the style value that Font takes;
      // loadCurrentStyle runs the same mapping in reverse.
      textStyle = NetMail.indexTable[textStyleChoice.getSelectedIndex()];
      return;
    }
    else if (o == sizeChoice) {
      // Size entries are all numeric, and a failed parse would keep the previous textSize.
      try {
        textSize = Integer.parseInt(sizeChoice.getSelectedItem());
      } catch (NumberFormatException ne) {
      }
      return;
    }
    else if (o == autoloadChoice) {
      // The attachment limit is disabled only while the second autoload entry is selected, and
      // enabled for every other entry.
      maxAttachField.setEnabled(autoloadChoice.getSelectedIndex() != 1);
    }
  }

  public void windowIconified(WindowEvent e) {
  }

  public void windowDeiconified(WindowEvent e) {
  }

  public void windowClosed(WindowEvent e) {
  }

  /**
   * Any button first closes an open signature editor, so a signature dialog never stays open after
   * OK, cancel, help or preview.
   */
  public void actionPerformed(ActionEvent ev) {
    Object o = ev.getSource();
    if (activeDialog != null) {
      activeDialog.close();
      activeDialog = null;
    }
    // Cancel discards edits by hiding the dialog and putting the working style back to the
    // globals; prefs is not touched, and the owner repaints.
    if (o == cancelButton) {
      isOpen = false;
      setVisible(false);
      loadCurrentStyle();
      updatePreview();
      owner.repaint();
    } else if (o == okButton) {
      // Returns at once because savePreferences handles hiding, and on a validation error it shows
      // the dialog again.
      savePreferences();
      return;
    } else if (o == resetButton) {
      loadCurrentStyle();
      updatePreview();
    } else if (o == previewButton) {
      updatePreview();
    } else if (o == signatureButton) {
      // The new editor gets this dialog as well as the owner, and is kept so later actions can
      // close it.
      activeDialog = new SignatureDialog(owner, this);
    } else if (o == helpButton) {
      owner.showHelp();
    }
  }

  /**
   * Commits the widgets into prefs. It checks the three numeric fields in order and stops at the
   * first bad one, before any prefs field is written. Each check puts a fallback value in the
   * field, posts a status message, shows the dialog again and focuses the field.
   */
  private void savePreferences() {
      // Only when Ok or a return is pressed are the preferences
      // actually saved.
      setVisible(false);
      isOpen = false;

      // The window reset runs before validation, so it happens even when a later check stops the
      // save.
      if (resetSizeCheckbox.getState())
        owner.resetWindowBounds();

      // A non-numeric entry leaves this at 0, which passes the check below and is saved as 0.
      int inactivityInterval = 0;

      // Make sure the numeric fields are valid
      try {
        inactivityInterval = Integer.parseInt(inactivityIntervalField.getText());
      } catch (NumberFormatException nfe) {};

      // For example, "-5" is replaced with "10" and the save stops, so the user must press OK
      // again.
      if (inactivityInterval < 0) {
        inactivityIntervalField.setText("10");
        owner.appendStatus(NetMail.getString("pd.V"));
        display();
        inactivityIntervalField.requestFocus();
        return;
      }

      // Starts at 0 so that empty or non-numeric text fails the following check, which needs at
      // least 1.
      int initialHeaders = 0;
      try {
        initialHeaders = Integer.parseInt(initialHeadersField.getText());
      } catch (NumberFormatException nfe) {};

      if (initialHeaders < 1) {
        initialHeadersField.setText("1");
        owner.appendStatus(NetMail.getString("pd.W"));
        display();
        initialHeadersField.requestFocus();
        return;
      }

      // Unlike the other two fields, only a parse failure is rejected here; any integer, negative
      // included, is accepted.
      int maxAttach = 0;
      try {
        maxAttach = Integer.parseInt(maxAttachField.getText());
      } catch (NumberFormatException nfe) {
        owner.appendStatus(NetMail.getString("pd.X"));
        maxAttachField.setText("0");
        display();
        maxAttachField.requestFocus();
        return;
      }

      // Save the preferences settings to the prefs object
      imapServerField.setText(imapServerField.getText().trim());
      // Trimmed values are written back into the fields so the comparisons and assignments below
      // see the same text the user will see.
      smtpServerField.setText(smtpServerField.getText().trim());
      replyToField.setText(replyToField.getText().trim());
      rootFolderField.setText(rootFolderField.getText().trim());

      prefs.IMAPServerName = imapServerField.getText();
      prefs.IMAPUserName = imapUserField.getText();
      prefs.IMAPPassword = passwordField.getText();
      // If the SMTP server changed but the reply-to field still matches the stored address, the
      // reply-to is rebuilt as the IMAP user name, '@', and the new server name, and a status line
      // reports it. The test reads prefs.SMTPServerName before it is overwritten just below.
      if (!prefs.SMTPServerName.equals(smtpServerField.getText()) &&
          prefs.replyToAddress.equals(replyToField.getText())) {
        replyToField.setText(prefs.IMAPUserName + '@' + smtpServerField.getText());
        owner.appendStatus(NetMail.formatMessage("pd.Y", replyToField.getText()));
      }
      boolean reloadFolders = false;

      // Changes in SMTP mailserver or replyToAddress don't require reloading
      // folders.
      prefs.SMTPServerName = smtpServerField.getText();
      prefs.replyToAddress = replyToField.getText();

      // Only a change of root folder sets the flag passed to saveFolderPrefs; the server and
      // reply-to changes above do not.
      if (!prefs.rootFolder.equals(rootFolderField.getText()))
        reloadFolders = true;

      prefs.rootFolder = rootFolderField.getText().trim();
      prefs.sentMessagesFolder = sentFolderField.getText().trim();
      prefs.indentPrefix = indentPrefixField.getText();
      prefs.inactivityInterval = inactivityInterval;
      prefs.initialHeaders = initialHeaders;
      prefs.logMessages = logMessagesCheckbox.getState();
      prefs.multipleReadWindows = multipleReadWindowsCheckbox.getState();
      prefs.autopurge = autopurgeCheckbox.getState();
      prefs.autosave = autosaveCheckbox.getState();
      // Stored as the Choice index, the same form loadPreferences passes to autoloadChoice.select.
      prefs.autoload = autoloadChoice.getSelectedIndex();
      prefs.autoFolderLoad = autoFolderLoadCheckbox.getState();
      prefs.maxAttachLen = maxAttach;
      prefs.replyWithAuthor = replyWithAuthorCheckbox.getState();
      prefs.replyWithDate = replyDateCheckbox.getState();
      prefs.replyWithBody = replyWithBodyCheckbox.getState();
      prefs.addSignature = addSignatureCheckbox.getState();
      prefs.signature = signature;

      // See if text size, style or colors have changed
      boolean reloadMessages = false;
      // Each appearance value that differs from what was in force sets reloadMessages, so the
      // owner's fonts, colors and layout are refreshed once at the end.
      if (prefs.textSize != textSize) {
        prefs.textSize = textSize;
        reloadMessages = true;
      }
      if (prefs.textStyle != textStyle) {
        prefs.textStyle = textStyle;
        reloadMessages = true;
      }
      // Colors are compared by reference. An untouched color still holds the same object
      // loadCurrentStyle copied from the global, so it counts as unchanged. A changed color is
      // stored in prefs as the decimal text of its RGB integer and also becomes the new global.
      if (NetMail.defaultTextColor != textColor) {
        prefs.textColor = String.valueOf(textColor.getRGB());
        NetMail.defaultTextColor = textColor;
        reloadMessages = true;
      }
      if (NetMail.backgroundColor != backgroundColor) {
        prefs.backgroundColor = String.valueOf(backgroundColor.getRGB());
        NetMail.backgroundColor = backgroundColor;
        reloadMessages = true;
      }
      // Runs after all four appearance values are stored, so updateFonts and applyColors see the
      // new settings together.
      if (reloadMessages) {
        // Reload messages to change their appearance to new settings.
        owner.mail.updateFonts();
        owner.applyColors();
        owner.pack();
      }
      // Always called last, even when nothing changed; reloadFolders is true only when the root
      // folder text differs.
      owner.saveFolderPrefs(reloadFolders);
  }

  public void keyPressed(KeyEvent ke) {
  }

  /**
   * Shows the dialog and brings it to the front; the reset-size box is cleared each time so a
   * resize runs only when ticked during this showing.
   */
  void display() {
    resetSizeCheckbox.setState(false);
    setVisible(true);
    isOpen = true;
    toFront();
  }

  public void windowOpened(WindowEvent we) {
  }

  /**
   * Closing the window acts like cancel: edits are dropped, the working style returns to the
   * globals, and an open signature editor is closed.
   */
  public void windowClosing(WindowEvent we) {
    isOpen = false;
    if (activeDialog != null) {
      activeDialog.close();
      activeDialog = null;
    }
    setVisible(false);
    loadCurrentStyle();
    updatePreview();
    owner.repaint();
  }

  /**
   * This listener is attached to the dialog and to every text field, so Enter typed in any of them
   * saves, as OK does.
   */
  public void keyTyped(KeyEvent ke) {
    if (ke.getKeyChar() == '\n')
      savePreferences();
  }

  public void windowActivated(WindowEvent we) {
  }

  public void keyReleased(KeyEvent ke) {
  }

  /**
   * Rebuilds the preview font from the monospaced font's name with the working style and size,
   * then applies the working colors. For example, size 14 with a bold style value gives a 14-point
   * bold font of that family.
   */
  void updatePreview() {
    Font f = new Font(NetMail.monoFont.getName(), textStyle, textSize);
    previewLabel.setFont(f);
    previewLabel.setForeground(textColor);
    previewLabel.setBackground(backgroundColor);
    previewLabel.invalidate();
    validate();
    repaint();
  }

  /**
   * Builds the appearance panel and returns true only if at least one of text style, size, text
   * color or background is exposed; the preview row and buttons are added either way. The choices
   * are created only when still null, so a later call reuses them with their listeners, while the
   * two buttons are always new.
   */
  boolean buildAppearancePanel() {
    boolean anyExposed = false;
    int y = 0;
    appearancePanel = new Panel();
    appearancePanel.setLayout(new GridBagLayout());

    Container p1 = new Panel();
    p1.setLayout(new FlowLayout(FlowLayout.CENTER));
    p1.add(previewButton = new Button(NetMail.getString("pd.M"))); previewButton.addActionListener(this);
    p1.add(resetButton = new Button(NetMail.getString("pd.N"))); resetButton.addActionListener(this);

    // Read-only text field used as the preview, drawn at first with the global monospaced font and
    // the working colors.
    if (previewLabel == null)
      previewLabel = new TextField(NetMail.getString("pd.O"), 20);
    previewLabel.setFont(NetMail.monoFont);
    previewLabel.setForeground(textColor);
    previewLabel.setBackground(backgroundColor);
    previewLabel.setEditable(false);

    // The size and style choices are created together, so one null check covers both.
    if (sizeChoice == null) {
      sizeChoice = new Choice();
      sizeChoice.addItem("8");
      sizeChoice.addItem("10");
      sizeChoice.addItem("12");
      sizeChoice.addItem("14");
      sizeChoice.addItem("16");
      sizeChoice.addItem("18");
      sizeChoice.addItem("20");
      sizeChoice.addItem("24");
      sizeChoice.addItem("28");
      sizeChoice.addItemListener(this);

      textStyleChoice = new Choice();
      // The style entries follow sizeNames; their positions are what indexTable maps to Font style
      // values.
      for (int i = 0; i < NetMail.sizeNames.length; i++)
        textStyleChoice.addItem(NetMail.sizeNames[i]);
      textStyleChoice.addItemListener(this);
    }
    // Rows are stacked by incrementing y after each label and control pair, so hidden settings
    // leave no gaps.
    NetMail.addToGrid(appearancePanel, new Label(""), null, 0, y++, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);

    NetMail.addToGrid(appearancePanel, new Label(NetMail.getString("pd.P")), null, 0, y, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.5, 0.0);
    NetMail.addToGrid(appearancePanel, previewLabel, null, 1, y++, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.5, 0.0);

    // Each exposed setting adds a right-aligned label in column 0 and its control in column 1 on
    // the same row.
    if (!prefs.isDisabled("textStyle")) {
      NetMail.addToGrid(appearancePanel, new Label(NetMail.getString("pd.Q")), null, 0, y, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.5, 0.0);
      NetMail.addToGrid(appearancePanel, textStyleChoice, null, 1, y++, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.5, 0.0);
      anyExposed = true;
    }

    if (!prefs.isDisabled("textSize")) {
      NetMail.addToGrid(appearancePanel, new Label(NetMail.getString("pd.R")), null, 0, y, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.5, 0.0);
      NetMail.addToGrid(appearancePanel, sizeChoice, null, 1, y++, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.5, 0.0);
      anyExposed = true;
    }
    // Both color choices list colorNames in the same order, so one index matches one entry in
    // each.
    if (textColorChoice == null) {
      textColorChoice = new Choice();
      textColorChoice.addItemListener(this);
      backgroundChoice = new Choice();
      backgroundChoice.addItemListener(this);
      for (int i = 0; i < NetMail.colorNames.length; i++) {
        textColorChoice.addItem(NetMail.colorNames[i]);
        backgroundChoice.addItem(NetMail.colorNames[i]);
      }
    }
    if (!prefs.isDisabled("textColor")) {
      NetMail.addToGrid(appearancePanel, new Label(NetMail.getString("pd.S")), null, 0, y, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.5, 0.0);
      NetMail.addToGrid(appearancePanel, textColorChoice, null, 1, y++, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.5, 0.0);
      anyExposed = true;
    }

    if (!prefs.isDisabled("backgroundColor")) {
      NetMail.addToGrid(appearancePanel, new Label(NetMail.getString("pd.T")), null, 0, y, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.5, 0.0);
      NetMail.addToGrid(appearancePanel, backgroundChoice, null, 1, y++, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.5, 0.0);
      anyExposed = true;
    }

    // The preview and reset buttons are always added, even when every setting above is hidden.
    NetMail.addToGrid(appearancePanel, p1, null, 0, y++, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, 0.5, 0.0);
    // The final blank label gets fill in both directions and full vertical weight, so spare height
    // goes to it and the rows stay at the top.
    NetMail.addToGrid(appearancePanel, new Label(""), null, 0, y++, 2, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 0.5, 1.0);
    return anyExposed;
  }

  /**
   * Sets the working appearance values back to the current globals and selects matching choice
   * entries. It needs every appearance choice and the preview field to exist, so it only works
   * after buildAppearancePanel.
   */
  void loadCurrentStyle() {
    textColor = NetMail.defaultTextColor;
    backgroundColor = NetMail.backgroundColor;
    textSize = NetMail.monoFont.getSize();
    // Selects the size entry whose text is the size written out in decimal, such as "12" for a
    // 12-point font.
    sizeChoice.select(String.valueOf(textSize));
    textStyle = NetMail.monoFont.getStyle();
    // Inverts indexTable by scanning for the entry equal to the current style; if more than one
    // matches, the last one stays selected.
    for (int i = 0; i < NetMail.indexTable.length; i++)
      if (NetMail.indexTable[i] == textStyle)
        textStyleChoice.select(i);
    // Color choice entries are selected by their index in palette, using equals rather than
    // reference comparison.
    for (int i = 0; i < NetMail.palette.length; i++) {
      if (NetMail.palette[i].equals(textColor))
        textColorChoice.select(i);
      if (NetMail.palette[i].equals(backgroundColor))
        backgroundChoice.select(i);
    }
    // The preview is redrawn here so callers get a matching preview without calling updatePreview.
    updatePreview();
  }

  /**
   * Builds every widget and tab, but fills only the password from prefs; the other fields stay
   * empty until loadPreferences runs.
   */
  PreferencesDialog(MailClient c, Session s) {
    // The final false makes the dialog modeless, so the owner window stays usable while it is
    // open.
    super(c, NetMail.getString("pd.d"), false);

    // These widgets are created before any panel code, because the layout and later calls expect
    // every checkbox and the autoload choice to exist.
    replyDateCheckbox = new Checkbox(NetMail.getString("pd.b"));
    replyWithBodyCheckbox = new Checkbox(NetMail.getString("pd.c"));

    autopurgeCheckbox = new Checkbox();
    autosaveCheckbox = new Checkbox();
    addSignatureCheckbox = new Checkbox();
    autoloadChoice = new Choice();
    autoFolderLoadCheckbox = new Checkbox();
    resetSizeCheckbox = new Checkbox();

    // prefs must be set before building panels, because each row is guarded by prefs.isDisabled.
    owner = c;
    session = s;
    prefs = session.prefs;
    setLayout(new GridBagLayout());
    addWindowListener(this);
    addKeyListener(this);
    setFont(NetMail.dialogFont);

    // Tabs are added in a fixed order: server, general, reply, advanced, appearance; nTabs counts
    // only those actually added.
    tabs = new TabPanel(true);
    int nTabs = 0;

    // Server name panel
    imapServerField = new TextField(30); imapServerField.addKeyListener(this);
    imapUserField = new TextField(30); imapUserField.addKeyListener(this);
    // Echoes '*' so the password text is not shown.
    passwordField = new TextField(prefs.IMAPPassword, 30); passwordField.setEchoChar('*');
    passwordField.addKeyListener(this);
    smtpServerField = new TextField(30); smtpServerField.addKeyListener(this);

    serverPanel = new Panel();
    serverPanel.setLayout(new GridBagLayout());
    // Counts exposed settings in the current panel; it is reset for each panel and decides whether
    // that panel becomes a tab.
    int nExposed = 0;
    int y = 0;
    NetMail.addToGrid(serverPanel, new Label(""), null, 0, y++, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
    if (!prefs.isDisabled("IMAPServerName")) {
        NetMail.addToGrid(serverPanel, new Label(NetMail.getString("pd.e")), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        NetMail.addToGrid(serverPanel, imapServerField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        nExposed++;
    }
    if (!prefs.isDisabled("IMAPUserName")) {
        NetMail.addToGrid(serverPanel, new Label(NetMail.getString("pd.f")), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        NetMail.addToGrid(serverPanel, imapUserField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        nExposed++;
    }
    if (!prefs.isDisabled("IMAPPassword")) {
        NetMail.addToGrid(serverPanel, new Label(NetMail.getString("pd.g")), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        NetMail.addToGrid(serverPanel, passwordField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        nExposed++;
    }
    if (!prefs.isDisabled("SMTPMailServer")) {
        NetMail.addToGrid(serverPanel, new Label(NetMail.getString("pd.h")), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        NetMail.addToGrid(serverPanel, smtpServerField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        nExposed++;
    }
    NetMail.addToGrid(serverPanel, new Label(""), null, 0, y++, 2, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0);
    // A panel with no exposed setting is built but never added, so its widgets still exist for
    // load and save.
    if (nExposed > 0) {
        tabs.addTab(NetMail.getString("pd.i"), serverPanel);
        nTabs++;
    }

    // General settings panel
    rootFolderField = new TextField(30); rootFolderField.addKeyListener(this);
    inactivityIntervalField = new TextField(10); inactivityIntervalField.addKeyListener(this);
    initialHeadersField = new TextField(10); initialHeadersField.addKeyListener(this);

    generalPanel = new Panel();
    generalPanel.setLayout(new GridBagLayout());
    y = 0;
    nExposed = 0;
    NetMail.addToGrid(generalPanel, new Label(""), null, 0, y++, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
    if (!prefs.isDisabled("rootFolder")) {
        NetMail.addToGrid(generalPanel, new Label(NetMail.getString("pd.j")), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        NetMail.addToGrid(generalPanel, rootFolderField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        nExposed++;
    }
    if (!prefs.isDisabled("inactivityInterval")) {
        NetMail.addToGrid(generalPanel, new Label(NetMail.getString("pd.k")), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        NetMail.addToGrid(generalPanel, inactivityIntervalField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        nExposed++;
    }
    if (!prefs.isDisabled("initialHeaders")) {
        NetMail.addToGrid(generalPanel, new Label(NetMail.getString("pd.l")), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        NetMail.addToGrid(generalPanel, initialHeadersField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        nExposed++;
    }
    if (!prefs.isDisabled("multipleReadWindows")) {
        NetMail.addToGrid(generalPanel, new Label(NetMail.getString("pd.m")), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        NetMail.addToGrid(generalPanel, multipleReadWindowsCheckbox, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        nExposed++;
    }
    if (!prefs.isDisabled("resetSize")) {
        NetMail.addToGrid(generalPanel, new Label(NetMail.getString("pd.n")), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        NetMail.addToGrid(generalPanel, resetSizeCheckbox, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 0.0, 0.0);
        nExposed++;
    }
    // Cleared again by each display call; savePreferences reads it to decide whether to reset the
    // owner's window size.
    resetSizeCheckbox.setState(false);
    if (!prefs.isDisabled("autopurge")) {
        NetMail.addToGrid(generalPanel, new Label(NetMail.getString("pd.o")), null, 0, y++, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        NetMail.addToGrid(generalPanel, new Label("    " + NetMail.getString("pd.p")), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        NetMail.addToGrid(generalPanel, autopurgeCheckbox, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 0.0, 0.0);
        nExposed++;
    }
    NetMail.addToGrid(generalPanel, new Label(""), null, 0, y++, 2, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0);
    if (nExposed > 0) {
        tabs.addTab(NetMail.getString("pd.q"), generalPanel);
        nTabs++;
    }

    // Reply settings panel
    indentPrefixField = new TextField(10); indentPrefixField.addKeyListener(this);
    replyToField = new TextField(30); replyToField.addKeyListener(this);
    sentFolderField = new TextField(30); sentFolderField.addKeyListener(this);

    replyPanel = new Panel();
    replyPanel.setLayout(new GridBagLayout());
    nExposed = 0;
    y = 0;
    NetMail.addToGrid(replyPanel, new Label(""), null, 0, y++, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
    if (!prefs.isDisabled("replyToAddress")) {
        NetMail.addToGrid(replyPanel, new Label(NetMail.getString("pd.r")), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        NetMail.addToGrid(replyPanel, replyToField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        nExposed++;
    }
    if (!prefs.isDisabled("indentPrefix")) {
        NetMail.addToGrid(replyPanel, new Label(NetMail.getString("pd.s")), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        NetMail.addToGrid(replyPanel, indentPrefixField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        nExposed++;
    }
    if (!prefs.isDisabled("replyFields")) {
        NetMail.addToGrid(replyPanel, new Label(NetMail.getString("pd.t")), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        Container p1 = new Panel();
        p1.setLayout(new FlowLayout(FlowLayout.CENTER));
        p1.add(replyWithAuthorCheckbox);
        p1.add(replyDateCheckbox);
        p1.add(replyWithBodyCheckbox);
        NetMail.addToGrid(replyPanel, p1, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        nExposed++;
    }
    if (!prefs.isDisabled("logMessages")) {
        NetMail.addToGrid(replyPanel, new Label(NetMail.getString("pd.u")), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        NetMail.addToGrid(replyPanel, logMessagesCheckbox, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        nExposed++;
    }
    if (!prefs.isDisabled("sentMessagesFolder")) {
        NetMail.addToGrid(replyPanel, new Label(NetMail.getString("pd.v")), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        NetMail.addToGrid(replyPanel, sentFolderField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        nExposed++;
    }
    // The working signature starts from prefs here and is replaced again by loadPreferences.
    signature = prefs.signature;
    if (!prefs.isDisabled("signature")) {
        NetMail.addToGrid(replyPanel, new Label(NetMail.getString("pd.w")), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        Container p1 = new Panel();
        p1.setLayout(new FlowLayout(FlowLayout.CENTER));
        p1.add(addSignatureCheckbox);
        p1.add(signatureButton = new Button(NetMail.getString("pd.x")));
        signatureButton.addActionListener(this);
        NetMail.addToGrid(replyPanel, p1, null, 1, y++, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 1.0, 0.0);
        nExposed++;
    }
    NetMail.addToGrid(replyPanel, new Label(""), null, 0, y++, 2, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0);
    if (nExposed > 0) {
        tabs.addTab(NetMail.getString("pd.y"), replyPanel);
        nTabs++;
    }

    // Advanced settings panel
    maxAttachField = new TextField(10); maxAttachField.addKeyListener(this);

    advancedPanel = new Panel();
    advancedPanel.setLayout(new GridBagLayout());
    nExposed = 0;
    y = 0;
    NetMail.addToGrid(advancedPanel, new Label(""), null, 0, y++, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
    // The autosave row appears only when the owner's mail object has a cache path and the setting
    // is not disabled.
    if (owner.mail.hasCachePath() && !prefs.isDisabled("autosave")) {
        NetMail.addToGrid(advancedPanel, new Label(NetMail.getString("pd.z")), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        NetMail.addToGrid(advancedPanel, autosaveCheckbox, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 0.0, 0.0);
        nExposed++;
    }

    // This heading is always added and does not count toward nExposed, so on its own it does not
    // make the advanced tab appear.
    NetMail.addToGrid(advancedPanel, new Label(NetMail.getString("pd.A")), null, 0, y++, 2, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
    if (!prefs.isDisabled("autoFolderLoad")) {
        NetMail.addToGrid(advancedPanel, new Label("    " + NetMail.getString("pd.B")), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        NetMail.addToGrid(advancedPanel, autoFolderLoadCheckbox, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        nExposed++;
    }

    // Entries are added whether or not the row is shown, so loadPreferences can select and
    // savePreferences can read an index even when autoload is hidden.
    autoloadChoice.addItem(NetMail.getString("pd.C"));
    autoloadChoice.addItem(NetMail.getString("pd.D"));
    autoloadChoice.addItem(NetMail.getString("pd.E"));
    autoloadChoice.addItem(NetMail.getString("pd.F"));
    autoloadChoice.addItem(NetMail.getString("pd.G"));
    autoloadChoice.addItem(NetMail.getString("pd.H"));
    autoloadChoice.addItemListener(this);
    if (!prefs.isDisabled("autoload")) {
        NetMail.addToGrid(advancedPanel, new Label("    " + NetMail.getString("pd.I")), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        NetMail.addToGrid(advancedPanel, autoloadChoice, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        nExposed++;
    }
    if (!prefs.isDisabled("maxAttachLen")) {
        NetMail.addToGrid(advancedPanel, new Label("    " + NetMail.getString("pd.J")), null, 0, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        NetMail.addToGrid(advancedPanel, maxAttachField, null, 1, y++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
        nExposed++;
    }
    NetMail.addToGrid(advancedPanel, new Label(""), null, 0, y++, 2, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0);
    if (nExposed > 0) {
        tabs.addTab(NetMail.getString("pd.K"), advancedPanel);
        nTabs++;
    }
    // Appearance panel
    backgroundColor = NetMail.backgroundColor;
    textColor = NetMail.defaultTextColor;
    textStyle = NetMail.monoFont.getStyle();
    textSize = NetMail.monoFont.getSize();

    // Tab added only when buildAppearancePanel reports an exposed setting.
    if (buildAppearancePanel()) {
      tabs.addTab(NetMail.getString("pd.L"), appearancePanel);
      // Records the tab's real position; for example, with the server and advanced tabs hidden,
      // the appearance tab has index 2.
      appearanceTabIndex = nTabs;
      nTabs++;
    }

    // Opens on the first tab actually added, whichever panel that is.
    tabs.setSelectedIndex(0);
    NetMail.addToGrid(this, tabs, null, 0, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0);

    Container p3 = new Panel();
    p3.setLayout(new FlowLayout(FlowLayout.CENTER));
    p3.add(okButton = new Button(NetMail.getString("ok"))); okButton.addActionListener(this);
    p3.add(cancelButton = new Button(NetMail.getString("cancel"))); cancelButton.addActionListener(this);
    p3.add(helpButton = new Button(NetMail.getString("help"))); helpButton.addActionListener(this);
    NetMail.addToGrid(this, p3, null, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);

    // Fixed screen position; pack then sizes the dialog to its largest tab and the button row.
    setLocation(150, 150);
    pack();
  }

}
