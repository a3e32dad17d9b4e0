/*
 * Shows the favorite stations read from DatabaseHandler as a list, plus a bar for the current
 * station with a play/pause button. onCreateView binds the bar views and loads every stored
 * station. onActivityCreated then copies each station's name, picture URL, stream URL and id into
 * four parallel lists, which the MyFavoriteStation adapter reads by position. RefreshActivity
 * reloads the stations and redraws through drawListView. The views, the database and the adapter
 * are held in static fields, so another FavoriteRadio instance, such as one made by a broadcast
 * receiver, acts on the views bound by the instance that built the layout.
 */
package com.fenlevio.tuneinpunjabi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.un4seen.bass.BASS;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "ValidFragment", "NewApi" })
public class FavoriteRadio extends SherlockFragment {

	static Button containor_seperator;
	static RelativeLayout fav_containor_play;
	static ImageView fav_containor_imageview;
	static TextView fav_containor_textview;
	static ImageButton fav_containor_play_pause;

	RelativeLayout nofavorite;
	static boolean listrefreshbraoadcast = false;

	static ListView lv;
	// It is set in onCreateView; initializeVariables reads it through getAllStations.
	static DatabaseHandler db;
	List<StationGetterSetter> station;
	// These are parallel lists: index i in each one describes the same station, and the adapter's
	// row count is the size of stationName.
	List<String> stationName, stationPicUrl, stationUrl,stationId;
	MyFavoriteStation adapter;
	static MyFavoriteStation adapter_new;
	View v;
	AQuery aq;

	Context context;

	// It keeps the context for use by drawListView, showContainorView and the adapter.
	public FavoriteRadio(Context mTx) {
		context = mTx;
	}

	static View layoutview;

