package listeners;

/**
 * Answer of PickerActivity: the report filter chosen, or a cancel.
 */
public interface SearchListener {
    void onSearch(boolean valid, String startDate, String serviceNo, String transaction, String status, String endDate, String kind);

    void onCancel();
}
