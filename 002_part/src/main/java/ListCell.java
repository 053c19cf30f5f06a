import java.awt.FontMetrics;
import java.awt.Point;

/**
 * A cell of a text widget's line list, as the widgets measure it: its height in pixels, the
 * place of its cursor within it and its font metrics.
 */
abstract class ListCell {
    /**
     * Null until set. TextLine sets it with setFontMetrics, and its measuring needs it.
     */
    FontMetrics metrics;

    /**
     * Pixel height of the whole cell.
     */
    abstract int getLineHeight();

    abstract Point getOrigin();

    FontMetrics getMetrics() {
        return metrics;
    }
}
