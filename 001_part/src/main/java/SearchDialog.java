/*
 * A non-modal AWT dialog that gathers mail search criteria on three tabs (text and status,
 * addresses, dates and size), checks them, and starts a search on the owner's current folder. The
 * dialog is the listener for its own window, buttons and input fields, and actionPerformed
 * dispatches on the event source. Cancel hides the dialog, reset clears every field, and search
 * builds a SearchCriteria and hands it to owner.folderPanel. Show selects the next found message.
 * The constructor fills its Choice lists from the static label arrays, so loadLabels has to run
 * before the first dialog is built.
 */
import com.meltatra.portalserver.netmail.protocol.SearchCriteria;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class SearchDialog
	extends Dialog
	implements ActionListener, WindowListener, FocusListener
{
	/**
	 * Tabs are added in the order search, address, date, so index 2 is the date tab that parse
	 * errors switch to.
	 */
	TabPanel		tabPanel;
	/**
	 * showButton is disabled at construction, on reset, after a new search, when any input gains
	 * focus, and when no further found message can be selected.
	 */
	Button			searchButton,
					cancelButton,
					showButton,
					resetButton;

	TextField		textField,	// Search tab
					bccField, ccField, toField, fromField,	// Address tab
					beforeField, afterField, onField,	// Date tab
					sizeField;	// Date tab (size)
	Choice			searchInChoice, statusChoice,	// Search tab
					sizeRelationChoice;	// Date tab (size)
	/**
	 * Both boxes share one CheckboxGroup, so only one is checked at a time; dateRelation becomes 0
	 * when dateRelationBox is checked and 1 otherwise.
	 */
	Checkbox		dateRelationBox, alternateDateBox;	// Date tab

	/**
	 * Static and shared by every dialog instance; the sizes 3, 6 and 3 fix how many items each
	 * Choice gets, and the selected index is stored directly in the criteria.
	 */
	static String	searchInLabels[] = new String[3],
					statusLabels[] = new String[6],
					sizeRelationLabels[] = new String[3];
	

	/**
	 * The MailClient that parents the dialog, supplies the folder panel and mail connection, and
	 * is repainted on every visibility change.
	 */
	MailClient				owner;

	public void windowOpened(WindowEvent event)
	{
	}

	/**
	 * Closing only hides the dialog, so its field contents survive until it is shown again.
	 */
	public void windowClosing(WindowEvent event)
	{
		setVisible(false);
	}

	public void windowClosed(WindowEvent event)
	{
	}

	/**
	 * Capture button clicks.
	 */
	public void actionPerformed(ActionEvent event)
	{
		Object	source = event.getSource();
		// Cancel hides the dialog; setVisible already repaints the owner, so the following repaint
		// runs a second time.
		if(source == cancelButton)
		{
			setVisible(false);
			owner.repaint();
			return;
		}

		
		// Reset restores the same defaults the constructor sets: empty text, first Choice item,
		// first date box checked.
		if(source == resetButton)
		{
			// Clear all entries

			// Search tab
			textField.setText("");
			searchInChoice.select(0);
			statusChoice.select(0);

			// Address tab
			toField.setText("");
			ccField.setText("");
			bccField.setText("");
			fromField.setText("");

			// Date tab
			beforeField.setText("");
			afterField.setText("");
			onField.setText("");
			sizeRelationChoice.select(0);
			sizeField.setText("");
			dateRelationBox.setState(true);
			alternateDateBox.setState(false);

			showButton.setEnabled(false);
			return;
		}

		if(source == searchButton)
		{
			// A search reads every field into a new SearchCriteria; any validation failure returns
			// before the search is issued and discards the partly filled criteria.
			SearchCriteria	criteria = new SearchCriteria();

			// Search tab
			criteria.text = textField.getText();
			criteria.searchIn = searchInChoice.getSelectedIndex();
			criteria.status = statusChoice.getSelectedIndex();

			// Address tab
			criteria.to = toField.getText();
			criteria.cc = ccField.getText();
			criteria.bcc = bccField.getText();
			criteria.from = fromField.getText();

			// Date tab
			criteria.dateRelation = dateRelationBox.getState() ?
				0 : 1;
			// Dates must match the MEDIUM style of NetMail.locale; parse can also succeed on text
			// that only begins with a valid date, since DateFormat.parse(String) does not require
			// the whole string to be consumed.
			DateFormat	dateFormat = DateFormat.getDateInstance(
				DateFormat.MEDIUM, NetMail.locale);
			// Holds the text of the field being parsed, so the error message can quote exactly the
			// entry that failed.
			String	value = "";
			try
			{
				// Empty date fields are skipped, leaving that criterion at its default; the
				// "nothing given" check below tests these for null.
				value = beforeField.getText();
				if(value.length() > 0)
					criteria.before = dateFormat.parse(value);

				value = afterField.getText();
				if(value.length() > 0)
					criteria.after = dateFormat.parse(value);

				value = onField.getText();
				if(value.length() > 0)
					criteria.on = dateFormat.parse(value);
			}
			catch(ParseException e)
			{
				// On a bad date the user sees the offending text, the date tab is brought forward,
				// and no search starts.
				InfoDialog.open(owner,
					NetMail.formatMessage("fn.A", value), this);
				tabPanel.setSelectedIndex(2);
				return;
			}
			// The size relation is stored before the size is parsed, and index 0 (the empty label)
			// means no size condition.
			criteria.sizeRelation = sizeRelationChoice.getSelectedIndex();
			value = sizeField.getText();
			if(value.length() > 0)
			{
				try
				{
					// parseInt rejects text such as "12k", " 5" or "3000000000" (beyond int
					// range); each of these leads to the error below.
					criteria.size = Integer.parseInt(value);
				}
				catch(NumberFormatException e)
				{
					// Same handling as a bad date: quote the value, show the date tab (which also
					// holds the size row), and abort.
					InfoDialog.open(owner,
						NetMail.formatMessage("fn.B", value), this);
					tabPanel.setSelectedIndex(2);
					return;
				}
			}

			// Make sure there is something given at all
			if(criteria.text.length() == 0 &&
				criteria.status == 0 &&
				criteria.to.length() == 0 &&
				criteria.cc.length() == 0 &&
				criteria.bcc.length() == 0 &&
				criteria.from.length() == 0 &&
				criteria.before == null &&
				criteria.after == null &&
				criteria.on == null &&
				criteria.sizeRelation == 0)
			{
				// The check covers text, status, addresses, dates and size relation only; for
				// example, size "500" with relation 0 and everything else empty still reaches this
				// message, and searchIn or dateRelation alone never count as input.
				InfoDialog.open(owner,
					NetMail.getString("fn.E"), this);
				return;
			}

			// Start the search request
			owner.folderPanel.clearResults();
			// Old results are cleared before the new search is given to the folder, then
			// startRequest is called on the same mail object; showButton is disabled because it
			// would act on results of the previous search.
			owner.folderPanel.folder.search(owner.mail, criteria);
			owner.mail.startRequest();
			showButton.setEnabled(false);
			return;
		}


		if(source == showButton)
		{
			// findFoundMessage's result goes straight to selectMessage; a false return means no
			// message could be selected, so the status line is told and the button is switched
			// off.
			if(!owner.folderPanel.selectMessage(
				owner.folderPanel.findFoundMessage()))
			{
				owner.appendStatus(NetMail.getString("fn.C"));
				showButton.setEnabled(false);
			}
		}
	}

	/**
	 * Repaints the owner when shown or hidden.
	 */
	public void setVisible(boolean state)
	{
		// Overriding setVisible makes every show and hide, including cancel, window closing and
		// the constructor's own call, repaint the owner; owner is assigned before the constructor
		// calls this.
		super.setVisible(state);
		owner.repaint();
		return;
	}

	public void windowDeactivated(WindowEvent event)
	{
	}

	public void windowActivated(WindowEvent event)
	{
	}

	public void windowDeiconified(WindowEvent event)
	{
	}

	public void windowIconified(WindowEvent event)
	{
	}

	public void focusGained(FocusEvent event)
	{
		// Any input field or choice gaining focus disables show, so results are not browsed while
		// criteria are being edited.
		showButton.setEnabled(false);
	}

	public void focusLost(FocusEvent event)
	{
	}

	/**
	 * Keys are built from a prefix and the index, for example "fn.a0" to "fn.a2" and "fn.b0" to
	 * "fn.b5"; size labels start at "fn.c1" because slot 0 is the fixed empty "no size condition"
	 * entry.
	 */
	static void loadLabels()
	{
		for(int i = 0; i < searchInLabels.length; i++)
			searchInLabels[i] =
				NetMail.getString("fn.a" + i);
		for(int i = 0; i < statusLabels.length; i++)
			statusLabels[i] =
				NetMail.getString("fn.b" + i);
		sizeRelationLabels[0] = "";
		for(int i = 1; i < sizeRelationLabels.length; i++)
			sizeRelationLabels[i] =
				NetMail.getString("fn.c" + i);
	}


	/**
	 * Search panel (dialog)
	 */
	public SearchDialog(MailClient client)
	{
		// The false argument makes the dialog non-modal, so the owner window stays usable while
		// the search runs.
		super(client, NetMail.getString("fn.d"), false);
		owner = client;

		setLayout(new GridBagLayout());

		addWindowListener(this);
		setBackground(Color.lightGray);
		setFont(NetMail.labelFont);

		// The TabPanel
		tabPanel = new TabPanel(true);

		// The Button Panel
		Container	buttonPanel = new Panel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		
		searchButton = new Button(NetMail.getString("fn.e"));
		searchButton.addActionListener(this);
		buttonPanel.add(searchButton);

		cancelButton = new Button(NetMail.getString("cancel"));
		cancelButton.addActionListener(this);
		buttonPanel.add(cancelButton);

		showButton = new Button(NetMail.getString("fn.f"));
		buttonPanel.add(showButton);
		showButton.addActionListener(this);
		// Nothing has been searched yet, so there is no found message to show.
		showButton.setEnabled(false);

		resetButton = new Button(NetMail.getString("fn.g"));
		resetButton.addActionListener(this);
		buttonPanel.add(resetButton);

		// Panel: Search
		Panel	searchPanel = new Panel();
		// Each tab uses a GridBagLayout with a blank spacer row on top and a blank row at the
		// bottom; in the search and address tabs that bottom row takes all extra height (weighty
		// 1.0) so the fields stay at the top.
		searchPanel.setLayout(new GridBagLayout());
		/* Row 0: Space */
		NetMail.addToGrid(searchPanel, new Label(""),
			null, 0, 0, 2, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER, 1.0, 0.0);
		// Row 1: Search text
		// Label
		NetMail.addToGrid(searchPanel,
			new Label("   " + NetMail.getString("fn.h")),
			null, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER, 1.0, 0.0);
		// Field
		textField = new TextField(30);
		textField.addFocusListener(this);
		NetMail.addToGrid(searchPanel, textField,
			null, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER, 1.0, 0.0);
		// Row 2: Search in
		// Label
		NetMail.addToGrid(searchPanel,
			new Label("   " + NetMail.getString("fn.i")),
			null, 0, 2, 1, 1, GridBagConstraints.NONE,
			GridBagConstraints.WEST, 0.0, 0.0);
		// Choice
		searchInChoice = new Choice();
		for(int i = 0; i < searchInLabels.length; i++)
			searchInChoice.addItem(searchInLabels[i]);
		searchInChoice.addFocusListener(this);
		NetMail.addToGrid(searchPanel, searchInChoice,
			null, 1, 2, 1, 1, GridBagConstraints.NONE,
			GridBagConstraints.WEST, 0.0, 0.0);
		// Row 3: Status
		// Label
		NetMail.addToGrid(searchPanel,
			new Label("   " + NetMail.getString("fn.j")),
			null, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER, 1.0, 0.0);
		// Choice
		statusChoice = new Choice();
		for(int i = 0; i < statusLabels.length; i++)
			statusChoice.addItem(statusLabels[i]);
		statusChoice.addFocusListener(this);
		NetMail.addToGrid(searchPanel, statusChoice,
			null, 1, 3, 1, 1, GridBagConstraints.NONE,
			GridBagConstraints.WEST, 0.0, 0.0);
		// Row 4: Space
		NetMail.addToGrid(searchPanel, new Label(""),
			null, 0, 4, 2, 1, GridBagConstraints.BOTH,
			GridBagConstraints.CENTER, 1.0, 1.0);
		tabPanel.addTab(NetMail.getString("fn.k"), searchPanel);

		// Panel: Address
		Panel	addressPanel = new Panel();
		addressPanel.setLayout(new GridBagLayout());
		/* Row 0: Space */
		NetMail.addToGrid(addressPanel, new Label(""),
			null, 0, 0, 2, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER, 1.0, 0.0);
		// Row 1: To
		// Label
		NetMail.addToGrid(addressPanel,
			new Label("   " + NetMail.getString("fn.l")),
			null, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.EAST, 1.0, 0.0);
		// Text
		toField = new TextField(30);
		toField.addFocusListener(this);
		NetMail.addToGrid(addressPanel, toField,
			null, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER, 1.0, 0.0);
		// Row 2: Cc:
		// Label
		NetMail.addToGrid(addressPanel,
			new Label("   " + NetMail.getString("fn.m")),
			null, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.EAST, 1.0, 0.0);
		// Text
		ccField = new TextField(30);
		ccField.addFocusListener(this);
		NetMail.addToGrid(addressPanel, ccField,
			null, 1, 2, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER, 1.0, 0.0);
		// Row 3: Bcc:
		// Label
		NetMail.addToGrid(addressPanel,
			new Label("   " + NetMail.getString("fn.n")),
			null, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.EAST, 1.0, 0.0);
		// Text
		bccField = new TextField(30);
		bccField.addFocusListener(this);
		NetMail.addToGrid(addressPanel, bccField,
			null, 1, 3, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER, 1.0, 0.0);
		// Row 4: From
		// Label
		NetMail.addToGrid(addressPanel,
			new Label("   " + NetMail.getString("fn.o")),
			null, 0, 4, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.EAST, 1.0, 0.0);
		// Text
		fromField = new TextField(30);
		fromField.addFocusListener(this);
		NetMail.addToGrid(addressPanel, fromField,
			null, 1, 4, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER, 1.0, 0.0);
		// Row 5: Space
		NetMail.addToGrid(addressPanel, new Label(""),
			null, 0, 5, 2, 1, GridBagConstraints.BOTH,
			GridBagConstraints.CENTER, 1.0, 1.0);
		tabPanel.addTab(NetMail.getString("fn.p"), addressPanel);

		// Panel: Date
		Panel	datePanel = new Panel();
		datePanel.setLayout(new GridBagLayout());
		/* Row 0: Space */
		NetMail.addToGrid(datePanel, new Label(""),
			null, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER, 0.0, 0.0);
		// Row 1: relation
		// Label
		NetMail.addToGrid(datePanel,
			new Label("   " + NetMail.getString("fn.q")),
			null, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST, 0.0, 0.0);
		// Checkboxes
		CheckboxGroup	dateGroup = new CheckboxGroup();
		// The first box starts checked, matching what reset restores.
		dateRelationBox = new Checkbox(NetMail.getString("fn.r"), dateGroup,
			true);
		dateRelationBox.addFocusListener(this);
		alternateDateBox = new Checkbox(NetMail.getString("fn.s"), dateGroup,
			false);
		alternateDateBox.addFocusListener(this);
		NetMail.addToGrid(datePanel, dateRelationBox,
			null, 1, 1, 1, 1, GridBagConstraints.NONE,
			GridBagConstraints.WEST, 0.0, 0.0);
		NetMail.addToGrid(datePanel, alternateDateBox,
			null, 2, 1, 1, 1, GridBagConstraints.NONE,
			GridBagConstraints.WEST, 1.0, 0.0);
		

		// Row 2: before
		// Label
		NetMail.addToGrid(datePanel,
			new Label("   " + NetMail.getString("fn.t")),
			null, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST, 0.0, 0.0);
		// Text
		beforeField = new TextField(20);
		beforeField.addFocusListener(this);
		NetMail.addToGrid(datePanel, beforeField,
			null, 1, 2, 2, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST, 1.0, 0.0);
		// Sample
		NetMail.addToGrid(datePanel, new Label(NetMail.formatMessage("fn.u", new Date())),
			null, 3, 2, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST, 0.0, 0.0);

		// Row 3: after
		// Label
		NetMail.addToGrid(datePanel,
			new Label("   " + NetMail.getString("fn.v")),
			null, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST, 0.0, 0.0);
		// Text
		afterField = new TextField(20);
		afterField.addFocusListener(this);
		NetMail.addToGrid(datePanel, afterField,
			null, 1, 3, 2, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST, 1.0, 0.0);

		// Row 4: on
		// Label
		NetMail.addToGrid(datePanel,
			new Label("   " + NetMail.getString("fn.w")),
			null, 0, 4, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST, 0.0, 0.0);
		// Text
		onField = new TextField(20);
		onField.addFocusListener(this);
		NetMail.addToGrid(datePanel, onField,
			null, 1, 4, 2, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST, 1.0, 0.0);

		// Row 5: Size relation
		// Label
		NetMail.addToGrid(datePanel,
			new Label("   " + NetMail.getString("fn.x")),
			null, 0, 5, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST, 0.0, 0.0);
		// Choice
		sizeRelationChoice = new Choice();
		for(int i = 0; i < sizeRelationLabels.length; i++)
			sizeRelationChoice.addItem(sizeRelationLabels[i]);
		sizeRelationChoice.addFocusListener(this);
		// Only this cell gets Insets: a 3 pixel right gap between the relation choice and the size
		// field.
		NetMail.addToGrid(datePanel, sizeRelationChoice,
			new Insets(0, 0, 0, 3), 1, 5, 1, 1, GridBagConstraints.NONE,
			GridBagConstraints.WEST, 0.0, 0.0);
		// Field
		sizeField = new TextField(8);
		sizeField.addFocusListener(this);
		NetMail.addToGrid(datePanel, sizeField,
			null, 2, 5, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.EAST, 1.0, 0.0);
		// Label
		NetMail.addToGrid(datePanel, new Label(NetMail.getString("fn.y")),
			null, 3, 5, 1, 1, GridBagConstraints.NONE,
			GridBagConstraints.WEST, 0.0, 0.0);

		// Row 6: Space
		NetMail.addToGrid(datePanel, new Label(""),
			null, 0, 6, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST, 0.0, 0.0);
		tabPanel.addTab(NetMail.getString("fn.z"), datePanel);
		tabPanel.setSelectedIndex(0);

		// Final layout
		NetMail.addToGrid(this, tabPanel, null, 0, 0, 1, 1,
			GridBagConstraints.BOTH, GridBagConstraints.CENTER,
			1.0, 1.0);
		NetMail.addToGrid(this, buttonPanel, null, 0, 1, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
			1.0, 0.0);

		// Finally, we can resize:
		Rectangle	rect = this.owner.getBounds();
		setLocation(rect.x + 100, rect.y + 20);
		pack();
		// Constructing a SearchDialog also opens it and brings it to the front.
		setVisible(true);
		toFront();
	}

}
