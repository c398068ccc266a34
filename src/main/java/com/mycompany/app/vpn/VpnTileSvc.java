/*
 * Quick Settings tile that shows and toggles the stored VPN enabled flag. Each lifecycle callback
 * registers this service with MainApp when the tile is created, listening or added, and clears it
 * when destroyed, stopped or removed, so MainApp holds a live instance only while the tile can be
 * shown. A tap flips the flag, updates the tile and asks MainApp to stop or start the VPN. If the
 * VPN is not prepared yet, the tap opens VpnShortcut instead.
 */
package com.mycompany.app.vpn;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import com.cloudflex.vpn.secured.R;
import com.mycompany.app.main.MainApp;
import com.mycompany.app.main.MainUtils;

import app.vpn.base.pref.AppPrefs;

@TargetApi(Build.VERSION_CODES.N)
public class VpnTileSvc extends TileService {
    /**
     * A non-null argument first syncs the tile with the flag. Null unregisters the tile from
     * MainApp.
     */
    private void registerTile(VpnTileSvc tileSvc) {
        if (tileSvc != null) {
            updateTile();
        }
        MainApp mainApp = MainApp.from(getApplicationContext());
        if (mainApp != null) {
            mainApp.setTileService(tileSvc);
        }
    }

    public void updateTile() {
        Tile tile = getQsTile();
        if (tile == null) {
            return;
        }
        int state = tile.getState();
        // The flag maps to active or inactive, and the tile is pushed only when its state actually
        // differs.
        int newState = AppPrefs.vpnEnabled ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE;
        if (state != newState) {
            tile.setState(newState);
            tile.updateTile();
        }
    }

    /*
     * ***********************************************************************
     * LifeCycle
     * ***********************************************************************
     */
    @Override
    public void onCreate() {
        super.onCreate();
        registerTile(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        registerTile(null);
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        registerTile(this);
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        registerTile(null);
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        registerTile(this);
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        registerTile(null);
    }

    @Override
    public void onClick() {
        super.onClick();
        Context context = getApplicationContext();
        // The flag is saved and the tile updated before the VPN call, so the tile reflects the tap
        // right away. Nothing changes if MainApp is unavailable.
        if (AppPrefs.vpnEnabled) {
            MainApp mainApp = MainApp.from(context);
            if (mainApp != null) {
                AppPrefs.vpnEnabled = false;
                AppPrefs.save(context);
                updateTile();
                mainApp.stopVpn();
                MainUtils.showToast(context, R.string.vpn_deactive, Toast.LENGTH_SHORT);
            }
        } else {
            if (MainUtils.isVpnPrepared(context)) {
                MainApp mainApp = MainApp.from(context);
                if (mainApp != null) {
                    AppPrefs.vpnEnabled = true;
                    AppPrefs.save(context);
                    updateTile();
                    mainApp.startVpn();
                    MainUtils.showToast(context, R.string.vpn_active, Toast.LENGTH_SHORT);
                }
            } else {
                // Started from a service context, so the new-task flag is required to launch the
                // activity.
                Intent action = new Intent(context, VpnShortcut.class);
                action.putExtra("EXTRA_SVC", true);
                action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(action);
            }
        }
    }
}
