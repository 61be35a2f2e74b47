/*
 * Requests a local Wi-Fi hotspot through ConnectivityManager with a WifiNetworkSpecifier and
 * reports the result to a Listener on the main thread. connect chooses exact-SSID or
 * "Doway_"-prefix matching via useLegacyPrefix and registers a callback tagged with the current
 * generation. cancel bumps generation so callbacks from earlier requests are ignored, and it
 * unregisters the callback. Each attempt opens an SdkWifiLinkState session, which is marked
 * available with the network handle, or lost on failure, loss or cancel. If an exact "Doway_"
 * request becomes unavailable, tryLegacyPrefix is set so the next connect falls back to prefix
 * matching.
 */
package com.evmevel.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;

/**
 * Wi-Fi connector.
 * <p>- 以 "Doway_" 开头的 SSID 优先精确匹配；精确请求失败后或设备信息不符时改用前缀匹配。
 * <p>- WPA2 密码 8-63 字符或 64 位十六进制，否则按开放网络请求。
 * <p>通过 {@link #connect} / {@link #cancel} 控制，回调通知状态。
 */
class SdkWifiConnector {

    public interface Listener {
        /** Network is available. */
        void onNetworkAvailable(Network network);
        /** Connection failed (user cancelled / timeout / OS error). */
        void onConnectFailed(String reason);
    }

    private final Context context;
    /**
     * NetworkCallback methods run on a ConnectivityManager thread; Listener calls are posted
     * through this handler so they arrive on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Listener listener;
    private ConnectivityManager.NetworkCallback callback;
    /** Set after an exact "Doway_" request failed; later requests use prefix matching. */
    private boolean tryLegacyPrefix;
    private volatile boolean connecting;
    /**
     * Each request captures this value, and cancel increments it, so every callback or posted
     * runnable compares its captured value to discard work from superseded requests.
     */
    private volatile int generation;
    /**
     * Session opened in SdkWifiLinkState for the current request, kept so cancel can close it;
     * reset to 0 by cancel.
     */
    private volatile long linkSession;

    public SdkWifiConnector(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setListener(Listener l) { this.listener = l; }

    public boolean isConnecting() { return connecting; }

    /**
     * Example: "Doway_AB12" with device info version "1.0.5", wifiModule 2 and no earlier
     * rejection gives exact matching; the same SSID with null device info gives prefix matching;
     * an SSID without the prefix always gives exact matching.
     */
    static boolean useLegacyPrefix(String ssid, EvmeVelDeviceInfo info, boolean alreadyRejected) {
        return ssid.startsWith("Doway_")
                && (alreadyRejected || info == null || !"1.0.5".equals(info.version) || info.wifiModule != 2);
    }

    private static void addVendorCapability(NetworkRequest.Builder builder) {
        // Adds the raw capability value 28; connect calls this only on API level 31 or above.
        builder.addCapability(28);
    }

    /**
     * Requests the hotspot with the given SSID and password and binds the process to it once available.
     */
    public void connect(String ssid, String password) {
        // A connect while another is pending returns silently, with no listener callback.
        if (connecting) return;
        if (ssid == null || ssid.isEmpty()) {
            if (listener != null) listener.onConnectFailed("SSID 为空");
            return;
        }
        // cancel bumps generation before it is captured below, so the new callback carries the new
        // value and any older callbacks fail their request == generation check.
        cancel();   // drop any earlier request
        final int request = generation;
        // Every failure path below must call networkLost with this session, so the link state
        // never stays open after an aborted attempt.
        final long session = SdkWifiLinkState.get().begin();
        linkSession = session;
        connecting = true;
        try {
            WifiNetworkSpecifier.Builder wsb = new WifiNetworkSpecifier.Builder();
            final boolean legacy = useLegacyPrefix(ssid, EvmeVelSdk.get().lastDeviceInfo(), tryLegacyPrefix);
            // canonical marks an exact request for a "Doway_" SSID; only such requests set
            // tryLegacyPrefix on failure, and they get a 45 s timeout instead of 30 s.
            final boolean canonical = !legacy && ssid.startsWith("Doway_");
            if (legacy) {
                wsb.setSsidPattern(new PatternMatcher("Doway_", PatternMatcher.PATTERN_PREFIX));
            } else {
                wsb.setSsid(ssid);
            }
            // A missing or invalid password leaves the specifier without a passphrase, so an open
            // network is requested.
            if (isValidPassphrase(password)) wsb.setWpa2Passphrase(password);
            WifiNetworkSpecifier specifier = wsb.build();

            // INTERNET is removed so that a hotspot without internet access can satisfy the
            // request.
            NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(specifier);
            if (Build.VERSION.SDK_INT >= 31) addVendorCapability(requestBuilder);
            NetworkRequest req = requestBuilder.build();

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                connecting = false;
                SdkWifiLinkState.get().networkLost(session);
                if (listener != null) listener.onConnectFailed("ConnectivityManager 不可用");
                return;
            }

            callback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    // Callbacks from a request that cancel has since superseded are ignored.
                    if (request != generation) return;
                    connecting = false;
                    SdkWifiLinkState.get().networkAvailable(session, network.getNetworkHandle());
                    // Route the app's traffic over the hotspot network.
                    try {
                        // Binding routes the whole process's traffic over the hotspot; if binding
                        // fails it is only logged, and the listener is still told the network is
                        // available.
                        cm.bindProcessToNetwork(network);
                    } catch (Exception e) {
                        SDKLogger.w("bindProcessToNetwork 失败: " + e.getMessage());
                    }
                    // generation is checked again inside the post because cancel may run between
                    // onAvailable and the main-thread dispatch.
                    ui.post(() -> {
                        if (request == generation && listener != null) listener.onNetworkAvailable(network);
                    });
                }
                @Override public void onUnavailable() {
                    if (request != generation) return;
                    connecting = false;
                    SdkWifiLinkState.get().networkLost(session);
                    ui.post(() -> {
                        if (request == generation && listener != null) {
                            // The flag is set only when the request is still current, so the next
                            // connect for this SSID switches to prefix matching.
                            if (canonical) tryLegacyPrefix = true;
                            listener.onConnectFailed("热点不可达/超时：请确认①设备已开热点②屏幕已点亮未锁屏③系统「选择 WLAN 设备」弹窗已点「连接」");
                        }
                    });
                }
                // Losing the network closes the link session and logs, but it does not notify the
                // listener.
                @Override public void onLost(Network network) {
                    if (request != generation) return;
                    connecting = false;
                    SdkWifiLinkState.get().networkLost(session);
                    SDKLogger.w("WiFi network lost; TCP will finish or preserve its checkpoint");
                }
            };

