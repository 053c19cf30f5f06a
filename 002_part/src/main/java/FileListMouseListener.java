/*
 * Mouse handler for a file list. It enables or disables the frame's file buttons according to how
 * many items are selected, and opens the clicked entry on a double-click.
 */
import java.awt.List;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class FileListMouseListener extends MouseAdapter {

  FileManagerFrame controller;
  List list;


  FileListMouseListener(FileManagerFrame frame) {
    controller = frame;
  }


  public void mouseClicked(MouseEvent e) {
    // A NullPointerException anywhere in this block, such as from getEntry yielding null, ends the
    // click with no further action.
    try {
    list = (List)e.getSource();
    String entryName = list.getSelectedItem();
    // Several selected items enable the file buttons but not Open, and the handler returns here.
    if (list.getSelectedItems().length>1) {
      controller.enableFileButtons();
      controller.disableOpenButton();
      return;
    }
    if (entryName != null) {
      controller.enableAllFileButtons();
      // A double-click opens the entry through the open dialog, then disables the file buttons
      // again.
      if (e.getClickCount() == 2) {
        RemoteFile ve = controller.getEntry(entryName);
        if (ve.fileName.length() == 0) {
          System.out.println("no entry in fileTable for " + entryName);
        }
        else {
          controller.showOpenDialog(ve, "open");
        }
        controller.disableFileButtons();
      }
    }
    else {
      controller.disableFileButtons();
    }
    }catch(NullPointerException nullError){}
   
  }

}
