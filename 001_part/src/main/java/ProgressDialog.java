/*
 * Non-modal dialog showing a caption and a segmented progress bar that callers advance in steps,
 * with an optional cancel button. Cancelling calls terminateCurrent on the NetMail object and
 * hides the dialog. It can happen through the button, or by closing the window when cancelable.
 * The constructor sizes, positions and shows the dialog itself.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/** Progress display dialog. */

class ProgressDialog extends Dialog implements WindowListener,ActionListener 
{
	SegmentedProgressBar progressBar;
	Button cancelButton;
	boolean cancelable;
	NetMail netMail;

	/**
	 * minHeight is static, so once a non-cancelable dialog sets it to 125, every later dialog uses
	 * 125.
	 */
	static int minHeight = 150;

	synchronized void advance(int amount)
	{
		// Adds to the current value: value 3 and amount 2 gives 5. It is synchronized so
		// concurrent callers do not lose a step.
		progressBar.setValue(progressBar.getValue() + amount);
	}

	public void windowClosing(WindowEvent e)
	{
		// Without a cancel button, the window's close box does nothing and the dialog stays open.
		if (cancelable)
		{
			netMail.terminateCurrent();
			setVisible(false);
		}	
	}

	public void windowClosed(WindowEvent e)
	{

	}

	public void windowDeiconified(WindowEvent e)
	{

	}

	public void windowOpened(WindowEvent e)
	{

	}
	
	ProgressDialog(Frame parent, NetMail netMail, String caption, int maxCount, boolean cancelable)
	{
		super(parent, NetMail.getString("load"), false);
		this.netMail = netMail;
		this.cancelable = cancelable;
		setLayout(new GridBagLayout());
		setFont(NetMail.labelFont);
		addWindowListener(this);
		int r = 0;
		NetMail.addToGrid(this, new Label(caption), null, 0, r++, 1, 1, GridBagConstraints.HORIZONTAL, 
			GridBagConstraints.CENTER, 1.0, 0.0);
		progressBar = new SegmentedProgressBar(0, maxCount);	
		NetMail.addToGrid(this, progressBar, null, 0, r++, 1, 1, GridBagConstraints.BOTH, 
			GridBagConstraints.CENTER, 1.0, 1.0);
		progressBar.setValue(0);
		if (cancelable)
		{
			Panel buttonPanel = new Panel();
			buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
			buttonPanel.add(cancelButton = new Button(NetMail.getString("cancel")));
			cancelButton.addActionListener(this);
			NetMail.addToGrid(this, buttonPanel, null, 0, r++, 1, 1, 
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		}
		else
		{
			cancelButton = null;
			minHeight = 125;
		}

		Rectangle parentBounds = parent.getBounds();			
		Dimension pref = getPreferredSize();
		// Width is raised to at least 300 and height to at least minHeight. With minHeight 150, a
		// preferred 240x110 becomes 300x150.
		if (pref.width < 300)
			pref.width = 300;
		if (pref.height < minHeight)
			pref.height = minHeight;
		// Places the dialog 150 pixels right of and 100 pixels below the parent's top-left corner.
		setBounds(parentBounds.x + 150, parentBounds.y + 100, pref.width, pref.height);		
		validate();
		setVisible(true);
	}

	public void windowDeactivated(WindowEvent e)
	{

	}

	public void windowIconified(WindowEvent e)
	{

	}

	public void actionPerformed(ActionEvent e)
	{
		// Only the cancel button is registered with this listener, so every action here means
		// cancel.
		netMail.terminateCurrent();
		setVisible(false);
	}

	public void windowActivated(WindowEvent e)
	{

	}
}
