/*
 * Application subclass that loads shared theme colors and pixel sizes into static fields at
 * startup and sits between the UI and the VPN service. onCreate applies resources, initialises the
 * locale, loads preferences, reads dark mode, optionally registers a network watcher for
 * auto-start, and then calls startVpn. startVpn and stopVpn check AppPrefs.vpnEnabled and the
 * vpnBusy flag, then start or stop VpnSvc on a background thread. The running service hands itself
 * back through setVpnService, which clears vpnBusy and forwards state changes to the single
 * stateListener.
 */
package com.mycompany.app.main;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.cloudflex.vpn.secured.R;
import com.mycompany.app.vpn.VpnSvc;
import com.mycompany.app.vpn.VpnTileSvc;

import app.vpn.base.pref.AppPrefs;
import app.vpn.base.pref.LocaleHelper;

public class MainApp extends Application {

    /**
     * All of these static sizes and colors are filled in by applyResources during onCreate; read
     * before that, they hold 0.
     */
    public static int lineSize;

    public static int itemRound;

    public static int progressBorder;
    public static int progressSize;
    public static int buttonOffset;
    public static int dp16Size;

    /**
     * Within this class it is set only in onCreate, from MainUtils.isDarkMode.
     */
    public static boolean darkMode;

    public static int themeColor;
    public static int applyColor;
    public static int dividerColor;

    public static int textGray;
    public static int iconGray;

    public static int whiteColor;
    public static int grayColor;

    public static int darkBackground;
    public static int darkText;
    public static int darkInfo;
    public static int darkDivider;
    public static int darkNormal;
    public static int darkPressed;

    public static int textColor;

    // 그림자 크기
    public static int shadowHeight;
    public static int itemSize;
    public static int dialogRound;
    public static int listRound;

    public static int itemRealSize;
    public static int itemLargeSize;

    public static int defaultIconColor;

    /**
     * True only from an onCreate that found the VPN enabled and auto-start allowed until the next
     * setVpnService or stopVpn. Its value is passed to attachListener.
     */
    private boolean autoStart;
    private VpnSvc vpnService;
    /**
     * Set while a start or stop is pending so that repeated calls return early. It is cleared only
     * when the service attaches, detaches or is disposed.
     */
    private boolean vpnBusy;
    private VpnSvc.VpnStateListener stateListener;
    private VpnTileSvc tileService;

    // from() 메서드를 사용해서 앱의 MainApp 인스턴스에 쉽게 접근할 수 있게 해줍니다.
    public static MainApp from(Context context)
    {
        // context가 null이거나 애플리케이션 컨텍스트가 null, 또는 MainApp 인스턴스가 아니면 null을 반환합니다.
        if (context == null) {
            return null;
        }
        // 애플리케이션 컨텍스트를 가져옵니다. 이 컨텍스트는 애플리케이션의 전역적인 컨텍스트를 의미합니다.
        Context appContext = context.getApplicationContext();
        // 애플리케이션 컨텍스트가 null이면 null을 반환합니다.
        if (appContext == null) {
            return null;
        }
        // 애플리케이션 컨텍스트가 MainApp 인스턴스가 아니면 null을 반환합니다.
        if (!(appContext instanceof MainApp)) {
            return null;
        }

        // 애플리케이션 컨텍스트가 MainApp 인스턴스이면, 해당 인스턴스를 반환합니다.
        return (MainApp) appContext;
    }

    // applyResources() 메서드는 앱 리소스를 초기화하고 설정합니다.
    private void applyResources(Context context, Resources res)
    {
        themeColor = ContextCompat.getColor(context, R.color.theme_color);
        applyColor = ContextCompat.getColor(context, R.color.apply_color);
        dividerColor = ContextCompat.getColor(context, R.color.divider);

        textGray = ContextCompat.getColor(context, R.color.text_gray);
        iconGray = ContextCompat.getColor(context, R.color.icon_gray);
        defaultIconColor = ContextCompat.getColor(context, R.color.icon_back);

        whiteColor = ContextCompat.getColor(context, R.color.white_pre);
        grayColor = ContextCompat.getColor(context, R.color.gray_pre);

        darkBackground = ContextCompat.getColor(context, R.color.dark_bg);
        darkText = ContextCompat.getColor(context, R.color.dark_text);
        darkInfo = ContextCompat.getColor(context, R.color.dark_info);
        darkDivider = ContextCompat.getColor(context, R.color.dark_div);
        darkNormal = ContextCompat.getColor(context, R.color.dark_nor);
        darkPressed = ContextCompat.getColor(context, R.color.dark_pre);

        // textColor starts as the dark-theme text color; nothing here switches it for light mode.
        textColor = darkText;

        // 그림자 크기 설정
        shadowHeight = res.getDimensionPixelSize(R.dimen.shadow_height);
        // 아이템 크기 설정
        itemSize = res.getDimensionPixelSize(R.dimen.item_size);
        itemRealSize = res.getDimensionPixelSize(R.dimen.item_real_size);
        itemLargeSize = res.getDimensionPixelSize(R.dimen.item_large_size);
        dialogRound = res.getDimensionPixelSize(R.dimen.dialog_round);
        listRound = res.getDimensionPixelSize(R.dimen.list_round);

        lineSize = res.getDimensionPixelSize(R.dimen.line_size);
        itemRound = res.getDimensionPixelSize(R.dimen.item_round);
        progressBorder = res.getDimensionPixelSize(R.dimen.progress_border);
        progressSize = res.getDimensionPixelSize(R.dimen.progress_size);
        buttonOffset = res.getDimensionPixelSize(R.dimen.button_offset);
        dp16Size = res.getDimensionPixelSize(R.dimen.dp_16);
    }


