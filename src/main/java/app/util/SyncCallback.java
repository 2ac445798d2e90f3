/*
 * Callback through which ParamSynchronizer reports whether a sync run succeeded.
 */
package app.util;

interface SyncCallback {
    void onFinished(boolean success);
}
