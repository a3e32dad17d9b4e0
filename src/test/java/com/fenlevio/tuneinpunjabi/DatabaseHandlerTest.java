/*
 * Checks DatabaseHandler on Robolectric's SQLite database. It stores three rows, two of them
 * sharing id 11, then reads, updates, lists and deletes them by object and by id.
 */
package com.fenlevio.tuneinpunjabi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

	@Test
	public void storesFindsUpdatesAndDeletesFavourites() {
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		db.addStation(new StationGetterSetter("A", "urlA", "picA", "11", "true"));
		db.addStation(new StationGetterSetter("B", "urlB", "picB", "12", "true"));
		// A duplicate of the first row. Both copies are kept, so the count is 3, not 2.
		db.addStation(new StationGetterSetter("A", "urlA", "picA", "11", "true"));
		assertEquals(3, db.getStationCount());
		assertTrue(db.isFavorite("11"));
		assertFalse(db.isFavorite("13"));

		StationGetterSetter a = db.getStation(11);
		assertEquals("A", a.getStationName());
		assertEquals("urlA", a.getStationUrl());
		assertEquals("picA", a.getStationPictureUrl());
		a.setStationName("A2");
		// Returns the number of rows changed: 2, one for each row stored under id 11.
		assertEquals(2, db.updateStation(a)); // both rows keep their own keys
		assertEquals("A2", db.getStation(11).getStationName());
		List<StationGetterSetter> all = db.getAllStations();
		assertEquals(3, all.size());
		// The test expects insertion order, so the renamed first row comes before B.
		assertEquals("A2", all.get(0).getStationName());
		assertEquals("B", all.get(1).getStationName());

		// Removing B leaves id 12 no longer a favourite.
		db.deleteStation(all.get(1));
		assertFalse(db.isFavorite("12"));
		// Deleting by id removes both remaining id-11 rows, so the count drops to 0.
		db.deleteStationId(a);
		assertEquals(0, db.getStationCount());
	}
}
