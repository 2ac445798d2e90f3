/*
 * Empty interface; it declares no callbacks for implementers.
 */
package com.ralrofen.mobile.nc.app.web;

public interface WebAPIListener {
}
