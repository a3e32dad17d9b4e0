/*
 * Runs the whole start through TuneinStart.launch, from the splash to the main screen. It checks
 * that the station list has rows and fits in the window. It also checks there are three tabs
 * tagged with AllRadio, FavoriteRadio and MyRecording in that order, that selecting each makes its
 * fragment visible, and that Punjabi Hits FM comes first.
 */
package com.fenlevio.tuneinpunjabi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	@Test
	public void splashOpensMainScreenWithThreeTabs() throws Exception {
		TabRadio main = TuneinStart.launch();
		ListView list = (ListView) main.findViewById(R.id.radiolistview);
		int[] at = new int[2];
		list.getLocationInWindow(at);
		// The list's top in the window plus its height must not pass the bottom of the decor view.
		assertTrue(list.getChildCount() > 0 && at[1] + list.getHeight() <= main.getWindow().getDecorView().getHeight());
		ActionBar bar = main.getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		Class<?>[] fragments = { AllRadio.class, FavoriteRadio.class, MyRecording.class };
		for (int i = 0; i < 3; i++) {
			bar.selectTab(bar.getTabAt(i));
			// A condition that is true at once gives one pass of services and looper, enough to
			// run the tab's show transaction.
			waitFor(() -> true);
			Fragment shown = (Fragment) bar.getTabAt(i).getTag();
			assertEquals(fragments[i], shown.getClass());
			assertTrue(shown.isVisible());
			assertTrue(shown.getView().isShown());
		}
		assertEquals("Punjabi Hits FM", names(list).get(0));
	}
}
