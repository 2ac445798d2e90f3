/*
 * Callbacks WebSet uses for start, the result string and cancellation.
 */
package com.ralrofen.mobile.nc.app.web;

public interface WebSetListener {

	public void onResult(String action, String result);

	public void onStart(String action);

	public void onCancel();
}
