/*
 * Tests recording from the player and the My Recordings tab. A recording grows a temporary
 * tuneinpunjabi.mp3 in external storage. Stopping it leaves a single timestamped file in the
 * TuneinPunjabi folder and sends a media-scanner broadcast. A recording started on one stream
 * carries on into the next. For the tab, files are given durations through Robolectric's
 * metadata-retriever and media-player shadows, so no real audio is decoded.
 */
package com.fenlevio.tuneinpunjabi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends AppTestBase {

	/**
	 * Taps a row of the given screen's station list and opens the player that the tap starts.
	 */
	PlayStation play(TabRadio main, int row) {
		return openPlayer(rows((ListView) main.findViewById(R.id.radiolistview)).get(row));
	}

	@Test
	public void recordingSavesTheStreamBytesToADatedFile() throws Exception {
		PlayStation player = play(TuneinStart.openMain(null), 0);
		// Before any stream plays, the record item only toasts and leaves isRecording false.
		shadowOf(player).clickMenuItem(R.id.recording_actionbar);
		assertEquals("Please Play any Station to Record.", toast());
		assertFalse(PlayStation.isRecording);

		waitFor(() -> !text(PlayStation.status1).isEmpty());
		shadowOf(player).clickMenuItem(R.id.recording_actionbar);
		assertTrue(PlayStation.isRecording);
		assertEquals(View.VISIBLE, player.findViewById(R.id.recordingText).getVisibility());
		File temp = new File(Environment.getExternalStorageDirectory(), "tuneinpunjabi.mp3");
		// Waits until more than three 8192-byte blocks, 24,576 bytes, are in the temporary file.
		waitFor(() -> temp.length() > 3 * 8192);

		shadowOf(player).clickMenuItem(R.id.recording_actionbar);
		assertFalse(PlayStation.isRecording);
		// Stopping leaves no temporary file; its bytes are now in the single saved file.
		assertFalse(temp.exists());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "TuneinPunjabi").listFiles();
		assertEquals(1, saved.length);
		// The pattern matches Commons.getTodaysDate's yyyy-MM-dd_HH-mm-ss followed by .mp3.
		assertTrue(saved[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.mp3"));
		assertTrue(saved[0].length() > 3 * 8192);
		assertEquals("Successfully Saved to Fenlevio/TuneinPunjabi/", toast());
		// The saved file is announced with a media-scanner broadcast whose data is the file's URI.
		Intent scan = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
		assertEquals(Uri.fromFile(saved[0]), scan.getData());
	}

	@Test
	public void aRecordingGoesOnIntoTheNextStationAfterAStreamEnds() throws Exception {
		PlayStation player = playUrl("http://radio-list.example/stream/hits?repeat=3");
		// Delivers the start intent, so the stream plays before recording is asked for.
		TuneinStart.runServices();
		shadowOf(player).clickMenuItem(R.id.recording_actionbar);
		assertTrue(PlayStation.isRecording);
		waitFor(() -> text(PlayStation.status2).equals("not playing"));
		File temp = new File(Environment.getExternalStorageDirectory(), "tuneinpunjabi.mp3");
		// The file size when the first stream ended. Growth after the next station opens shows the
		// same recording goes on.
		long ended = temp.length();
		assertTrue(ended > 0);

		playUrl("http://radio-list.example/stream/hits");
		waitFor(() -> temp.length() > ended);
	}

	/**
	 * Writes a 3-byte file to the recordings folder with the given modified time. It registers the
	 * duration with both shadows, so the list can read it and the media player can play it.
	 */
	static File recording(String name, long modified, String duration) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "TuneinPunjabi");
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		file.setLastModified(modified);
		// The duration is milliseconds as a string, for example "125000" for 2:05.
		ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(Integer.parseInt(duration), 0));
		return file;
	}

	@Test
	public void recordingsTabListsNewestFirstWithDurationsAndPlaysThemPausingTheRadio() throws Exception {
		recording("older.mp3", 1000000000L, "125000");
		recording("newer.mp3", 2000000000L, "600000");
		// Written directly instead of through recording(), so neither shadow knows it. It has the
		// oldest modified time, so it lists last.
		File broken = new File(Environment.getExternalStorageDirectory(), "TuneinPunjabi/broken.mp3");
		Files.write(broken.toPath(), new byte[] { 1 }); // no duration can be read from it
		broken.setLastModified(1000L);
		TabRadio main = TuneinStart.openMain(null);
		play(main, 0);
		waitFor(() -> PlayStation.isRadioPlaying);
		ActionBar bar = main.getSupportActionBar();
		// Selecting the third tab shows MyRecording's list.
		bar.selectTab(bar.getTabAt(2));
		List<View> rows = rows((ListView) main.findViewById(R.id.listview_recording));
		assertEquals("newer.mp3", text((TextView) rows.get(0).findViewById(R.id.recording_name)));
		// 600000 ms, ten minutes, is expected as "010:00", and 125000 ms as "02:05".
		assertEquals("010:00", text((TextView) rows.get(0).findViewById(R.id.recording_size)));
		assertEquals("older.mp3", text((TextView) rows.get(1).findViewById(R.id.recording_name)));
		assertEquals("02:05", text((TextView) rows.get(1).findViewById(R.id.recording_size)));
		assertEquals("", text((TextView) rows.get(2).findViewById(R.id.recording_size)));

		View button = rows.get(1).findViewById(R.id.recording_play_pause);
		button.performClick();
		// Playing a recording pauses the radio through the service, so runServices must deliver
		// that intent.
		TuneinStart.runServices();
		assertFalse(PlayStation.isRadioPlaying);
		assertTrue(MyRecording.mediaPlayer.isPlaying());
		assertEquals(R.drawable.pause, shadowOf(((android.widget.ImageView) button).getDrawable()).getCreatedFromResId());
		// A second tap stops playback and clears MyRecording.mediaPlayer.
		button.performClick();
		assertNull(MyRecording.mediaPlayer);

		button.performClick();
		MediaPlayer playing = MyRecording.mediaPlayer;
		assertTrue(playing.isPlaying());
		main = TuneinStart.openMain(null); // the screen made again, as after a rotation
		play(main, 1);
		// A player opened from the new screen stops the recording left playing from the old one:
		// the static is cleared and the old MediaPlayer reaches END, the released state.
		assertNull(MyRecording.mediaPlayer);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
	}
}
