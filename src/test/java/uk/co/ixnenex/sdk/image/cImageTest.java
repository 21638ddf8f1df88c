/*
 * Robolectric tests for cImage's file handling. They cover saving a bitmap as JPEG, scaling image
 * files in place or into a copy, applying or ignoring the EXIF orientation tag, decoding files and
 * resources at reduced size for display, and what happens with a missing file. Each test writes
 * its images into the cache directory that setUp picks, builds them with mBitmap and checks
 * results with assertSize.
 */
package uk.co.ixnenex.sdk.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import uk.co.ixnenex.innovise.portertrac.R;

/**
 * Native graphics mode makes compress and decode run real codecs, so the JPEG header bytes and the
 * decoded sizes are real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class cImageTest {

	private File moDir;

	@Before
	public void setUp() {
		moDir = RuntimeEnvironment.getApplication().getCacheDir();
	}

	@Test
	public void savedBitmapIsAJpegOfTheSameSize() throws Exception {
		File oFile = new File(moDir, "saved.jpg");
		cImage.SaveImage(mBitmap(400, 200), oFile.getPath());

		byte[] aryBytes = Files.readAllBytes(oFile.toPath());
		// 0xFF 0xD8 is the JPEG start-of-image marker, so these two bytes show the file was
		// encoded as JPEG.
		assertEquals((byte) 0xFF, aryBytes[0]);
		assertEquals((byte) 0xD8, aryBytes[1]);
		assertSize(400, 200, BitmapFactory.decodeFile(oFile.getPath()));
	}

	@Test
	public void scalingShrinksInPlaceAndCopiesWhatNeedsNoChange() throws Exception {
		File oLarge = new File(moDir, "large.jpg");
		cImage.SaveImage(mBitmap(2000, 1000), oLarge);
		// The two-argument overload overwrites the source file. 2000x1000 with a limit of 500
		// comes back as 500x250, so the 2:1 ratio is kept.
		cImage.ScaleImageFile(oLarge.getPath(), 500, true);
		assertSize(500, 250, BitmapFactory.decodeFile(oLarge.getPath()));

		File oSmall = new File(moDir, "small.png");
		try (FileOutputStream oOut = new FileOutputStream(oSmall)) {
			mBitmap(300, 150).compress(Bitmap.CompressFormat.PNG, 100, oOut);
		}
		File oCopy = new File(moDir, "copy.png");
		// 300x150 already fits within 500, so the copy must match the source byte for byte: the
		// file is copied, not re-encoded as JPEG.
		cImage.ScaleImageFile(oSmall.getPath(), oCopy.getPath(), 500, true);
		assertArrayEquals(Files.readAllBytes(oSmall.toPath()), Files.readAllBytes(oCopy.toPath()));
	}

	@Test
	public void exifOrientationTurnsTheImage() throws Exception {
		File oPhoto = new File(moDir, "photo.jpg");
		cImage.SaveImage(mBitmap(400, 200), oPhoto);
		ExifInterface oExif = new ExifInterface(oPhoto.getPath());
		// Only the tag changes, not the pixels. Rotating by 90 degrees means that, with the check
		// on, 400x200 is expected back as 200x400.
		oExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		oExif.saveAttributes();

		assertSize(200, 400, cImage.DecodeFileForDisplay(oPhoto, 1000, true));
		File oTurned = new File(moDir, "turned.jpg");
		cImage.ScaleImageFile(oPhoto.getPath(), oTurned.getPath(), 1000, true);
		assertSize(200, 400, BitmapFactory.decodeFile(oTurned.getPath()));

		// with the check off the same photo is taken as it is stored
		assertSize(400, 200, cImage.DecodeFileForDisplay(oPhoto, 1000, false));
		File oKept = new File(moDir, "kept.jpg");
		cImage.ScaleImageFile(oPhoto.getPath(), oKept.getPath(), 1000, false);
		assertSize(400, 200, BitmapFactory.decodeFile(oKept.getPath()));
	}

	@Test
	public void decodingForDisplayReducesTheSize() throws Exception {
		File oLarge = new File(moDir, "display.jpg");
		cImage.SaveImage(mBitmap(2000, 1000), oLarge);

		assertSize(500, 250, cImage.DecodeFileForDisplay(oLarge, 500, false));
		// This overload sizes to the screen, and the screen size depends on the test device
		// configuration, so only a reduction is asserted.
		Bitmap oScreen = cImage.DecodeFileForDisplay(oLarge, RuntimeEnvironment.getApplication(), false);
		assertTrue(oScreen.getWidth() < 2000);
		assertSize(24, 24, cImage.DecodeFileForDisplay(RuntimeEnvironment.getApplication(), R.drawable.ic_launcher, 24, false));
	}

	@Test
	public void missingFileFails() {
		File oMissing = new File(moDir, "missing.jpg");
		// The two calls fail differently: the display decode returns null, while scaling throws.
		assertNull(cImage.DecodeFileForDisplay(oMissing, 500, false));
		assertThrows(FileNotFoundException.class, () -> cImage.ScaleImageFile(oMissing.getPath(), 500, false));
	}

	/**
	 * The fill colour is irrelevant; the tests look only at dimensions.
	 */
	private static Bitmap mBitmap(int intWidth, int intHeight) {
		Bitmap oBitmap = Bitmap.createBitmap(intWidth, intHeight, Bitmap.Config.ARGB_8888);
		oBitmap.eraseColor(Color.rgb(200, 30, 30));
		return oBitmap;
	}

	private static void assertSize(int intWidth, int intHeight, Bitmap oBitmap) {
		// Comparing "WxH" strings puts both dimensions in one failure message; a null bitmap
		// throws instead.
		assertEquals(intWidth + "x" + intHeight, oBitmap.getWidth() + "x" + oBitmap.getHeight());
	}
}
