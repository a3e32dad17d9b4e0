/*
 * Lists the audio files in a "TuneinPunjabi" folder on external storage, newest first, with each
 * file's name and a minutes:seconds duration, and plays them one at a time through a single static
 * MediaPlayer. displayListView rebuilds the parallel lists recordinName, filelength and recordplay
 * from the sorted file array and attaches a new adapter. Each row's play/pause button adds its
 * position to clicked_pos and advances counter, so the previous click is read at counter-1 and
 * that row is reset before the new one starts or stops. PauseMediaPlayer lets callers stop
 * playback and reset the last clicked row.
 */
package com.fenlevio.tuneinpunjabi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@SuppressLint({"ValidFragment", "NewApi"})
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class MyRecording extends SherlockFragment {
	// Static, so every instance shares it; the click handlers and PauseMediaPlayer use it to find
	// on-screen row views by position.
	static ListView lv;
	// Sorted newest first; index i here matches index i in recordinName, filelength and
	// recordplay.
	File[] list;
	MyRecordingAdapter adapter;
	AQuery aq;
	List<String> recordinName;
	// Playing flag per row; getView picks the pause or play icon from it.
	List<Boolean> recordplay;
	// Grows by one entry per button click, in click order, and displayListView does not clear it.
	List<Integer> clicked_pos;
	List<String>filelength;
	static ImageView imageview;
	// Set to null after each release, so every use checks for null first.
	static MediaPlayer mediaPlayer;
	// Stays -1 until the first click sets it to 0.
	int counter=-1;
    boolean isPlaying=false;
    boolean mStartPlaying=true;
    int turn=1;

    // Set by getView to the position of the row it last bound, not the row last clicked.
    int clickedPosition;
	
	// The context argument is not kept; the adapter is built with getActivity() instead.
	public MyRecording(Context mTx)
	{
		
	}
	
	
	

	

	@Override
	public void onResume() {
		
		 super.onResume();
	try {
		// Rebuilding here makes files added while the fragment was hidden show up.
		displayListView();
	} catch (Exception e) {
		e.printStackTrace();
	}
	     System.out.println("OnResume on Recording class executed.");
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
	//loading front page
		
		View v = inflater.inflate(R.layout.my_recording, null);
		
		//find list view 
			lv = (ListView) v.findViewById(R.id.listview_recording);
			
			//initialize AQUERY	
			aq = new AQuery(getActivity());
			
			//initialize recording lists
			recordinName= new ArrayList<String>();
			recordplay= new ArrayList<Boolean>();
			clicked_pos= new ArrayList<Integer>();
			filelength= new ArrayList<String>();
			// The lists must exist before displayListView runs from onActivityCreated or onResume,
			// because it clears and fills them. A player left playing by an earlier view is kept,
			// so it can still be stopped.
			if (mediaPlayer == null)
				mediaPlayer= new MediaPlayer();

				
		return v;
	}


	// Acts only while the player is playing: it releases it, then resets the icon and flag of the
	// latest click, clicked_pos.get(counter).
	public void PauseMediaPlayer()
	{
		try
		{

			if(mediaPlayer!=null&&mediaPlayer.isPlaying())
			{
				mediaPlayer.release();
				mediaPlayer=null;
			//changing button image					
				if(clicked_pos.size()>0)
				{
					int wantedPosition = clicked_pos.get(counter);
					int firstPosition = lv.getFirstVisiblePosition();
					// getChildAt counts only visible rows, so the adapter position is shifted:
					// position 7 with first visible 5 gives child 2.
					int wantedChild = wantedPosition - firstPosition;
					// row view of the last clicked position; null when it is not on screen
					View wantedView = lv.getChildAt(wantedChild);	
					try {
						ImageView imageButton= ((ImageView)wantedView.findViewById(R.id.recording_play_pause));
						imageButton.setImageResource(R.drawable.play);
						this.notifyAll();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// The flag is cleared even when the row is off screen, so getView draws it as
					// play when it scrolls back.
					recordplay.set(clicked_pos.get(counter), false);
				}

			}
			
		}catch(Exception e){e.printStackTrace();}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//AD layout added
		try {
			// The ad view is looked up in the activity's layout; without it no request is sent.
			AdView adView = (AdView)getActivity().findViewById(R.id.my_recording_add);
			AdRequest adRequest = new AdRequest();
			if(adView!=null)
			{
			
			adView.loadAd(adRequest);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		//call displayListView() method
		displayListView();

	}
	
	
	
	
	// Reads the fragment's lists directly, so it must be rebuilt or refreshed after they change.
	public class MyRecordingAdapter extends BaseAdapter {
		LayoutInflater minflator;
		Context context;

		public MyRecordingAdapter(final Context context) {
			minflator = LayoutInflater.from(context);
			this.context=context;
			
			
		}

		@Override
		public int getCount() {
			return recordinName.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are identified only by position; no item object or id is supplied.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			clickedPosition= position;
			final ViewHolder holder;

			// A recycled row reuses the holder stored in its tag, skipping the findViewById calls.
			if (view == null) {
				view = minflator.inflate(R.layout.recording_row, null);
				holder = new ViewHolder();
				
			
				holder.recording_name= ((TextView) view.findViewById(R.id.recording_name));
				holder.recording_size= ((TextView) view.findViewById(R.id.recording_size));
				holder.play_pause= ((ImageView) view.findViewById(R.id.recording_play_pause));
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();

			}


			// Recycled views keep their old icon, so it is set from the flag on every bind.
			if(recordplay.get(position))
			{
				aq.id(holder.play_pause).image(R.drawable.pause);
			}
			else
			{
				aq.id(holder.play_pause).image(R.drawable.play);
			}
			
			aq.id(holder.recording_size).text(filelength.get(position));
			aq.id(holder.recording_name).text(recordinName.get(position));
		
			// A new listener is attached on each bind, capturing this row's position.
			holder.play_pause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					System.out.println("is playing status : "+PlayStationService.playpause);
					
				
					
						// counter indexes the latest entry of clicked_pos
						if(turn==1)
						{
							// turn is 2 from here on, so this branch runs once per instance;
							// counter then rises by one per click and equals clicked_pos.size()-1
							// after the add below.
							turn++;
							counter=0;
						}
						else
						{
							counter++;
						}
						System.out.println("counter was : "+counter);
						
						// Example: clicking rows 3 then 5 gives clicked_pos [3, 5] and counter 1,
						// so the previous row is read at index 0, which is 3.
						clicked_pos.add(position);
						System.out.println("value stored in clicked pos array : "+clicked_pos);
					
										

					//define intent
					
					if(PlayStation.isRadioPlaying)
					{
						//send play action to the radio service to pause the radio
						Intent i = new Intent("com.fenlevio.tuneinpunjabi.action.PLAY").setPackage(context.getPackageName());
						// Sent before the recording starts, so the radio and the recording do not
						// play together.
						context.startService(i);
						
					}
						
							//now check for click event on play pause button
							if(recordplay.get(position))
							{
								// This row was playing, so the click stops it; the previous click,
								// which may be this same row, is reset too.
								if(clicked_pos.size()>1)
								{

									int wantedPosition = clicked_pos.get(counter-1);
									int firstPosition = lv.getFirstVisiblePosition();
									int wantedChild = wantedPosition - firstPosition;
									// row view of the previously clicked position; null when it is not on screen
									View wantedView = lv.getChildAt(wantedChild);	
									try {
										ImageView imageButton= ((ImageView)wantedView.findViewById(R.id.recording_play_pause));
										imageButton.setImageResource(R.drawable.play);
										 // Keeps the previous row's button in the shared static
										 // field.
										 imageview= imageButton;
									
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									recordplay.set(clicked_pos.get(counter-1), false);
								}
								
								// Cleared before onPlay, so onPlay receives false and stops
								// playback.
								recordplay.set(position, false);
								
								aq.id(holder.play_pause).image(R.drawable.play);	
								
								onPlay(recordplay.get(position),holder.play_pause,position);	

							}
							else
							{
								// This row was not playing: the previous row's icon and flag are
								// cleared before this row is marked as playing.
								if(clicked_pos.size()>1)
								{
									int wantedPosition = clicked_pos.get(counter-1);
									int firstPosition = lv.getFirstVisiblePosition();
									int wantedChild = wantedPosition - firstPosition;
									// row view of the previously clicked position; null when it is not on screen
									View wantedView = lv.getChildAt(wantedChild);	
									try {
										ImageView imageButton= ((ImageView)wantedView.findViewById(R.id.recording_play_pause));
										imageButton.setImageResource(R.drawable.play);
									
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									recordplay.set(clicked_pos.get(counter-1), false);

								}
								// Set true so onPlay below starts playback for this row.
								recordplay.set(position, true);
								

								
								aq.id(holder.play_pause).image(R.drawable.pause);
								onPlay(recordplay.get(position),holder.play_pause,position);

							}
						

					
				}

				// Dispatches on the flag just set: true starts playback of this row, false stops
				// it.
				private void onPlay(boolean start,ImageView play_pause,int position) {
					if (start) {
						startPlaying(play_pause,position);
					} else {
						stopPlaying();
					}
				}

				

				// Releases only a player that is still playing; a player that has finished stays
				// as it is.
				private void stopPlaying() {
					try
					{

					if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
					mediaPlayer.release();
					mediaPlayer=null;
					}
					
					}catch(Exception e){e.printStackTrace();}
					
				}

				// Uses a new MediaPlayer instance for each start.
				private void startPlaying(final ImageView play_pause,final int position) {

					try {
						


						// Any earlier player is released here, playing or not, before a new instance
						// takes the new source.
						if(mediaPlayer!=null)
						{
							mediaPlayer.release();
							mediaPlayer=null;

						}
						mediaPlayer=new MediaPlayer();
						 // list, recordinName, filelength and recordplay are filled from the same
						 // sorted array, so position is a valid index into list.
						 mediaPlayer.setDataSource(list[position].getAbsolutePath());
						 // prepare() blocks until the file is ready; on IOException only a log
						 // line is written.
						 mediaPlayer.prepare();
						 mediaPlayer.start();
						
						
						// On completion the row's icon and flag go back to play, so the next click
						// starts it again.
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							
							@Override
							public void onCompletion(MediaPlayer mp) {
								play_pause.setImageResource(R.drawable.play);
								recordplay.set(position, false);
							}
						});
		      
					} catch (IOException e) {
						Log.e("My Recording : ","prepare() failed");
					}
				}
			});

			return view;
		}

	}

	// Caches the three child views of a row so binding avoids repeated lookups.
	static class ViewHolder {
		TextView  recording_name,recording_size;
		ImageView play_pause;
	}

	public void displayListView() {
		
		// The folder path is built from the external storage root.
		String RootDir = Environment.getExternalStorageDirectory() + File.separator + "TuneinPunjabi";	
		
			File record= new File(RootDir);
	      // listFiles() gives null when the path is missing or is not a directory.
	      if (record.listFiles()!=null)
		{
			list= record.listFiles();
			
			   // newest recordings first
			   Arrays.sort(list, new Comparator()
		          {
		            // Later lastModified sorts first; equal times keep 0 and their relative order
		            // is left to the sort.
		            public int compare(final Object o1, final Object o2) {
		            if (((File) o1).lastModified() > ((File) o2).lastModified()) {
		             return -1;
		          } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
		              return 1;
		           } else {
		               return 0;
		           }
		            }

		          });
			// Cleared before refilling so that repeated onResume calls do not duplicate rows;
			// clicked_pos is not cleared here.
			recordinName.clear();
			recordplay.clear();
			filelength.clear();
		for (int i = 0; i < list.length; i++)
		{
			recordinName.add(list[i].getName());// file name of the recording
			
			filelength.add(getFileDuration(list[i]));
			recordplay.add(false);
		}	
	 // A fresh adapter is set on every rebuild rather than notifying the old one.
	 adapter = new MyRecordingAdapter(getActivity());
		lv.setAdapter(adapter);
		
		}
		else
		{
			// With no folder, the lists and the adapter keep their previous contents.
			System.out.println("Error : No such directory exists");
		}

	}
	
	  // Gives the file's length as minutes and seconds text, or an empty string when no duration
	  // can be read.
	  @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private String getFileDuration(File file)
	  {
		  String time;
		MediaMetadataRetriever metaRetriever ;
		String minutes="";
		String seconds ="";
		long dur;
		metaRetriever= new MediaMetadataRetriever();
	      // A file that isn't audio has no source, and then no duration.
	      try { metaRetriever.setDataSource(file.getAbsolutePath()); } catch (RuntimeException e) { e.printStackTrace(); }
	     
	      String out = "";
	      
	    
	    // The duration comes back as milliseconds in a string, or null.
	    time= metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
	      // The retriever is released before the value is parsed; the string is not affected.
	      try { metaRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
	    // An unreadable or unfinished file lists with no duration.
	    if (time == null)
	    	return out;
	    Log.v("time",time);
	      
	    
	      // Example: 125000 ms gives seconds (125000 % 60000) / 1000 = 5 and minutes 125000 /
	      // 60000 = 2.
	      dur = Long.parseLong( time );
	       seconds = String.valueOf( (dur % 60000 ) / 1000 );
	      Log.v("seconds",seconds);
	       minutes = String.valueOf( dur / 60000 );
	       // This unpadded value is replaced by one of the two branches below.
	       out = minutes+":"+ seconds;
	      // A one-digit seconds value is zero-padded, so 125000 ms shows as "02:05" and 600000 ms
	      // as "010:00". A "0" is always put before minutes, whatever their width.
	      if(seconds.length()==1)
	      {
	    	  out = "0"+minutes+":0"+ seconds;
	      }
	      else
	      {
	    	  out = "0"+minutes+":"+ seconds; 
	      }
	      Log.v("minutes",minutes);
		  return out;
	  }




	
	
	
}
