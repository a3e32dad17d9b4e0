package com.fenlevio.tuneinpunjabi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.un4seen.bass.BASS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Locale;

/**
 * Started service that plays one network stream through BASS and reports status through static
 * fields of PlayStation. onBind returns null, so it is driven only by start intents.
 */
@SuppressLint("DefaultLocale")
public class PlayStationService extends Service implements MusicFocusable{
	
	public static final float DUCK_VOLUME = 0.1f;
	AudioManager mAudioManager;
	NotificationManager mNotificationManager;
	
	
	
	static boolean playpause = false;
	static ImageButton fav_containor_play_pause;
	static RelativeLayout fav_containor_play;
	static ImageView fav_containor_imageview;
	static TextView fav_containor_textview;
	
	public PlayStationService() {	
	}
	/**
	 * Bound to the main looper, so BASS callback threads and the OpenURL thread can hand UI work
	 * to the main thread.
	 */
	public static Handler UIHandler = new Handler(Looper.getMainLooper());
	public static void runOnUI(Runnable r) {
		UIHandler.post(r);
	}
	
    public static final String ACTION_URL = "com.fenlevio.tuneinpunjabi.action.URL";
    public static final String ACTION_PLAY_PAUSE = "com.fenlevio.tuneinpunjabi.action.PLAY";
    public static final String ACTION_PAUSE = "com.fenlevio.tuneinpunjabi.action.PAUSE";
    /**
     * 0 means no stream. Set only under lock, and only by the newest request.
     */
    int chan; // stream handle
    /**
     * Raised once per OpenURL run. A stream or download callback whose request number differs from
     * it has been superseded.
     */
    int req; // request number/counter
    /**
     * Created along with the service, so it posts to the main thread.
     */
    Handler handler = new Handler();
    Object lock=new Object();
    Runnable timer;
	AudioFocusHelper mAudioFocusHelper = null;
	enum AudioFocus{
		NoFocusNoDuck, // we don't have audio focus, and can't duck
	    NoFocusCanDuck, // we don't have focus, but can play at a low volume ("ducking")
	    Focused           // we have full audio focus
	}
	AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
	
