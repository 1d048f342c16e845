package unnamed;

/**
 * Told when a DatePicker is left with Save or with Cancel.
 */
public interface DatePickerListener {
    /**
     * The picker itself is passed, so one listener can serve several pickers.
     */
    void onSave(DatePicker picker);

    void onCancel(DatePicker picker);
}
