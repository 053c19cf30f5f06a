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
  public void onAdded (GridEvent evt);
  public void onRemoved (GridEvent evt);
  public void onMoved (GridEvent evt);
  public void onUpdated (GridEvent evt);
  public void onSelected (GridEvent evt);
  public void onDeselected (GridEvent evt);
  public void onOpened (GridEvent evt);
  public void onClosed (GridEvent evt);
  public void onRefreshed (GridEvent evt);
  public void onError (GridEvent evt);
}
