package com.fenlevio.tuneinpunjabi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Commons {

	/** Date and time to the second, so each stopped recording gets a file of its own. */
	public static String getTodaysDate() {
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
	}
}
