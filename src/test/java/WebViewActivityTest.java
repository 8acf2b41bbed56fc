/*
 * Checks WebViewActivity in web page mode: it is started with URL and TITLE extras and no "TYPE".
 * open() builds a new activity before each test and takes the WebChromeClient the activity
 * installed from the WebView's shadow. The tests then call that client directly to drive the
 * progress bar and full-screen video, and they use the shadow WebView to fake page history, back
 * steps and reloads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordetia.vpn.R;
import com.nordetia.vpn.activities.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The web page screen: the "TYPE" extra is missing. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * The controller is kept so that pageHistorySurvivesRecreation can recreate the activity.
     */
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView webView;
    private WebChromeClient chrome;
    /**
     * Counts calls to the video-hidden callbacks: the first callback adds 1 and the second adds
     * 10, so the total shows which ones ran.
     */
    private int hidden;

    @Before
    public void open() {
        Intent intent = new Intent().putExtra("URL", "https://example.com/").putExtra("TITLE", "Example");
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webViewactivity);
        chrome = shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void opensThePageWithItsTitleJavaScriptAndProgress() {
        assertEquals("Example", ((TextView) activity.findViewById(R.id.setTitle)).getText().toString());
        assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        ProgressBar bar = activity.findViewById(R.id.mProgressBar);
        // The bar's maximum of 100 matches the progress percentage, so 42 maps straight onto the
        // bar.
        assertEquals(100, bar.getMax());
        chrome.onProgressChanged(webView, 42);
        assertEquals(42, bar.getProgress());
    }

    @Test
    public void reloadButtonReloadsThePage() {
        activity.findViewById(R.id.view_reload).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void backKeyStepsBackThroughHistoryThenCloses() {
        // While the page has history, back steps back once and the activity stays open.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history, back makes no second goBack call and closes the activity.
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backControlTurnsRedAndCloses() {
        View back = activity.findViewById(R.id.back);
        back.performClick();
        // The control's background must come from barra_red before the activity finishes.
        assertEquals(R.drawable.barra_red, shadowOf(back.getBackground()).getCreatedFromResId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageHistorySurvivesRecreation() {
        shadowOf(webView).pushEntryToHistory("https://example.com/");
        shadowOf(webView).pushEntryToHistory("https://example.com/second");
        // After recreation, both history entries must be kept, and the second one is current.
        controller.recreate();
        WebView restored = controller.get().findViewById(R.id.webViewactivity);
        assertEquals(2, restored.copyBackForwardList().getSize());
        assertEquals("https://example.com/second", restored.copyBackForwardList().getCurrentItem().getUrl());
    }

    @Test
    public void videoCoversTheWindowAndHidingRestoresIt() {
        View decor = activity.getWindow().getDecorView();
        // A known system UI flag and orientation are set first, so the test can check that hiding
        // the video restores them.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertNull(chrome.getDefaultVideoPoster());

        View video = new View(activity);
        chrome.onShowCustomView(video, () -> hidden++);
        assertSame(decor, video.getParent());
        // While the video covers the window, the decor view carries exactly this flag value.
        assertEquals(3846, decor.getSystemUiVisibility());
        assertNotNull(chrome.getDefaultVideoPoster());

        // Whatever orientation is set while the video shows, hiding it returns to the portrait set
        // before it began.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(1, hidden);
        assertNull(chrome.getDefaultVideoPoster());
    }

    @Test
    public void secondVideoWhileOneShowsHidesTheFirst() {
        View first = new View(activity);
        View second = new View(activity);
        chrome.onShowCustomView(first, () -> hidden++);
        // A second video while one is showing hides the first, whose callback adds 1. The second
        // is never attached and its callback never runs, so hidden stays 1 and not 11.
        chrome.onShowCustomView(second, () -> hidden += 10);
        assertNull(first.getParent());
        assertNull(second.getParent());
        assertEquals(1, hidden);
        assertNull(chrome.getDefaultVideoPoster());
    }
}
