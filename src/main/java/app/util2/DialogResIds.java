/*
 * Holds fixed layout resource ids; DialogHelper inflates dialogLayout.
 */
package app.util2;

/**
 * Layout resource ids.
 */

public final class DialogResIds {
    public static final int dialogLayout = 2131558546;
    public static final int layoutAlt = 2131558549;
    public static final int layoutWide = 2131558556;
}
