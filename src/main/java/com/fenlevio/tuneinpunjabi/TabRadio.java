/*
 * Builds the main screen from three list fragments and binds each to an action-bar tab through the
 * tab's tag. onCreate adds and hides all fragments in one transaction, then creates the tabs. The
 * tab callbacks then show or hide the tagged fragment within the transaction the action bar passes
 * in.
 */
package com.fenlevio.tuneinpunjabi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * The main screen: the three lists as action-bar tabs. All three fragments stay added and are
 * shown or hidden, so MyReceiver's broadcasts reach every list's views.
 */
public class TabRadio extends SherlockFragmentActivity implements ActionBar.TabListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Array order sets tab order, and titles must match the fragments index by index.
		Fragment[] tabs = { new AllRadio(this), new FavoriteRadio(this), new MyRecording(this) };
		String[] titles = { "All Stations", "Favorites", "My Recordings" };

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Each fragment starts hidden. Adding the first tab in tab mode selects it, and that shows
		// its fragment.
		for (Fragment tab : tabs)
			ft.add(android.R.id.content, tab).hide(tab);
		// Committed before any tab exists, so the adds run before the show queued by the first
		// tab's selection.
		ft.commit();

		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (int i = 0; i < tabs.length; i++)
			bar.addTab(bar.newTab().setText(titles[i]).setTag(tabs[i]).setTabListener(this));
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// The tag is the fragment set in onCreate. The action bar commits ft after this returns.
		ft.show((Fragment) tab.getTag());
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		ft.hide((Fragment) tab.getTag());
	}

	/**
	 * Reselecting needs no change, because the fragment is already shown.
	 */
	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}
}
