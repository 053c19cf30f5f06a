/*
 * An AWT dialog that shows a string message above one centred button and closes on that button or
 * on Enter. The three-argument constructor makes it modal, so showDialog blocks inside the
 * constructor until the dialog is hidden. The two-argument constructor is non-modal and focuses
 * the button once the dialog is shown. When the owner is a FileManagerFrame, closing disposes the
 * dialog; any other owner only has it hidden.
 */
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

class WarningDialog extends Dialog implements ActionListener
{
    Frame parent;
    /**
     * showDialog sets this to 1, and it goes back to 0 when the dialog of a non-FileManagerFrame
     * owner is hidden.
     */
    int state = 0;
    Button enterButton;

    public void buildLayout(final Object message) {
        this.setTitle((String)NetFileUtil.messages.get("warningTitle"));
        this.setLayout(new GridBagLayout());
        // The row counter advances even when the message is not a String and no label is added, so
        // the button always sits in row 1.
        int n = 0;
        if (message instanceof String) {
            final Label label = new Label((String)message);
            NetFileUtil.addGridComponent(this, label, 0, n, 2, 1, 1, 13, 1.0, 1.0);
        }
        ++n;
        this.enterButton = new Button((String)NetFileUtil.messages.get("enter"));
        this.enterButton.setActionCommand("enter");
        this.enterButton.addActionListener(this);
        final Panel addComponent = new Panel();
        addComponent.setLayout(new FlowLayout(FlowLayout.CENTER));
        addComponent.add(this.enterButton);
        NetFileUtil.addGridComponent(this, addComponent, 0, n++, 2, 1, 1, 10, 1.0, 1.0);
        this.setLocation(150, 150);
        // showDialog calls pack afterwards, which resizes the dialog to its preferred size.
        this.setSize(200, 150);
        this.addWindowListener(new WindowCloseAdapter(this));
        this.addEnterKeyListener(this.enterButton);
        this.showDialog();
    }

    public void actionPerformed(final ActionEvent actionEvent) {
        final String actionCommand = actionEvent.getActionCommand();
        if (actionCommand.equals("enter")) {
            this.closeDialog();
        }
    }

    private void addEnterKeyListener(final Component component) {
        component.addKeyListener(new DialogKeyListener2(this));
    }

    WarningDialog(final Frame parent, final Object o, final boolean b) {
        super(parent, true);
        this.parent = parent;
        this.buildLayout(o);
    }

    WarningDialog(final Frame frame, final Object message) {
        super(frame, false);
        this.parent = frame;
        this.addNotify();
        this.buildLayout(message);
        this.enterButton.requestFocus();
    }

    private void closeDialog() {
        if (this.parent instanceof FileManagerFrame) {
            this.setVisible(false);
            final FileManagerFrame fileManagerFrame = (FileManagerFrame)this.parent;
            // Focus goes back to the frame's dialog field only when its active state is 1, 2 or 3.
            // The dialog is disposed either way.
            if (fileManagerFrame.getActiveState() == 1 || fileManagerFrame.getActiveState() == 2 || fileManagerFrame.getActiveState() == 3) {
                fileManagerFrame.focusDialogField();
            }
            this.dispose();
        }
        else {
            this.state = 0;
            this.setVisible(false);
        }
    }

    private void handleEnterKey(final KeyEvent keyEvent) {
        this.closeDialog();
    }

    synchronized void showDialog() {
        this.state = 1;
        this.pack();
        this.setVisible(true);
    }

    final void handleKeyEvent(final KeyEvent keyEvent) {
        // Either a line-feed or a carriage-return character closes the dialog; every other key is
        // ignored.
        final int lineFeed = 10;
        final int carriageReturn = 13;
        final char keyChar = keyEvent.getKeyChar();
        if (keyChar == lineFeed || keyChar == carriageReturn) {
            this.handleEnterKey(keyEvent);
        }
    }
}
