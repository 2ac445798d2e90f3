package listeners;

/**
 * Answer of PickerDateActivity: the date picked (yyyy/MM/dd) for the picker mode, or a cancel.
 */
public interface DatePickListener {
    void onDatePicked(boolean picked, String date, int pickerMode);

    void onCancel();
}
