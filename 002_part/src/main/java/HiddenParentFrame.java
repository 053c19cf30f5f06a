import java.awt.Frame;

// Invisible owner frame for a warning dialog.
public class HiddenParentFrame extends Frame {
        /**
         * Hidden and zero-sized; it only serves as owner of the WarningDialog created during
         * construction.
         */
        HiddenParentFrame(String s){
                setVisible(false);
                setSize(0, 0);
                // Intialize the Dialog upon construction
                new WarningDialog(this, s, true);
        }
}
