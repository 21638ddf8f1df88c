package uk.co.ixnenex.sdk.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import uk.co.ixnenex.sdk.io.cFile;

/**
 * Static helpers that decode image files and resources at a reduced size for display, rotate them
 * to match EXIF orientation, and save bitmaps as JPEG.
 */
public class cImage {

    private static final String kDEBUG_TAG = "cImage";

    // Shared methods
    public static Bitmap DecodeFileForDisplay(File inFile, Context inContext, boolean inNeedsToScale){
        return DecodeFileForDisplay(inFile, inContext, 1f, inNeedsToScale);
    }

    /**
     * The longest screen side times inScaleFactor becomes the max dimension. For example, a
     * 1080x1920 screen with a factor of 0.5 gives 960. The boolean is passed on as the orientation
     * check flag.
     */
    public static Bitmap DecodeFileForDisplay(File inFile, Context inContext, float inScaleFactor, boolean inNeedsToScale){

        // Get the display metrics
        WindowManager wm = (WindowManager)inContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Calculate the max size
        int intMaxSize = Math.round(Math.max(metrics.widthPixels, metrics.heightPixels)*inScaleFactor);

        // Continue on world
        return DecodeFileForDisplay(inFile, intMaxSize, inNeedsToScale);
    }

    /**
     * ScaleImageFile
     *
     * Utility method to resize , and save an bitmap of a file. Replacing it on the original file.
     *
     * @param inImageFilePath Source image file path
     * @param inMaxDimenson Resize to this Maximum dimension
     * @param inCheckOrientation Check the EXIF data for orientation
     * @throws IOException Any file read/write error
     */
    public static void ScaleImageFile(String inImageFilePath, int inMaxDimenson, boolean inCheckOrientation) throws IOException{
        // Source and destination are the same path, so the original is overwritten with a
        // re-encoded JPEG unless it needs neither scaling nor rotation.
        ScaleImageFile(inImageFilePath, inImageFilePath, inMaxDimenson, inCheckOrientation);
    }

