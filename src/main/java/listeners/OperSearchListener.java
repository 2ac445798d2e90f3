package listeners;

/**
 * Answer of PickerOperActivity: the operation-log filter chosen, or a cancel.
 */
public interface OperSearchListener {
    void onSearch(boolean valid, String serviceNo, String transaction, String status, String kind, String user, String userName);

    void onCancel();
}
