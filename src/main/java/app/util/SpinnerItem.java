package app.util;

/**
 * One entry of a pick list: its code, its label and an optional extra value.
 */
public class SpinnerItem {
    private final String id;
    private final String text;
    private final String extra;

    public SpinnerItem(String id, String text) {
        this(id, text, "");
    }

    public SpinnerItem(String id, String text, String extra) {
        this.id = id;
        this.text = text;
        this.extra = extra;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
