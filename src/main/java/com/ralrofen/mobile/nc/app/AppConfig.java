/*
 * Declares an empty package-private interface that has no methods or constants.
 */
package com.ralrofen.mobile.nc.app;

interface AppConfig {
}
