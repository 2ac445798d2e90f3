package app.util2;

/**
 * Style resource id of the dialog window animation.
 */

public final class WindowAnimIds {
    /**
     * This is a hard-coded id; it must match the compiled animation style resource.
     */
    public static final int windowAnimStyle = 2131886398;
}
