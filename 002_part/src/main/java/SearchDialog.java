/*
 * Asks for a search pattern and runs the search on a background thread, so the AWT event thread
 * stays free. The Enter button's action, and Enter typed in the field or on that button (routed
 * through handleKey), call startSearch, which starts run on a new thread. run dispatches on the
 * target type: a VmsSession search that reports it is not finished makes the thread sleep until
 * finishSearch interrupts it, after which the loop calls search again, while a RemoteDirectory
 * search completes in one call. Once finished is true, run resets the cursor and cancelSearch
 * hides the dialog and asks the frame to dispose of it.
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

class SearchDialog extends Dialog implements ActionListener, FocusListener,
        Runnable
{
    public void actionPerformed(ActionEvent event)
    {
        String action = event.getActionCommand();

        if (action.equals("enter"))
            startSearch();

        if (action.equals("cancel"))
            cancelSearch();
    }

    /**
     * Lays out three rows: the label, the text field and the buttons. The field and both buttons
     * report focus changes to this dialog, but only the field and the Enter button get the key
     * listener.
     */
    private void buildLayout()
    {
        setLayout(new GridBagLayout());
        addNotify();
        NetFileUtil.addGridComponent(this, new Label((String)NetFileUtil.messages.get("searchLabel")), 0, 0, 2, 1, 1, 13, 1.0, 1.0);
        searchField = new TextField(30);
        searchField.setEditable(true);
        addKeyHandler(searchField);
        NetFileUtil.addGridComponent(this, searchField, 0, -1, 2, 1, 1, 17, 1.0, 1.0);

        enterButton = new Button((String)NetFileUtil.messages.get("enter"));
        enterButton.setActionCommand("enter");
        enterButton.addActionListener(this);
        enterButton.addFocusListener(this);
        addKeyHandler(enterButton);

        cancelButton = new Button((String)NetFileUtil.messages.get("cancel"));
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        cancelButton.addFocusListener(this);

        Container buttons = new Panel();
        buttons.setLayout(new FlowLayout(FlowLayout.CENTER));
        buttons.add(enterButton);
        buttons.add(cancelButton);
        NetFileUtil.addGridComponent(this, buttons, 0, -1, 1, 1, 1, 10, 1.0, 1.0);
        searchField.addFocusListener(this);
    }

    /**
     * The current-thread check lets run call this at the end of a search without stopping itself;
     * called from the event thread, it stops a search that is still running. Either way the dialog
     * is hidden and the parent frame is asked to dispose of it.
     */
    protected void cancelSearch()
    {
        if (searchThread != null)
        {
            if (searchThread.isAlive() && searchThread != Thread.currentThread())
            {
                searchThread.stop();
                searchThread = null;
            }
        }
        setVisible(false);
        parentFrame.disposeSearchDialog();
    }

    final void handleKey(KeyEvent keyevent)
    {
        char c = keyevent.getKeyChar();

        // Characters 10 and 13 are line feed and carriage return, so either form of Enter starts
        // the search.
        if (c == 10 || c == 13)
            onEnterKey(keyevent);
    }

    public void run()
    {
        while (!finished)
            try
            {
                if (target instanceof VmsSession)
                {
                    vmsTarget = (VmsSession)target;
                    // A false result leaves finished false, so once the interrupt ends the wait
                    // below, the outer loop calls search again with the field's current text.
                    finished = vmsTarget.search(parentFrame,
                                                searchField.getText());

                    if (!finished)
                    {
                        boolean flag1 = true;

                        // wait until finishSearch interrupts this thread
                        while (flag1)
                            try
                            {
                                // Waits in one-second sleeps; any exception, not only the
                                // interrupt, ends the wait.
                                Thread.sleep(1000L);
                            }
                            catch (InterruptedException interruptedexception)
                            {
                                flag1 = false;
                            }
                            catch (Exception exception)
                            {
                                flag1 = false;
                            }
                    }
                    else
                    {
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        cancelSearch();
                    }
                }
                else
                {
                    if (target instanceof RemoteDirectory)
                    {
                        // finished is set before searchFiles runs, so the finally block closes the
                        // dialog even when searchFiles throws.
                        finished = true;
                        ((RemoteDirectory)target)
                                .searchFiles(parentFrame, searchField.getText());
                        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        continue;
                    }

                    // Any other target type is not supported: a warning is shown and the dialog is
                    // hidden.
                    finished = true;
                    parentFrame.showWarning((String)NetFileUtil
                                                  .messages.get("warning36"));
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    setVisible(false);
                }
            }
            catch (CodedException codedexception)
            {
                // A failed search shows the exception text as a warning and ends the loop.
                finished = true;
                parentFrame.showWarning(codedexception.toString());
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                setVisible(false);
                searchThread.stop();
            }
            finally
            {
                // Runs after every pass but closes the dialog only once finished, so a VmsSession
                // pass that has to wait keeps the dialog open.
                if (finished)
                {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    cancelSearch();
                }
            }
    }

    private void onEnterKey(KeyEvent keyevent)
    {
        startSearch();
    }

    /**
     * An empty pattern only shows a warning and refocuses the field. Otherwise the Enter button is
     * disabled, so a second click cannot start another thread while this one runs.
     */
    protected void startSearch()
    {
        if (searchField.getText().length() == 0)
        {
            parentFrame.showWarning((String)NetFileUtil
                    .messages.get("warning38"));
            searchField.requestFocus();
        }
        else
        {
            enterButton.setEnabled(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            searchThread = new Thread(this, "searchdialog");
            searchThread.start();
        }
    }

    public synchronized void showDialog()
    {
        // The 200x150 size is replaced by pack's preferred size; the dialog sits 100 pixels right
        // of and 20 pixels below the parent frame's top-left corner.
        setSize(200, 150);
        Rectangle rectangle = parentFrame.getBounds();

        setLocation(rectangle.x + 100, rectangle.y + 20);
        pack();
        shown = true;
        setVisible(true);
    }

    /**
     * Builds and shows the dialog at once; no search starts until the user submits a pattern.
     */
    SearchDialog(FileManagerFrame fileManagerFrame,
                 RemoteRegistrar remoteregistrar)
    {
        super(fileManagerFrame);
        finished = false;
        addFocusListener(this);
        setTitle((String)NetFileUtil.messages.get("searchTitle"));

        target = remoteregistrar;
        parentFrame = fileManagerFrame;
        buildLayout();
        addWindowListener(new WindowCloseAdapter(this));
        showDialog();
        searchField.requestFocus();
    }

    private void addKeyHandler(Component component)
    {
        component.addKeyListener(new TextEditorKeyListener(this));
    }

    /**
     * Called when a session search completes: it wakes the thread, which fetches the result once
     * more and closes the dialog.
     */
    public void finishSearch()
    {
        searchThread.interrupt();
    }

    public void focusLost(FocusEvent focusevent)
    {
    }

    /**
     * Focus that lands on the dialog itself is passed on to the text field.
     */
    public void focusGained(FocusEvent focusevent)
    {
        Object obj = focusevent.getSource();

        if (obj == this)
            searchField.requestFocus();

        if (obj == enterButton)
            enterButton.requestFocus();

        if (obj == cancelButton)
            cancelButton.requestFocus();
    }

    TextField searchField;
    RemoteRegistrar target;
    Thread searchThread;
    Button enterButton;
    Button cancelButton;
    FileManagerFrame parentFrame;
    boolean shown;
    /**
     * volatile because it is written by the thread that builds the dialog and by the search
     * thread.
     */
    volatile boolean finished;
    /**
     * Static, so every SearchDialog shares it; it holds the last VmsSession that was searched.
     */
    static VmsSession vmsTarget = null;
}
