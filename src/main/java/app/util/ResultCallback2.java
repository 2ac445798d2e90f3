package app.util;

/**
 * Receives the item chosen from a pick list (a SpinnerItem), or null when the choice is cleared.
 */
public interface ResultCallback2 {
    void accept(Object item);
}
