/*
 * Collects app, OS, device, locale and device-ID details from an Activity and sends them as one
 * query-string POST through cHTTPHelper, either directly or on an AsyncTask background thread. The
 * send step stores the app version and device ID in public static fields as a side effect, so
 * those fields hold values only after it has run. The directory helpers resolve a cache or files
 * path once and then cache it. They prefer app-specific folders on mounted external storage and
 * fall back to internal app storage. The remaining helpers do URL encoding, MD5 hex hashing and
 * reading a text file.
 */
package uk.co.ixnenex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class cEigoLogger {
    /**
     * Set by LogDetails from the settings lookup; null until LogDetails runs, and replaced by a
     * fixed fallback string when the lookup returns null.
     */
    public static String AndroidID;
    public static String ApplicationVersion;
    /**
     * Filled by GetCacheRootDir on its first successful resolve and reused by every later call,
     * whatever Context is passed.
     */
    public static String CacheRootDir = null;
    public static String FilesRootDir = null;

    /**
     * Uses form encoding, so a space becomes '+'; the fallback to the raw string is reached only
     * if UTF-8 were unsupported, which every Java platform must support.
     */
    public static String URLEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Returns at once; LogDetails then runs in doInBackground, so its network I/O stays off the
     * calling thread.
     */
    public static void LogDetails_Async(Activity cActivity) {
        new cLogDetails_Async().execute(cActivity);
    }

    private static class cLogDetails_Async extends AsyncTask<Activity, Integer, Long> {
        @Override
        protected Long doInBackground(Activity... params) {
            try {
                if (params.length > 0) {
                    cEigoLogger.LogDetails(params[0]);
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Does nothing without an active network. Otherwise it builds the query with each free-text
     * value URL-encoded and hands it to cHTTPHelper.PostToURL, which blocks until the reply is
     * read, so call it from a background thread.
     */
    public static void LogDetails(Activity cActivity) {
        if (!cHTTPHelper.checkConnectivity(cActivity)) {
            return;
        }
        StringBuilder url = new StringBuilder("http://telemetry.example/EventLogger/MobileApp.aspx?");
        try {
            PackageInfo info = cActivity.getPackageManager().getPackageInfo(cActivity.getPackageName(), 0);
            String Name = info.applicationInfo.loadLabel(cActivity.getPackageManager()).toString();
            url.append("AN=");
            url.append(URLEncode(Name));
            ApplicationVersion = info.versionName;
            url.append("&AV=");
            url.append(URLEncode(ApplicationVersion));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String OSName = "a";
        String OSVersion = Build.VERSION.RELEASE;
        String Manufacturer = Build.MANUFACTURER;
        String Device = Build.DEVICE;
        String Model = Build.MODEL;
        url.append("&OSN=");
        url.append(OSName);
        url.append("&OSV=");
        url.append(URLEncode(OSVersion));
        url.append("&MA=");
        url.append(URLEncode(Manufacturer));
        url.append("&DV=");
        url.append(URLEncode(Device));
        url.append("&MO=");
        url.append(URLEncode(Model));
        Locale locale = Locale.getDefault();
        String Language = locale.getLanguage();
        String Country = locale.getCountry();
        url.append("&LA=");
        url.append(URLEncode(Language));
        url.append("&CN=");
        url.append(URLEncode(Country));
        AndroidID = Settings.System.getString(cActivity.getContentResolver(), Settings.System.ANDROID_ID);
        // A fixed placeholder keeps the ID parameter present when the platform returns no value.
        if (AndroidID == null) {
            AndroidID = "7e57000000000000";
        }
        url.append("&ID=");
        url.append(URLEncode(AndroidID));
        cHTTPHelper.PostToURL(url.toString());
    }

    /**
     * With nothing cached and a null Context it returns null. On mounted external storage it uses
     * <external>/Android/data/<package>/cache and creates it if needed. If creation fails, or
     * storage is not mounted, it uses the app's internal cache directory.
     */
    public static String GetCacheRootDir(Context cContext) {
        if (CacheRootDir == null && cContext != null) {
            Context appContext = cContext.getApplicationContext();
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                CacheRootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + appContext.getPackageName() + "/cache";
                File root = new File(CacheRootDir);
                boolean exists = root.isDirectory();
                if (!exists && !root.mkdirs()) {
                    Log.e("Acme SDK", "GetCacheRootDir - can't create path " + CacheRootDir + " check your permissions, may need to add android.permission.WRITE_EXTERNAL_STORAGE to manifest ");
                    CacheRootDir = appContext.getCacheDir().getAbsolutePath();
                    Log.i("Acme SDK", "GetCacheRootDir - falling back to use path " + CacheRootDir);
                }
            } else {
                CacheRootDir = appContext.getCacheDir().getAbsolutePath();
            }
        }
        return CacheRootDir;
    }

    /**
     * Same resolve-and-cache rules as GetCacheRootDir, but it uses a '/Files' subfolder and falls
     * back to the internal files directory.
     */
    public static String GetFilesRootDir(Context cContext) {
        if (FilesRootDir == null && cContext != null) {
            Context appContext = cContext.getApplicationContext();
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                FilesRootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + appContext.getPackageName() + "/Files";
                File root = new File(FilesRootDir);
                boolean exists = root.isDirectory();
                if (!exists && !root.mkdirs()) {
                    Log.e("Acme SDK", "GetFilesRootDir - can't create path " + FilesRootDir + " check your permissions, may need to add android.permission.WRITE_EXTERNAL_STORAGE to manifest ");
                    FilesRootDir = appContext.getFilesDir().getAbsolutePath();
                    Log.i("Acme SDK", "GetFilesRootDir - falling back to use path " + FilesRootDir);
                }
            } else {
                FilesRootDir = appContext.getFilesDir().getAbsolutePath();
            }
        }
        return FilesRootDir;
    }

    /**
     * Hashes the UTF-8 bytes; signum 1 makes BigInteger read the digest as positive, so a first
     * byte above 0x7F does not give a negative number. Checked exceptions are rethrown unchecked.
     */
    public static String MD5HashString(String sToHash) {
        try {
            byte[] byteData = sToHash.getBytes("UTF-8");
            MessageDigest mdMD5 = MessageDigest.getInstance("MD5");
            byte[] byteHash = mdMD5.digest(byteData);
            // Zero-padded to the 32 hex digits of an MD5 string.
            return String.format("%032x", new BigInteger(1, byteHash));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads with the platform default charset and drops line terminators, so a file holding 'a\nb'
     * returns 'ab'; an empty file returns an empty string.
     */
    public static String ReadFileToString(File cFile) throws IOException {
        FileInputStream cFileInputStream = new FileInputStream(cFile);
        InputStreamReader cInputStreamReader = new InputStreamReader(cFileInputStream);
        BufferedReader cBufferedReader = new BufferedReader(cInputStreamReader);
        String filestring = "";
        try {
            while (true) {
                String line = cBufferedReader.readLine();
                if (line == null) {
                    return filestring;
                }
                filestring = filestring + line;
            }
        } finally {
            // Closes the whole chain down to the file.
            cBufferedReader.close();
        }
    }
}
