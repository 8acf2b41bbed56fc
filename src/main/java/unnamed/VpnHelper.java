package unnamed;

import android.content.Context;

/**
 * The app's VPN helper. The server status screen only creates one.
 */
public class VpnHelper {

    /**
     * Takes a context but keeps nothing and does nothing with it.
     */
    public VpnHelper(Context context) {
    }
}
