package com.ralrofen.mobile.nc.app;

/**
 * Answer of ClientPassActivity: the new password of a sub-user, or a cancel.
 */
interface ClientPassCallback {
    void onPassResult(boolean status, String pass);
}
