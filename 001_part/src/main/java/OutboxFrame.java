/*
 * Window listing the messages held in the mail session's outbox, one line per message built from
 * recipients, subject and sent time. refreshList rebuilds the whole list after every add or
 * remove, so list positions match the outbox vector's order. That lets actionPerformed map a
 * selected index straight to a message. Reading or deleting a selected message removes it from the
 * outbox, and reading also reopens it in a ComposeFrame. sendMessage queues a message before
 * starting the mail request.
 */
import com.meltatra.portalserver.netmail.protocol.NewMessage;
import com.meltatra.portalserver.netmail.protocol.Outbox;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;

class OutboxFrame extends Frame implements WindowListener,ActionListener 
{
	Button readButton;
	MailClient parent;
	Outbox outbox;
	List messageList;
	Button closeButton;
	boolean dirty = false;
	Button deleteButton;

	public void actionPerformed(ActionEvent e)
	{
		Object eventSource = e.getSource();

		if (eventSource == closeButton)
		{
			setVisible(false);
		}				
		else
		if ((eventSource == readButton) || (eventSource == messageList) ||
			(eventSource == deleteButton))
		{
			int selIndex = messageList.getSelectedIndex();
			if (selIndex >= 0)
			{
				// The list index is used directly on outbox.msgs, which holds only because
				// refreshList fills the list from that vector in the same order.
				NewMessage message = (NewMessage)outbox.msgs.elementAt(selIndex);				
				removeMessage(message);
				// Read, a double-click and delete all take the message out of the outbox first, so
				// it drops from the list even when it is reopened for editing.
				if ((eventSource == readButton) || (eventSource == messageList))
					new ComposeFrame(parent, message);
			}
		}
	}

	public void windowOpened(WindowEvent e)
	{

	}

	public void windowActivated(WindowEvent e)
	{

	}

	public void windowDeactivated(WindowEvent e)
	{

	}

	public void windowClosed(WindowEvent e)
	{

	}

	/** Place message in outbox and send it */	
	synchronized void sendMessage(NewMessage message)
	{
		addMessage(message);
		message.send(parent.mail);
		parent.mail.startRequest();
	}

	public void windowIconified(WindowEvent e)
	{

	}
	
	/** Refresh window display */
	 
	synchronized void refreshList()
	{
		// Items are removed from the last index down to 0, emptying the list before it is
		// refilled.
		int i = messageList.getItemCount() - 1;

		for ( ; i >= 0; i--)
			messageList.remove(i);

		Enumeration msgs = outbox.msgs.elements();
		// One three-slot array is refilled for each message with recipients, subject and send
		// time, then passed to formatPattern.
		Object[] args = new Object[3];
		NewMessage msg;

		while (msgs.hasMoreElements())	
		{
			msg = (NewMessage)msgs.nextElement();
			args[0] = msg.to.formattedList();
			args[1] = msg.subj;
			args[2] = msg.sentat;
			messageList.addItem(NetMail.formatPattern("of.f", args));
		}
	
		parent.repaint();
	}

	public void windowDeiconified(WindowEvent e)
	{

	}

	/** Remove a message from the outbox and renew the display */
	synchronized void removeMessage(NewMessage message)
	{
		outbox.msgs.removeElement(message);
		refreshList();
	}

	OutboxFrame(MailClient parent)
	{
		super(NetMail.getString("of.a"));
		this.parent = parent;
		// This keeps a reference to the session's outbox, so additions and removals here change
		// the session's outbox itself.
		outbox = parent.mail.session.outbox;
		setFont(NetMail.labelFont);
		setLayout(new GridBagLayout());
		addWindowListener(this);
		Panel buttonPane = new Panel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
		buttonPane.add(closeButton = new Button(NetMail.getString("of.b")));
		closeButton.addActionListener(this);
		buttonPane.add(readButton = new Button(NetMail.getString("of.c")));
		readButton.addActionListener(this);
		buttonPane.add(deleteButton = new Button(NetMail.getString("of.d")));
		deleteButton.addActionListener(this);
		messageList = new List(5, false);
		messageList.addActionListener(this);
		NetMail.addToGrid(this, buttonPane, null, 
			0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		// The trailing spaces widen the label's preferred size, which pack() uses to size the
		// window.
		NetMail.addToGrid(this, new Label( NetMail.getString("of.e") + 
			"                                                                      " ), 
			null, 
			0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0);
		NetMail.addToGrid(this, messageList, null, 
			0, 2, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0);

		setLocation(25, 25);
		pack();
	}

	/** Add a message to the outbox and renew the display */
	 
	synchronized void addMessage(NewMessage message)
	{
		outbox.msgs.addElement(message);
		refreshList();
	}

	/**
	 * Closing only hides the frame, so the outbox list survives and can be shown again.
	 */
	public void windowClosing(WindowEvent e)
	{
		setVisible(false);
	}
}
