package com.fenlevio.tuneinpunjabi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

public class TuneinSplash extends Activity { 
	private long splashDelay = 2000; 
	private Timer timer;

	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON); 
		setContentView(R.layout.splash); 

		// Runs on the Timer's thread after splashDelay (2000 ms). It finishes the splash, so Back
		// does not return to it, and opens TabRadio.
		TimerTask task = new TimerTask() { 
			@Override 
			public void run() { 
				finish(); 
				Intent tabIntent = new Intent().setClass(TuneinSplash.this, TabRadio.class); 
				startActivity(tabIntent); 
			} 
		}; 

		timer = new Timer(); 
		timer.schedule(task, splashDelay); 
	} 

	// A splash that is left or made again during the delay opens nothing; one that is made again
	// schedules its own task.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}
}