    // setStateListener() 메서드는 VPN 상태 변경 이벤트를 처리하기 위한 리스너를 설정합니다.
    public void setStateListener(VpnSvc.VpnStateListener listener)
    {
        this.stateListener = listener;
        // Registering a listener asks the VPN to start, and clearing it asks it to stop. The stop
        // has no effect while AppPrefs.vpnEnabled is still true.
        if (this.stateListener != null) {
            startVpn();
        }
        else {
            stopVpn();
        }
    }

    // setVpnService() 메서드는 VPN 서비스를 설정합니다.
    public void setVpnService(VpnSvc svc)
    {
        this.vpnService = svc;
        // A null service reports state 0 and resets both flags, so a later startVpn can launch the
        // service again.
        if (vpnService == null) {
            if (stateListener != null) {
                stateListener.onStateChanged(0);
            }
            autoStart = false;
            vpnBusy = false;
        }
        else {
            // The autoStart value is passed before it is cleared below. The wrapper reads
            // stateListener at event time, so a listener set later still receives the service's
            // events.
            vpnService.attachListener(this.autoStart, new VpnSvc.VpnStateListener() {
                @Override
                public void onStateChanged(int status) {
                    if (stateListener != null) {
                        stateListener.onStateChanged(status);
                    }
                }

                @Override
                public void onDisposed() {
                    if (stateListener != null) {
                        stateListener.onStateChanged(0);
                    }
                    autoStart = false;
                    vpnService = null;
                    vpnBusy = false;
                }
            });
            autoStart = false;
            vpnBusy = false;
        }
    }

    // setTileService() 메서드는 VPN 타일 서비스를 설정합니다.
    public void setTileService(VpnTileSvc svc)
    {
        this.tileService = svc;
    }

    // startVpn() 메서드는 VPN 연결을 시작합니다.
    public void startVpn()
    {
        // When the VPN is disabled in preferences, startVpn only reports state 0 and starts
        // nothing.
        if (!AppPrefs.vpnEnabled) {
            if (stateListener != null) {
                stateListener.onStateChanged(0);
            }
            return;
        }

        // If the service is already attached, it reconnects directly on the calling thread without
        // starting it again.
        if (vpnService != null) {
            vpnService.connect(false);
            return;
        }

        if (vpnBusy) {
            return;
        }

        // The busy flag is set before the thread starts, so calls made while the service is still
        // coming up return early. The flag stays set until the service calls setVpnService.
        vpnBusy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), VpnSvc.class);
                // From API 26 onward the service is started as a foreground service; earlier
                // versions use a plain start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                }
                else {
                    startService(intent);
                }
            }
        }).start();
    }

    /**
     * Does nothing until a service has attached; auto is passed straight through to connect.
     */
    public void reconnectVpn(boolean auto)
    {
        if (vpnService != null) {
            vpnService.connect(auto);
        }
    }

    public void stopVpn()
    {
        // autoStart is cleared even when one of the checks below returns early.
        autoStart = false;
        // Stopping is refused while the preference is on, so callers must turn off
        // AppPrefs.vpnEnabled before calling this.
        if (AppPrefs.vpnEnabled) {
            return;
        }

        if (vpnService == null) {
            return;
        }

        if (vpnBusy) {
            return;
        }

        vpnBusy = true;
        // disconnect runs synchronously, and only the stopService call is moved to a thread.
        // vpnBusy stays true until the service detaches or is disposed.
        vpnService.disconnect();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), VpnSvc.class);
                stopService(intent);
            }
        }).start();
    }

    public void refreshTile()
    {
        if (tileService != null) {
            tileService.updateTile();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Context context = getApplicationContext();
        Resources res = getResources();

        // Colors and sizes load first, and the locale is set before preferences load. Dark mode
        // and the vpnEnabled check read the loaded state, and startVpn runs last so it sees the
        // saved preference.
        applyResources(context, res);

        LocaleHelper.init(context);
        AppPrefs.load(context);
        darkMode = MainUtils.isDarkMode(res);
        // The network watcher is registered only for an enabled VPN that may auto-start. Its
        // constructor registers itself, so no reference is kept here.
        if (AppPrefs.vpnEnabled && MainUtils.canAutoStart(context)) {
            autoStart = true;
            new NetworkChangeCallback(context);
        }

        startVpn();
    }

    /**
     * Every network event is handled the same way: if a service is attached it calls
     * disableIfOffline, otherwise it does nothing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class NetworkChangeCallback extends ConnectivityManager.NetworkCallback
    {
        public NetworkChangeCallback(Context context)
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // If no ConnectivityManager is available, no callback is registered and no error is
            // raised.
            if (cm != null) {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                cm.registerNetworkCallback(builder.build(), this);
            }
        }

        @Override
        public void onAvailable(Network network)
        {
            if (vpnService != null) {
                vpnService.disableIfOffline();
            }
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
        {
            if (vpnService != null) {
                vpnService.disableIfOffline();
            }
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties)
        {
            if (vpnService != null) {
                vpnService.disableIfOffline();
            }
        }

        @Override
        public void onLosing(Network network, int maxMsToLive)
        {
            if (vpnService != null) {
                vpnService.disableIfOffline();
            }
        }

        @Override
        public void onLost(Network network)
        {
            if (vpnService != null) {
                vpnService.disableIfOffline();
            }
        }

        @Override
        public void onUnavailable()
        {
            if (vpnService != null) {
                vpnService.disableIfOffline();
            }
        }
    }
}
