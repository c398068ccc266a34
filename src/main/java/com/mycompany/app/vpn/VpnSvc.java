/*
 * Runs a VpnService that builds its tunnel from the DNS server chosen in AppPrefs and DnsConfig.
 * It mirrors its state into the stored enabled flag, the foreground notification and a single
 * listener. connect and disconnect set the state on the caller's thread, then queue the tunnel
 * work on one worker thread, so a disconnect asked for after a connect runs after it. While
 * connecting or connected, the service stays in the foreground with a notification that opens
 * VpnActivity, and that notification replaces the startup one shown from onCreate and
 * onStartCommand.
 */
package com.mycompany.app.vpn;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import dns.vpn.core.net.tunnel.VpnAdapter;
import dns.vpn.core.net.tunnel.server.Server;
import dns.vpn.core.net.tunnel.server.ServerFactory;
import dns.vpn.core.net.tunnel.modern.ModernVpnFactory;
import dns.vpn.core.net.tunnel.legacy.LegacyVpnFactory;
import app.vpn.base.pref.AppPrefs;

import com.cloudflex.vpn.secured.R;
import com.mycompany.app.main.DnsConfig;
import com.mycompany.app.main.MainApp;
import com.mycompany.app.main.MainUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the VPN and its foreground notification. State goes 0 → 1 → 2 on connect and 2 → 3 → 0 on
 * disconnect. Only setState assigns it, and connect and disconnect each do their work on one
 * worker thread, in the order they were asked for.
 */
public class VpnSvc extends VpnService {
    public interface VpnStateListener {
        void onStateChanged(int state);

        void onDisposed();
    }

    /**
     * Holds at most one listener, set through attachListener and cleared in onDestroy.
     */
    private VpnStateListener stateListener;

    private Handler handler;
    /**
     * Whether the active-VPN notification (id 1) is posted and the service is in the foreground
     * for it.
     */
    private boolean foreground;
    /**
     * Whether the startup notification with id Integer.MAX_VALUE is posted.
     */
    private boolean notificationShown;
    // 0 disconnected, 1 connecting, 2 connected, 3 disconnecting
    private int state;
    /**
     * Set by attachListener. It is cleared whenever the state leaves connecting/connected, in
     * onStartCommand's manual path, and in disableIfOffline.
     */
    private boolean autoConnect;
    /**
     * Reused across connects while serverIndex still matches the preference, and closed and
     * dropped by disconnect's worker task.
     */
    private Server connection;
    private VpnAdapter tunnel;
    /**
     * The preference index the current connection was built for; connect compares it to detect a
     * server change.
     */
    private int serverIndex;
    /**
     * A single thread runs each queued connect and disconnect task in the order they were
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /*
     * ***********************************************************************
     * LifeCycle
     * ***********************************************************************
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate on the main thread, so posted toasts run there.
        handler = new Handler();
        // Puts the service in the foreground straight away on Android N and later, before any
        // state change.
        showNotification();
        Context context = getApplicationContext();
        MainApp mainApp = MainApp.from(context);
        if (mainApp != null) {
            // Registers this instance with MainApp so the app can reach the running service.
            mainApp.setVpnService(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // disconnect finishes on the worker thread, so the tunnel may still be stopping after this
        // returns. That worker also closes and drops the server connection.
        disconnect();
        if (stateListener != null) {
            stateListener.onDisposed();
            stateListener = null;
        }
        // Once the handler is null, showToast drops later messages from worker tasks that are
        // still queued.
        handler = null;
        MainUtils.cleanup();
    }

    @Override
    public void onRevoke() {
        // Called when the system takes the VPN away; the tunnel is torn down and the service stops
        // itself.
        disconnect();
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification();
        // If auto-connect was requested, the VPN flag is on and a network is available, the start
        // returns without connecting. In every other case auto-connect is cleared and a manual
        // connect runs; if the service is already connecting or connected, that connect only
        // re-reports the state.
        if (autoConnect && AppPrefs.vpnEnabled && MainUtils.isNetworkAvailable(
                getApplicationContext())) {
            return super.onStartCommand(intent, flags, startId);
        }
        autoConnect = false;
        connect(false);
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * ***********************************************************************
     * Utils
     * ***********************************************************************
     */
    private Server createConnection() {
        // An out-of-range index is reset to 0 in memory only, since nothing is saved here.
        if (AppPrefs.serverIndex < 0
                || AppPrefs.serverIndex >= DnsConfig.urls.length) {
            AppPrefs.serverIndex = 0;
        }
        return ServerFactory.create(DnsConfig.urls[AppPrefs.serverIndex],
                resolveAddresses(AppPrefs.serverIndex));
    }

