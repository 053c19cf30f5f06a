import java.util.EventListener;

/** Interface FolderListener includes various call-backs that may be implemented
 * to respond to state changes in a Folder.  All parameters are added to a
 * single GridEvent object passed to these callbacks, for simplicity of the
 * interface.  All states must be implemented.  To ignore what happens in any
 * one of these call-backs, simply implement an empty method with that name.
 */
public interface FolderListener extends EventListener {
  /**
   * Each callback receives one GridEvent carrying all its parameters. Empty bodies ignore an
   * event.
   */
  public void cellClicked (GridEvent evt);
  public void cellDoubleClicked (GridEvent evt);
  public void cellSelected (GridEvent evt);
  public void editingStarted (GridEvent evt);
  public void editingStopped (GridEvent evt);
  public void editingCanceled (GridEvent evt);
  public void rowResized (GridEvent evt);
  public void columnResized (GridEvent evt);
  public void columnHeaderClicked (GridEvent evt);
  public void selectionChanged (GridEvent evt);
}
