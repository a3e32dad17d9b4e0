package com.fenlevio.tuneinpunjabi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import radioserver.RadioServer;

/**
 * The app's start on this machine: the stand-in radio server, then the launcher activity under
 * Robolectric, followed to the main screen, whose tabs and station rows are printed. It also does
 * the system's part that Robolectric leaves out: delivering started and stopped service intents to
 * PlayStationService. Run it with: mvn test -Dtest=TuneinStart
 */
@RunWith(RobolectricTestRunner.class)
public class TuneinStart {

	static PlayStationService service;

	@Test
	public void start() throws Exception {
		TabRadio main = launch();
		ActionBar bar = main.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++)
			System.out.println("Tab: " + bar.getTabAt(i).getText());
		ListView list = (ListView) main.findViewById(R.id.radiolistview);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount() - list.getFooterViewsCount(); i++) {
			View row = rows.getView(i, null, list);
			System.out.println("Station: " + ((TextView) row.findViewById(R.id.stationName)).getText()
					+ (starred(row) ? "  [favourite]" : "  [not favourite]"));
		}
	}

	/** Whether a station row shows the favourite star. */
	static boolean starred(View row) {
		ImageView star = (ImageView) row.findViewById(R.id.favorite_icon);
		return shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.favorite;
	}

	/** Starts the server and the splash, and follows it to the main screen with its station list. */
	public static TabRadio launch() throws Exception {
		RadioServer.start();
		Robolectric.buildActivity(TuneinSplash.class).setup();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = app.getNextStartedActivity()) != null);
		return openMain(next[0]);
	}

	/** Opens the main screen and waits for its station list (or a toast that says why none came). */
	public static TabRadio openMain(Intent intent) throws InterruptedException {
		TabRadio main = Robolectric.buildActivity(TabRadio.class, intent).setup().get();
		ListView list = (ListView) main.findViewById(R.id.radiolistview);
		waitFor(() -> list.getAdapter() != null || ShadowToast.getLatestToast() != null);
		return main;
	}

	/** Runs the main looper and the service intents until the condition holds, for 10 s at most. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			runServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return true;
		}
		return false;
	}

	/** Delivers the service intents the app sent, as the system would. */
	public static void runServices() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		while (app.getNextStoppedService() != null)
			if (service != null) {
				service.onDestroy();
				service = null;
			}
		for (Intent intent; (intent = app.getNextStartedService()) != null;) {
			if (service == null)
				service = Robolectric.setupService(PlayStationService.class);
			service.onStartCommand(intent, 0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
