/*
 * Holds two fixed view resource ids as int constants.
 */
package app.util2;

/**
 * Resource ids.
 */

public final class ViewResIds {
    public static final int primaryId = 2131820642;
    public static final int secondaryId = 2131820838;
}