    private List<InetAddress> resolveAddresses(int index) {
        if (index < 0 || index >= DnsConfig.ips.length) {
            return null;
        }
        // The entry holds comma-separated hosts. Each is resolved on its own, one that fails to
        // resolve is logged and skipped, and the result can be empty. An index outside ips gives
        // null.
        String[] entries = DnsConfig.ips[index].split(",");
        List<InetAddress> list = new ArrayList<>();
        for (int i = 0; i < entries.length; ++i) {
            try {
                list.addAll(Arrays.asList(InetAddress.getAllByName(entries[i])));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    private void cancelNotification() {
        if (!notificationShown) {
            return;
        }
        notificationShown = false;
        NotificationManager manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Cancels only the startup notification, not the active-VPN one with id 1.
        manager.cancel(Integer.MAX_VALUE);
    }

    public static void setVpnEnabled(Context context, boolean enabled) {
        if (enabled) {
            // The flag is written and saved only when it changes, and the tile is refreshed so the
            // quick-settings tile follows it.
            if (!AppPrefs.vpnEnabled) {
                AppPrefs.vpnEnabled = true;
                AppPrefs.save(context);
                MainApp mainApp = MainApp.from(context);
                if (mainApp != null) {
                    mainApp.refreshTile();
                }
            }
        } else if (AppPrefs.vpnEnabled) {
            AppPrefs.vpnEnabled = false;
            AppPrefs.save(context);
            MainApp mainApp = MainApp.from(context);
            if (mainApp != null) {
                mainApp.refreshTile();
            }
        }
    }

    private void setState(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        // Only connecting (1) and connected (2) count as enabled, and leaving them also ends
        // auto-connect. This runs on the worker thread too, so the listener may be called off the
        // main thread.
        boolean enabled = this.state == 1 || this.state == 2;
        if (!enabled) {
            autoConnect = false;
        }
        // Persisting the flag here keeps the tile and the next start in step with the real state,
        // including failed connects that fall back to 0.
        setVpnEnabled(getApplicationContext(), enabled);
        updateForeground(enabled);
        if (stateListener != null) {
            stateListener.onStateChanged(this.state);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void showNotification() {
        if (notificationShown) {
            return;
        }
        NotificationManager manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        notificationShown = true;
        Notification notification =
                new NotificationCompat.Builder(getApplicationContext(), "VPN")
                        .setSmallIcon(R.drawable.outline_vpn_key_white_24)
                        .setContentTitle("VPN")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .build();
        // On Android O and later, a notification needs a channel, so the channel is created before
        // posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("VPN", "VPN",
                            NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            startForeground(Integer.MAX_VALUE, notification);
        } else {
            manager.notify(Integer.MAX_VALUE, notification);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void updateForeground(boolean foreground) {
        if (this.foreground == foreground) {
            return;
        }
        this.foreground = foreground;
        // Leaving the foreground detaches the notification, which leaves it posted, so id 1 is
        // cancelled explicitly. The startup notification is cancelled too.
        if (!this.foreground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_DETACH);
            }
            NotificationManager manager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(1);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Clears the earlier pin to a specific underlying network.
                setUnderlyingNetworks(null);
            }
            cancelNotification();
            return;
        }
        NotificationManager manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Context context = getApplicationContext();
        if (context == null) {
            return;
        }
        Intent action = new Intent(context, VpnActivity.class);
        // The extra tells VpnActivity it was opened from this service's notification.
        action.putExtra("EXTRA_SVC", true);
        action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent actionPi = PendingIntent.getActivity(context, 0, action,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification =
                new NotificationCompat.Builder(context, "VPN")
                        .setSmallIcon(R.drawable.outline_vpn_key_white_24)
                        .setContentTitle(getResources().getText(R.string.vpn_active))
                        .setContentIntent(actionPi)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                        .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("VPN", "VPN",
                            NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On Android N and later, this swaps the foreground notification from the startup id
            // to id 1, so the startup one can be cancelled below.
            startForeground(1, notification);
        } else {
            manager.notify(1, notification);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivity =
                    getSystemService(ConnectivityManager.class);
            // Reports the currently active network as the VPN's underlying network.
            Network network = connectivity.getActiveNetwork();
            setUnderlyingNetworks(new Network[]{network});
        }
        cancelNotification();
    }

    private void showToast(@StringRes final int resId) {
        // Worker tasks call this off the main thread, so the toast is posted to the main-thread
        // handler.
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                MainUtils.showToast(getApplicationContext(), resId, Toast.LENGTH_SHORT);
            }
        });
    }

    /*
     * ***********************************************************************
     * Event
     * ***********************************************************************
     */
    public void disableIfOffline() {
        // Acts only when auto-connect is on, the VPN flag is set and no network is available; it
        // then turns auto-connect off and disconnects.
        if (!autoConnect || !AppPrefs.vpnEnabled ||
                MainUtils.isNetworkAvailable(getApplicationContext())) {
            return;
        }
        autoConnect = false;
        disconnect();
    }

    /*
     * ***********************************************************************
     * Action
     * ***********************************************************************
     */
    public String getServerName() {
        // Same out-of-range reset as createConnection, but checked against hosts instead of urls.
        if (AppPrefs.serverIndex < 0
                || AppPrefs.serverIndex >= DnsConfig.hosts.length) {
            AppPrefs.serverIndex = 0;
        }
        return DnsConfig.hosts[AppPrefs.serverIndex];
    }

    public Builder createBuilder() {
        // allowBypass lets apps opt out of the VPN. The package named below is always excluded,
        // followed by every package the user excluded.
        Builder builder = new Builder().allowBypass();
        try {
            builder = builder.addDisallowedApplication("com.android.vending");
            Set<String> excluded = AppPrefs.getDisallowedApps(getApplicationContext());
            if (excluded != null && !excluded.isEmpty()) {
                for (String packageName : excluded) {
                    builder.addDisallowedApplication(packageName);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return builder;
    }

    public Server getConnection() {
        return connection;
    }

    public void attachListener(boolean autoConnect, VpnStateListener listener) {
        // Only one listener is kept, and a new one replaces the old.
        this.autoConnect = autoConnect;
        stateListener = listener;
    }

    public void connect(boolean auto) {
        // A manual connect while connecting or connected only re-reports the state. An auto
        // connect skips this check and restarts the tunnel.
        if (!auto && (state == 1 || state == 2)) {
            if (stateListener != null) {
                stateListener.onStateChanged(state);
            }
            return;
        }
        // The state changes before the task is queued, so listeners see connecting at once, while
        // the worker may still be busy with earlier tasks.
        setState(1);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (!MainUtils.isVpnPrepared(getApplicationContext())) {
                    // If the VPN is not prepared, disconnect moves the state 1 → 3 and queues its
                    // teardown behind this task, which ends at state 0.
                    disconnect();
                    return;
                }
                if (tunnel != null) {
                    // Any earlier tunnel is stopped before a new one is made, so a reconnect never
                    // leaves two tunnels running.
                    tunnel.stop();
                    tunnel = null;
                }
                // The server connection is rebuilt only when none exists or the chosen server
                // index changed since it was made.
                if (connection == null || serverIndex != AppPrefs.serverIndex) {
                    connection = createConnection();
                }
                serverIndex = AppPrefs.serverIndex;
                if (connection == null) {
                    showToast(R.string.connect_fail);
                    setState(0);
                    return;
                }
                // The tunnel factory is chosen by API level: M and later use the modern one, older
                // releases the legacy one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tunnel = ModernVpnFactory.create(VpnSvc.this);
                } else {
                    tunnel = LegacyVpnFactory.create(VpnSvc.this);
                }
                if (tunnel == null) {
                    showToast(R.string.connect_fail);
                    setState(0);
                    return;
                }
                // Connected is reported only after start returns, so listeners never see state 2
                // before the tunnel is started.
                tunnel.start();
                setState(2);
            }
        });
    }

    public void disconnect() {
        // When the state is already disconnecting or disconnected, nothing is queued and the
        // listener only gets the current state again.
        if (state == 3 || state == 0) {
            if (stateListener != null) {
                stateListener.onStateChanged(state);
            }
            return;
        }
        setState(3);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Stops the tunnel before closing the server connection, then reports 0, which
                // also drops foreground and clears the stored enabled flag.
                if (tunnel != null) {
                    tunnel.stop();
                    tunnel = null;
                }
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                setState(0);
            }
        });
    }
}
