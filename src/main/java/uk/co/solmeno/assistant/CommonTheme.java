/*
 * Holds public, non-final static theme IDs for alert, plain and progress dialogs, each set to a
 * dark Holo style.
 */
package uk.co.solmeno.assistant;

import android.app.AlertDialog;
import android.app.ProgressDialog;

public class CommonTheme {
	public static int AlertDialogTheme = AlertDialog.THEME_HOLO_DARK;

	public static int DialogTheme = android.R.style.Theme_Holo_Dialog;

	public static int ProgressDialogTheme = ProgressDialog.THEME_HOLO_DARK;

}
