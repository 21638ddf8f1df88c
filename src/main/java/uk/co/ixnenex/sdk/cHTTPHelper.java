/*
 * Wraps HttpURLConnection for the SDK's network calls. It offers a connectivity check,
 * fire-and-forget and response-returning POSTs that carry a query string as the body, a plain GET,
 * and a multipart upload of form fields and image files. The static POST and GET helpers log
 * failures and return an empty string, or nothing, instead of throwing. SendMultiPartForm is the
 * only instance method and reports through the public Response, ErrorMessage and HttpResponseCode
 * fields, which each call resets first, so each concurrent upload needs its own instance. The host
 * helpers pull the host and base domain out of a URL string by index arithmetic rather than full
 * parsing.
 */
package uk.co.ixnenex.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class cHTTPHelper {
    /**
     * Fixed multipart boundary shared by the Content-Type header and every part delimiter; it must
     * not occur inside any field value or file content.
     */
    private static final String BOUNDARY = "---------------------------formBoundary";
    private static final String LINE_END = "\r\n";
    private static final String TAG = "cHTTPHelper";
    private static final String TWO_HYPHENS = "--";
    public static final String kHTTP_HEADER_NAME_CONTENT_ENCODING = "Content-Encoding";
    public static final String kHTTP_HEADER_VALUE_GZIP = "gzip";
    /**
     * Results of the last SendMultiPartForm call, reset to empty and 0 at the start of each call.
     */
    public String ErrorMessage = "";
    public String Response = "";
    public int HttpResponseCode = 0;

    /**
     * Returns false when there is no active network.
     */
    public static boolean checkConnectivity(Context c) {
        ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // isConnected rules out a network that is known but still connecting or already
        // disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Collects the whole body into one builder with line terminators dropped, and decompresses it
     * when the server declares gzip. The caller keeps the connection; only the streams are closed,
     * the reader first and then the buffered stream.
     */
    public static StringBuilder ReadHttpResponseStream(HttpURLConnection cHTTPConnection) throws IOException {
        StringBuilder response = new StringBuilder();
        BufferedInputStream cBufferedInputStream = new BufferedInputStream(cHTTPConnection.getInputStream());
        try {
            BufferedReader reader = GetHttpResponseStreamReader(cHTTPConnection, cBufferedInputStream);
            try {
                while (true) {
                    String line = reader.readLine();
                    if (line != null) {
                        response.append(line);
                    } else {
                        return response;
                    }
                }
            } finally {
                reader.close();
            }
        } finally {
            cBufferedInputStream.close();
        }
    }

    public static BufferedReader GetHttpResponseStreamReader(HttpURLConnection cHTTPConnection, BufferedInputStream cBufferedInputStream) throws IOException {
        String sEncoding = cHTTPConnection.getHeaderField(kHTTP_HEADER_NAME_CONTENT_ENCODING);
        BufferedReader cBufferedReader = null;
        // The check ignores case, so 'GZIP' also matches; a missing header or any other encoding
        // is read as plain UTF-8 text.
        if (sEncoding != null && sEncoding.equalsIgnoreCase(kHTTP_HEADER_VALUE_GZIP)) {
            GZIPInputStream zip = new GZIPInputStream(cBufferedInputStream);
            cBufferedReader = new BufferedReader(new InputStreamReader(zip, "UTF-8"));
        } else {
            cBufferedReader = new BufferedReader(new InputStreamReader(cBufferedInputStream, "UTF-8"));
        }
        return cBufferedReader;
    }

    /**
     * The part before the first '?' is the endpoint, and the text between the first and second '?'
     * becomes the form body. For example, '…/p?a=1&b=2' posts 'a=1&b=2' to '…/p', and a URL
     * without '?' posts an empty body. Failures are only logged, never thrown.
     */
    public static void PostToURL(String url) {
        HttpURLConnection cHTTPConnection = null;
        try {
            String[] urlSplit = url.split("\\?");
            String urlOnly = urlSplit[0];
            String urlQuery = urlSplit.length > 1 ? urlSplit[1] : "";
            URL cURL = new URL(urlOnly);
            cHTTPConnection = (HttpURLConnection) cURL.openConnection();
            cHTTPConnection.setRequestMethod("POST");
            cHTTPConnection.setDoOutput(true);
            cHTTPConnection.setDoInput(true);
            cHTTPConnection.connect();
            OutputStreamWriter writer = new OutputStreamWriter(cHTTPConnection.getOutputStream());
            writer.write(urlQuery);
            writer.close();
            // The reply is read to its end and discarded; getInputStream throws for statuses of
            // 400 and above, and the catch logs that.
            BufferedReader reader = new BufferedReader(new InputStreamReader(cHTTPConnection.getInputStream()));
            while (reader.readLine() != null) {
            }
            reader.close();
            cHTTPConnection.getResponseCode();
        } catch (Exception e) {
            Log.e("PostToURL", "PostToURL", e);
        } finally {
            // The connection is released on every path.
            if (cHTTPConnection != null) cHTTPConnection.disconnect();
        }
    }

    /**
     * Splits the URL like PostToURL and delegates to the two-argument overload; any failure gives
     * an empty string.
     */
    public static String PostToURL_ForResponse(String url) {
        String Response = "";
        try {
            String[] urlSplit = url.split("\\?");
            String urlOnly = urlSplit[0];
            String urlQuery = urlSplit.length > 1 ? urlSplit[1] : "";
            Response = PostToURL_ForResponse(urlOnly, urlQuery);
        } catch (Exception e) {
            Log.e(TAG, "PostToURL_ForResponse", e);
        }
        return Response;
    }

    /**
     * Returns the body, with line terminators removed, only when the status is 200; any other
     * status or any exception gives an empty string. The query is written in the platform default
     * charset.
     */
    public static String PostToURL_ForResponse(String urlOnly, String urlQuery) {
        String Response = "";
        HttpURLConnection cHTTPConnection = null;
        try {
            StringBuilder Result = new StringBuilder();
            URL cURL = new URL(urlOnly);
            cHTTPConnection = (HttpURLConnection) cURL.openConnection();
            cHTTPConnection.setRequestMethod("POST");
            cHTTPConnection.setDoOutput(true);
            cHTTPConnection.setDoInput(true);
            cHTTPConnection.connect();
            OutputStreamWriter writer = new OutputStreamWriter(cHTTPConnection.getOutputStream());
            writer.write(urlQuery);
            writer.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(cHTTPConnection.getInputStream()));
            String line;
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                Result.append(line);
            }
            reader.close();
            // A success status other than 200, such as 204, also gives an empty string.
            if (cHTTPConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Response = Result.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "PostToURL_ForResponse", e);
        } finally {
            if (cHTTPConnection != null) cHTTPConnection.disconnect();
        }
        return Response;
    }

    /**
     * Follows the same read-and-check rules as the two-argument POST, but uses GET with no request
     * body.
     */
    public static String GetURL(String urlOnly) {
        String Response = "";
        try {
            StringBuilder Result = new StringBuilder();
            URL cURL = new URL(urlOnly);
            HttpURLConnection cHTTPConnection = (HttpURLConnection) cURL.openConnection();
            cHTTPConnection.setRequestMethod("GET");
            cHTTPConnection.setDoOutput(false);
            cHTTPConnection.setDoInput(true);
            cHTTPConnection.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(cHTTPConnection.getInputStream()));
            String line;
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                Result.append(line);
            }
            reader.close();
            if (cHTTPConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Response = Result.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "GetURL", e);
        }
        return Response;
    }

    /**
     * Writes a leading delimiter and a blank line. Each form field and then each file follows as
     * its own delimited part, in map iteration order, and then another delimiter, a blank line and
     * the closing '--boundary--' line. It returns true only on status 200. Other statuses,
     * malformed URLs and I/O failures return false with ErrorMessage set, while
     * UnknownHostException is rethrown to the caller.
     */
    public boolean SendMultiPartForm(String url, Map<String, String> formdata, Map<String, String> files) throws UnknownHostException {
        this.Response = "";
        this.ErrorMessage = "";
        this.HttpResponseCode = 0;
        HttpURLConnection cHTTPConnection = null;
        try {
            String boundary = BOUNDARY;
            URL cURL = new URL(url);
            cHTTPConnection = (HttpURLConnection) cURL.openConnection();
            cHTTPConnection.setDoInput(true);
            cHTTPConnection.setDoOutput(true);
            cHTTPConnection.setUseCaches(false);
            cHTTPConnection.setRequestMethod("POST");
            cHTTPConnection.setRequestProperty("Connection", "Keep-Alive");
            // Each part's delimiter line is "--" plus the boundary.
            cHTTPConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            DataOutputStream cDataOutputStream = new DataOutputStream(cHTTPConnection.getOutputStream());
            cDataOutputStream.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END + LINE_END);
            if (formdata != null) {
                for (String key : formdata.keySet()) {
                    String value = formdata.get(key);
                    mWriteFormPartToStream(key, value, cDataOutputStream, boundary);
                }
            }
            if (files != null) {
                for (String key : files.keySet()) {
                    String filename = files.get(key);
                    mWriteFileToStream(key, filename, cDataOutputStream, boundary);
                }
            }
            cDataOutputStream.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END + LINE_END);
            cDataOutputStream.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);
            cDataOutputStream.flush();
            cDataOutputStream.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(cHTTPConnection.getInputStream()));
            String line;
            // Lines are rejoined with CRLF; with an empty body the first readLine returns null,
            // which leaves Response null.
            this.Response = reader.readLine();
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                this.Response += LINE_END + line;
            }
            reader.close();
            this.HttpResponseCode = cHTTPConnection.getResponseCode();
            if (this.HttpResponseCode != HttpURLConnection.HTTP_OK) {
                this.ErrorMessage = "HTTP response code incorrect = " + this.HttpResponseCode;
                return false;
            }
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            this.ErrorMessage = "MalformedURLException = " + e.getLocalizedMessage();
            return false;
        } catch (UnknownHostException e) {
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            this.ErrorMessage = "IOException = " + e.getLocalizedMessage();
            return false;
        } finally {
            // Releases the connection and its upload stream, also when a part fails to write.
            if (cHTTPConnection != null) cHTTPConnection.disconnect();
        }
    }

    public static String getHost(String sURL) throws MalformedURLException {
        return new URL(sURL).getHost();
    }

    /**
     * Keeps the default of stripping the port.
     */
    public static String getHostFast(String sURL) {
        return getHostFast(sURL, false);
    }

    public static String getHostFast(String sURL, boolean bIgnorePort) {
        if (sURL == null || sURL.length() == 0) {
            return "";
        }
        int iHost = sURL.indexOf("//");
        if (iHost == -1) {
            iHost = 0;
        } else {
            iHost += 2;
        }
        int iPathStart = sURL.indexOf('/', iHost);
        if (iPathStart < 0) {
            iPathStart = sURL.length();
        }
        if (!bIgnorePort) {
            int iPortStart = sURL.indexOf(':', iHost);
            // A ':' after the first '/' belongs to the path rather than a port, so it is ignored.
            if (iPortStart > 0 && iPortStart < iPathStart) {
                iPathStart = iPortStart;
            }
        }
        String sHost = sURL.substring(iHost, iPathStart);
        return sHost;
    }

    // Returns the last two labels of the host (e.g. "b.c" for "a.b.c").
    public static String getBaseDomain(String sURL) {
        // The loop moves from period to period until the next one is the last, which leaves
        // iBaseStart just after the second-to-last period. For host 'x.y.example.org', iBaseStart
        // becomes 2 and then 4, giving 'example.org'. A host with one period or none is returned
        // whole.
        String sRetVal;
        String sHost = getHostFast(sURL);
        int iFirstPeriod = sHost.indexOf('.');
        int iLastPeriod = sHost.lastIndexOf('.');
        int iBaseStart = 0;
        int iPeriod = iFirstPeriod;
        while (iPeriod < iLastPeriod) {
            iBaseStart = iPeriod + 1;
            iPeriod = sHost.indexOf('.', iBaseStart);
        }
        if (iBaseStart > 0) {
            sRetVal = sHost.substring(iBaseStart);
        } else {
            sRetVal = sHost;
        }
        return sRetVal;
    }

    /**
     * writeBytes keeps only the low eight bits of each char, so name and value characters beyond
     * Latin-1 are not sent intact.
     */
    private static void mWriteFormPartToStream(String name, String value, DataOutputStream cDataOutputStream, String strBoundary) throws IOException {
        cDataOutputStream.writeBytes(TWO_HYPHENS + strBoundary + LINE_END);
        cDataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END);
        cDataOutputStream.writeBytes(LINE_END);
        cDataOutputStream.writeBytes(value + LINE_END);
    }

    private static void mWriteFileToStream(String name, String filename, DataOutputStream cDataOutputStream, String strBoundary) throws IOException {
        // 'jpeg' maps to 'jpg', and any other extension becomes the last three characters
        // lowercased, so 'notes.txt' gives 'txt'. A name shorter than three characters throws
        // StringIndexOutOfBoundsException.
        String sImageType = "jpg";
        if (filename.toLowerCase().endsWith("jpg") || filename.toLowerCase().endsWith("jpeg")) {
            sImageType = "jpg";
        } else if (filename.toLowerCase().endsWith("png")) {
            sImageType = "png";
        } else if (filename.toLowerCase().endsWith("gif")) {
            sImageType = "gif";
        } else if (filename.toLowerCase().endsWith("bmp")) {
            sImageType = "bmp";
        } else {
            sImageType = filename.toLowerCase().substring(filename.length() - 3);
        }
        cDataOutputStream.writeBytes(TWO_HYPHENS + strBoundary + LINE_END);
        // The sent filename is the field name plus the derived type, not the local name: field
        // 'photo' with '/tmp/a.JPEG' is sent as 'photo.jpg' with Content-Type image/jpg.
        cDataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + "." + sImageType + "\"" + LINE_END);
        cDataOutputStream.writeBytes("Content-Type: image/" + sImageType + LINE_END);
        cDataOutputStream.writeBytes(LINE_END);
        File f = new File(filename);
        FileInputStream fInputStream = new FileInputStream(f);
        try {
            // Copies in chunks of at most 1024 bytes, sized by available(). Once available()
            // reports 0, a read of length 0 returns 0 and the loop stops, just as it does at end
            // of file.
            int maxBufferSize = Math.min(fInputStream.available(), 1024);
            byte[] buffer = new byte[maxBufferSize];
            int bytesRead = fInputStream.read(buffer, 0, maxBufferSize);
            while (bytesRead > 0) {
                cDataOutputStream.write(buffer, 0, bytesRead);
                maxBufferSize = Math.min(fInputStream.available(), 1024);
                bytesRead = fInputStream.read(buffer, 0, maxBufferSize);
            }
        } finally {
            fInputStream.close();
        }
        // CRLF ends the file content before the next delimiter.
        cDataOutputStream.writeBytes(LINE_END);
    }
}
