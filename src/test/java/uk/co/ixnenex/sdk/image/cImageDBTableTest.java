/*
 * Tests the SDK image table's records of when each file was last accessed, filed by image type. It
 * checks loading expired rows for one type, listing the distinct types and deleting expired rows.
 * The shared connection is reset first, so the database is opened and created for this test's
 * application.
 */
package uk.co.ixnenex.sdk.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class cImageDBTableTest {

	@Test
	public void imagesAreRecordedListedByTypeAndExpired() throws Exception {
		Field oShared = cImageDatabase.class.getDeclaredField("moDatabase");
		oShared.setAccessible(true);
		// Clearing the static connection by reflection makes SharedConnection open the database
		// again, which creates the file checked next.
		oShared.set(null, null);
		SQLiteDatabase oDb = cImageDatabase.SharedConnection(RuntimeEnvironment.getApplication());
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("dbEigoSDKImage").exists());

		cImageDBTable.SetLastAccessedDateForFile("a.jpg", 1);
		cImageDBTable.SetLastAccessedDateForFile("c.png", 2);
		// The sleeps place a.jpg and c.png strictly before the cutoff and b.jpg strictly after it.
		Thread.sleep(5);
		long lngCutOff = System.currentTimeMillis();
		Thread.sleep(5);
		cImageDBTable.SetLastAccessedDateForFile("b.jpg", 1);

		cImageDBTable[] aryExpired = cImageDBTable.LoadAllExpiredImages(oDb, lngCutOff, 1);
		// Only a.jpg matches: c.png is type 2, and b.jpg is newer than the cutoff.
		assertEquals(1, aryExpired.length);
		assertEquals("a.jpg", aryExpired[0].FileName);
		int[] aryTypes = cImageDBTable.LoadAllImageTypes(oDb);
		Arrays.sort(aryTypes);
		assertArrayEquals(new int[] { 1, 2 }, aryTypes);

		// recording a file again refreshes its row
		cImageDBTable.SetLastAccessedDateForFile("a.jpg", 1);
		assertEquals(0, cImageDBTable.LoadAllExpiredImages(oDb, lngCutOff, 1).length);
		// With the cutoff set just after now, both type-1 files count as expired.
		assertEquals(2, cImageDBTable.LoadAllExpiredImages(oDb, System.currentTimeMillis() + 1, 1).length);

		cImageDBTable.DeleteAllExpiredImages(oDb, System.currentTimeMillis() + 1, 1);
		// Deleting the expired type-1 rows leaves type 2 as the only remaining type.
		assertArrayEquals(new int[] { 2 }, cImageDBTable.LoadAllImageTypes(oDb));
		cImageDatabase.SharedInstance(null).Dispose();
	}
}
