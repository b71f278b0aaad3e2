package com.ralrovan.obdlogiclite.internet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.ralrovan.obdlogiclite.main.App;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The class renders html pages passed by url, using HttpUrlConnection
 * Usage:
 *          GetPage getPage = new GetPage(Main.this);
 *          getPage.setUrl(url);
 *          getPage.setPost(postString); //optional
 *          getPage.getPage();
 */
public class GetPage {
    private final Context context;
    private String url;
    private String post;
    /**
     * Left unchanged when offline or when an exception occurs, so a reused instance returns the
     * previous result.
     */
    private String answer;

    public GetPage(Context c) {
        context = c;
    }

    /**
     * Sets the body of a POST request; if not set, GET is used
     *
     * @param postRequest url-encoded POST body (optional)
     */
    public void setPost(String postRequest) {
        post = postRequest;
    }

    public void setUrl(String link) {
        url = link;
    }

    /**
     * Connects to URL, Reads data returned by the server and saves it
     */
    public void getPage() {
        // First check if connected to Internet
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // With no active connection no request is made and answer is not touched.
        if (networkInfo != null && networkInfo.isConnected()) {
            InputStream istr = null;
            HttpURLConnection cn = null;

            try {
                URL u = new URL(url);
                cn = (HttpURLConnection) u.openConnection();
                cn.setReadTimeout(5000);
                cn.setConnectTimeout(5000);
                // A 3xx reply is not followed; its status code becomes the answer.
                cn.setInstanceFollowRedirects(false);
                cn.setUseCaches(false);
                cn.setDoInput(true);
                cn.setRequestProperty("User-Agent", App.f("OBD Logic Android Client %s (%s %s, sdk %d)",
                        "2.0", Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT));
                if (post == null) {
                    cn.setRequestMethod("GET");
                } else {
                    cn.setDoOutput(true);
                    cn.setRequestMethod("POST");
                    cn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;" +
                            " charset=UTF-8");
                    cn.setRequestProperty("Content-Length", Integer.toString(post.length()));
                    cn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    // Fixed-length mode sends the body unbuffered, so this length must equal the
                    // number of bytes written.
                    cn.setFixedLengthStreamingMode(post.getBytes().length);
                    DataOutputStream writer = new DataOutputStream(cn.getOutputStream());
                    writer.write(post.getBytes("UTF-8"));
                }
                // Sends the request and blocks, up to the 5-second connect and read timeouts.
                Integer status = cn.getResponseCode();
                if (status != 200) {
                    // A non-200 status becomes the answer as text, e.g. 404 gives "404".
                    answer = status.toString();
                } else {
                    istr = new BufferedInputStream(cn.getInputStream());
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    int read;
                    while ((read = istr.read()) != -1) {
                        bao.write(read);
                    }
                    // Decoded with the platform default charset, and surrounding whitespace is
                    // trimmed.
                    answer = new String(bao.toByteArray()).trim();
                    bao.close();
                }
            } catch (Exception e) {
                // Logged with App.d rather than App.e. App.e reports through GetPage, so a failing
                // report would otherwise trigger further reports.
                App.d(App.f("GetPage exception > %s", e.getMessage()));
            } finally {
                if (cn != null) {
                    cn.disconnect();
                }
                if (istr != null) {
                    try {
                        istr.close();
                    } catch (Exception e) {
                        App.e(e);
                    }
                }
            }
        }
    }

    /**
     * @return String
     * Returns the contents of the page, as it was received from server
     * null - if exception occurs during reading the page
     */
    public String getAnswer() {
        return answer;
    }
}