	final int NOTIFICATION_ID = 1;
	Notification mNotification = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get the notification and audio system services
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        // Audio focus handling is available from API 8 on
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
        	mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        } else {
            // no focus feature, so we always "have" audio focus
            mAudioFocus = AudioFocus.Focused;
        }

	}
	
	//**********************************************Audio Manager***************************************************
	  
    @SuppressWarnings("unused")
	void tryToGetAudioFocus() {
        // The state changes only if the request succeeds, and no request is made while already
        // Focused.
        if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
                && mAudioFocusHelper.requestFocus())
            mAudioFocus = AudioFocus.Focused;
        
    }  
    @SuppressWarnings("unused")
	void giveUpAudioFocus() {
        if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null
                && mAudioFocusHelper.abandonFocus())
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        
    }
	@Override
	public void onGainedAudioFocus() {
		mAudioFocus = AudioFocus.Focused;
        // restart media player with new focus settings
        configAndStartMediaPlayer();

	}

	private void configAndStartMediaPlayer() {
		if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
			// If we don't have audio focus and can't
            // duck we have to pause
            if (PlayStation.isRadioPlaying) {
				stationPlayPause();
            }
        } else {
            if (mAudioFocus == AudioFocus.NoFocusCanDuck){
            	// we'll be relatively quiet
            	BASS.BASS_SetVolume(DUCK_VOLUME);

            } else {
            	// we can be loud
            	BASS.BASS_SetVolume(1.0f);
            }
            if (!PlayStation.isRadioPlaying) {
				stationPlayPause();
            }
        }
		
	}

	@Override
	public void onLostAudioFocus(boolean canDuck) {
		System.out.println("we are printing canDuck boolean : " +canDuck);
		// Ducking lowers the volume in configAndStartMediaPlayer instead of pausing.
		mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
        // start/restart/pause media player with new focus settings
		configAndStartMediaPlayer();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String action = intent.getAction();
		if (action.equals(ACTION_URL)) {
			System.out.println("Action Url executed from Service Class");
			startStationPlay(intent);
        }
		if (action.equals(ACTION_PLAY_PAUSE)) {
			System.out.println("Action Play Pause executed from Service Class");
			stationPlayPause();
        }
 		
		// With START_NOT_STICKY the system does not restart the service after killing it, so
		// intent here comes from a real start call.
		return START_NOT_STICKY;
	}
	
	

	
	private void stationPlayPause(){
		if (PlayStation.isRadioPlaying) {
			BASS.BASS_ChannelPause(chan);
			PlayStation.isRadioPlaying = false;
			System.out.println("isRadioPlaying boolean : " + PlayStation.isRadioPlaying);
			// Focus is given up, not asked for again, so a pause for another app leaves it that app's.
			giveUpAudioFocus();
        }
        else{
        	BASS.BASS_ChannelPlay(chan, true);
        	PlayStation.isRadioPlaying = true;
        	System.out.println("isRadioPlaying boolean : " + PlayStation.isRadioPlaying);
        	giveUpAudioFocus();
			tryToGetAudioFocus();
        }
	}
	
	private void startStationPlay(Intent intent) {
		
		// ACTION_URL intents must carry the stream address as their data.
		Uri uri = intent.getData();
		String clicked_station_url = uri.toString();
		System.out.println("Playing Station Url : " +clicked_station_url);
		giveUpAudioFocus();
		tryToGetAudioFocus();
		IntializePlayer();
		play(clicked_station_url);
        
	}
	
	private void IntializePlayer() {
		// -1 selects the default output device, at 44100 Hz.
		if (!BASS.BASS_Init(-1, 44100, 0))
        	Error("Can't initialize device");
        else {
        	BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1); // enable playlist processing
            BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF, 0); // minimize automatic pre-buffering, so we can do it (and display it) instead
            
            runOnUI(new Runnable() {
				public void run() {
			
					  timer =new Runnable() { // timer to monitor the prebuffering progress
							public void run() {
								// check the buffering progress
								long progress=BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_BUFFER)*100
										/BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_END); // percentage of buffer filled
								// A connected position of 0 means the download has ended, so play
								// whatever is buffered.
								if (progress>75 || BASS.BASS_StreamGetFilePosition(chan, BASS.BASS_FILEPOS_CONNECTED)==0) { // over 75% full (or end of download)
									// get the broadcast name and URL
									String[] icy=(String[])BASS.BASS_ChannelGetTags(chan, BASS.BASS_TAG_ICY);
									// Servers without ICY headers may still send plain HTTP
									// headers.
									if (icy==null)
										icy=(String[])BASS.BASS_ChannelGetTags(chan, BASS.BASS_TAG_HTTP);
									if (icy!=null) {
										for (String s:icy) {
											// A case-insensitive prefix match on "icy-name:" (9
											// characters). substring(9) drops the prefix.
											if (s.regionMatches(true, 0, "icy-name:", 0, 9))
												{
												PlayStation.status2.setText(s.substring(9));
												}
											else if (s.regionMatches(true, 0, "icy-url:", 0, 8))
											{
												PlayStation.status3.setText(s.substring(8));
											}
												
										}
									} else {
										PlayStation.status2.setText("");
									}
									
									// get the stream meta data
									DoMeta();
									// set the sync
									BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_META, 0, MetaSync, 0); // Shoutcast
									BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_OGG_CHANGE, 0, MetaSync, 0); // Icecast/OGG tags
									// set sync for end of stream
									BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_END, 0, EndSync, 0);
									// play it!
									BASS.BASS_ChannelPlay(chan, false);
								} else {
									PlayStation.status2.setText(String.format("buffering... %d%%", progress));
									// Polls every 50 ms until the threshold is reached.
									handler.postDelayed(this, 50);
								}
							}
						};
				
				}
			});
			
        }
}

	private void play(String playurl) {
		
		// These flags are set before the stream opens, so the UI shows the player while it
		// connects.
		AllRadio.containor = true;
		PlayStation.isRadioPlaying = true;
		runOnUI(new Runnable() {
			public void run() {
				
				Intent showBroadcastContainor = new Intent("com.fenlevio.tuneinpunjabi.action.showcontainor");
				sendBroadcast(showBroadcastContainor);
			}

		});
		// Opening the URL blocks until the server answers, so it runs off the main thread.
		new Thread(new OpenURL(playurl)).start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		giveUpAudioFocus();
	}
	
	public class OpenURL implements Runnable
	{
		String url;
		@SuppressWarnings("unused")
		
		public OpenURL(String p) {
			url=p;
		}
		public void run() {
			int r;
			// Each run takes a new number. A later run makes this one stale.
			synchronized(lock) { // make sure only 1 thread at a time can do the following
				r=++req; // increment the request counter for this request
			}
			// chan still holds the previous stream at this point.
			BASS.BASS_StreamFree(chan); // close old stream
			runOnUI(new Runnable() {
				public void run() {
					PlayStation.status2.setText("connecting...");
					PlayStation.status1.setText("");
					PlayStation.status3.setText("");
				}
			});
			// r is passed as the user value so StatusProc can ignore data from superseded
			// requests.
			int c=BASS.BASS_StreamCreateURL(url, 0, BASS.BASS_STREAM_BLOCK|BASS.BASS_STREAM_STATUS|BASS.BASS_STREAM_AUTOFREE, StatusProc, r); // open URL
			
			
			
			synchronized(lock) {
				// Checked under the same lock as the increment, so only the newest request can set
				// chan.
				if (r!=req) { // there is a newer request, discard this stream
					if (c!=0) BASS.BASS_StreamFree(c);
					return;
				}
				chan=c; // this is now the current stream
			}
			if (chan==0) {
				runOnUI(new Runnable() {
					public void run() {
						PlayStation.status2.setText("not playing");
					}
				});
				// Error reads the BASS error code on this thread, so it must follow the failed
				// call without other BASS calls in between.
				Error("Can't play the stream");
			} else {
				// timer is made by a runnable IntializePlayer posted, so it is read on the main thread.
				runOnUI(new Runnable() {
					public void run() {
						handler.postDelayed(timer, 50); // start prebuffer monitoring
					}
				});
			}
		}
	}
	
	String lastArtist;
	
	// update stream meta data
	@SuppressLint("NewApi")
	void DoMeta()
	{
		String meta=(String)BASS.BASS_ChannelGetTags(chan, BASS.BASS_TAG_META);
		if (meta!=null) { // got Shoutcast metadata
			// "StreamTitle='" is 13 characters. For "StreamTitle='Song';", ti is 0 and the title
			// is substring(13, 17), which is "Song".
			int ti=meta.indexOf("StreamTitle='");
			if (ti>=0) {
				String title=meta.substring(ti+13, meta.indexOf("';", ti+13));
				
				PlayStation.status1.setText(title);
			}
		} else {
			String[] ogg=(String[])BASS.BASS_ChannelGetTags(chan, BASS.BASS_TAG_OGG);
			if (ogg!=null) { // got Icecast/OGG tags
				String artist=null,title=null;
				for (String s:ogg) {
					if (s.regionMatches(true, 0, "artist=", 0, 7))
					{
						artist=s.substring(7);
						// lastArtist is a field, so the posted runnable reads whatever value it
						// holds when it runs.
						lastArtist = artist;
						runOnUI(new Runnable() {
							
							@SuppressLint("NewApi")
							@Override
							public void run() {
								Log.w("Artist Name", lastArtist);
								System.out.println("Artist Name : "+lastArtist);
								}
						});
					}
					else if (s.regionMatches(true, 0, "title=", 0, 6))
						title=s.substring(6);
				}
				
				if (title!=null) {
					
					if (artist!=null) {
					// Shown as "artist - title" when both tags are present, or the title alone
					// otherwise.
					PlayStation.status1.setText(artist+" - "+title);
					} else
					PlayStation.status1.setText(title);
				}
			}
		}
	}
	
	// messages to the user
	void Error(String es) {
		
		String s=String.format(Locale.getDefault(), "%s\n(error code: %d)", es, BASS.BASS_ErrorGetCode());
		runOnUI(new RunnableParam(s) {
			public void run() {
			    try {
	    			new AlertDialog.Builder(getApplicationContext()).setMessage((String)param).setPositiveButton("OK", null).show();
				}catch (Exception e) {
					System.out.println();
				}
			}
		});
		
	}
	
	/**
	 * Carries one value into an anonymous subclass that overrides run.
	 */
	class RunnableParam implements Runnable {
		Object param;
		RunnableParam(Object p) { param=p; }
		public void run() {
		}
	}
	
	// stream metadata and end-of-stream callbacks
	BASS.SYNCPROC MetaSync=new BASS.SYNCPROC() {
		// Sync callbacks arrive on a BASS thread. DoMeta touches views, so it is posted to the UI
		// thread.
		public void SYNCPROC(int handle, int channel, int data, Object user) {
			runOnUI(new Runnable() {
				public void run() {
					DoMeta();
				}
			});
		}
	};

	BASS.SYNCPROC EndSync=new BASS.SYNCPROC() {
		public void SYNCPROC(int handle, int channel, int data, Object user) {
			runOnUI(new Runnable() {
				public void run() {
					PlayStation.status2.setText("not playing");
				    PlayStation.status1.setText("");
					PlayStation.status3.setText("");
			}});
		}
	};

	FileChannel fc;
	File RootFile;
	BASS.DOWNLOADPROC StatusProc=new BASS.DOWNLOADPROC() {
		public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
			// A non-null buffer with length 0 carries header tags, not audio. user is the request
			// number given to BASS_StreamCreateURL.
			if (buffer!=null && length==0 && (Integer)user==req) { // got HTTP/ICY tags, and this is still the current request
				String[] s= null;
				try {
				// ISO-8859-1 maps each byte to one character. The tags are null-separated, and
				// only the first is shown.
				CharsetDecoder dec = Charset.forName("ISO-8859-1").newDecoder();
				ByteBuffer temp = ByteBuffer.allocate(buffer.limit());
				temp.put(buffer);
				temp.position(0);
				
					s = dec.decode(temp).toString().split("\0");
					
				} catch (Exception e) { return; }
					runOnUI(new RunnableParam(s[0]) {
					
						public void run() {
							PlayStation.status3.setText((String)param);
					}});
				}
				
			// While recording, audio chunks are appended to a single file at the root of external
			// storage.
			if(PlayStation.isRecording) {
				
				Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
				System.out.println("Sd Card Present : " + isSDPresent);
					
				String RootDir = Environment.getExternalStorageDirectory()
						+ File.separator + "TuneinPunjabi" + File.separator;
				String newRootDir = Environment.getExternalStorageDirectory() + File.separator;
				File f = new File(newRootDir);
				RootFile = new File(RootDir);
				if(!f.isDirectory()){
					f.mkdirs();
				}
			    if (RootFile.isDirectory()) {
					System.out.println("Directory Already Exist.");
				}
				else {
					RootFile.mkdirs();
					if (RootFile.mkdirs() || RootFile.isDirectory())
						System.out.println("Successfully created Directory.");
					else
						System.out.println("Error on  creating Directory.");
			    }
			    // Data from a superseded request is never written.
			    if((Integer)user!=req) { // there is a newer request, discard this data
					System.out.println("User not equals to req");
					return;
				}
				if (buffer!=null && length==0) { // got tags, not audio data
					System.out.println("File not recorded");
					return;
				}
				try {
					//Code for recording the audio file
					
		            if (buffer != null) {
		            	System.out.println("Buffer not null");
		            	// Opened lazily in append mode, so successive recordings add to the same
		            	// file.
		            	if (fc == null)
		                {
		                	// Creating temp file
		                	fc = new FileOutputStream(newRootDir + "tuneinpunjabi" + ".mp3",true).getChannel();
		                	System.out.println("Temp file created");
		                }
		                // Reading buffer
		                System.out.println("fc is : "+fc.size());
		                fc.write(buffer); 
		                System.out.println("File recorded");
		            }
		            else {
		                // A null buffer means the download has finished.
		                if (fc != null) {
			                System.out.println("Here fc colosed");
			                fc.close();
			                fc = null;
		                }
		            }
		           
		        } catch (IOException e) {
		        	e.printStackTrace();
		        }
			} else {
		        	
		        	// Closing and dropping fc means the next recording opens the file again.
		        	try { if (fc != null) fc.close(); } catch (IOException e) { e.printStackTrace(); }
		        	fc = null;
		        }
	    
			
		}
		
	};
}
