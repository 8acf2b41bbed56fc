package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

/**
 * The VPN server list, read once from the app's asset servers.json: a JSON array whose first
 * entry is the automatic choice and whose other entries each carry the server's "OnlineUrl".
 */
public class ServerListSource {

    private final JSONArray servers;

    public ServerListSource(Context context) {
        JSONArray list;
        try (InputStream in = context.getAssets().open("servers.json")) {
            list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Callers catch nothing, so a missing or broken list reads as an empty one.
            Log.e("ServerListSource", "servers.json", e);
            list = new JSONArray();
        }
        // Assigned once here so the field stays final whichever branch ran.
        servers = list;
    }

    /**
     * The same array is returned each time, so a change by one caller shows to all later ones.
     */
    public JSONArray getServers() {
        return servers;
    }
}
