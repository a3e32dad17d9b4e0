/*
 * Tests the All Stations list against RadioServer's three stations. It covers stars read from the
 * database, no network, a failed request, search, and starring and unstarring into the Favorites
 * tab. It also covers that tab's rows and empty notice, and the store footer. Each test opens the
 * main screen with openMain(null), which returns once the list has an adapter or a toast has
 * appeared.
 */
package com.fenlevio.tuneinpunjabi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.fenlevio.tuneinpunjabi.TuneinStart.starred;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class StationListTest extends AppTestBase {
	/**
	 * The stream URL of the second station, Bhangra Beats, stored under id 2.
	 */
	static final String BHANGRA = "http://radio-list.example/stream/bhangra";

	ListView list(TabRadio main) {
		return (ListView) main.findViewById(R.id.radiolistview);
	}

	@Test
	public void listShowsServerStationsWithStoredStarsAndHidesProgress() throws Exception {
		// Stored as a favourite before the list loads, so only its row should show the star.
		new DatabaseHandler(app).addStation(new StationGetterSetter("Bhangra Beats", BHANGRA, "p", "2", "true"));
		TabRadio main = TuneinStart.openMain(null);
		ListView list = list(main);
		assertEquals(Arrays.asList("Punjabi Hits FM", "Bhangra Beats", "Gurbani Radio"), names(list));
		assertFalse(starred(rows(list).get(0)));
		assertTrue(starred(rows(list).get(1)));
		assertEquals(View.GONE, main.findViewById(R.id.progressBar1).getVisibility());
		// Station pictures load after the rows, so the test waits for the first row's drawable.
		waitFor(() -> ((android.widget.ImageView) rows(list).get(0).findViewById(R.id.stationPic)).getDrawable() != null);
	}

	@Test
	public void noNetworkToasts() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the list toasts no_internet instead of loading.
		shadowOf(cm).setActiveNetworkInfo(null);
		TabRadio main = TuneinStart.openMain(null);
		assertEquals(app.getString(R.string.no_internet), toast());
		AllRadio.onScreen.editsearch.setText("pun");
		// Searching the empty list gives no rows instead of an error.
		assertEquals(0, rows(list(main)).size());
	}

	@Test
	public void failedRequestToastsError() throws Exception {
		// Stopping the server makes the request fail. finally starts it again for the tests that
		// follow.
		RadioServer.stop();
		try {
			TabRadio main = TuneinStart.openMain(null);
			assertTrue(toast(), toast().startsWith("Error:"));
			assertEquals(0, rows(list(main)).size());
		} finally {
			RadioServer.start();
		}
	}

	@Test
	public void searchFiltersByNameAndRestoresAndFilteredRowOpensItsStation() throws Exception {
		TabRadio main = TuneinStart.openMain(null);
		// Matching ignores case, so "BHAN" finds Bhangra Beats.
		AllRadio.onScreen.editsearch.setText("BHAN");
		assertEquals(Arrays.asList("Bhangra Beats"), names(list(main)));
		rows(list(main)).get(0).performClick();
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(BHANGRA, play.getStringExtra("play_url"));
		// The filtered row sends its position in the full list, 1, not its filtered position 0.
		assertEquals(1, play.getIntExtra("clicked_position", -1));
		// An empty search brings back all three stations.
		AllRadio.onScreen.editsearch.setText("");
		assertEquals(3, names(list(main)).size());
	}

	@Test
	public void starAndUnstarShowOnFavouritesTab() throws Exception {
		TabRadio main = TuneinStart.openMain(null);
		DatabaseHandler db = new DatabaseHandler(app);
		ListView favourites = (ListView) main.findViewById(R.id.radiofavoritelist);
		View noFavourites = main.findViewById(R.id.no_favorite_list);

		// Tapping row 1's star stores id 2 and reloads the Favorites list.
		rows(list(main)).get(1).findViewById(R.id.favorite_icon).performClick();
		waitFor(() -> names(favourites).equals(Arrays.asList("Bhangra Beats")));
		assertTrue(db.isFavorite("2"));
		assertEquals("Successfully added in Favorite List", toast());
		// With a favourite stored, the empty-list notice is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, noFavourites.getVisibility());

		// Rows are read again here, so the click reaches the row's current star state, which
		// removes the favourite.
		rows(list(main)).get(1).findViewById(R.id.favorite_icon).performClick();
		waitFor(() -> noFavourites.getVisibility() == View.VISIBLE);
		assertFalse(db.isFavorite("2"));
		assertEquals("Successfully deleted from Favorite List", toast());
	}

	@Test
	public void favouritesTabListsStoredStationsAndTapOpensPlayer() throws Exception {
		new DatabaseHandler(app).addStation(new StationGetterSetter("Bhangra Beats", BHANGRA, "p", "2", "true"));
		TabRadio main = TuneinStart.openMain(null);
		ActionBar bar = main.getSupportActionBar();
		// Selecting tab 1 shows FavoriteRadio's list.
		bar.selectTab(bar.getTabAt(1));
		ListView favourites = (ListView) main.findViewById(R.id.radiofavoritelist);
		assertEquals(Arrays.asList("Bhangra Beats"), names(favourites));
		rows(favourites).get(0).performClick();
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(PlayStation.class.getName(), play.getComponent().getClassName());
		assertEquals(BHANGRA, play.getStringExtra("play_url"));
	}

	@Test
	public void emptyFavouritesShowNoFavoriteList() throws Exception {
		TabRadio main = TuneinStart.openMain(null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_favorite_list).getVisibility());
		// Nothing was stored, so the notice matches an empty table.
		assertEquals(0, new DatabaseHandler(app).getStationCount());
	}

	@Test
	public void footerOpensStoreOrToastsWithoutOne() throws Exception {
		TabRadio main = TuneinStart.openMain(null);
		ListView list = list(main);
		// The footer is the adapter's last item, built here as a view and clicked.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.performClick();
		assertEquals("market://details?id=com.fenlevio.radiobollywood",
				shadowOf(app).getNextStartedActivity().getDataString());
		// With checkActivities(true), Robolectric throws when no activity handles the intent, so
		// the second click takes the toast path.
		shadowOf(app).checkActivities(true);
		footer.performClick();
		assertEquals("Need to install Google Play App Store", toast());
	}
}
