package velverix.http;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.BufferOverflowException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import velverix.context.utility.StreamUtils;

/**
 * Builds a fresh Apache HttpClient per call, with HTTP/1.1 and the connect and socket timeouts
 * below, and swallows every exception so callers see only a return value.
 */
public class HttpRequester {
    private static String TAG = "HttpRequestHandler";

    private HttpPost postRequest = null;
    private HttpGet getRequest = null;
    public static boolean debugEnabled = false;

    public static void setDebugEnabled(boolean allowed) {
        HttpRequester.debugEnabled = allowed;
    }

    private int statusCode = 0;
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Both timeouts are in milliseconds, so 60000 waits up to one minute for a connection and one
     * minute between reads.
     */
    private int socketTimeout = 60000;
    private int connectTimeout = 60000;
    private Context context = null;

    public HttpRequester(Context context) {
        this.context = context;
    }

    /**
     * Returns true whenever the request completes, whatever the status code; the file is written
     * only on a 200, and a failed write or any exception leaves the result false.
     */
    public boolean downloadToFile(String url, File destinationFile) {

        HttpClient httpClient = null;
        HttpResponse response = null;
        boolean returnVal = false;

        try {
            HttpParams httpParameters = new BasicHttpParams();

            httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
            HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);

            httpClient = new DefaultHttpClient(ccm, httpParameters);

            HttpGet httpget = new HttpGet(url);

            // Expect: 100-continue is turned off here, so the request goes out in one piece
            // without waiting for an interim reply.
            httpget.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            response = httpClient.execute(httpget);

            boolean written = true;
            if (response.getStatusLine().getStatusCode() == 200) {
                written = writeStreamToFile(response.getEntity().getContent(), destinationFile);
            }

            returnVal = written;

        } catch (Exception e) {

        }

        return returnVal;
    }

    /**
     * Returns the live response body only on a 200 and null otherwise; the caller owns the stream
     * and must close it. The status is kept for getStatusCode().
     */
    public InputStream openStream(String url) {
        HttpClient httpClient = null;
        HttpResponse response = null;

        InputStream returnVal = null;

        try {
            HttpParams httpParameters = new BasicHttpParams();

            httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
            HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);

            httpClient = new DefaultHttpClient(ccm, httpParameters);

            HttpGet httpget = new HttpGet(url);
            // Unlike the other request methods, this one leaves Expect: 100-continue on.
            httpget.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, true);
            httpget.getParams().setParameter("Accept","*.*");

            response = httpClient.execute(httpget);
            statusCode = response.getStatusLine().getStatusCode();
            if(statusCode==200) {
                returnVal = response.getEntity ( ).getContent ( );
            }

        } catch (Exception e) {

        }

        return returnVal;
    }

    /**
     * Uses a plain URLConnection rather than the HttpClient setup, and always treats the body as
     * gzip; a non-gzip body fails in the GZIPInputStream constructor and returns false.
     */
    public boolean downloadGzipToFile(String urlString, File destinationFile) {
        boolean status = false;

        try {
            URL url = new URL(urlString);
            // Accept compressed input stream
            InputStream compressedStream = url.openConnection().getInputStream();
            final GZIPInputStream gzipStream = new GZIPInputStream(compressedStream);

            InputStream is = new BufferedInputStream(gzipStream);
            OutputStream os = new FileOutputStream(destinationFile.getAbsoluteFile( ));

            // A 2 MiB buffer is allocated on every call, whatever the size of the download.
            byte[] buffer = new byte[2 * 1024 * 1024];
            int bytesRead = 0;

            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }

            // Streams are closed only on success; on an exception they are left open and the
            // method returns false.
            os.flush();
            os.close();
            is.close();

            status = true;
        } catch (BufferOverflowException e) {

        } catch (IOException e) {

        } catch (Exception e) {

        }
        return status;
    }

    /**
     * Closes both the input and output streams after copying, or after a failed copy, so the
     * caller must not reuse the response stream. Returns false when the copy failed.
     */
    private boolean writeStreamToFile(InputStream is, File destinationFile) {

        OutputStream os = null;

        try {
            os = new FileOutputStream(destinationFile);

            // copy stream
            StreamUtils.copy(is, os);
            return true;

        } catch (Exception e) {
            return false;
        } finally {
            StreamUtils.closeQuietly(is);
            StreamUtils.closeQuietly(os);
        }
    }

    /**
     * The postRequest flag is never read; the request is always a GET to url + postData, so
     * postData must already be a query string, such as "?a=1", and must not be null.
     */
    public String fetchText(String url, String postData, boolean postRequest) {

        HttpClient httpClient = null;
        HttpResponse response = null;
        String urlContent = "";

        // Read text
        StringBuffer sb = new StringBuffer("");

        BufferedReader reader = null;

        try {
            HttpParams httpParameters = new BasicHttpParams();
            httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
            HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            // The https scheme is registered only when the URL starts with "https", so a plain
            // http URL that redirects to https has no scheme to use.
            if(url.startsWith("https")) {
                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
                schemeRegistry.register(new Scheme("https", sf, 443));
            }

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);

            // Executing the HTTP request
            if(postData.length()>0) {
            }
            httpClient = new DefaultHttpClient(ccm, httpParameters);
            String requestUrl = url+postData;
            this.getRequest = new HttpGet(requestUrl);

            this.getRequest.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            response = httpClient.execute(this.getRequest);

            // The body is read whatever the status code, so error pages come back as text too. On
            // any failure the result is the empty string.
            statusCode = response.getStatusLine().getStatusCode();

            // Get contents
            reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            // Reading contents
            String line = "";
            // Each line gets the platform line separator appended, so the result ends with one;
            // for example "a\nb" comes back as "a\nb\n" on Android.
            String newLine = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                sb.append(line + newLine);
            }
            urlContent = sb.toString();

            if(urlContent.contains("\n")) {
                urlContent.replaceAll("\n", "");
            }
        } catch (InternalError ie) {

        } catch (Exception e) {

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ie) {
                }
            }
        }

        return urlContent;
    }

}
