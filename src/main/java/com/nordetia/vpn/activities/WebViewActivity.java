/*
 * Shows one of two screens, chosen by a boolean intent extra: an in-app browser for a URL passed
 * in the intent, or a list of up to eighty server status rows. In browser mode, onCreate builds
 * the WebView screen. The back and reload buttons and the chrome client's progress and full-screen
 * video callbacks then act on that WebView. In status mode, onCreate creates the Handler and
 * server source before the status layout, and each refresh starts one background thread per
 * server, which adds its online count to a shared total under the activity's lock and posts
 * coloured text back through the Handler. serverMode is read once in onCreate and decides the
 * behaviour of back, clicks and state saving from then on.
 */
package com.nordetia.vpn.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nordetia.vpn.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServerListSource;
import unnamed.VpnHelper;

public class WebViewActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set only by showWebLayout, so it stays null in status mode; every use of it here is reached
     * only when serverMode is false.
     */
    private WebView webView;
    private ImageView backButton;
    private ProgressBar progressBar;
    private TextView titleView;
    /**
     * Read from the "TYPE" extra in onCreate, defaulting to false (browser mode), and not changed
     * afterwards.
     */
    private boolean serverMode;
    private Button reloadButton;

    //Variaveis para status dos servidores:
    private Handler handler;
    /**
     * Created only in status mode, before showServerStatusLayout triggers the first refresh that
     * reads it.
     */
    private ServerListSource serverSource;
    private VpnHelper helper;

    /**
     * Bound one by one in showServerStatusLayout and gathered in order into an array on each
     * refresh, so view n is layout id statusNN and shows server number n.
     */
    private TextView serverStatus01, serverStatus02, serverStatus03, serverStatus04, serverStatus05, serverStatus06, serverStatus07, serverStatus08, serverStatus09, serverStatus10;
    private TextView serverStatus11, serverStatus12, serverStatus13, serverStatus14, serverStatus15, serverStatus16, serverStatus17, serverStatus18, serverStatus19, serverStatus20;
    private TextView serverStatus21, serverStatus22, serverStatus23, serverStatus24, serverStatus25, serverStatus26, serverStatus27, serverStatus28, serverStatus29, serverStatus30;
    private TextView serverStatus31, serverStatus32, serverStatus33, serverStatus34, serverStatus35, serverStatus36, serverStatus37, serverStatus38, serverStatus39, serverStatus40;
    private TextView serverStatus41, serverStatus42, serverStatus43, serverStatus44, serverStatus45, serverStatus46, serverStatus47, serverStatus48, serverStatus49, serverStatus50;
    private TextView serverStatus51, serverStatus52, serverStatus53, serverStatus54, serverStatus55, serverStatus56, serverStatus57, serverStatus58, serverStatus59, serverStatus60;
    private TextView serverStatus61, serverStatus62, serverStatus63, serverStatus64, serverStatus65, serverStatus66, serverStatus67, serverStatus68, serverStatus69, serverStatus70;
    private TextView serverStatus71, serverStatus72, serverStatus73, serverStatus74, serverStatus75, serverStatus76, serverStatus77, serverStatus78, serverStatus79, serverStatus80;
    private TextView totalOnlineView;
    /**
     * Sum of the online counts reported by fetch threads of the current round; it is reset on the
     * UI thread and added to from background threads, and each change holds the activity's lock.
     */
    private int totalOnline = 0;
    /**
     * Bumped by every refresh; each fetch thread captures it when started and adds to totalOnline
     * only while the captured value still matches.
     */
    private int statusRound = 0;

    /**
     * Resets the total, then starts one fetch for each server entry after the first, pairing it
     * with the status view of the same index. Example: a servers array of length 4 runs i from 0
     * to 2, reading entries 1, 2 and 3 into views status01 to status03 labelled "01" to "03".
     */
    private void updateServerStatus() {
        // The total is reset before each refresh. Every fetch thread adds its counts to it again,
        // so a refresh does not double-count earlier results, and a new round keeps fetches still
        // running from an earlier refresh out of the new total.
        synchronized (this) {
            totalOnline = 0;
            statusRound++;
        }

        JSONArray servers = serverSource.getServers();

        TextView[] statusList = new TextView[]{serverStatus01, serverStatus02, serverStatus03, serverStatus04, serverStatus05, serverStatus06, serverStatus07, serverStatus08, serverStatus09, serverStatus10, serverStatus11, serverStatus12, serverStatus13, serverStatus14, serverStatus15, serverStatus16, serverStatus17, serverStatus18, serverStatus19, serverStatus20,
                serverStatus21, serverStatus22, serverStatus23, serverStatus24, serverStatus25, serverStatus26, serverStatus27, serverStatus28, serverStatus29, serverStatus30, serverStatus31, serverStatus32, serverStatus33, serverStatus34, serverStatus35, serverStatus36, serverStatus37, serverStatus38, serverStatus39, serverStatus40, serverStatus41,
                serverStatus42, serverStatus43, serverStatus44, serverStatus45, serverStatus46, serverStatus47, serverStatus48, serverStatus49, serverStatus50, serverStatus51, serverStatus52, serverStatus53, serverStatus54, serverStatus55, serverStatus56, serverStatus57, serverStatus58, serverStatus59, serverStatus60,
                serverStatus61, serverStatus62, serverStatus63, serverStatus64, serverStatus65, serverStatus66, serverStatus67, serverStatus68, serverStatus69, serverStatus70, serverStatus71, serverStatus72, serverStatus73, serverStatus74, serverStatus75, serverStatus76, serverStatus77, serverStatus78, serverStatus79, serverStatus80};

        // The first array entry is skipped; entry i + 1 feeds status view i
        for (int i = 0; i < serverSource.getServers().length() - 1; i++) {
            // Limits the rows to the eighty views: with 85 entries i runs from 0 to 83, and
            // indexes 80 to 83 start no fetch.
            if (statusList.length > i) {
                try {
                    try {
                        // Each row used in this refresh is made visible; rows past the server
                        // count keep whatever visibility the layout gave them.
                        statusList[i].setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String servidor;
                    // Pads the shown number to two digits: i = 8 gives "09", while i = 9 gives
                    // "10".
                    if (i <= 8){
                        servidor = "0" + Integer.toString(i + 1);
                    } else {
                        servidor = Integer.toString(i + 1);
                    }
                    // A missing entry or "OnlineUrl" key throws JSONException, which the catch
                    // inside the loop turns into a skipped row while the later servers still load.
                    String url = servers.getJSONObject(i + 1).getString("OnlineUrl");
                    String servDetalhe = this.getString(R.string.server) + " " + servidor + ":";
                    loadServerStatus(servDetalhe, url, statusList[i]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Inflates the status layout, sends the refresh and close buttons to onClick, binds the row
     * views and the total view, and runs the first refresh. It relies on handler and serverSource
     * already existing, which onCreate ensures by creating them first.
     */
    private void showServerStatusLayout() {
        setContentView(R.layout.fragment_status_server);

        findViewById(R.id.fragment_AtualizeButton).setOnClickListener(this);
        findViewById(R.id.fragment_FechaButton).setOnClickListener(this);

        serverStatus01 = findViewById(R.id.status01);
        serverStatus02 = findViewById(R.id.status02);
        serverStatus03 = findViewById(R.id.status03);
        serverStatus04 = findViewById(R.id.status04);
        serverStatus05 = findViewById(R.id.status05);
        serverStatus06 = findViewById(R.id.status06);
        serverStatus07 = findViewById(R.id.status07);
        serverStatus08 = findViewById(R.id.status08);
        serverStatus09 = findViewById(R.id.status09);
        serverStatus10 = findViewById(R.id.status10);
        serverStatus11 = findViewById(R.id.status11);
        serverStatus12 = findViewById(R.id.status12);
        serverStatus13 = findViewById(R.id.status13);
        serverStatus14 = findViewById(R.id.status14);
        serverStatus15 = findViewById(R.id.status15);
        serverStatus16 = findViewById(R.id.status16);
        serverStatus17 = findViewById(R.id.status17);
        serverStatus18 = findViewById(R.id.status18);
        serverStatus19 = findViewById(R.id.status19);
        serverStatus20 = findViewById(R.id.status20);
        serverStatus21 = findViewById(R.id.status21);
        serverStatus22 = findViewById(R.id.status22);
        serverStatus23 = findViewById(R.id.status23);
        serverStatus24 = findViewById(R.id.status24);
        serverStatus25 = findViewById(R.id.status25);
        serverStatus26 = findViewById(R.id.status26);
        serverStatus27 = findViewById(R.id.status27);
        serverStatus28 = findViewById(R.id.status28);
        serverStatus29 = findViewById(R.id.status29);
        serverStatus30 = findViewById(R.id.status30);
        serverStatus31 = findViewById(R.id.status31);
        serverStatus32 = findViewById(R.id.status32);
        serverStatus33 = findViewById(R.id.status33);
        serverStatus34 = findViewById(R.id.status34);
        serverStatus35 = findViewById(R.id.status35);
        serverStatus36 = findViewById(R.id.status36);
        serverStatus37 = findViewById(R.id.status37);
        serverStatus38 = findViewById(R.id.status38);
        serverStatus39 = findViewById(R.id.status39);
        serverStatus40 = findViewById(R.id.status40);
        serverStatus41 = findViewById(R.id.status41);
        serverStatus42 = findViewById(R.id.status42);
        serverStatus43 = findViewById(R.id.status43);
        serverStatus44 = findViewById(R.id.status44);
        serverStatus45 = findViewById(R.id.status45);
        serverStatus46 = findViewById(R.id.status46);
        serverStatus47 = findViewById(R.id.status47);
        serverStatus48 = findViewById(R.id.status48);
        serverStatus49 = findViewById(R.id.status49);
        serverStatus50 = findViewById(R.id.status50);
        serverStatus51 = findViewById(R.id.status51);
        serverStatus52 = findViewById(R.id.status52);
        serverStatus53 = findViewById(R.id.status53);
        serverStatus54 = findViewById(R.id.status54);
        serverStatus55 = findViewById(R.id.status55);
        serverStatus56 = findViewById(R.id.status56);
        serverStatus57 = findViewById(R.id.status57);
        serverStatus58 = findViewById(R.id.status58);
        serverStatus59 = findViewById(R.id.status59);
        serverStatus60 = findViewById(R.id.status60);
        serverStatus61 = findViewById(R.id.status61);
        serverStatus62 = findViewById(R.id.status62);
        serverStatus63 = findViewById(R.id.status63);
        serverStatus64 = findViewById(R.id.status64);
        serverStatus65 = findViewById(R.id.status65);
        serverStatus66 = findViewById(R.id.status66);
        serverStatus67 = findViewById(R.id.status67);
        serverStatus68 = findViewById(R.id.status68);
        serverStatus69 = findViewById(R.id.status69);
        serverStatus70 = findViewById(R.id.status70);
        serverStatus71 = findViewById(R.id.status71);
        serverStatus72 = findViewById(R.id.status72);
        serverStatus73 = findViewById(R.id.status73);
        serverStatus74 = findViewById(R.id.status74);
        serverStatus75 = findViewById(R.id.status75);
        serverStatus76 = findViewById(R.id.status76);
        serverStatus77 = findViewById(R.id.status77);
        serverStatus78 = findViewById(R.id.status78);
        serverStatus79 = findViewById(R.id.status79);
        serverStatus80 = findViewById(R.id.status80);
        totalOnlineView = findViewById(R.id.totalonline);

        updateServerStatus();
    }

    /**
     * Reads the "URL" and "TITLE" extras and builds the browser screen around them. Setting a
     * plain WebViewClient keeps link navigation inside this WebView instead of handing it to
     * another app, and VideoChromeClient drives the progress bar and full-screen video.
     */
    private void showWebLayout() {
        final String url = getIntent().getStringExtra("URL");

        String title = getIntent().getStringExtra("TITLE");

        setContentView(R.layout.activity_webview);

        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.setTitle);
        reloadButton = findViewById(R.id.view_reload);
        titleView.setText(title);
        progressBar = findViewById(R.id.mProgressBar);
        // Matches the 0 to 100 range that WebChromeClient.onProgressChanged reports.
        progressBar.setMax(100);

        backButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);

        webView = findViewById(R.id.webViewactivity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new VideoChromeClient());
        webView.loadUrl(url);
    }

    /**
     * Fetches one server's status on a new thread. The response is read line by line, and each
     * line must be a JSON object with "onlines" and "limite" fields. Every line adds its count to
     * the total and posts its own update to statusView, so when a response has several lines, the
     * row ends up showing the last one.
     */
    public void loadServerStatus(final String label, final String url, final TextView statusView) {
        // Captured on the calling thread before the fetch starts, so a refresh that bumps
        // statusRound while this request is still in flight makes its late count ignored.
        final int round = statusRound;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                HttpURLConnection connection = null;
                BufferedReader in = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Only the connect step has a timeout; reading the response uses the
                    // connection's default.
                    connection.setConnectTimeout(3000);
                    in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String linha;

                    while ((linha = in.readLine()) != null) {
                        JSONObject json = new JSONObject(linha);
                        final String onlines = json.getString("onlines");
                        final String limit = json.getString("limite");

                        // Non-numeric text throws NumberFormatException, which the outer catch
                        // logs, ending this server's fetch and leaving its row as the earlier
                        // lines set it.
                        final int count = Integer.parseInt(onlines);

                        // The fetch threads add at the same time, so each addition holds the lock,
                        // and only a fetch of the latest round adds.
                        synchronized (WebViewActivity.this) {
                            if (round == statusRound) {
                                totalOnline = totalOnline + count;
                            }
                        }

                        // Views may only be changed on the UI thread; handler was created on the
                        // main thread in onCreate, so the posted runnable runs there.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String green = "<strong><font color=\"#ffffff\">" + label + "</strong>"
                                            +"&nbsp;<strong><font color=\"green\">" + onlines + "</strong>"
                                            + " | <strong><font color=\"red\">" + limit + "</strong>";

                                    String orange = "<strong><font color=\"#ffffff\">" + label + "</strong>"
                                            +"&nbsp;<strong><font color=\"#ffa500\">" + onlines + "</strong>"
                                            + " | <strong><font color=\"red\">" + limit + "</strong>";

                                    String red = "<strong><font color=\"#ffffff\">" + label + "</strong>"
                                            +"&nbsp;<strong><font color=\"red\">" + onlines + "</strong>"
                                            + " | <strong><font color=\"red\">" + limit + "</strong>";

                                    // Colour bands by count: 0 to 250 green, 251 to 500 orange,
                                    // 501 and up red. For example, 300 fails the first test and
                                    // passes the second, so it shows orange.
                                    if (count <= 250) {
                                        statusView.setText(Html.fromHtml(green));
                                    } else if (count <= 500) {
                                        statusView.setText(Html.fromHtml(orange));
                                    } else if (count >= 501) {
                                        statusView.setText(Html.fromHtml(red));
                                    }
                                    // Shows the sum added so far, so the total grows as each
                                    // server's reply arrives.
                                    totalOnlineView.setText(Html.fromHtml(Integer.toString(totalOnline)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure, such as a connect timeout, a bad URL or unparsable JSON, is
                    // only logged, and the row keeps its previous text.
                    Log.d("MyTag", e.toString());
                } finally {
                    // Closes the stream and the connection also when parsing or reading fails.
                    try {
                        if (in != null) in.close();
                    } catch (IOException e) {
                        Log.d("MyTag", e.toString());
                    }
                    if (connection != null) connection.disconnect();
                }
            }
        });
        thread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "TYPE" extra selects the browser screen.
        serverMode = getIntent().getBooleanExtra("TYPE", false);

        if (!serverMode) {
            showWebLayout();
        } else {
            helper = new VpnHelper(this);
            // The no-argument Handler binds to the looper of the thread running onCreate, the main
            // thread, which is where the fetch threads' posts must run.
            handler = new Handler();
            serverSource = new ServerListSource(this);

            showServerStatusLayout();
        }

    }

    /**
     * Makes the toolbar up arrow behave exactly like the back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * In browser mode back steps through the WebView's history and finishes only when there is no
     * earlier page; in status mode it always finishes.
     */
    @Override
    public void onBackPressed() {
        if (!serverMode) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Both layouts share this listener, and the mode chooses which ids are checked. A refresh
     * starts a new round of fetches and shows a toast at once, before any result arrives.
     */
    @Override
    public void onClick(View v) {
        if (serverMode) {
            switch (v.getId()) {
                case R.id.fragment_AtualizeButton:
                    updateServerStatus();
                    Toast.makeText(this, getString(R.string.att_status), Toast.LENGTH_LONG).show();
                    break;
                case R.id.fragment_FechaButton:
                    finish();
                    break;
            }
        } else {
            switch (v.getId()) {
                case R.id.back: {
                    // Swaps the button background just before the activity finishes.
                    backButton.setBackground(getResources().getDrawable(R.drawable.barra_red));
                    finish();
                    break;
                }
                case R.id.view_reload: {
                    webView.reload();
                    break;
                }
            }
        }
    }

    /**
     * The page history is saved only in browser mode, because webView is null on the status
     * screen.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (!serverMode)
            webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the page history saved by onSaveInstanceState, again only when a WebView
        // exists.
        if (!serverMode)
            webView.restoreState(savedInstanceState);
    }

    /**
     * Reports page load progress to progressBar and shows HTML5 full-screen video by adding the
     * player view over the whole decor view. Leaving full screen puts back the system UI flags and
     * orientation saved on entry.
     */
    private class VideoChromeClient extends WebChromeClient {

        /**
         * Non-null exactly while a full-screen view is shown; the other fields hold what
         * onHideCustomView must restore and notify.
         */
        private View customView;
        private CustomViewCallback customViewCallback;
        private int originalOrientation;
        private int originalSystemUiVisibility;

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Supplies a poster image only while a full-screen view is shown; otherwise null
            // leaves the WebView's default poster.
            return customView == null ? null : BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.video_poster);
        }

        /**
         * Undoes onShowCustomView: it removes the view, restores the flags and orientation, then
         * tells the WebView through the saved callback. It expects a view shown by
         * onShowCustomView, since customViewCallback is used without a check.
         */
        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(this.customView);
            this.customView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.originalSystemUiVisibility);
            setRequestedOrientation(this.originalOrientation);
            this.customViewCallback.onCustomViewHidden();
            this.customViewCallback = null;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while one view is already shown closes the current view
            // instead of replacing it, and the new view is not added.
            if (this.customView != null) {
                onHideCustomView();
                return;
            }
            this.customView = view;
            // Saved before the flags change below, so onHideCustomView can put back the exact
            // earlier state.
            this.originalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.originalOrientation = getRequestedOrientation();
            this.customViewCallback = callback;
            ((FrameLayout) getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Hides the status and navigation bars in immersive mode, and the layout flags lay the
            // content out as if those bars were absent.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }
}
