/**
 * Callback for code that passes an int index to handleIndex.
 */
interface ValueListener {
    void handleIndex(int index);
}
