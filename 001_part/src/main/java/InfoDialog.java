import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 *  A dialog that shows a message and contains an OK button.
 */
class InfoDialog extends Dialog implements ActionListener, WindowListener
{
	Button okButton;
	Container owner;

	public void actionPerformed(ActionEvent e)
	{
		// Removed from the list first so closeAll never touches an already disposed dialog.
		openDialogs.removeElement(this);
		setVisible(false);

		// owner is set after setVisible in open, so it is always a Window or Frame by the time the
		// button can be pressed.
		if( owner instanceof Window )
		{
			((Window)owner).toFront();
		}
		else
		{
			((Frame)owner).toFront();
		}

		dispose();
	}

	public void windowOpened(WindowEvent e)
	{
		return;
	}

	public void windowActivated(WindowEvent e)
	{
		return;
	}

	public void windowDeactivated(WindowEvent e)
	{
		return;
	}

	/**
	 * Created lazily in open; stays null until the first dialog opens, which closeAll allows for.
	 */
	static Vector openDialogs;

	/**
	 *  Close all open information dialogs.
	 */
	static void closeAll()
	{
		if( openDialogs != null )
		{
			// Walks backward so each dialog is closed before the list is cleared in one step.
			for( int i = openDialogs.size() - 1; i >= 0; i-- )
			{
				((InfoDialog)openDialogs.elementAt(i)).setVisible(false);
				((InfoDialog)openDialogs.elementAt(i)).dispose();
			}

			openDialogs.removeAllElements();
		}
	}

	/**
	 *  Open a new information dialog with the given text. <p>
	 *
	 *  Information dialogs are cascaded when several get opened at a time, and
	 *  this method creates a new one and sets it visible.
	 *
	 *  @param  parent The frame to open this dialog on top of.
	 *
	 *  @param  text The text to display in the window.
	 */
	static void open(Frame parent, String text, Window owner)
	{
		// Lock on the class
		synchronized( InfoDialog.class )
		{
			if( openDialogs == null )
			{
				openDialogs = new Vector();
			}

			// Locking the class keeps the lazy list creation and cascade position consistent when
			// several threads open dialogs.
			InfoDialog dialog = new InfoDialog(parent, text);
			// Default to cascading from the frame.
			Point p = parent.getLocation();

			// If there is an owner then use its location
			if( owner != null )
			{
				p = owner.getLocation();
			}

			// If another info dialog is open, cascade from the last one.
			try
			{
				// An open dialog overrides both frame and owner positions; an empty list throws
				// and leaves p as is.
				p = ((InfoDialog)openDialogs.lastElement()).getLocation();
			}
			catch( NoSuchElementException e )
			{
			}

			// Each new dialog sits 75 right and 50 down from its base, so several open at once
			// cascade.
			dialog.setLocation(p.x + 75, p.y + 50);
			dialog.setVisible(true);
			openDialogs.addElement(dialog);
			dialog.owner = (owner != null) ? (Container)owner : (Container)parent;
		}
	}

	public void windowClosed(WindowEvent e)
	{
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	/**
	 *  Create a new information dialog.
	 *
	 *  @param  parent The frame to open this dialog on top of.
	 *  @param  text the contents of the info box, can contain multiple lines of
	 *  text.
	 */
	InfoDialog(Frame parent, String text)
	{
		// Non-modal, so the caller continues and multiple dialogs may be open together.
		super(parent, false);

		setTitle(NetMail.getString("wd.s1"));
		setFont(NetMail.dialogFont);
		setLayout(new GridBagLayout());
		addWindowListener(this);

		int y = 0;

		NetMail.addToGrid(this, new TextCanvas(text), new Insets(5, 2, 4, 2), 0, y++, 1, 1, 1, 13, 1.0, 1.0);

		okButton = new Button(NetMail.getString("ok"));

		Panel buttonPanel = new Panel();

		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(okButton);
		okButton.addActionListener(this);
		NetMail.addToGrid(this, buttonPanel, null, 0, y++, 1, 1, 1, 10, 1.0, 1.0);
		okButton.requestFocus();
		pack();

		Dimension size = getSize();

		// Short messages still get a 250-pixel wide dialog so the title and button are not
		// cramped.
		if( size.width < 250 )
		{
			size.width = 250;
		}

		setSize(size);
	}

	public void windowClosing(WindowEvent e)
	{
		// Closing the window takes the same path as pressing OK so the dialog leaves openDialogs.
		actionPerformed(null);
	}
}
