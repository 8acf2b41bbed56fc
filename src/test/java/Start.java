import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.nordetia.vpn.R;
import com.nordetia.vpn.activities.WebViewActivity;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host's part: starts WebViewActivity with the Intent that the system properties URL,
 * TITLE and TYPE describe, and prints what the screen shows. Not part of the plain test run:
 * mvn -q test -Dtest=Start -DURL=https://example.com/ -DTITLE=Example [-DTYPE=true]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // Only the property text "true", in any case, gives true. A missing TYPE opens the web
        // page screen.
        boolean serverScreen = Boolean.getBoolean("TYPE");
        Intent intent = new Intent()
                .putExtra("URL", System.getProperty("URL"))
                .putExtra("TITLE", System.getProperty("TITLE"))
                .putExtra("TYPE", serverScreen);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        if (!serverScreen) {
            System.out.println("Title: " + ((TextView) activity.findViewById(R.id.setTitle)).getText());
            System.out.println("Loaded: " + shadowOf((WebView) activity.findViewById(R.id.webViewactivity)).getLastLoadedUrl());
            return;
        }
        // Waits up to 5 s until every visible line has text. A server that never answers leaves
        // its line empty, and it prints as "(no answer)".
        settle(5000, () -> {
            for (int i = 1; i <= 80; i++) {
                TextView line = status(activity, i);
                if (line.getVisibility() == View.VISIBLE && line.getText().length() == 0) return false;
            }
            return true;
        });
        for (int i = 1; i <= 80; i++) {
            TextView line = status(activity, i);
            if (line.getVisibility() == View.VISIBLE) {
                System.out.println(line.getText().length() == 0 ? "(no answer)" : Html.toHtml((Spanned) line.getText()).trim());
            }
        }
        System.out.println("Total online: " + ((TextView) activity.findViewById(R.id.totalonline)).getText());
    }

    /** The status line view statusNN. */
    static TextView status(WebViewActivity activity, int number) {
        // getIdentifier gives 0 for a name the resources lack, so no view is found for it.
        return activity.findViewById(activity.getResources().getIdentifier(
                String.format("status%02d", number), "id", activity.getPackageName()));
    }

    /** Runs what the fetch threads post to the main looper until done holds or millis pass. */
    static void settle(long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        // do-while makes at least one pass even when millis is 0.
        do {
            // Work that the fetch threads post to the main looper runs only when it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            // Returns as soon as done holds. Otherwise it ends quietly after millis, and the
            // caller asserts.
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}
