package adapters;

/**
 * One item of a deposit notice's breakdown (REMMRECITEMOP): chosen or not, its amount and notes.
 */
public class RemittanceItem {
    private boolean checked;
    private String id;
    private String name;
    private String amount;
    private String notes;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // null until an amount is typed
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
