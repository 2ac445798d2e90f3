package app.util2;

/**
 * Answer of a confirmation dialog: true for the first (positive) button.
 */
public interface ConfirmListener {
    void onConfirm(boolean confirmed);
}
