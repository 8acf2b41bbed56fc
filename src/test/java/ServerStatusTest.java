/*
 * Checks the server status screen, which WebViewActivity shows when the "TYPE" extra is true,
 * against a local StatusServer that reads its counts from a temporary JSON file on each request.
 * Each test starts from counts 250, 251, 500 and 501 with limit 1000, waits until the total reads
 * 1502 (250+251+500+501), then rewrites the file or stops the server before pressing update.
 * Start.settle runs what the fetch threads post to the main looper, and Start.status finds each
 * statusNN line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.nordetia.vpn.R;
import com.nordetia.vpn.activities.WebViewActivity;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The server status screen ("TYPE" true) on the stand-in status server. */
@RunWith(RobolectricTestRunner.class)
public class ServerStatusTest {

    /** The port that the OnlineUrls in src/main/assets/servers.json name. */
    private static final int PORT = 8765;

    /**
     * A fresh folder for each test, so every test begins from its own status.json.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Path counts;
    private HttpServer server;
    private WebViewActivity activity;

    @Before
    public void open() throws Exception {
        counts = folder.newFile("status.json").toPath();
        write("250", "251", "500", "501");
        // PORT must match the OnlineUrls in servers.json, or no fetch reaches this server.
        server = StatusServer.start(PORT, counts);
        activity = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("TYPE", true)).setup().get();
        // Waiting here means every test begins after all four first fetches have landed.
        awaitTotal("1502");
    }

    @After
    public void stop() {
        // Stopping with no delay frees the port for the next test's open().
        server.stop(0);
    }

    @Test
    public void showsEachServerAfterTheFirstWithItsColourBandAndTheTotal() {
        // These four lines mark the colour bands: 250 is still green, 251 and 500 are orange, and
        // 501 is red.
        assertLine(1, "00FF00", "250");
        assertLine(2, "FFA500", "251");
        assertLine(3, "FFA500", "500");
        assertLine(4, "FF0000", "501");
        assertEquals(View.GONE, Start.status(activity, 5).getVisibility());
    }

    @Test
    public void updateFetchesAgainWithoutCountingTwiceAndToasts() throws Exception {
        write("10", "20", "30", "40");
        activity.findViewById(R.id.fragment_AtualizeButton).performClick();
        // The total 100 is 10+20+30+40, which shows the update replaced the earlier 1502 rather
        // than adding to it.
        awaitTotal("100");
        assertLine(1, "00FF00", "10");
        assertLine(4, "00FF00", "40");
        assertEquals(activity.getString(R.string.att_status), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeButtonAndBackKeyClose() {
        activity.findViewById(R.id.fragment_FechaButton).performClick();
        assertTrue(activity.isFinishing());

        WebViewActivity other = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("TYPE", true)).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void badCountsMissingEntriesAndAnUnreachableServerLeaveTheirLinesAsTheyWere() throws Exception {
        String first = text(1);
        String second = text(2);
        // "many" is not a number and br2 has no entry, so StatusServer answers br2 with 404; the
        // total becomes 15 (7+8).
        write("many", null, "7", "8");
        activity.findViewById(R.id.fragment_AtualizeButton).performClick();
        awaitTotal("15");
        // A condition that never holds makes settle run the looper for the full 500 ms, so any
        // late update would show.
        Start.settle(500, () -> false);
        assertEquals(first, text(1));
        assertEquals(second, text(2));

        String third = text(3);
        server.stop(0);
        activity.findViewById(R.id.fragment_AtualizeButton).performClick();
        Start.settle(500, () -> false);
        assertEquals(third, text(3));
        assertEquals("15", ((TextView) activity.findViewById(R.id.totalonline)).getText().toString());
    }

    /** Writes the stand-in's counts for br1, br2, us1 and de1, each with limit 1000; null leaves one out. */
    private void write(String... onlines) throws Exception {
        String[] names = {"br1", "br2", "us1", "de1"};
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < names.length; i++) {
            if (onlines[i] != null) {
                // A comma goes in only once something follows the opening brace; for example,
                // write("1", null, "3", "4") yields entries for br1, us1 and de1.
                json.append(json.length() > 1 ? "," : "").append('"').append(names[i])
                        .append("\":{\"onlines\":\"").append(onlines[i]).append("\",\"limite\":\"1000\"}");
            }
        }
        Files.writeString(counts, json.append('}'));
    }

    private void awaitTotal(String total) {
        TextView view = activity.findViewById(R.id.totalonline);
        // settle returns quietly on timeout, so the assertion that follows reports the wrong
        // total.
        Start.settle(5000, () -> view.getText().toString().equals(total));
        assertEquals(total, view.getText().toString());
    }

    private String text(int number) {
        return Start.status(activity, number).getText().toString();
    }

    private void assertLine(int number, String colour, String onlines) {
        TextView line = Start.status(activity, number);
        assertEquals(View.VISIBLE, line.getVisibility());
        // The text is "Server NN:" with a non-breaking space, then the count, " | " and the limit,
        // e.g. "Server 01: 250 | 1000".
        assertEquals(String.format("Server %02d:\u00a0%s | 1000", number, onlines), line.getText().toString());
        // Html.toHtml turns the spans into markup, which shows the count is bold and in the band's
        // colour.
        assertTrue(Html.toHtml((Spanned) line.getText()).contains("color:#" + colour + ";\"><b>" + onlines + "<"));
    }
}
