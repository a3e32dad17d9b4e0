/*
 * Plays one radio station picked from a list handed over in the launching Intent, and lets the
 * user step to the next or previous station with wraparound, set the music-stream volume, pause or
 * resume, mark the station as a favorite and record. Playback runs in a service: each switch frees
 * BASS, stops PlayStationService and starts it again with a URL action whose data is the station
 * Uri. The four parallel lists from the Intent, the counter/position cursor and the static
 * current-station fields must be set in onCreate before any button handler runs. Recording blocks
 * every playback control until it is stopped, and stopping it copies the recorded file into a
 * dated file.
 */
package com.fenlevio.tuneinpunjabi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.un4seen.bass.BASS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PlayStation extends SherlockActivity {

	/**
	 * Assigned in onCreate; being static, they can be reached from other classes without a
	 * reference to this activity.
	 */
	static TextView status1;
	static TextView status2;
	static TextView status3;

	/**
	 * While true, the play/pause, next and previous handlers only show a toast; Recording toggles
	 * it.
	 */
	static boolean isRecording = false;
	/**
	 * Not assigned in this class; play/pause reads it to pick the new icon, and Recording refuses
	 * to start unless it is true.
	 */
	static boolean isRadioPlaying = false;
	static boolean isPlaying = false;
	/**
	 * Index into the station lists of the station now shown; every switch sets it together with
	 * counter.
	 */
	static int position;
	/**
	 * Refreshed from the lists at each switch and at startup, so they always mirror the station at
	 * position.
	 */
	static String station_image_url;
	static String station_name;

	ImageButton play_pause; // play_pause button
	ImageButton next, previous; // next previous button

	private ProgressDialog pDialog;
	SeekBar volume_controller;

	ImageView stationBanner;
	/**
	 * Cursor used by next and previous; it ends each switch equal to position.
	 */
	int counter = 0;
	Context context = PlayStation.this;
	// All station information Array
	List<String> stationName, stationUrl, stationPicUrl, Station_Id;

	private AudioManager audioManager = null;
	DatabaseHandler db;

	int clicked_station_position;
	List<String> isfavorite;

	String clicked_station_url;
	ActionBar bar;

	TextView blinkingText;
	/**
	 * Loop flag for blinkRecordingText, which keeps scheduling itself while this is true; cleared
	 * on stop and in onDestroy.
	 */
	boolean blinking = false;

	/**
	 * Set when recording stops; copyDirectory reads it again to delete the recorded file after the
	 * copy.
	 */
	String sourceDir;
	AQuery aq;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playstation);

		// When the flag is false, the BASS stream is freed here and a new one is started at the
		// end of onCreate; when true, nothing is freed and no URL is sent.
		if (!AllRadio.containorboolean) {
			BASS.BASS_Free();
		}

		blinkingText = (TextView) findViewById(R.id.recordingText);

		blinkingText.setVisibility(View.INVISIBLE);

		try {
			AdView adView = (AdView) findViewById(R.id.playstation_add);
			AdRequest request = new AdRequest();
			if (adView != null) {
				adView.loadAd(request);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Not cancelable; MakeFavorite shows it while the row is written and dismisses it in
		// onPostExecute.
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("Wait...");
		pDialog.setIndeterminate(true);
		pDialog.setCancelable(false);

		// INITIALIZE ALL AQUERY OBJECT ...
		aq = new AQuery(this);

		try {
			stationUrl.clear();
			stationPicUrl.clear();
			stationName.clear();
			Station_Id.clear();
		} catch (Exception e) {
		}

		// GETTING CLICK STATION URL ...
		clicked_station_url = getIntent().getStringExtra("play_url");

		// GETTING CLICKED STATION POSITION
		clicked_station_position = getIntent().getIntExtra("clicked_position", 0);

		// GETTING ALL STATION INFO
		stationUrl = getIntent().getStringArrayListExtra("url_array");
		// Together with stationUrl, these lists are parallel: one index gives a station's stream
		// url, picture url, name and id, so every index used below must be valid in all four.
		stationPicUrl = getIntent().getStringArrayListExtra("station_pic_url");
		stationName = getIntent().getStringArrayListExtra("station_name");
		Station_Id = getIntent().getStringArrayListExtra("station_id_array");
		// Both cursors start at the tapped station; for example, a clicked_position of 3 sets
		// counter and position to 3.
		counter = clicked_station_position;
		position = clicked_station_position;
		isfavorite = new ArrayList<String>();

		// FINDING particular BUTTON ...
		play_pause = (ImageButton) findViewById(R.id.button_play); // pause_
																	// resume
		next = (ImageButton) findViewById(R.id.btn_next); // next
		previous = (ImageButton) findViewById(R.id.btn_previous); // previous

		stationBanner = (ImageView) findViewById(R.id.image_below); // station
																	// image

		aq.id(stationBanner).image(stationPicUrl
				.get(clicked_station_position));
		// FINDING Volume Controller SEEKBAR ...
		volume_controller = (SeekBar) findViewById(R.id.volume_seekBar);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The bar's range equals the stream's maximum, so each progress step maps to exactly one
		// volume step.
		volume_controller.setMax(audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volume_controller.setProgress(audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC));

		// All Textview of PlayStation_page ...
		status1 = (TextView) findViewById(R.id.status1); // status_text
		status2 = (TextView) findViewById(R.id.status2); // status_text
		status3 = (TextView) findViewById(R.id.status3); // status_text

		// ActionBar
		bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowTitleEnabled(true);
		// The platform title view is looked up by name and may not exist, so the styling runs only
		// for a positive id and a non-null view.
		int actionBarTitleId = Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");
		TextView title = (TextView) findViewById(actionBarTitleId);
		if (actionBarTitleId > 0 && title != null) {
			title.setTextColor(Color.WHITE);
			title.setTextSize(20);
		}

		bar.setTitle(stationName.get(position));
		bar.show();

		volume_controller
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// A flags value of 0 changes the volume without showing the system volume
						// panel or playing a sound.
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
								progress, 0);
					}
				});

		// Set Button For Playing the Radio ..

		play_pause.setBackgroundResource(R.drawable.pause);
		// The icon is chosen from isRadioPlaying as it stood before the tap; the same PLAY action
		// is sent either way.
		play_pause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isRecording) {
					Toast.makeText(PlayStation.this,
							"Please Stop Recording to pause this station.",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						if (isRadioPlaying) {

							play_pause.setBackgroundResource(R.drawable.play);
							v.refreshDrawableState();

						} else {

							play_pause.setBackgroundResource(R.drawable.pause);
							// On Play ...
							v.refreshDrawableState();

						}
						// setPackage keeps this action intent inside the app's own package.
						Intent i = new Intent("com.fenlevio.tuneinpunjabi.action.PLAY").setPackage(getPackageName());
						startService(i);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		// next Button ..
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isRecording) {
					Toast.makeText(PlayStation.this,
							"Please Stop Recording to go next.",
							Toast.LENGTH_SHORT).show();
				} else {

					// Advances while another station follows; with 5 stations, counter 2 moves to
					// 3, while counter 4 takes the else branch and wraps to 0.
					if (counter < stationUrl.size() - 1) {
						// Freeing BASS and stopping the service before the new URL is sent ends
						// the old stream before the next one starts.
						BASS.BASS_Free();

						Intent service_intent = new Intent(
								PlayStation.this,
								PlayStationService.class);
						stopService(service_intent);

						try {

							Intent i = new Intent("com.fenlevio.tuneinpunjabi.action.URL").setPackage(getPackageName());
							Uri stationUri = Uri.parse(stationUrl
									.get(counter + 1));
							i.setData(stationUri);
							startService(i);
							System.out.println("Service Started Successfully .");

							aq.id(stationBanner).image(stationPicUrl
									.get(counter + 1));
							position = counter + 1;
							station_image_url = stationPicUrl.get(position);
							station_name = stationName.get(position);
							bar.setTitle(stationName.get(position));

						} catch (Exception e) {

							System.out
									.println("Service does not Started Successfully .");
							e.printStackTrace();

						}
						// Runs after the try, so counter advances even when starting the service
						// threw.
						counter++;

					} else {

						// Wraps to the first station, then plays it the same way as the forward
						// branch.
						counter = 0;
						BASS.BASS_Free();

						Intent service_intent = new Intent(
								PlayStation.this,
								PlayStationService.class);
						stopService(service_intent);

						try {

							Intent i = new Intent("com.fenlevio.tuneinpunjabi.action.URL").setPackage(getPackageName());
							Uri stationUri = Uri.parse(stationUrl.get(counter));
							i.setData(stationUri);
							startService(i);
							System.out.println("Service Started Successfully .");

							aq.id(stationBanner).image(stationPicUrl
									.get(counter));
							position = counter;
							station_image_url = stationPicUrl.get(position);
							station_name = stationName.get(position);
							bar.setTitle(stationName.get(position));

						} catch (Exception e) {

							System.out
									.println("Service does not Started Successfully .");
							e.printStackTrace();

						}

					}
				}
			}
		});

		// Previous Button ..
		previous.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isRecording) {
					Toast.makeText(PlayStation.this,
							"Please Stop Recording to go previous",
							Toast.LENGTH_SHORT).show();
				} else {

					// Mirror of next: with counter 3 it plays index 2; at 0 it takes the else
					// branch.
					if (counter > 0) {
						BASS.BASS_Free();

						Intent service_intent = new Intent(
								PlayStation.this,
								PlayStationService.class);
						stopService(service_intent);

						// ALL FOR BUTTONS ....
						aq.id(stationBanner).image(stationPicUrl
								.get(counter - 1));
						// ALL NETWORK CONFIGURATION FOR MEDIA PLAYER ...
						System.out.println("Next Station Url : "
								+ stationUrl.get(counter - 1));
						Intent i = new Intent("com.fenlevio.tuneinpunjabi.action.URL").setPackage(getPackageName());
						Uri stationUri = Uri.parse(stationUrl
								.get(counter - 1));
						i.setData(stationUri);
						startService(i);

						position = counter - 1;
						System.out.println("Service Started Successfully .");

						station_image_url = stationPicUrl.get(position);
						station_name = stationName.get(position);

						bar.setTitle(stationName.get(position));
						// Done last, after position has already been set to the new index.
						counter--;

					} else {

						// Wraps backward: with 5 stations, counter 0 becomes 4, the last index.
						counter = stationUrl.size() - 1;
						BASS.BASS_Free();

						Intent service_intent = new Intent(
								PlayStation.this,
								PlayStationService.class);
						stopService(service_intent);

						// ALL FOR BUTTONS ....
						aq.id(stationBanner).image(stationPicUrl
								.get(counter));
						// ALL NETWORK CONFIGURATION FOR MEDIA PLAYER ...
						System.out.println("Next Station Url : "
								+ stationUrl.get(counter));
						Intent i = new Intent("com.fenlevio.tuneinpunjabi.action.URL").setPackage(getPackageName());
						Uri stationUri = Uri.parse(stationUrl
								.get(counter));
						i.setData(stationUri);
						startService(i);

						position = counter;
						System.out.println("Service Started Successfully .");

						station_image_url = stationPicUrl.get(position);
						station_name = stationName.get(position);

						bar.setTitle(stationName.get(position));

					}
				}
			}
		});

		// When set, no URL is sent, keeping whatever plays now; the flag is reset so the next
		// creation of this screen starts playback.
		if (AllRadio.containorboolean) {
			AllRadio.containorboolean = false;
		} else {

			try {

				Intent i = new Intent("com.fenlevio.tuneinpunjabi.action.URL").setPackage(getPackageName());
				Uri stationUri = Uri.parse(clicked_station_url);
				i.setData(stationUri);

				startService(i);
				System.out.println("Service Started Successfully .");

				// position still equals clicked_station_position at this point, so these describe
				// the tapped station.
				station_image_url = stationPicUrl.get(position);
				station_name = stationName.get(position);
				MyRecording mrecording = new MyRecording(context);
				mrecording.PauseMediaPlayer();

			} catch (Exception e) {
				System.out.println("Service does not Started Successfully .");
				e.printStackTrace();
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.favorite_actionbar, menu);

		// The favorite item is removed when the tapped station's id is already stored as a
		// favorite; the lookup uses clicked_station_position, not position.
		try {
			db = new DatabaseHandler(this);
			String station_id = Station_Id.get(clicked_station_position);
			boolean isfav = db.isFavorite(station_id);
			if (isfav) {
				menu.removeItem(R.id.fav_actionbar);
			}
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.fav_actionbar:
			// The item is hidden and disabled at once, so a single tap adds the station only once.
			item.setEnabled(false);
			item.setVisible(false);
			dofavorite();
			break;

		case R.id.recording_actionbar:
			Recording(item);

			break;
		}
		return true;
	}

	// APPLY FAVORITE ON SELECTED STATION WHICH IS CURRENTLY PLAYING
	private void dofavorite() {
		new MakeFavorite().execute();

	}

	// DO RECORDING WHILE PLAYING
	private void Recording(MenuItem item) {

		// The first call while playing starts recording; the next call stops it and moves the
		// file.
		if (isRadioPlaying) {

			if (!isRecording) {
				isRecording = true;
				item.setIcon(R.drawable.recording);
				blinkingText.setVisibility(View.VISIBLE);
				blinking = true;
				blinkRecordingText();

			} else { // ON STOP RECORDING ...

				isRecording = false;
				blinking = false;
				blinkingText.setVisibility(View.INVISIBLE);
				item.setIcon(R.drawable.rcrd_deactive);

				// The recorded file is read from a fixed name at the external storage root; the
				// copy gets a name built from Commons.getTodaysDate() inside a TuneinPunjabi
				// folder.
				sourceDir = Environment.getExternalStorageDirectory()
						+ File.separator + "tuneinpunjabi.mp3";

				String destinationDir = Environment.getExternalStorageDirectory()
						+ File.separator + "TuneinPunjabi" + File.separator
						+ Commons.getTodaysDate() + ".mp3";

				File sourcefile = new File(sourceDir);
				File destination = new File(destinationDir);

				try {
					// For a plain file this copies the bytes, deletes sourceDir and asks the media
					// scanner to index the copy.
					copyDirectory(sourcefile, destination);
				} catch (IOException e) {
					e.printStackTrace();
					System.out
							.println("Error : error on moving recorded file");
				}

			}
		} else {
			Toast.makeText(this, "Please Play any Station to Record.",
					Toast.LENGTH_SHORT).show();
		}
	}

	// MAKE BLINKING REC TEXT WHILE PLAYING ...
	private void blinkRecordingText() {

		// The Handler is bound to the calling UI thread; the worker thread sleeps and then posts
		// the toggle back, so views only change on the UI thread.
		final Handler handler = new Handler();
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				int timeToBlink = 1000; // in ms
				try {
					Thread.sleep(timeToBlink);
				} catch (Exception e) {
				}

				handler.post(new Runnable() {

					@Override
					public void run() {
						if (blinkingText.getVisibility() == View.VISIBLE) {
							blinkingText.setVisibility(View.INVISIBLE);
						} else {
							blinkingText.setVisibility(View.VISIBLE);
						}

						// Each tick starts a fresh thread, so the text flips about every 1000 ms;
						// once blinking is false it is left hidden.
						if (blinking) {
							blinkRecordingText();
						} else {
							blinkingText.setVisibility(View.INVISIBLE);
						}

					}
				});

			}
		};

		new Thread(runnable).start();

	}

	// MAKE CURRENT POSITION STATION AS FAVORITE STATION AND STORE PERMANENTLY
	public class MakeFavorite extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				pDialog.show();
			} catch (Exception e) {
				System.out
						.println("Error : Showing Dialog while making favorite");
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Opened inside the background task rather than reusing the db field; the row is
			// stored with the favorite value "true".
			DatabaseHandler db = new DatabaseHandler(PlayStation.this);
			Log.d("Insert: ", "Inserting ..");
			// position indexes this screen's station lists; AllRadio.radioList holds only the rows
			// a search left, so the station is taken from these lists.
			db.addStation(new StationGetterSetter(stationName.get(position), stationUrl.get(position),
					stationPicUrl.get(position), Station_Id.get(position), "true"));

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, so the dialog is dismissed and both broadcasts
			// are sent after the insert has finished.
			pDialog.dismiss();

			Intent intent = new Intent(
					"com.fenlevio.tuneinpunjabi.action.RadioStationAdded");
			sendBroadcast(intent);
			Toast.makeText(PlayStation.this,
					"Successfully added in Favorite List", Toast.LENGTH_SHORT)
					.show();

			Intent intent1 = new Intent(
					"com.fenlevio.tuneinpunjabi.action.RadioStationListRefreshed");
			sendBroadcast(intent1);
			Toast.makeText(PlayStation.this,
					"Successfully All Station List View Refreshed",
					Toast.LENGTH_SHORT).show();

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A tick still pending sees the cleared flag, hides the text and does not reschedule.
		blinking = false;

	}

	/**
	 * Copies a file, or a directory tree by recursing into each child, to targetLocation.
	 */
	public void copyDirectory(File sourceLocation, File targetLocation)
			throws IOException {

		// The target directory is created only if absent, and then each child is copied to the
		// same name under it.
		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]), new File(
						targetLocation, children[i]));
			}
		} else {

			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = new FileOutputStream(targetLocation);

			// Copy the bits from input stream to output stream
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte chunks; the loop ends when read returns -1 at end of stream.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();

			// DELETING RECORDING FILE ...
			File f = new File(sourceDir);
			f.delete();

			// The scan broadcast lets the media store index the new file so it appears in media
			// apps.
			Intent imageFileScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(targetLocation));
			sendBroadcast(imageFileScanIntent);

			Toast.makeText(this,
					"Successfully Saved to Fenlevio/TuneinPunjabi/",
					Toast.LENGTH_LONG).show();

		}
	}
}
