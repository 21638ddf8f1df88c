/*
 * Checks the SDK logger's static helpers: URL encoding, MD5 hex strings, storage root folders,
 * reading files and collecting device details. The root folder getters cache their paths in static
 * fields. The test clears those fields before each case so the path is computed again for the
 * current storage state.
 */
package uk.co.ixnenex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class cEigoLoggerTest {

	@Test
	public void encodingAndHashing() {
		// Spaces become plus signs, and reserved characters are percent-encoded.
		assertEquals("Ward+A%26B%3F", cEigoLogger.URLEncode("Ward A&B?"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", cEigoLogger.MD5HashString("abc"));
		// a hash with a leading zero nibble keeps it
		assertEquals("039a80d29d26072872ebf57bb209f1cc", cEigoLogger.MD5HashString("porter6"));
	}

	@Test
	public void rootFoldersAreMadeOnExternalStorageOrInTheAppsOwn() {
		Application oApp = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The cached roots are cleared, so the getters decide again with external storage mounted.
		cEigoLogger.CacheRootDir = null;
		cEigoLogger.FilesRootDir = null;

		String strCache = cEigoLogger.GetCacheRootDir(oApp);
		String strFiles = cEigoLogger.GetFilesRootDir(oApp);
		assertTrue(strCache, new File(strCache).isDirectory());
		assertTrue(strFiles, new File(strFiles).isDirectory());
		assertTrue(strCache, strCache.endsWith("/Android/data/uk.co.ixnenex.innovise.portertrac/cache"));
		assertTrue(strFiles, strFiles.endsWith("/Android/data/uk.co.ixnenex.innovise.portertrac/Files"));
		// Once cached, the same string instance is returned even with a null context.
		assertSame(strCache, cEigoLogger.GetCacheRootDir(null));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		cEigoLogger.CacheRootDir = null;
		cEigoLogger.FilesRootDir = null;
		// With external storage removed, the app's internal cache and files folders are used
		// instead.
		assertEquals(oApp.getCacheDir().getAbsolutePath(), cEigoLogger.GetCacheRootDir(oApp));
		assertEquals(oApp.getFilesDir().getAbsolutePath(), cEigoLogger.GetFilesRootDir(oApp));
	}

	@Test
	public void fileIsReadWithoutItsLineBreaks() throws Exception {
		File oFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
		Files.write(oFile.toPath(), "first\nsecond\n".getBytes(StandardCharsets.UTF_8));
		// The two lines are joined with nothing between them, so the line breaks are lost.
		assertEquals("firstsecond", cEigoLogger.ReadFileToString(oFile));
		assertThrows(FileNotFoundException.class, () -> cEigoLogger.ReadFileToString(new File(oFile.getPath() + ".missing")));

		// each read gives its file back
		int intOpenFiles = new File("/proc/self/fd").list().length;
		for (int intRead = 0; intRead < 20; intRead++) cEigoLogger.ReadFileToString(oFile);
		// The count of open descriptors in /proc/self/fd is taken before and after 20 reads.
		// Growth under 10 shows that the reads close their files.
		assertTrue(new File("/proc/self/fd").list().length - intOpenFiles < 10);
	}

	@Test
	public void detailsAreBuiltFromThePackageAndTheFailedPostIsSwallowed() {
		Activity oActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// The call returns normally even though the details post cannot reach a server.
		cEigoLogger.LogDetails(oActivity);
		assertEquals("1.0.18", cEigoLogger.ApplicationVersion);
		assertEquals("7e57000000000000", cEigoLogger.AndroidID);
	}
}