            // When this timeout in milliseconds expires without a match, ConnectivityManager calls
            // onUnavailable.
            cm.requestNetwork(req, callback, canonical ? 45000 : 30000);
        } catch (SecurityException e) {
            // Builder or request errors end the attempt the same way as onUnavailable: connecting
            // is cleared, the session is closed, and the reason goes to the listener synchronously
            // on the caller's thread.
            connecting = false;
            SdkWifiLinkState.get().networkLost(session);
            if (listener != null) listener.onConnectFailed("权限不足: " + e.getMessage());
        } catch (Exception e) {
            connecting = false;
            SdkWifiLinkState.get().networkLost(session);
            if (listener != null) listener.onConnectFailed(e.getClass().getSimpleName());
        }
    }

    /** Releases the network request by unregistering the callback; Wi-Fi itself is not turned off. */
    public synchronized void cancel() {
        // generation is incremented first, so that any in-flight callback or posted runnable is
        // already stale before the callback is unregistered.
        generation++;
        connecting = false;
        SdkWifiLinkState.get().networkLost(linkSession);
        linkSession = 0;
        if (callback != null) {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                try { cm.bindProcessToNetwork(null); } catch (Exception ignored) {}
                // Unregister errors are swallowed, so cancel always finishes by dropping the
                // callback reference.
                try { cm.unregisterNetworkCallback(callback); } catch (Exception ignored) {}
            }
            callback = null;
        }
    }

    /** Validates the WPA2 password: 8-63 characters, or 64 hex digits. */
    private static boolean isValidPassphrase(String pwd) {
        // null or empty is treated as no password, which connect turns into an open-network
        // request.
        if (pwd == null || pwd.isEmpty()) return false;
        int len = pwd.length();
        // Example: 3 chars fails; 10 chars passes; 64 hex digits pass; 64 chars containing 'g'
        // fail; 70 chars fail.
        if (len < 8 || len > 63) {
            // 64 chars is a hex key.
            if (len != 64) return false;
            for (int i = 0; i < len; i++) {
                char c = pwd.charAt(i);
                if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')))
                    return false;
            }
        }
        return true;
    }
}
