/*
 * Handles three custom broadcast actions by calling refresh and show methods on new FavoriteRadio
 * and AllRadio objects. Those methods act on the static views bound by the screens already on
 * display.
 */
package com.fenlevio.tuneinpunjabi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver {

	public MyReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// It calls equals on getAction(), so every intent received here must carry an action.
		if (intent.getAction().equals(
				"com.fenlevio.tuneinpunjabi.action.RadioStationAdded")) {
			FavoriteRadio.listrefreshbraoadcast = true;
			FavoriteRadio favoriteRadio = new FavoriteRadio(context);
			favoriteRadio.RefreshActivity();
			System.out.println("Broadcast Event :  RadioStationAdded ");
		} else if (intent
				.getAction()
				.equals("com.fenlevio.tuneinpunjabi.action.RadioStationListRefreshed")) {

			AllRadio allRadio = new AllRadio(context);
			allRadio.refreshListView(context);
		} else if (intent
				.getAction()
				.equals("com.fenlevio.tuneinpunjabi.action.showcontainor")) {
			// Both screens show their player bar, so the bar appears in both the all-stations list
			// and the favorites list.
			AllRadio allRadio = new AllRadio(context);
			allRadio.showContainor(context);
			
			FavoriteRadio favoriteRadio=new FavoriteRadio(context);
			favoriteRadio.showContainorView();

			System.out.println("Broadcast Event :  showContainor called ");
		}
	}

}
