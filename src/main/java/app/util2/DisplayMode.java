/*
 * Five status modes; ordinals follow declaration order, starting with success.
 */
package app.util2;

/**
 * Status modes.
 */
public enum DisplayMode {
    success,
    hold,
    failed,
    confirm,
    none;
}
