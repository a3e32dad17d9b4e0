/*
 * Base class for the app's Robolectric tests. Besides the per-test reset, it supplies the shared
 * helpers. These wait on the main looper and service intents with a failing timeout, read a list's
 * rows and station names, and open the player from a tapped row or a bare URL. They also fetch an
 * activity's options menu and read the latest toast.
 */
package com.fenlevio.tuneinpunjabi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.un4seen.bass.BASS;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import radioserver.RadioServer;

/** Starts the stand-in server and resets the app's static state, which outlives each test. */
public abstract class AppTestBase {
	Application app;

	@Before
	public void reset() throws Exception {
		// Runs before every test. failedRequestToastsError stops the server and starts it again in
		// its finally block.
		RadioServer.start();
		app = RuntimeEnvironment.getApplication();
		AjaxCallback.cancel(); // requests whose answers an earlier test's looper dropped
		// Frees the BASS audio library, so a channel opened in an earlier test is not carried into
		// this one.
		BASS.BASS_Free();
		// With no service held, runServices creates a fresh PlayStationService for this test's
		// first start intent.
		TuneinStart.service = null;
		// Static flags outlive the activity. A test that ended while playing or recording would
		// otherwise start the next one in that state.
		PlayStation.isRadioPlaying = PlayStation.isRecording = false;
		AllRadio.containor = AllRadio.containorboolean = false;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Fails with "timed out" instead of going on after TuneinStart.waitFor gives up at 10 s.
		assertTrue("timed out", TuneinStart.waitFor(condition));
	}

	static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		ListAdapter adapter = list.getAdapter();
		// Stops before the footer rows. A list with no adapter yet gives an empty result instead
		// of throwing.
		for (int i = 0; adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++)
			rows.add(adapter.getView(i, null, list));
		return rows;
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (View row : rows(list))
			names.add(((TextView) row.findViewById(R.id.stationName)).getText().toString());
		return names;
	}

	/** Taps the row and opens the player that the tap starts. */
	PlayStation openPlayer(View row) {
		// The row's listener starts the player. Robolectric only records that intent, so the
		// helper builds the activity from it.
		row.performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(PlayStation.class, intent).setup().get();
	}

	/** Opens the player on one station, as a list would. */
	PlayStation playUrl(String url) {
		// The one-item list serves as URL, picture, name and id list. The player therefore sees
		// the URL as the station name and position 0 as the only station.
		ArrayList<String> one = new ArrayList<String>(java.util.Arrays.asList(url));
		Intent intent = new Intent(app, PlayStation.class).putExtra("play_url", url).putExtra("clicked_position", 0)
				.putStringArrayListExtra("url_array", one).putStringArrayListExtra("station_pic_url", one)
				.putStringArrayListExtra("station_name", one).putStringArrayListExtra("station_id_array", one);
		return Robolectric.buildActivity(PlayStation.class, intent).setup().get();
	}

	/** The options menu as the window asks the activity for it. */
	static Menu menu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		// Going through onCreatePanelMenu, as the window does, runs the activity's menu creation
		// into a RoboMenu the test can search.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(TextView view) {
		return view.getText().toString();
	}
}
