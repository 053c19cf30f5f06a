/**
 * Measures items shown by GUI components.
 */
public interface ItemMeasurer {
    /** Return the measured size of this item */
    int measure(Object o);
}