    /**
     * ScaleImageFile
     *
     * Utility method to resize , and save an bitmap of a file to another location
     *
     * @param inImageFilePath Source image file path
     * @param inNewImageFilePath  New ScaledImage file path
     * @param inMaxDimenson Resize to this Maximum dimension
     * @param inCheckOrientation Check the EXIF data for orientation
     * @throws IOException Any file read/write error
     */
    public static void ScaleImageFile(String inImageFilePath, String inNewImageFilePath, int inMaxDimenson, boolean inCheckOrientation) throws IOException{
        // Each call's own orientation: upright unless this file's EXIF says otherwise.
        int intOrientation = ExifInterface.ORIENTATION_NORMAL;

        // Get the orientation
        // Correct the bitmap before doing anything
        if (inCheckOrientation){
            // Read EXIF info
            try {
                // An unreadable EXIF block is only printed, and the image is then taken as upright.
                ExifInterface mExifInterface = new ExifInterface(inImageFilePath);
                intOrientation = mExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Setup the matrix
        Matrix mOutputMatrix = new Matrix();
        boolean mblnNeedToModifyMatrix = false;

        // Handle the matrix rotation
        switch (intOrientation) {
            case ExifInterface.ORIENTATION_NORMAL: {
                mOutputMatrix.postRotate(180);
            }break;

            // Only the three rotate cases set the flag, and the matrix is applied only when the
            // flag is set. Any other value, mirrored ones included, leaves the pixels as decoded.
            case ExifInterface.ORIENTATION_ROTATE_90: {
                mblnNeedToModifyMatrix = true;
                mOutputMatrix.postRotate(90);
            }break;

            case ExifInterface.ORIENTATION_ROTATE_180: {
                mblnNeedToModifyMatrix = true;
                mOutputMatrix.postRotate(180);
            }break;

            case ExifInterface.ORIENTATION_ROTATE_270: {
                mblnNeedToModifyMatrix = true;
                mOutputMatrix.postRotate(270);
            }break;
        }

        // Get the file dimensions.
        BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. The stream
        // is used up, so a fresh one is opened for the real decode.
        mBitmapOptions.inJustDecodeBounds = true;

        // Get the bitmap
        FileInputStream pFileInputStream = new FileInputStream(inImageFilePath);
        BitmapFactory.decodeStream(pFileInputStream, null, mBitmapOptions);
        pFileInputStream.close();

        // Set the sample size
        int mScale = 1;
        if ((mBitmapOptions.outHeight > inMaxDimenson) || (mBitmapOptions.outWidth > inMaxDimenson)){
            // The sample size is the power of two nearest the ratio on a log scale, so the result
            // can land above or below the max. With a max of 1000, a 4000px side gives 2^2=4
            // (1000px). A 3000px side gives log2(3)=1.58, rounded to 2, so also 4 (750px). A
            // 1400px side gives 0.49, rounded to 0, so 1 (1400px).
            mScale = (int) Math.pow(2, (int) Math.round(Math.log((double) inMaxDimenson / Math.max(mBitmapOptions.outHeight, mBitmapOptions.outWidth)) / Math.log(0.5)));
        }else if (mblnNeedToModifyMatrix == false){
            // We should return now, as there is nothing further to do
            if (inImageFilePath.equals(inNewImageFilePath) == false){
                // Copy the file across
                cFile.copyFile(inImageFilePath, inNewImageFilePath);
            }
            // The image is already within bounds and upright, so the file is copied byte for byte
            // rather than re-encoded. Paths are compared exactly, as the file system does.
            return;
        }

        // Load the bitmap
        BitmapFactory.Options mResizeOptions = new BitmapFactory.Options();
        mResizeOptions.inSampleSize = mScale;

        // Get the bitmap
        pFileInputStream = new FileInputStream(inImageFilePath);
        Bitmap mResizedBitmap = BitmapFactory.decodeStream(pFileInputStream, null, mResizeOptions);
        pFileInputStream.close();

        // Check we are dealing with the right orientation
        if (mblnNeedToModifyMatrix){
            // Create a new bitmap
            Bitmap mUncenteredRotatedImage = Bitmap.createBitmap(mResizedBitmap, 0, 0, mResizedBitmap.getWidth(), mResizedBitmap.getHeight(), mOutputMatrix, true);
            // The source bitmap is freed once the rotated copy has been made.
            mResizedBitmap.recycle();
            mResizedBitmap = mUncenteredRotatedImage;
        }

        // Save the new bitmap
        SaveImage(mResizedBitmap, inNewImageFilePath);
        // The bitmap is freed after saving, and nothing is returned.
        mResizedBitmap.recycle();
    }

    /**
     * SaveImage
     *
     * Simple image saving method using default options and JPEG format
     *
     * @param inBitmap Bitmap image to save
     * @param inPath New Bitmap file path
     * @throws IOException Any file saving error
     */
    public static void SaveImage(Bitmap inBitmap, String inPath) throws IOException {
        File mSaveFile = new File(inPath);
        SaveImage(inBitmap, mSaveFile);
    }

    /**
     * SaveImage
     *
     * Simple image saving method using default options and JPEG format
     *
     * @param inBitmap Bitmap image to save
     * @param inFile New Bitmap file
     * @throws IOException Any file saving error
     */
    public static void SaveImage(Bitmap inBitmap, File inFile) throws IOException {

        OutputStream mOutputStream = new FileOutputStream(inFile);
        // The output is always JPEG at quality 90, whatever extension the path has, and an
        // existing file is overwritten.
        inBitmap.compress(Bitmap.CompressFormat.JPEG, 90, mOutputStream);
        mOutputStream.flush();
        mOutputStream.close();

    }

    /**
     * Display method for loading an image file and resizing.
     *
     * This method will check the EXIF data for the image file & rotate accordingly
     *
     * @param inFile file containing the image data
     * @param inMaxDimenson integer max dimension the image should be scaled to
     * @param inCheckOrientation check the image orientation using the file
     *
     * @return The scaled versuion of the image
     */
    public static Bitmap DecodeFileForDisplay(File inFile, int inMaxDimenson, boolean inCheckOrientation){
        // Each call's own orientation: upright unless this file's EXIF says otherwise.
        int intOrientation = ExifInterface.ORIENTATION_NORMAL;

        // Setup the matrix
        Matrix mOutputMatrix = new Matrix();
        boolean mblnNeedToModifyMatrix = false;

        // Correct the bitmap before doing anything
        if (inCheckOrientation){
            // Read EXIF info
            try {
                ExifInterface mExifInterface;
                // Both branches pass the file's path string to ExifInterface.
                if(Build.VERSION.SDK_INT > 23)
                    mExifInterface = new ExifInterface(inFile.toString());
                else
                    mExifInterface = new ExifInterface(inFile.getPath());
                intOrientation = mExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // Get the file dimensions.
            BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
            // Bounds-only decode, the same as in ScaleImageFile.
            mBitmapOptions.inJustDecodeBounds = true;

            // Get the bitmap
            FileInputStream pFileInputStream = new FileInputStream(inFile);
            BitmapFactory.decodeStream(pFileInputStream, null, mBitmapOptions);
            pFileInputStream.close();

            // Set the sample size
            int mScale = 1;
            if ((mBitmapOptions.outHeight > inMaxDimenson) || (mBitmapOptions.outWidth > inMaxDimenson)){
                // This uses the same power-of-two rounding as ScaleImageFile. For example, 2000px
                // against a max of 1000 gives a sample size of 2.
                mScale = (int) Math.pow(2, (int) Math.round(Math.log((double) inMaxDimenson / Math.max(mBitmapOptions.outHeight, mBitmapOptions.outWidth)) / Math.log(0.5)));
            }

            // Load the bitmap
            BitmapFactory.Options mResizeOptions = new BitmapFactory.Options();
            mResizeOptions.inSampleSize = mScale;

            // Get the bitmap
            pFileInputStream = new FileInputStream(inFile);
            Bitmap mResizedBitmap = BitmapFactory.decodeStream(pFileInputStream, null, mResizeOptions);
            pFileInputStream.close();

            // Handle the matrix rotation
            switch (intOrientation) {
                // Rotation is worked out after decoding here. Any value other than the three
                // rotations returns the decoded bitmap as it is.
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    mblnNeedToModifyMatrix = true;
                    mOutputMatrix.postRotate(90);
                }break;

                case ExifInterface.ORIENTATION_ROTATE_180: {
                    mblnNeedToModifyMatrix = true;
                    mOutputMatrix.postRotate(180);
                }break;

                case ExifInterface.ORIENTATION_ROTATE_270: {
                    mblnNeedToModifyMatrix = true;
                    mOutputMatrix.postRotate(270);
                }break;
            }

            // Check we are dealing with the right orientation
            if (mblnNeedToModifyMatrix){
                // Create a new bitmap
                Bitmap mUncenteredRotatedImage = Bitmap.createBitmap(mResizedBitmap, 0, 0, mResizedBitmap.getWidth(), mResizedBitmap.getHeight(), mOutputMatrix, true);
                mResizedBitmap.recycle();
                mResizedBitmap = mUncenteredRotatedImage;
            }

            // Return the new bitmap
            return mResizedBitmap;
        } catch (FileNotFoundException e){
            // Log error
            Log.e(kDEBUG_TAG, "mDecodeFile - FileNotFoundException = " + e.getLocalizedMessage());
            e.printStackTrace();
            // A missing or unreadable file yields null rather than an exception, so callers must
            // check for null.
            return null;
        } catch (IOException e) {
            // Log error
            Log.e(kDEBUG_TAG, "mDecodeFile - IOException = " + e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Display method for loading an image resource and resizing.
     *
     * @param inContext The applications context
     * @param inResourceId The resource id of the image you wish to scale
     * @param inMaxDimenson The maximum dimension of the scaled image
     * @param inCheckOrientation Not used for resources
     *
     * @return The scaled version of the image
     */
    public static Bitmap DecodeFileForDisplay(Context inContext, int inResourceId, int inMaxDimenson, boolean inCheckOrientation){
        // Resources carry no EXIF read here, so inCheckOrientation is ignored and no
        // orientation is read. Any exception is logged and becomes a null
        // return.
        try {
            // Get the file dimensions.
            BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
            mBitmapOptions.inJustDecodeBounds = true;

            // Get the bitmap
            BitmapFactory.decodeResource(inContext.getResources(), inResourceId, mBitmapOptions);

            // Set the sample size
            int mScale = 1;
            if ((mBitmapOptions.outHeight > inMaxDimenson) || (mBitmapOptions.outWidth > inMaxDimenson)){
                mScale = (int) Math.pow(2, (int) Math.round(Math.log((double) inMaxDimenson / Math.max(mBitmapOptions.outHeight, mBitmapOptions.outWidth)) / Math.log(0.5)));
            }

            // Load the bitmap
            BitmapFactory.Options mResizeOptions = new BitmapFactory.Options();
            mResizeOptions.inSampleSize = mScale;

            // Get the bitmap and return it directly
            return BitmapFactory.decodeResource(inContext.getResources(), inResourceId, mResizeOptions);

        } catch (Exception e) {
            // Log error
            Log.e(kDEBUG_TAG, "mDecodeFile - Exception = " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return null;
    }
}
