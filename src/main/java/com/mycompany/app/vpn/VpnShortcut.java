/*
 * Toggles the VPN without a visible screen: when AppPrefs says it is on, it is stopped; otherwise
 * MainUtils.prepareVpn runs first, and the VPN starts either at once or in onActivityResult after
 * a RESULT_OK. Each path saves AppPrefs, shows a toast and closes through finishActivity.
 */
package com.mycompany.app.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.cloudflex.vpn.secured.R;
import com.mycompany.app.main.MainApp;
import com.mycompany.app.main.MainUtils;

import app.vpn.base.pref.AppPrefs;

public class VpnShortcut extends Activity {

    private boolean mSvcMode;
    private boolean mResume;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0, the code passed to prepareVpn, is handled.
        if (requestCode != 0) {
            return;
        }
        if (resultCode == RESULT_OK) {
            Context context = getApplicationContext();
            MainApp app = MainApp.from(context);
            if (app != null) {
                AppPrefs.vpnEnabled = true;
                AppPrefs.save(context);
                app.startVpn();
                MainUtils.showToast(context, R.string.vpn_active, Toast.LENGTH_SHORT);
            }
        }
        // The activity also closes when the result is not OK.
        finishActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        mResume = true;

        Intent intent = getIntent();
        mSvcMode = intent.getBooleanExtra("EXTRA_SVC", false);

        if (AppPrefs.vpnEnabled) {
            MainApp app = MainApp.from(context);
            if (app != null) {
                AppPrefs.vpnEnabled = false;
                AppPrefs.save(context);
                app.stopVpn();
                MainUtils.showToast(context, R.string.vpn_deactive, Toast.LENGTH_SHORT);
            }
            finishActivity();
            return;
        }

        /* 첫 생성 시, 권한 요청 */
        if (!MainUtils.prepareVpn(this, 0)) {
            // When prepareVpn returns false, the activity stays open until onActivityResult or a
            // later onResume closes it.
            return;
        }
        MainApp app = MainApp.from(context);
        if (app != null) {
            AppPrefs.vpnEnabled = true;
            AppPrefs.save(context);
            app.startVpn();
            MainUtils.showToast(context, R.string.vpn_active, Toast.LENGTH_SHORT);
        }
        finishActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after onCreate is skipped because mResume is true; a later resume
        // closes the activity.
        if (!mResume) {
            finishActivity();
        }
        mResume = false;
    }

    private void finishActivity() {
        // With EXTRA_SVC only this activity finishes; otherwise finishAffinity also closes the
        // task's activities below it that share its affinity.
        if (mSvcMode) {
            finish();
        } else {
            finishAffinity();
        }
    }
}