	@Override
	public void onResume() {
		super.onResume();
		try {
			// The icon is only updated when BASS_Start returns true. It shows pause while
			// PlayStation reports playback and play otherwise. Errors are swallowed, for example
			// when the static button has not been bound yet.
			if (BASS.BASS_Start()) {
				if (PlayStation.isRadioPlaying) {
					fav_containor_play_pause
							.setBackgroundResource(R.drawable.pause);
				} else {
					fav_containor_play_pause
							.setBackgroundResource(R.drawable.play);
				}
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		station = new ArrayList<StationGetterSetter>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.myfavorite, null);
		lv = (ListView) v.findViewById(R.id.radiofavoritelist);
		db = new DatabaseHandler(getActivity());
		intializeContainor(v);
		// This must run after intializeContainor, because it sets visibility on the bar views that
		// intializeContainor binds.
		initializeVariables(v, getActivity());
		layoutview = v;
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			AdView adView = (AdView) getActivity().findViewById(R.id.my_favorite_add);

			AdRequest adRequest = new AdRequest();

			if (adView != null) {
				adView.loadAd(adRequest);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The lists were created empty by initializeVariables, so appending here fills them
			// once for each station.
			if (station.size() != 0) {
				nofavorite.setVisibility(View.INVISIBLE);
				for (int i = 0; i < station.size(); i++) {
					stationName.add(station.get(i).getStationName());
					stationPicUrl.add(station.get(i).getStationPictureUrl());
					stationUrl.add(station.get(i).getStationUrl());
					stationId.add(station.get(i).getStationID());
				}

				adapter = new MyFavoriteStation(getActivity());
				adapter_new=adapter;
				aq.id(lv).adapter(adapter_new);
			}
		} catch (Exception e) {
			System.out.println("Draw list view not called successfully");
			e.printStackTrace();
		}
	}

	// It depends on layoutview, db and lv, which an earlier onCreateView sets. Each step has its
	// own catch, so a failure to reload still lets the redraw be attempted.
	public void RefreshActivity() {
		try {
			initializeVariables(layoutview, getActivity());
		} catch (Exception e) {
			System.out.println("Error : variable was not intialized");
			e.printStackTrace();
		}
		try {
			drawListView(context);
		} catch (Exception e) {
			System.out.println("Error : database or list adapter error");
		}
	}

	public void showContainorView() {
		try {
			containor_seperator.setVisibility(View.VISIBLE);
			fav_containor_play.setVisibility(View.VISIBLE);
			fav_containor_imageview.setVisibility(View.VISIBLE);
			fav_containor_textview.setVisibility(View.VISIBLE);
			fav_containor_play_pause.setVisibility(View.VISIBLE);
			AQuery aq = new AQuery(context);
			// The image and name come from the station PlayStation holds. The button shows pause
			// because the bar is shown for a playing station.
			aq.id(fav_containor_imageview)
					.image(PlayStation.station_image_url);
			aq.id(fav_containor_textview)
					.text(PlayStation.station_name);
			fav_containor_play_pause.setBackgroundResource(R.drawable.pause);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void intializeContainor(View v) {
		containor_seperator = (Button) v.findViewById(R.id.player_seperator);
		fav_containor_play = (RelativeLayout) v
				.findViewById(R.id.favorite_play_containor);
		fav_containor_imageview = (ImageView) v
				.findViewById(R.id.favorite_play_containor_image);
		fav_containor_textview = (TextView) v
				.findViewById(R.id.favorite_play_containor_station_name);
		fav_containor_play_pause = (ImageButton) v
				.findViewById(R.id.favorite_play_containor_paly_pause_button);

		// AllRadio.containor decides whether the player bar starts visible or removed from the
		// layout.
		if (AllRadio.containor) {
			containor_seperator.setVisibility(View.VISIBLE);
			fav_containor_play.setVisibility(View.VISIBLE);
			fav_containor_imageview.setVisibility(View.VISIBLE);
			fav_containor_textview.setVisibility(View.VISIBLE);
			fav_containor_play_pause.setVisibility(View.VISIBLE);
		} else {
			try {
				containor_seperator.setVisibility(View.GONE);
				fav_containor_play.setVisibility(View.GONE);
				fav_containor_imageview.setVisibility(View.GONE);
				fav_containor_textview.setVisibility(View.GONE);
				fav_containor_play_pause.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
		// Registering a listener makes the bar clickable, so taps on it go to this listener, which
		// does nothing.
		fav_containor_play.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		fav_containor_play_pause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The icon is flipped to the opposite of PlayStation.isRadioPlaying, then the
					// PLAY action is sent to a service in this app's own package.
					if (BASS.BASS_Start()) {

						if (PlayStation.isRadioPlaying) {
							fav_containor_play_pause
									.setBackgroundResource(R.drawable.play);
						} else {
							fav_containor_play_pause
									.setBackgroundResource(R.drawable.pause);
						}
						Intent i = new Intent(
								"com.fenlevio.tuneinpunjabi.action.PLAY").setPackage(getActivity().getPackageName());
						getActivity().startService(i);
					}
				} catch (Exception e) {

				}

			}
		});

	}

	public void initializeVariables(View v, FragmentActivity fragmentActivity) {

		if (AllRadio.containor) {
			containor_seperator.setVisibility(View.VISIBLE);
			fav_containor_play.setVisibility(View.VISIBLE);
		} else {
			containor_seperator.setVisibility(View.GONE);
			fav_containor_play.setVisibility(View.GONE);
		}

		aq = new AQuery(fragmentActivity);
		stationName = new ArrayList<String>();
		stationPicUrl = new ArrayList<String>();
		stationUrl = new ArrayList<String>();
		stationId = new ArrayList<String>();
		// The station list and the four parallel lists are replaced each time this runs, so a
		// redraw starts from empty lists and does not repeat entries.
		station = new ArrayList<StationGetterSetter>();
		nofavorite = (RelativeLayout) v.findViewById(R.id.no_favorite_list);
		Log.d("Reading: ", "Reading all Database..");

		if (station != null) {
			station = db.getAllStations();
		} else {
			System.out.println("variable station was null ");
		}

	}

	public void drawListView(Context listContext) {
		// With no favorites the list is hidden and the no_favorite_list layout is shown in its
		// place.
		if (station.size() != 0) {
			lv.setVisibility(View.VISIBLE);
			nofavorite.setVisibility(View.INVISIBLE);

			for (int i = 0; i < station.size(); i++) {
				stationName.add(station.get(i).getStationName());
				stationPicUrl.add(station.get(i).getStationPictureUrl());
				stationUrl.add(station.get(i).getStationUrl());
				stationId.add(station.get(i).getStationID());
			}

			// A fresh adapter is bound on each redraw, and it reads the lists rebuilt above.
			MyFavoriteStation adapter = new MyFavoriteStation(listContext);
			System.out.println("Station have some size and its size was : "
					+ station.size());
			aq.id(lv).adapter(adapter);
		} else {
			System.out.println("Station Size was zero");
			lv.setCameraDistance(3f);
			lv.setVisibility(View.INVISIBLE);
			nofavorite.setVisibility(View.VISIBLE);
		}

	}

	public class MyFavoriteStation extends BaseAdapter {

		LayoutInflater mInflater;
		Context context;
		private class ViewHolder {
			TextView radioText;
			ImageView radioImage, favorite;
		}

		public MyFavoriteStation(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;

		}

		@Override
		public int getCount() {
			// getItem and getItemId return fixed values, so rows are only identified by position
			// in the parallel lists.
			return stationName.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// A recycled row reuses the views cached in its tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {

				convertView = mInflater
						.inflate(R.layout.myfavorite_row, null);
				holder = new ViewHolder();
				holder.radioImage = (ImageView) convertView
						.findViewById(R.id.stationPic);
				holder.radioText = (TextView) convertView
						.findViewById(R.id.stationName);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The text is set through the fragment's AQuery, while the image goes through an
			// AQuery bound to this row.
			aq.id(holder.radioText)
					.text(stationName.get(position));
			AQuery aq = new AQuery(convertView);
			aq.id(holder.radioImage)
					.image(stationPicUrl.get(position));

			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent favplayintent = new Intent(context,
							PlayStation.class);
					// FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an
					// Activity.
					favplayintent
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					favplayintent.putExtra("play_url",
							stationUrl.get(position));
					favplayintent.putExtra("clicked_position", position);
					// The whole lists and the clicked position go to the player. The ArrayList
					// casts hold because initializeVariables creates each list as an ArrayList.
					favplayintent.putExtra("station_name",
							(ArrayList<String>) stationName);
					favplayintent.putStringArrayListExtra("url_array",
							(ArrayList<String>) stationUrl);
					favplayintent.putStringArrayListExtra(
							"station_pic_url",
							(ArrayList<String>) stationPicUrl);
					favplayintent.putStringArrayListExtra("station_id_array", (ArrayList<String>) stationId);
					context.startActivity(favplayintent);

				}
			});

			return convertView;
		}

	}

}
