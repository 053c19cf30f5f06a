/*
 * Edits a table mapping each name to a comma-separated address string, held in the session's
 * address book. The dialog works on a clone in entries, lists the names case-insensitively sorted
 * in entryList and shows the current entry's addresses one per line in addressesArea, with
 * currentIndex naming that entry. Typing starts editing mode, Save writes the area back into
 * entries, and selection changes or adds are blocked while hasUnsavedChanges reports a difference.
 * Only the OK button copies entries back into the book and saves preferences; Cancel and closing
 * the window leave the book untouched.
 */
import com.meltatra.portalserver.netmail.protocol.PersonalAddressBook;
import com.meltatra.portalserver.netmail.protocol.Session;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

class FolderNames extends Dialog
        implements  WindowListener, ActionListener,
                    KeyListener, ItemListener {

    Button helpButton;
    /**
     * Working copy of the book's table: keys are the names shown in entryList, values the stored
     * address strings.
     */
    Hashtable entries;
    PersonalAddressBook addressBook;
    TextArea addressesArea;
    Button cancelButton;
    Button closeButton;
    Button deleteButton;
    List entryList;
    Button addButton;
    Button saveButton;
    Label statusLabel;
    MailClient mainFrame;
    NameEntryDialog picker;
    Button resetButton;
    Session session;
    /**
     * Row whose addresses the text area shows; -1 until loadAndShow sets it to 0.
     */
    int currentIndex = -1;

    public void windowOpened( WindowEvent event ) {
    }

    /**
     * Clearing the reference makes the add button build a new name dialog next time rather than
     * reset a disposed one.
     */
    void closePicker() {
	if( picker != null ) {
	    picker.setVisible( false );
	    picker.dispose();
	    picker = null;
	}
    }

    /**
     * Inserts before the first item that is greater or equal ignoring case and returns that row,
     * so "charlie" into ["alpha", "Delta"] lands at index 1; with no such item the name is
     * appended and the last index returned.
     */
    int insertSorted( String newField ) {

	String fieldSuper = newField.toUpperCase(); 
	int i;

	for( i = 0; i < entryList.getItemCount(); i++ ) {
	    if( fieldSuper.compareTo(entryList.getItem(i).toUpperCase()) <= 0 ) {
		entryList.add(newField, i);
		return i;
	    }
        }
        if (i >= entryList.getItemCount()) {
            entryList.add(newField);
        }
	return entryList.getItemCount()-1;
    }

    /**
     * Hides without copying entries back, so nothing reaches the address book.
     */
    public void windowClosing( WindowEvent event ) {
	closePicker();
	setEditing(false);
	setVisible( false );
    }


    public void windowIconified(WindowEvent event) {
    }


    public void windowClosed(WindowEvent event) {
    }

    /**
     * Starts from a fresh clone of the book's table, so edits left from a cancelled session are
     * gone. The first sorted name is selected and shown when any exist, and delete stays disabled
     * otherwise; the height is padded by 20 pixels after pack.
     */
    public void loadAndShow() {
        
        currentIndex = 0;
	entries = null;
	entries = new Hashtable();
        deleteButton.setEnabled(false);
	entryList.removeAll();
        addressesArea.setText("");
        if(addressBook.addressBook != null) {
        	entries = (Hashtable)addressBook.addressBook.clone();
        	Enumeration e = entries.keys();

        	while( e.hasMoreElements() ) {
			insertSorted((String) e.nextElement());
        	}
        	if (entryList.getItemCount() > 0) {
                    deleteButton.setEnabled(true);
                    entryList.select(0);
                    showAddresses( (String) entries.get(entryList.getItem(0)));
                }
        }
        statusLabel.setText( NetMail.getString("pab.b"));
        pack();
        Dimension size = getSize();
        size.height+=20;
        setSize(size);
        setVisible( true );
        entryList.requestFocus();
    }

    /**
     * While editing, only Save and Reset are usable; otherwise only Add, Delete and OK are, so the
     * dialog cannot close or change entries mid-edit.
     */
    void setEditing( boolean edit ) {
	saveButton.setEnabled(edit);
        resetButton.setEnabled(edit);
        addButton.setEnabled(!edit);
        deleteButton.setEnabled(!edit);
        closeButton.setEnabled(!edit);
    }

    /**
     * The first nextToken call switches the delimiters to comma and semicolon, so "a@x, b@y;c@z"
     * shows as three lines with leading spaces trimmed; an empty string leaves the area empty.
     */
    void showAddresses( String addresses ) {
        
        addressesArea.setText("");
        StringTokenizer e = new StringTokenizer( addresses );
        while( e.hasMoreTokens() ) {
	    String nextToken = e.nextToken(",;");
            while(nextToken.startsWith(" ")) nextToken = nextToken.trim();
            addressesArea.append(nextToken+"\n");
        }
    }




    /**
     * A change to a different row is undone, with an info dialog, when the area holds unsaved
     * changes; otherwise the new entry's addresses are shown and it becomes current.
     */
    public void itemStateChanged( ItemEvent event ) {

	int index = entryList.getSelectedIndex();
        if (index == currentIndex) return;
        if (hasUnsavedChanges()) {
            String message = NetMail.getString("pab.j");
            InfoDialog.open( mainFrame, message, this );
            entryList.select(currentIndex);
            return;
	}
        String selected = entryList.getSelectedItem();
        if( selected == null ) return;
        String address;

        if( (address = (String) entries.get(selected)) == null ) 
        	return;

        showAddresses( address );  
        statusLabel.setText( NetMail.getString("pab.k") );
        currentIndex = index;
        setEditing(false);
    } 

    public void actionPerformed( ActionEvent event ) {

	int index = entryList.getSelectedIndex();

	Object source = event.getSource();
	// A list action follows the same rules as a selection change, except that a current index of
	// -1 falls back to row 0 before reselecting.
	if( source == entryList ) {
            if ( index == -1 ) {
        	statusLabel.setText(NetMail.getString("pab.m"));
            } else {
                if (hasUnsavedChanges()) {
                    String message = NetMail.getString("pab.j");
                    InfoDialog.open( mainFrame, message, this );        
                    //if nothing selected reselect currentIndex
                    if( currentIndex == -1 ) currentIndex = 0;
                    entryList.select(currentIndex);
                    return;
                } else {
                    String selected = entryList.getSelectedItem();
                    if( selected == null ) return;
                    String address;
                    
                    if( (address = (String) entries.get(selected)) == null ) 
                        return;
                    
                    showAddresses( address );  
                    currentIndex = index;
                    statusLabel.setText( NetMail.getString("pab.k") );
                    setEditing( false );
                }
            }        
	} else {
	    if( source instanceof Button ) {
		if( source == addButton ) {
		    // Adding is refused while the selected entry has unsaved changes; the name dialog is
		    // created once and then reused through reset.
		    if( (index >= 0) && hasUnsavedChanges() ) {
                        String message = NetMail.getString("pab.j");
                        InfoDialog.open( mainFrame, message, this );
                        return;
		    }
		    if( picker == null ) {
			picker = new NameEntryDialog(
			    mainFrame, this);
		    } else {
			picker.reset();
		    }
		} else if( source == deleteButton ) {
		    if( index == -1 ) {
			statusLabel.setText( NetMail.getString("pab.n"));
			return;
		    }

		    String selectedItem = entryList.getItem(index);
		    if( selectedItem == null ) return;
		    // The name goes from both the table and the list, then the row that moved into its
		    // place is selected, or the new last row: deleting index 2 of 3 selects index 1. An
		    // emptied list disables delete and clears the area.
		    entries.remove(selectedItem);
		    entryList.remove(index);
		    setEditing(false);
		    statusLabel.setText( NetMail.getString("pab.o"));
		    int numItems = entryList.getItemCount();
		    if( numItems == 0 ) {
			deleteButton.setEnabled(false);
			showAddresses("");
		    } else {
			if( numItems <= index ) {
			    index = numItems-1;
			}
			deleteButton.setEnabled(true);
			entryList.select(index);
			String address = (String) entries.get(entryList.getItem(index));
			showAddresses( address );
			currentIndex = index;
		    }
		    
		} else if( source == this.saveButton ) {
		    setEditing(false);	    
		    // Splits the area on commas, semicolons and newlines, trims leading spaces and rejoins
		    // with bare commas, so "a@x\n b@y;c@z" is stored as "a@x,b@y,c@z", the form
		    // hasUnsavedChanges compares against. With nothing selected the save is refused and
		    // editing mode is switched back on.
		    if( index >= 0 ) {
                        StringTokenizer e = new StringTokenizer(addressesArea.getText());
                        StringBuffer buffer = new StringBuffer();
			while( e.hasMoreTokens() ) {
			    String nextToken = e.nextToken(",;\n");
                            if (nextToken.length() > 0) {
                                while(nextToken.startsWith(" ")) nextToken = nextToken.trim();
                                if (buffer.length() > 0) {
                                    buffer.append(",");  
                                }
                                buffer.append(nextToken);                                
			    }
                        }
                        entries.put(entryList.getSelectedItem(), buffer.toString()); 
                        showAddresses(buffer.toString());
                        statusLabel.setText(NetMail.getString("pab.p"));

                    } else {
                        statusLabel.setText(NetMail.getString("pab.m"));             
                        setEditing(true);	       
                    }
		} else if( source == this.resetButton ) {
		    closePicker();
		    // Discards the area's edits: a selected name missing from the table gets an empty
		    // area, otherwise the stored addresses are shown again.
		    if( (index >= 0) && 
			(entries.containsKey(entryList.getSelectedItem()) == false) ) {
                        addressesArea.setText("");
                    } else {
                        showAddresses( (String) entries.get(entryList.getSelectedItem()));
                    }
                    setEditing(false);
                    
		} else if( source == this.cancelButton ) {
                    // Hides without saving; the working copy is replaced on the next loadAndShow.
                    closePicker();
                    setEditing( false );
		    setVisible( false );
		} else if( source == closeButton ) {
		    closePicker();
		    saveAndClose();
		} else if( source == helpButton ) {
		    mainFrame.showHelp();
		}
	    }
	}
    }

    /**
     * Exact, case-sensitive match against the names in the list.
     */
    boolean containsEntry( String entry ) {
	int n = entryList.getItemCount();
	int i;
	for( i = 0; i < n; i++ ) {
	    if( entryList.getItem(i).equals( entry ) ) {
		return true;
	    }
	}
	return false;
    }

    public void keyPressed( KeyEvent event ) {
    }


    public void windowDeiconified( WindowEvent event ) {
    }


    /**
     * On an up or down arrow release the list's current selected index is selected again, when it
     * lies within the range each key checks.
     */
    public void keyReleased( KeyEvent event ) {
	if( (event.getSource()) == entryList ) {
	    int j = entryList.getItemCount();
	    int selected = entryList.getSelectedIndex();
	    if( event.getKeyCode() == KeyEvent.VK_DOWN )
	    {
		if( (selected < j) && (selected >= 0) ) {
		    entryList.select(selected);
		}
	    }
	    else if( event.getKeyCode() == KeyEvent.VK_UP )
	    {
		if( (selected > 0) && (selected <= j) ) {
		    entryList.select(selected);
		}
	    }
        } 
    }


    public void windowDeactivated(WindowEvent event) {
    }


    public void windowActivated(WindowEvent event) {
    }


    /**
     * Typing in the area starts editing only when a name is selected; with an empty list or no
     * selection a status message appears and the buttons stay as they are.
     */
    public void keyTyped( KeyEvent event ) {
	int index = entryList.getSelectedIndex();
	if( (event.getSource()) == addressesArea )
	{
	    if( entryList.getItemCount() == 0 )
	    {
		statusLabel.setText(NetMail.getString("pab.l"));	
		return;
	    }
	    if( index == -1 )
	    {
		statusLabel.setText(NetMail.getString("pab.m"));	
		return;
	    }    	
	    setEditing(true);
	}
    }

    /**
     * The book receives a clone, so later changes to entries in this dialog stay out of the stored
     * table until the next OK; preferences are then saved through the main frame.
     */
    void saveAndClose() {
        addressBook.addressBook =  null;
	addressBook.addressBook = (Hashtable)entries.clone();
        mainFrame.saveFolderPrefs(false);
	setVisible( false );
    }


    /**
     * Returns false when there is no current row or its name has no stored value. A new entry
     * stored as "" has no values, so an empty area matches it, while one typed address gives
     * counts 0 and 1 and reports a change. Reordered lines such as "b@y\na@x" against "a@x,b@y"
     * still count as unchanged.
     */
    private boolean hasUnsavedChanges() {
        if (currentIndex == -1) return false;
        String selectedItem = entryList.getItem(currentIndex);
        if (addressesArea == null) return false;
        String areaItem = (String)entries.get(selectedItem);
        if (areaItem == null) return false;
        Vector fields = new Vector();

        StringTokenizer e = new StringTokenizer(addressesArea.getText(), "\n");
        while( e.hasMoreTokens() ) {
                fields.addElement(e.nextToken());
        }

        Vector text = new Vector();
        e = new StringTokenizer(areaItem, ",");
        while( e.hasMoreTokens() ) {
                text.addElement(e.nextToken());
        }   
        // A different count means a change. Otherwise every comma-separated stored value must
        // appear among the lines of the text area, and order is ignored.
        if( text.size() != fields.size()) {
            return true;
        }
        Enumeration elements; 
        elements = text.elements();
        while (elements.hasMoreElements() == true)  {
            boolean found = false;
            String nextToken = (String)elements.nextElement();
            Enumeration e2 = fields.elements();
            while (e2.hasMoreElements()) {
                String check = (String)e2.nextElement();
                if (nextToken.equals(check)) {
                    found = true;
                }
            }
            if (found == false) {
                return true;
            }
        }    
    
        return false;
    
    }

    /**
     * Builds a non-modal dialog with a status row, the name list with Add and Delete, the address
     * area with Save and Reset, and OK, Cancel and Help along the bottom. It ends with
     * loadAndShow, so a new dialog is already filled and visible.
     */
    FolderNames( MailClient parent, Session  session )  {
	
	super( parent, NetMail.getString("pab.a"), false );
	
	this.mainFrame = parent;
        this.session = session;
	
	addressBook = session.pab;
	setLayout(new GridBagLayout());
	setFont(NetMail.labelFont);
	addWindowListener(this);

	statusLabel = new Label( NetMail.getString("pab.b"));
	entryList = new List(9, false);
	entryList.addKeyListener(this);
	entryList.addItemListener(this);
	entryList.addActionListener(this);


	addressesArea = new TextArea(10, 50);

	addressesArea.addKeyListener(this);

	deleteButton = new Button(NetMail.getString("pab.c"));
	deleteButton.addActionListener(this);
	deleteButton.setEnabled( false );

	addButton = new Button(NetMail.getString("pab.d"));
	addButton.addActionListener(this);
	addButton.setEnabled( true );

        saveButton = new Button(NetMail.getString("pab.e"));
	saveButton.addActionListener(this);
	saveButton.setEnabled( false );

        resetButton = new Button(NetMail.getString("pab.f"));
	resetButton.addActionListener(this);
	resetButton.setEnabled( false );

	entries = null;
        closeButton = new Button(NetMail.getString("ok"));
        closeButton.addActionListener(this);

	picker = null;

        NetMail.addToGrid( this, statusLabel, null, 0, 0,
	    3, 1, GridBagConstraints.HORIZONTAL,
	    GridBagConstraints.CENTER,
	    1.0, 0.0 );

	Container addressPanel = new Panel();
	addressPanel.setLayout(new GridBagLayout());
	NetMail.addToGrid( addressPanel, new Label( NetMail.getString("pab.g")), null, 0, 0,
	    1, 1, GridBagConstraints.HORIZONTAL,
	    GridBagConstraints.CENTER,
	    1.0, 0.0 );
	NetMail.addToGrid( addressPanel, entryList, null, 0, 1,
	    1, 2, GridBagConstraints.HORIZONTAL,
	    GridBagConstraints.CENTER,
	    1.0, 0.0 );
		Container Panel2 = new Panel();
		Panel2.setLayout( new FlowLayout(FlowLayout.CENTER) );
		Panel2.add( addButton );
		Panel2.add( deleteButton );
	    NetMail.addToGrid( addressPanel, Panel2, null, 0, 3,
	    1, 1, GridBagConstraints.HORIZONTAL,
	    GridBagConstraints.CENTER,
	    1.0, 0.0 );


	NetMail.addToGrid( this, addressPanel, null,  0, 1,
	    1, 2, GridBagConstraints.HORIZONTAL,
	    GridBagConstraints.NORTH,
	    1.0, 0.0 );


	Container addressesPanel = new Panel();
	addressesPanel.setLayout(new GridBagLayout());
	NetMail.addToGrid( addressesPanel, new Label( NetMail.getString("pab.h")), null, 0, 0,
	    2, 1, GridBagConstraints.HORIZONTAL,
	    GridBagConstraints.CENTER,
	    1.0, 0.0 );
	NetMail.addToGrid( addressesPanel, addressesArea, null, 0, 1,
	    2, 2, GridBagConstraints.HORIZONTAL,
	    GridBagConstraints.CENTER,
	    1.0, 0.0 );

			Container Panel3 = new Panel();
			Panel3.setLayout( new FlowLayout(FlowLayout.CENTER) );
			Panel3.add( saveButton );
			Panel3.add( resetButton );


	NetMail.addToGrid( addressesPanel, Panel3, null, 1, 3,
		1, 2, GridBagConstraints.HORIZONTAL,
		GridBagConstraints.CENTER,
		1.0, 0.0 );

	NetMail.addToGrid( this, addressesPanel, null, 1, 1,
	    2, 2, GridBagConstraints.HORIZONTAL,
	    GridBagConstraints.CENTER,
	    1.0, 0.0 );

	Container Panel4 = new Panel();
	Panel4.setLayout( new FlowLayout(FlowLayout.CENTER) );
	Panel4.add( this.closeButton );
	cancelButton = new Button(NetMail.getString("cancel"));
	Panel4.add( cancelButton );
	cancelButton.addActionListener(this);

	helpButton = new Button(NetMail.getString("help"));
	Panel4.add( helpButton );
	helpButton.addActionListener(this);
				
	NetMail.addToGrid( this, Panel4, null, 0, 4,
	    3, 1, GridBagConstraints.HORIZONTAL,
	    GridBagConstraints.CENTER,
	    1.0, 0.0 );

	setLocation( 150, 150 );

	loadAndShow();
    }

    /**
     * Inserts the name in sorted position with no addresses, clears the area and makes the new row
     * both selected and current, so the next keystroke in the area starts editing it.
     */
    void addEntry( String fieldInput ) {

        

	int index = insertSorted(fieldInput );
	entries.put(fieldInput, "");
        addressesArea.setText("");
        int i = entryList.getSelectedIndex();
        if( i >= 0 ) {
            entryList.deselect(i);
        }
	entryList.select(index);
        currentIndex = index;
        deleteButton.setEnabled(true);
        statusLabel.setText(NetMail.getString("pab.i"));
	addressesArea.requestFocus();
    }

}
