import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class SpreadGridTest {

    static class Recorder implements FolderListener {
        Vector calls = new Vector();
        public void cellClicked(GridEvent e) { calls.addElement("clicked"); }
        public void cellDoubleClicked(GridEvent e) { calls.addElement("double " + e.getRow()); }
        public void cellSelected(GridEvent e) { calls.addElement("selected"); }
        public void editingStarted(GridEvent e) { }
        public void editingStopped(GridEvent e) { }
        public void editingCanceled(GridEvent e) { }
        public void rowResized(GridEvent e) { }
        public void columnResized(GridEvent e) { calls.addElement("resized " + e.getCol()); }
        public void columnHeaderClicked(GridEvent e) { calls.addElement("header " + e.getCol()); }
        public void selectionChanged(GridEvent e) { calls.addElement("changed"); }
    }

    static SpreadGrid grid(String... column1) {
        SpreadGrid g = new SpreadGrid(column1.length, 2);
        g.setModel(new DefaultGridModel(column1.length, 2), false);
        for (int r = 1; r <= column1.length; r++) g.setCellObject(1, r, column1[r - 1], false);
        return g;
    }

    static String column1(SpreadGrid g) {
        String s = "";
        for (int r = 1; r <= g.getRowCount(); r++) s += g.cellObject(1, r);
        return s;
    }

    @Test
    void sortsRowsOnAColumnBothWays() {
        SpreadGrid g = grid("d", "b", "e", "a", "c");
        g.setSortColumn(1, false, 1);
        assertEquals("abcde", column1(g));
        g.setSortColumn(1, false, -1);
        assertEquals("edcba", column1(g));
    }

    @Test
    void columnWidthsAddUpOverSpansSharingARun() {
        SpreadGrid g = grid("a");
        g.setColumnWidths("50,50", false, false);
        assertEquals(50, g.columnWidth(2));
        assertEquals(100, g.widthOfColumns(1, 2));
        g.setColumnWidths("30,70", false, false);
        assertEquals(100, g.widthOfColumns(1, 2));
        assertEquals(70, g.widthOfColumns(2, 1));
    }

    @Test
    void selectionAndClickEventsReachTheListenerByName() {
        SpreadGrid g = grid("a", "b", "c");
        Recorder r = new Recorder();
        g.addListener(r);
        g.selectRow(2, false);
        assertEquals(2, g.firstFullRow());
        g.handleDoubleClick(new MouseEvent(g, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false), 1, 2);
        assertEquals("[changed, double 2]", r.calls.toString());
    }
}
