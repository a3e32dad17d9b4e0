/*
 * Drives the player from the station list: each test opens the main screen, taps a row, and lets
 * TuneinStart.waitFor run the looper and service intents while the stream connects and buffers.
 * PlayStation's static status views and flags are read directly. A TextWatcher records every text
 * a status view passes through, so short-lived states such as connecting can be asserted
 * afterwards. Tests cover wrap-around navigation, play and pause from the player and both bars,
 * the locks while recording, volume, favourites, audio focus, and a newer station replacing one
 * still connecting.
 */
package com.fenlevio.tuneinpunjabi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.fenlevio.tuneinpunjabi.TuneinStart.starred;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppTestBase {
	/**
	 * The main screen from the last play call, kept so tests can check the player bars shown on
	 * it.
	 */
	TabRadio main;

	/**
	 * Opens the main screen with no intent, waits for its list, then taps the given row. Rows are
	 * Punjabi Hits FM, Bhangra Beats and Gurbani Radio, as StationListTest checks.
	 */
	PlayStation play(int row) throws Exception {
		main = TuneinStart.openMain(null);
		return openPlayer(rows((ListView) main.findViewById(R.id.radiolistview)).get(row));
	}

	/**
	 * Records, in order, each text set from now on; texts set earlier are not seen. Call it before
	 * the change under test.
	 */
	static List<String> record(TextView view) {
		List<String> seen = new ArrayList<String>();
		view.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {
			}

			public void onTextChanged(CharSequence s, int a, int b, int c) {
			}

			public void afterTextChanged(Editable s) {
				seen.add(s.toString());
			}
		});
		return seen;
	}

	@Test
	public void playingAStationShowsItsStatusTextsAndThePlayerBars() throws Exception {
		PlayStation player = play(0);
		// Registered just after the player opens, so the connecting and buffering texts that
		// follow are captured.
		List<String> status2 = record(PlayStation.status2);
		waitFor(() -> !text(PlayStation.status1).isEmpty());
		assertTrue(status2.toString(), status2.contains("connecting..."));
		// Buffering shows a percentage, for example "buffering... 42%"; the pattern accepts any
		// number of digits.
		assertTrue(status2.toString(), status2.stream().anyMatch(s -> s.matches("buffering\\.\\.\\. \\d+%")));
		assertEquals("Punjabi Hits FM", text(PlayStation.status2));
		assertEquals("http://radio-list.example/hits", text(PlayStation.status3));
		// The stream's title changes over time, so any of its three titles may be current when
		// read.
		assertTrue(text(PlayStation.status1), "Sohna Pind|Gidha Night|Dhol Di Awaaz".contains(text(PlayStation.status1)));
		assertEquals("Punjabi Hits FM", player.getSupportActionBar().getTitle());
		// The station picture arrives after the stream starts, so the test waits for a drawable.
		waitFor(() -> ((android.widget.ImageView) player.findViewById(R.id.image_below)).getDrawable() != null);
		// The player also shows a bar on each list tab of the main screen kept from play().
		assertEquals(View.VISIBLE, main.findViewById(R.id.play_containor).getVisibility());
		assertEquals("Punjabi Hits FM", text((TextView) main.findViewById(R.id.play_containor_station_name)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.favorite_play_containor).getVisibility());
	}

	/**
	 * The resource id the view's background was created from, for example R.drawable.play, read
	 * through its shadow.
	 */
	static int icon(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/**
	 * A click may send a start or stop intent that Robolectric only records, so runServices
	 * delivers it before the test checks any flags.
	 */
	void click(PlayStation player, int id) {
		player.findViewById(id).performClick();
		TuneinStart.runServices();
	}

	@Test
	public void oggStationShowsArtistAndTitleAndPlaylistStationPlaysItsEntry() throws Exception {
		PlayStation player = play(1);
		waitFor(() -> text(PlayStation.status1).equals("Jatinder Gill - Sohni Raat"));
		assertEquals("Bhangra Beats", text(PlayStation.status2));
		// Next moves to Gurbani Radio, a playlist station. A Kirtan title shows only once the
		// player plays the entry the playlist names.
		click(player, R.id.btn_next);
		waitFor(() -> text(PlayStation.status2).equals("Gurbani Radio"));
		waitFor(() -> text(PlayStation.status1).contains("Kirtan"));
	}

	@Test
	public void playPauseFromPlayerAndBarsTogglesChannelAndIcons() throws Exception {
		PlayStation player = play(0);
		waitFor(() -> !text(PlayStation.status1).isEmpty());
		View button = player.findViewById(R.id.button_play);
		// A pause clears isRadioPlaying and swaps the background to the play icon. The second tap
		// reverses both.
		click(player, R.id.button_play);
		assertFalse(PlayStation.isRadioPlaying);
		assertEquals(R.drawable.play, icon(button));
		click(player, R.id.button_play);
		assertTrue(PlayStation.isRadioPlaying);
		assertEquals(R.drawable.pause, icon(button));

		// Both bars drive the same playback: the All Stations bar pauses it and the Favorites bar
		// resumes it.
		main.findViewById(R.id.play_containor_play_pause_button).performClick();
		TuneinStart.runServices();
		assertFalse(PlayStation.isRadioPlaying);
		assertEquals(R.drawable.play, icon(main.findViewById(R.id.play_containor_play_pause_button)));
		main.findViewById(R.id.favorite_play_containor_paly_pause_button).performClick();
		TuneinStart.runServices();
		assertTrue(PlayStation.isRadioPlaying);
	}

	@Test
	public void nextAndPreviousWrapAtBothEnds() throws Exception {
		PlayStation player = play(0);
		waitFor(() -> text(PlayStation.status2).equals("Punjabi Hits FM"));
		// Previous from position 0 wraps to the last of the three stations, index 2.
		click(player, R.id.btn_previous);
		assertEquals(2, PlayStation.position);
		assertEquals("Gurbani Radio", player.getSupportActionBar().getTitle());
		waitFor(() -> text(PlayStation.status2).equals("Gurbani Radio"));
		// Next from index 2 wraps back to 0, and a further next steps on to 1.
		click(player, R.id.btn_next);
		assertEquals(0, PlayStation.position);
		waitFor(() -> text(PlayStation.status2).equals("Punjabi Hits FM"));
		click(player, R.id.btn_next);
		assertEquals(1, PlayStation.position);
		assertEquals("Bhangra Beats", PlayStation.station_name);
		waitFor(() -> text(PlayStation.status2).equals("Bhangra Beats"));
	}

	@Test
	public void navigationAndPauseAreRefusedWhileRecording() throws Exception {
		PlayStation player = play(0);
		// Recording starts only once a station plays, so the test waits for isRadioPlaying first.
		waitFor(() -> PlayStation.isRadioPlaying);
		shadowOf(player).clickMenuItem(R.id.recording_actionbar);
		assertTrue(PlayStation.isRecording);
		click(player, R.id.btn_next);
		assertEquals("Please Stop Recording to go next.", toast());
		click(player, R.id.btn_previous);
		assertEquals("Please Stop Recording to go previous", toast());
		click(player, R.id.button_play);
		assertEquals("Please Stop Recording to pause this station.", toast());
		// None of the three refused clicks changed the station or stopped playback.
		assertEquals(0, PlayStation.position);
		assertTrue(PlayStation.isRadioPlaying);
	}

	@Test
	public void volumeSeekBarSetsMusicVolume() throws Exception {
		PlayStation player = play(0);
		((android.widget.SeekBar) player.findViewById(R.id.volume_seekBar)).setProgress(3);
		android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
		assertEquals(3, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
	}

	@Test
	public void favouriteFromPlayerStoresItAndBothListsReload() throws Exception {
		PlayStation player = play(0);
		// The favourite action shows for a station not yet stored.
		assertTrue(menu(player).findItem(R.id.fav_actionbar).isVisible());
		assertTrue(shadowOf(player).clickMenuItem(R.id.fav_actionbar));
		DatabaseHandler db = new DatabaseHandler(app);
		// The player stores the favourite under the station's id, "1" for the first row.
		waitFor(() -> db.isFavorite("1"));
		ListView all = (ListView) main.findViewById(R.id.radiolistview);
		waitFor(() -> starred(rows(all).get(0)));
		// The reload rebuilds the list without duplicating stations: still 3 rows and 3 entries in
		// AllRadio.radioList.
		assertEquals(3, rows(all).size());
		assertEquals(3, AllRadio.radioList.size());
		assertEquals(java.util.Arrays.asList("Punjabi Hits FM"), names((ListView) main.findViewById(R.id.radiofavoritelist)));
		assertEquals("Successfully All Station List View Refreshed", toast());

		// After the reload a tap still passes the full station lists, with Gurbani Radio at index
		// 2.
		rows(all).get(2).performClick();
		assertEquals("Gurbani Radio", shadowOf(app).getNextStartedActivity().getStringArrayListExtra("station_name").get(2));
		PlayStation again = openPlayer(rows(all).get(0));
		// For a station already stored, the favourite item is left out of the menu.
		assertNull(menu(again).findItem(R.id.fav_actionbar));
	}

	@Test
	public void upClosesThePlayer() throws Exception {
		PlayStation player = play(0);
		shadowOf(player).clickMenuItem(android.R.id.home);
		assertTrue(player.isFinishing());
	}

	@Test
	public void playerBarReopensThePlayingStationWithoutRestartingIt() throws Exception {
		play(1);
		waitFor(() -> text(PlayStation.status2).equals("Bhangra Beats"));
		// Tapping the bar reopens the player at the playing station's position, 1.
		main.findViewById(R.id.play_containor).performClick();
		Intent reopen = shadowOf(app).getNextStartedActivity();
		assertEquals(1, reopen.getIntExtra("clicked_position", -1));
		org.robolectric.Robolectric.buildActivity(PlayStation.class, reopen).setup();
		// Reopening from the bar sends no start intent to the service, so the stream is not
		// started again.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(com.un4seen.bass.BASS.BASS_Start());
		assertTrue(PlayStation.isRadioPlaying);
	}

	@Test
	public void streamThatEndsOrCannotBeOpenedShowsNotPlaying() throws Exception {
		// A stream that ends: its name shows first, then "not playing".
		playUrl("http://radio-list.example/stream/hits?repeat=1");
		List<String> status2 = record(PlayStation.status2);
		waitFor(() -> text(PlayStation.status2).equals("not playing"));
		assertTrue(status2.toString(), status2.contains("Punjabi Hits FM"));

		// A URL with no stream behind it shows connecting, then "not playing".
		playUrl("http://radio-list.example/no-such-stream");
		List<String> failed = record(PlayStation.status2);
		waitFor(() -> text(PlayStation.status2).equals("not playing"));
		assertTrue(failed.toString(), failed.contains("connecting..."));
	}

	@Test
	public void aStreamThatOpensWhileTheMainThreadIsBusyStillPlays() throws Exception {
		playUrl("http://radio-list.example/stream/hits");
		// Starts the service by hand instead of through waitFor, so the start command runs without
		// idling the main looper.
		TuneinStart.service = org.robolectric.Robolectric.setupService(PlayStationService.class);
		TuneinStart.service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		Thread.sleep(500); // the stream opens before the main thread runs what the start posted
		waitFor(() -> text(PlayStation.status2).equals("Punjabi Hits FM"));
	}

	@Test
	public void aNewerStationSupersedesOneStillConnecting() throws Exception {
		play(0);
		List<String> first = record(PlayStation.status2);
		waitFor(() -> first.contains("connecting..."));
		// Opens row 1 while row 0 is still connecting. Row 0's late connection must not overwrite
		// the newer station's texts.
		openPlayer(rows((ListView) main.findViewById(R.id.radiolistview)).get(1));
		waitFor(() -> text(PlayStation.status1).equals("Jatinder Gill - Sohni Raat"));
		// Runs one more second of looper and service time, so any late result from the first
		// station would land before the checks.
		long settled = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > settled);
		assertEquals("Bhangra Beats", text(PlayStation.status2));
		assertEquals("http://radio-list.example/bhangra", text(PlayStation.status3));
		assertEquals("Jatinder Gill - Sohni Raat", text(PlayStation.status1));
	}

	@Test
	public void audioFocusLossPausesDuckLowersVolumeAndGainRestoresIt() throws Exception {
		play(0);
		waitFor(() -> !text(PlayStation.status1).isEmpty());
		android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
		// The listener given in the last focus request, called directly in place of the system.
		android.media.AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		// BASS here keeps its output level in a private static field, read by reflection to check
		// duck and restore.
		java.lang.reflect.Field volume = com.un4seen.bass.BASS.class.getDeclaredField("volume");
		volume.setAccessible(true);

		Object request = shadowOf(audio).getLastAudioFocusRequest();
		focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(PlayStation.isRadioPlaying);
		// The pause for a transient loss makes no new focus request, so focus stays with the other
		// app.
		assertSame("the pause leaves focus to the other app", request, shadowOf(audio).getLastAudioFocusRequest());
		focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(PlayStation.isRadioPlaying);
		assertEquals(1.0f, volume.getFloat(null), 0f);
		// A duck lowers the level to PlayStationService.DUCK_VOLUME but keeps playing; the next
		// gain sets it back to 1.0.
		focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(PlayStationService.DUCK_VOLUME, volume.getFloat(null), 0f);
		assertTrue(PlayStation.isRadioPlaying);
		focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(PlayStation.isRadioPlaying);
		assertEquals(1.0f, volume.getFloat(null), 0f);
	}

	@Test
	public void afterASearchTheFavouriteItemAndPlayerBarKeepThePlayingStation() throws Exception {
		main = TuneinStart.openMain(null);
		// The search leaves Bhangra Beats as row 0. Filtered position 0 must still map to that
		// station, which is stored under id "2".
		AllRadio.onScreen.editsearch.setText("bhangra");
		PlayStation player = openPlayer(rows((ListView) main.findViewById(R.id.radiolistview)).get(0));
		waitFor(() -> text(PlayStation.status2).equals("Bhangra Beats"));
		shadowOf(player).clickMenuItem(R.id.fav_actionbar);
		waitFor(() -> new DatabaseHandler(app).isFavorite("2"));
		assertEquals("Bhangra Beats", new DatabaseHandler(app).getStation(2).getStationName());
		waitFor(() -> rows((ListView) main.findViewById(R.id.radiolistview)).stream().anyMatch(TuneinStart::starred)); // the reload

		// The new search hides the playing station from the list. The bar must still reopen
		// Bhangra's URL, not the filtered row at its old position.
		AllRadio.onScreen.editsearch.setText("gurbani");
		main.findViewById(R.id.play_containor).performClick();
		assertEquals("http://radio-list.example/stream/bhangra", shadowOf(app).getNextStartedActivity().getStringExtra("play_url"));
	}
}
