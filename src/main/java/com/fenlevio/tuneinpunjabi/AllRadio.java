/*
 * Shows a searchable list of radio stations downloaded as JSON, with a bar at the bottom for the
 * station that is playing, and starts PlayStation when a row or the bar is tapped. onCreateView
 * finds the views, fills the static bar fields and creates empty parallel lists. onActivityCreated
 * then fetches the list: each entry is appended to the Station_* lists, wrapped in a
 * StationGetterSetter for the static radioList, and indexed by URL in map. The search box narrows
 * radioList in place, while intents carry the full lists. The favourite icon saves or removes a
 * station through background database tasks that broadcast the change.
 */
package com.fenlevio.tuneinpunjabi;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.un4seen.bass.BASS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class AllRadio extends SherlockFragment {

	ListView lv;
	/**
	 * Static, so the adapter's rows use it for their text; each onCreateView replaces it with one
	 * bound to the current activity.
	 */
	static AQuery aq;
	String url = null;
	EditText editsearch;
	AllRadioStationAdapter adapter;

	/**
	 * Rows actually shown: filter narrows it in place, so a row position here need not match an
	 * index in the Station_* lists.
	 */
	static ArrayList<StationGetterSetter> radioList = new ArrayList<StationGetterSetter>();

	/**
	 * Parallel lists: index i in each list belongs to the same station, in JSON order;
	 * intializeVariable replaces them with empty lists.
	 */
	List<String> Station_Name;
	List<String> Station_Id;
	List<String> Station_Url;
	List<String> Station_Photo;
	List<String> isfavorite;
	boolean isFav = false;
	DatabaseHandler db;
	/**
	 * Row position read later by MakeFavorite or MakeUnFavorite in the background; it is set just
	 * before the task starts.
	 */
	int favpos;
	static View containorView;
	/**
	 * Station URL to its index in the Station_* lists; with a duplicate URL the later index
	 * overwrites the earlier one.
	 */
	HashMap<String, Integer> map;

	/** The instance on screen, which a receiver-made instance hands its reload to. */
	static AllRadio onScreen;

	/**
	 * When true, intializeVariable shows the playing bar, otherwise it hides it; containorboolean
	 * is set when the bar is tapped.
	 */
	static boolean containor = false;
	static boolean containorboolean = false;

	/**
	 * Static bar views, shared by all instances and replaced by each initializeContainor.
	 */
	static RelativeLayout play_containor;
	static ImageView play_containor_imageview;
	static Button play_containor_seperator;
	static ImageView play_containor_play_pause;
	static TextView play_containor_textview;

	/**
	 * The context argument is ignored; views and state are set up only when onCreateView runs.
	 */
	public AllRadio(Context context) {

	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// The bar is refreshed from PlayStation's static fields only when BASS_Start reports
			// success.
			if (BASS.BASS_Start()) {
				try {
					System.out.println("Clicked position : " + PlayStation.position);
					System.out.println("Picture Url : " + PlayStation.station_image_url);
					aq.id(play_containor_imageview).image(PlayStation.station_image_url);
					aq.id(play_containor_textview).text(PlayStation.station_name);
					play_containor_play_pause.setBackgroundResource(R.drawable.pause);
					System.out.println("Clicked position inside if block : " + PlayStation.position);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.topradio, null);
		// Both statics point at the newest view and instance, so refreshListView on another
		// instance reaches this one.
		containorView = v;
		onScreen = this;

		aq = new AQuery(getActivity());
		db = new DatabaseHandler(getActivity());

		lv = (ListView) v.findViewById(R.id.radiolistview);

		// Footer row opening a Play Store listing; if no app can handle the market URI, the catch
		// shows a toast.
		View view = inflater.inflate(R.layout.nepal_footer_view, null);
		lv.addFooterView(view);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent rate = new Intent(Intent.ACTION_VIEW);
					rate.setData(Uri.parse("market://details?id=com.fenlevio.radiobollywood"));
					startActivity(rate);
				} catch (Exception e) {
					Toast.makeText(getActivity(), "Need to install Google Play App Store", Toast.LENGTH_LONG).show();
				}
			}
		});

		// Order matters: intializeVariable sets the visibility of the bar views that
		// initializeContainor looks up, and its showing branch has no try.
		initializeContainor(containorView);
		intializeVariable(getActivity());
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called, which is where the search box is wired.
		setHasOptionsMenu(true);
		try {
			AdView adView = (AdView) getActivity().findViewById(R.id.top_station_add);
			AdRequest adRequest = new AdRequest();
			if (adView != null)
				adView.loadAd(adRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after onCreateView created the empty lists that the fetch appends to.
		drawlistView(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.all_radio_search, menu);

		// The search field is the menu item's action view; textWatcher filters the adapter after
		// each edit.
		editsearch = (EditText) menu.findItem(R.id.menu_search).getActionView();
		editsearch.addTextChangedListener(textWatcher);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reports every item as handled.
		return true;
	}

	// check is internet available or not
	private boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// False both when there is no active network and when it is not yet connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * An instance built through the constructor has no views, so it forwards to the instance on
	 * screen. The on-screen instance clears its lists before refetching, because drawlistView
	 * appends and reads back with get(i) from index 0.
	 */
	public void refreshListView(Context context) {
		if (onScreen != null && onScreen != this) {
			onScreen.refreshListView(context);
			return;
		}
		intializeVariable(context);
		drawlistView(context);

	}

	/**
	 * Each step has its own try, so a missing view in one step does not skip the icon and name
	 * updates.
	 */
	public void showContainor(Context context) {
		try {
			play_containor_seperator.setVisibility(View.VISIBLE);
			play_containor.setVisibility(View.VISIBLE);
			play_containor_imageview.setVisibility(View.VISIBLE);
			play_containor_play_pause.setVisibility(View.VISIBLE);
			play_containor_textview.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The pause icon means the stream is playing, and the play icon means it is stopped.
			if (PlayStation.isRadioPlaying)
				play_containor_play_pause.setBackgroundResource(R.drawable.pause);
			else
				play_containor_play_pause.setBackgroundResource(R.drawable.play);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			System.out.println("Clicked position : " + PlayStation.position);
			System.out.println("Picture Url : " + PlayStation.station_image_url);
			if (PlayStation.isRadioPlaying) {
				aq.id(play_containor_imageview).image(PlayStation.station_image_url);
				aq.id(play_containor_textview).text(PlayStation.station_name);
				System.out.println("Clicked position inside if block : " + PlayStation.position);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks the bar views up in v and wires its two click handlers.
	 */
	public void initializeContainor(View v) {
		play_containor_seperator = (Button) v.findViewById(R.id.player_seperator);
		play_containor = (RelativeLayout) v.findViewById(R.id.play_containor);
		play_containor_imageview = (ImageView) v.findViewById(R.id.play_containor_image);
		play_containor_textview = (TextView) v.findViewById(R.id.play_containor_station_name);
		play_containor_play_pause = (ImageView) v.findViewById(R.id.play_containor_play_pause_button);

		play_containor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				containorboolean = true;
				Intent intent = new Intent(getActivity(), PlayStation.class);
				// PlayStation.position indexes the full lists, not radioList, which a search narrows.
				intent.putExtra("play_url", Station_Url.get(PlayStation.position));
				intent.putExtra("clicked_position", PlayStation.position);
				// These casts hold because intializeVariable creates each list as an ArrayList.
				intent.putStringArrayListExtra("url_array", (ArrayList<String>) Station_Url);
				intent.putStringArrayListExtra("station_id_array", (ArrayList<String>) Station_Id);
				intent.putStringArrayListExtra("station_pic_url", (ArrayList<String>) Station_Photo);
				intent.putStringArrayListExtra("station_name", (ArrayList<String>) Station_Name);
				getActivity().startActivity(intent);
			}
		});

		// Both branches send the same PLAY action, limited to this app's package, so the service
		// decides between playing and pausing; only the icon differs.
		play_containor_play_pause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (PlayStation.isRadioPlaying) {
						play_containor_play_pause.setBackgroundResource(R.drawable.play);
						System.out.println("player pause");
						Intent i = new Intent("com.fenlevio.tuneinpunjabi.action.PLAY").setPackage(getActivity().getPackageName());
						getActivity().startService(i);
					} else {
						play_containor_play_pause.setBackgroundResource(R.drawable.pause);
						System.out.println("player play");
						Intent i = new Intent("com.fenlevio.tuneinpunjabi.action.PLAY").setPackage(getActivity().getPackageName());
						getActivity().startService(i);
					}
				} catch (Exception e) {
					System.out.println("Error : Error on play pause icon change on show containor.");
				}

			}
		});
	}

	/**
	 * Shows or hides the bar from containor, then starts fresh, empty station lists and map.
	 */
	public void intializeVariable(Context context) {

		if (containor) {
			play_containor_seperator.setVisibility(View.VISIBLE);
			play_containor.setVisibility(View.VISIBLE);
			play_containor_imageview.setVisibility(View.VISIBLE);
			play_containor_play_pause.setVisibility(View.VISIBLE);
			play_containor_textview.setVisibility(View.VISIBLE);

		} else {
			try {
				play_containor_seperator.setVisibility(View.GONE);
				play_containor.setVisibility(View.GONE);
				play_containor_imageview.setVisibility(View.GONE);
				play_containor_play_pause.setVisibility(View.GONE);
				play_containor_textview.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Station_Id = new ArrayList<String>();
		Station_Name = new ArrayList<String>();
		Station_Url = new ArrayList<String>();
		Station_Photo = new ArrayList<String>();
		isfavorite = new ArrayList<String>();
		map = new HashMap<String, Integer>();
	}

	public void drawlistView(Context context) {
		// With no connection only a toast is shown, and the lists stay as they were.
		if (isNetworkAvailable(context)) {
			url = "http://radio-list.example/json/music/punjabisongs_radiolist.json";

			// AQuery shows progressBar1 while the request runs.
			aq.progress(R.id.progressBar1).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(String url, JSONObject object, AjaxStatus status) {
					super.callback(url, object, status);

					// A null object means the request or the parse failed, and the status code and
					// message are shown.
					if (object != null) {

						try {
							if (object != null) {

								// Expects
								// {"radio":{"radiolist":[{"id","stationname","radiourl","photo"}...]}}.
								// A missing key throws JSONException, which is caught below before
								// the adapter is set, and entries added before it remain.
								JSONArray jarray = object.getJSONObject("radio").getJSONArray("radiolist");
								// Only radioList is cleared here; the Station_* lists rely on
								// intializeVariable having reset them.
								radioList.clear();
								for (int i = 0; i < jarray.length(); i++) {
									JSONObject c = jarray.getJSONObject(i);

									String id = c.getString("id");
									Station_Id.add(id);
									System.out.println("Radio id : " + id);

									String station_name = c.getString("stationname");
									Station_Name.add(station_name);
									System.out.println("Radio Station Name : " + station_name);

									String radio_url = c.getString("radiourl");
									Station_Url.add(radio_url);
									System.out.println("Radio Url : " + radio_url);

									String station_photo = c.getString("photo");
									Station_Photo.add(station_photo);
									System.out.println("Station pic url : " + station_photo);

									// Station_Id.get(i) is the id just added only while the lists
									// started empty.
									if (db.isFavorite(Station_Id.get(i))) {
										isfavorite.add("true");
										System.out.println("Value comming is true");
									} else {
										isfavorite.add("false");
										System.out.println("Value comming is false");
									}

									StationGetterSetter rSetterGetter = new StationGetterSetter(Station_Name.get(i), Station_Url.get(i), Station_Photo.get(i),
											Station_Id.get(i), isfavorite.get(i));

									radioList.add(rSetterGetter);

									// make hashmap with key as url and value as
									// index
									map.put(Station_Url.get(i), i);
								}
							}

							// A new adapter takes its own snapshot of the freshly built radioList.
							adapter = new AllRadioStationAdapter(getActivity());
							aq.id(R.id.radiolistview).adapter(adapter);

						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else {

						Toast.makeText(aq.getContext(), "Error:" + status.getCode() + status.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			});
		} else {
			Toast.makeText(getActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Draws the rows from the static radioList and keeps a private snapshot taken at construction,
	 * which filtering reads from.
	 */
	public class AllRadioStationAdapter extends BaseAdapter {

		Context context;
		LayoutInflater mInflater;
		private ArrayList<StationGetterSetter> arraylist;
		String searchtext;

		public AllRadioStationAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
			this.arraylist = new ArrayList<StationGetterSetter>();
			this.arraylist.addAll(radioList);
		}

		@Override
		public int getCount() {
			// The count comes from the shared list, so filter results show after
			// notifyDataSetChanged.
			return radioList.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows read radioList directly; no item lookup or stable ids are provided.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * The match uses the parameter rather than the lowercased field, so callers pass lowercase
		 * text, as textWatcher does. Empty text restores the whole snapshot. "fm" matches "Punjabi
		 * FM", because each name is lowercased before the substring check.
		 */
		public void filter(String searchtext) {
			this.searchtext = searchtext.toLowerCase(Locale.getDefault());
			radioList.clear();
			if (searchtext.length() == 0 || searchtext == null) {
				radioList.addAll(arraylist);
			} else {
				for (StationGetterSetter wp : arraylist) {

					if (wp.getStationName().toLowerCase(Locale.getDefault()).contains(searchtext)) {
						radioList.add(wp);
					}
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// A recycled row reuses the holder stored in its tag instead of searching its views
			// again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.radio_row, null);
				holder = new ViewHolder();
				holder.radioImage = (ImageView) convertView.findViewById(R.id.stationPic);
				holder.radioText = (TextView) convertView.findViewById(R.id.stationName);
				holder.favorite = (ImageView) convertView.findViewById(R.id.favorite_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String stationName = radioList.get(position).getStationName();

			System.out.println("Station Name inside Ajax Callback : " + stationName);
			AllRadio.aq.id(holder.radioText).text(stationName);

			AQuery aq = new AQuery(convertView);
			String stationPic = radioList.get(position).getStationPictureUrl();
			System.out.println("Station Pic Url inside Ajax Callback : " + stationPic);

			// The two flags enable AQuery's memory and file caches for the station image.
			aq.id(holder.radioImage).image(stationPic, true, true);

			if (radioList.get(position).getisfav() == "false") {
				holder.favorite.setImageResource(R.drawable.unfavorite);
			} else {
				holder.favorite.setImageResource(R.drawable.favorite);
			}
			// Toggles the flag in radioList, swaps the icon found as child 3 of the row's
			// RelativeLayout parent, then starts the database task. It relies on the row layout
			// having that shape.
			holder.favorite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (radioList.get(position).getisfav() == "false") {
						RelativeLayout rl = (RelativeLayout) v.getParent();
						ImageView b = (ImageView) rl.getChildAt(3);
						// Read later in doInBackground, so it must still point at this row when
						// the task runs.
						favpos = position;
						radioList.get(position).setisfav("true");
						b.setImageResource(R.drawable.favorite);
						new MakeFavorite().execute();
					} else {
						RelativeLayout rl = (RelativeLayout) v.getParent();
						ImageView b = (ImageView) rl.getChildAt(3);
						favpos = position;
						radioList.get(position).setisfav("false");
						b.setImageResource(R.drawable.unfavorite);
						new MakeUnFavorite().execute();
					}

				}
			});

			// play_url comes from the visible row, while clicked_position is mapped to the full
			// lists that go with it. If the search leaves the station at full index 5 as row 0,
			// map returns 5.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent playintent = new Intent(getActivity(), PlayStation.class);
					playintent.putExtra("play_url", radioList.get(position).getStationUrl());
					playintent.putExtra("clicked_position", map.get(radioList.get(position).getStationUrl()));
					playintent.putStringArrayListExtra("url_array", (ArrayList<String>) Station_Url);
					playintent.putStringArrayListExtra("station_id_array", (ArrayList<String>) Station_Id);
					playintent.putStringArrayListExtra("station_pic_url", (ArrayList<String>) Station_Photo);
					playintent.putStringArrayListExtra("station_name", (ArrayList<String>) Station_Name);
					startActivity(playintent);

				}
			});

			return convertView;
		}

	}

	static class ViewHolder {
		TextView radioText;
		ImageView radioImage;
		ImageView favorite;
	}

	/**
	 * Shows a wait dialog that cannot be cancelled, inserts radioList[favpos] with its own
	 * DatabaseHandler off the main thread, then dismisses the dialog, broadcasts and shows a
	 * toast.
	 */
	public class MakeFavorite extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Wait...");
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			DatabaseHandler db = new DatabaseHandler(getActivity());
			Log.d("Insert: ", "Inserting ..");
			db.addStation(radioList.get(favpos));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			// Adding and deleting send the same action, so listeners reload on either change.
			Intent broadcastIntent = new Intent("com.fenlevio.tuneinpunjabi.action.RadioStationAdded");
			getActivity().sendBroadcast(broadcastIntent);
			Toast.makeText(getActivity(), "Successfully added in Favorite List", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same flow as MakeFavorite, except that it deletes the station at favpos.
	 */
	public class MakeUnFavorite extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Wait...");
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			DatabaseHandler db = new DatabaseHandler(getActivity());
			Log.d("Insert: ", "Inserting ..");
			db.deleteStationId(radioList.get(favpos));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			Intent broadcastIntent = new Intent("com.fenlevio.tuneinpunjabi.action.RadioStationAdded");
			getActivity().sendBroadcast(broadcastIntent);
			Toast.makeText(getActivity(), "Successfully deleted from Favorite List", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shared by both tasks; each onPreExecute replaces it with a new dialog.
	 */
	private ProgressDialog pDialog;
	/**
	 * Reads the field's whole text rather than s, lowercases it, and filters only once a fetch has
	 * created the adapter.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {

			String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
			if (adapter != null)
				adapter.filter(text);

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

	};
}
