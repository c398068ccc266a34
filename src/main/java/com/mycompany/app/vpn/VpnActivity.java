/*
 * Runs a screen that starts and stops a VPN, picks a server and opens an app list. Taps go through
 * setVpnState with btn true, which asks MainApp to start or stop the tunnel. States reported back
 * through the listener from registerVpnListener go through setVpnState with btn false, so they
 * only update the toggle and the loading cover. A broadcast receiver, registered in onCreate, lets
 * instances close each other depending on their EXTRA_SVC value. Teardown runs once: in onPause
 * when the activity is finishing, otherwise in onDestroy, with the finishing flag guarding it.
 */
package com.mycompany.app.vpn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.dialog.server.ServerDialog;
import app.vpn.base.pref.AppPrefs;
import app.vpn.base.pref.LocaleHelper;
import com.cloudflex.vpn.secured.R;
import com.mycompany.app.main.MainApp;
import com.mycompany.app.main.MainUtils;
import com.mycompany.app.view.MyButtonCheck;
import com.mycompany.app.view.MyButtonImage;
import com.mycompany.app.view.MyButtonRelative;
import com.mycompany.app.view.MyButtonText;
import com.mycompany.app.view.MyCoverView;
import com.mycompany.app.view.MyHeaderView;
import com.mycompany.app.view.MyRoundFrame;
import com.mycompany.app.view.MyStatusRelative;

/**
 * The type Vpn activity.
 */
public class VpnActivity extends Activity {

    /**
     * Non-null only while registered, so the null checks in registerSvcReceiver and
     * unregisterSvcReceiver keep each of them from running twice.
     */
    private SvcReceiver svcReceiver;

    private Context appContext;
    private MyStatusRelative statusLayout;
    private MyHeaderView headerView;
    private MyButtonImage titleIcon;
    private TextView titleText;
    private MyButtonImage editIcon;
    private MyButtonImage listIcon;
    private MyRoundFrame frameView;
    private MyButtonRelative buttonView;
    private MyButtonCheck vpnToggle;
    private MyCoverView loadView;
    private MyButtonText soulView;

    /**
     * Last state applied by setVpnState: states 1 and 2 count as enabled, states 1 and 3 show the
     * loading cover, and 1 and 2 check the toggle.
     */
    private int vpnState;
    /**
     * Non-null from showVpnDialog until dismissDialog; isDialogShowing tests this, not whether the
     * dialog is actually visible.
     */
    private ServerDialog vpnDialog;

    //flag
    private boolean finishing;
    /**
     * True until the first onResume ends, so that resume skips the soul button refresh and
     * listener registration onCreate has just done.
     */
    private boolean firstResume;
    /**
     * Read from the launching intent; sent with ACTION_CREATE and passed on to the app list
     * screen.
     */
    private boolean svcExtra;
    /**
     * Dark mode seen at the last pause or at creation; onResume compares it with MainApp.darkMode
     * to catch a theme change that happened meanwhile.
     */
    private boolean lastTheme;
    /**
     * While true, onConfigurationChanged only records dark mode and leaves restyling to onResume.
     */
    private boolean paused;

    /**
     * 언어 변경에 따른 구성 변경 처리
     *
     * @param intent The intent.
     * @param apply  The apply flag.
     */
    private void loadIntentSettings(Intent intent, boolean apply) {
        if (intent == null) {
            return;
        }
        String locale = intent.getStringExtra("mLocale");
        // Without a non-empty locale extra, the rotation and theme extras are ignored as well.
        if (TextUtils.isEmpty(locale)) {
            return;
        }
        LocaleHelper.mLocale = locale;
        LocaleHelper.mNoRotate = intent.getBooleanExtra("mNoRotate", false);
        // A missing theme extra falls back to 2.
        LocaleHelper.mThemeUi = intent.getIntExtra("mThemeUi", 2);
        LocaleHelper.applyLocale(appContext);
        // Recomputed from the resources after the locale has been applied.
        MainApp.darkMode = MainUtils.isDarkMode(getResources());
        // onCreate passes false because no views exist yet; it applies screen settings and the
        // theme itself after this call.
        if (!apply) {
            return;
        }
        MainUtils.applyScreenSettings(this);
        applyTheme();
    }

    /**
     * Hide dialog.
     */
    private void hideDialog() {
        dismissDialog();
    }

    /**
     * Dismiss dialog.
     */
    private void dismissDialog() {
        if (vpnDialog != null && vpnDialog.isShowing()) {
            vpnDialog.dismiss();
        }
        // Cleared even when the dialog is no longer showing, so a dialog closed by the user
        // through its OnDismissListener also frees the slot for the next showVpnDialog.
        vpnDialog = null;
    }

    /**
     * Register svc receiver.
     */
    private void registerSvcReceiver() {
        if (svcReceiver != null) {
            return;
        }
        svcReceiver = new SvcReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mycompany.app.soulvpn.ACTION_CREATE");
        intentFilter.addAction("com.mycompany.app.soulvpn.ACTION_FINISH");
        registerReceiver(svcReceiver, intentFilter);
        // Sent after registering, so this instance receives its own ACTION_CREATE; the matching
        // EXTRA_SVC makes the receiver ignore it.
        Intent intent = new Intent("com.mycompany.app.soulvpn.ACTION_CREATE");
        intent.putExtra("EXTRA_SVC", svcExtra);
        // Limits delivery to receivers in this app's package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Check dialog flag.
     *
     * @return the boolean
     */
    private boolean isDialogShowing() {
        return vpnDialog != null;
    }

    /**
     * Un register svc receiver.
     */
    private void unregisterSvcReceiver() {
        if (svcReceiver == null) {
            return;
        }
        // Unregistering before sending ACTION_FINISH keeps this instance from receiving its own
        // finish broadcast.
        unregisterReceiver(svcReceiver);
        svcReceiver = null;
        Intent intent = new Intent("com.mycompany.app.soulvpn.ACTION_FINISH");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Apply theme.
     */
    private void applyTheme() {
        // statusLayout is null before setContentView and after onDestroy; the other views are set
        // and cleared at the same points, so this one check covers them.
        if (statusLayout == null) {
            return;
        }
        headerView.updateTheme();
        if (MainApp.darkMode) {
            statusLayout.setWindowColor(getWindow(), Color.BLACK);
            titleIcon.setImageResource(R.drawable.outline_chevron_left_dark_24);
            titleText.setTextColor(MainApp.darkText);
            editIcon.setImageResource(R.drawable.outline_cloud_dark_24);
            listIcon.setImageResource(R.drawable.outline_filter_list_dark_24);
            frameView.setBackRound(MainApp.darkBackground, MainApp.listRound);
            buttonView.setLine(MainApp.darkText, MainApp.lineSize, true);
            buttonView.setBgPreColor(MainApp.darkPressed);
            buttonView.setBackground(null);
            vpnToggle.setCheckImages(R.drawable.baseline_vpn_key_red_24,
                    R.drawable.baseline_vpn_key_dark_24);
            loadView.setColor(MainApp.darkText);
            soulView.setTextColor(MainApp.darkText);
            soulView.setLine(MainApp.darkText, MainApp.lineSize, true);
            soulView.setBgPreColor(MainApp.darkPressed);
            soulView.setBackground(null);
        } else {
            // In light mode the button and the soul view get drawable backgrounds and no outline,
            // instead of the dark mode outline with a null background.
            statusLayout.setWindowColor(getWindow(), MainApp.iconGray);
            titleIcon.setImageResource(R.drawable.outline_chevron_left_black_24);
            titleText.setTextColor(Color.BLACK);
            editIcon.setImageResource(R.drawable.outline_cloud_black_24);
            listIcon.setImageResource(R.drawable.outline_filter_list_black_24);
            frameView.setBackRound(Color.WHITE, MainApp.listRound);
            buttonView.setLine(Color.TRANSPARENT, 0, true);
            buttonView.setBgPreColor(MainApp.whiteColor);
            buttonView.setBackgroundResource(R.drawable.round_circle);
            vpnToggle.setCheckImages(R.drawable.baseline_vpn_key_red_24,
                    R.drawable.baseline_vpn_key_black_24);
            loadView.setColor(Color.WHITE);
            soulView.setTextColor(Color.BLACK);
            soulView.setLine(Color.TRANSPARENT, 0, true);
            soulView.setBgPreColor(MainApp.whiteColor);
            soulView.setBackgroundResource(R.drawable.round_splash);
        }
    }

    /**
     * Sets vpn state.
     *
     * @param state the status flag
     * @param btn   the button flag
     */
    private void setVpnState(int state, boolean btn) {
        // Repeating the current state does nothing, so a listener report of the state a tap just
        // set starts or stops nothing a second time.
        if (vpnToggle == null || vpnState == state) {
            return;
        }
        vpnState = state;
        // Stores the enabled flag: true for states 1 and 2, false for 0 and 3.
        VpnSvc.setVpnEnabled(appContext, vpnState == 1
                || vpnState == 2);

        if (vpnState == 1) {
            loadView.showView(true);
            vpnToggle.setCheckState(true, true);
            // Nothing is started here when prepareVpn returns false; request code 0 matches the
            // onActivityResult branch that starts the VPN on RESULT_OK or resets to state 0.
            if (btn && MainUtils.prepareVpn(VpnActivity.this, 0)) {
                MainApp mainApp = MainApp.from(appContext);
                if (mainApp != null) {
                    mainApp.startVpn();
                }
            }
        } else if (vpnState == 2) {
            loadView.hideView(true);
            vpnToggle.setCheckState(true, true);
        } else if (vpnState == 3) {
            loadView.showView(true);
            vpnToggle.setCheckState(false, true);
            // Only a tap stops the VPN; a reported state 3 just updates the views.
            if (btn) {
                MainApp mainApp = MainApp.from(appContext);
                if (mainApp != null) {
                    mainApp.stopVpn();
                }
            }
        } else if (vpnState == 0) {
            loadView.hideView(true);
            vpnToggle.setCheckState(false, true);
        }
    }

    /**
     * Register vpn listener.
     */
    private void registerVpnListener() {
        // Button clickability doubles as the registration flag: it is turned off here and back on
        // at the first state callback, so calls in between return early and taps are ignored until
        // a state is known.
        if (buttonView == null || !buttonView.isClickable()) {
            return;
        }
        MainApp mainApp = MainApp.from(appContext);
        if (mainApp == null) {
            return;
        }
        buttonView.setClickable(false);
        mainApp.setStateListener(new VpnSvc.VpnStateListener() {
            @Override
            public void onStateChanged(int state) {
                if (buttonView == null) {
                    return;
                }
                // The update is posted to the button's queue; buttonView is checked again inside
                // because onDestroy may null it before the Runnable runs.
                buttonView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (buttonView == null) {
                            return;
                        }
                        buttonView.setClickable(true);
                        setVpnState(state, false);
                    }
                });
            }

            @Override
            public void onDisposed() {
            }
        });
    }

    /**
     * Vpn sel dialog.
     */
    private void showVpnDialog() {
        // A second tap while a dialog exists is ignored.
        if (isDialogShowing()) {
            return;
        }
        dismissDialog();
        vpnDialog = new ServerDialog(this, new ServerDialog.DismissListener() {
            @Override
            public void onServerChanged() {
                // A server change reconnects only when autoStart is on; otherwise it takes effect
                // on the next start.
                if (AppPrefs.autoStart) {
                    MainApp mainApp = MainApp.from(appContext);
                    if (mainApp != null) {
                        mainApp.reconnectVpn(true);
                    }
                }
            }
        });
        vpnDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissDialog();
            }
        });
        vpnDialog.show();
    }

    /**
     * Update soul button.
     */
    private void updateSoulButton() {
        // soulView is null after onDestroy.
        if (soulView == null) {
            return;
        }
        // shown only when the browser is not installed and not restricted
        boolean visible = !MainUtils.isInstalled(appContext, "com.mycompany.app.soulbrowser")
                && !MainUtils.isRestricted(appContext);
        soulView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 0 is the VPN permission request made through prepareVpn in setVpnState.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    MainApp mainApp = MainApp.from(appContext);
                    if (mainApp != null) {
                        mainApp.startVpn();
                    }
                } else {
                    // A refused request resets to state 0, unchecking the toggle and hiding the
                    // loader; btn false keeps stopVpn from being called.
                    setVpnState(0, false);
                }
                break;
            // Request 1 is the app list opened from listIcon. As with onServerChanged, an OK
            // result reconnects the VPN only when autoStart is set.
            case 1:
                if (resultCode == RESULT_OK) {
                    if (AppPrefs.autoStart) {
                        MainApp mainApp = MainApp.from(appContext);
                        if (mainApp != null) {
                            mainApp.reconnectVpn(true);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // While paused, only the value is stored; onResume sees it differ from lastTheme and
        // restyles then.
        if (paused) {
            MainApp.darkMode = MainUtils.isDarkMode(config);
        } else if (MainApp.darkMode != (MainApp.darkMode = MainUtils.isDarkMode(config))) {
            hideDialog();
            applyTheme();
        }
        // Refreshed on every configuration change, paused or not.
        updateSoulButton();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        firstResume = true;

        // Read before registerSvcReceiver, which broadcasts this value.
        svcExtra = getIntent().getBooleanExtra("EXTRA_SVC", false);
        /**
         * 언어 변경에 따른 구성 변경 처리
         */
        loadIntentSettings(getIntent(), false);
        // This is read after loadIntentSettings because that call may change MainApp.darkMode.
        lastTheme = MainApp.darkMode;
        // Screen settings are applied before setContentView inflates the layout.
        MainUtils.applyScreenSettings(this);
        setContentView(R.layout.vpn_layout);

        statusLayout = findViewById(R.id.main_layout);
        headerView = findViewById(R.id.header_view);
        titleIcon = findViewById(R.id.title_icon);
        titleText = findViewById(R.id.title_text);
        editIcon = findViewById(R.id.icon_edit);
        listIcon = findViewById(R.id.icon_list);
        frameView = findViewById(R.id.frame_view);
        buttonView = findViewById(R.id.button_view);
        vpnToggle = findViewById(R.id.image_view);
        loadView = findViewById(R.id.load_view);
        soulView = findViewById(R.id.soul_view);
        // Called only after every view is found, since applyTheme dereferences them all.
        applyTheme();

        titleText.setText("VPN");
        vpnToggle.setFullSize(true);
        titleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVpnDialog();
            }
        });
        listIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext, VpnListActivity.class);
                intent.putExtra("EXTRA_SVC", svcExtra);
                startActivityForResult(intent, 1);
            }
        });
        // A tap flips the state: a checked toggle goes to 3 (stop), an unchecked one to 1 (start).
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (vpnToggle == null) {
                    return;
                }
                if (vpnToggle.isChecked()) {
                    setVpnState(3, true);
                } else {
                    setVpnState(1, true);
                }
            }
        });
        updateSoulButton();
        soulView.setText("Soul Browser");
        soulView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainUtils.openApp(VpnActivity.this, "com.mycompany.app.soulbrowser");
            }
        });

        // The receiver comes last, after all views exist, because its ACTION_CREATE may make
        // another open instance close.
        registerSvcReceiver();
        registerVpnListener();
    }

    @Override
    protected void onDestroy() {
        // finishing is true when onPause or the receiver already tore down, so the receiver,
        // dialog and listener are released only once.
        if (!finishing) {
            finishing = true;
            unregisterSvcReceiver();
            hideDialog();
            MainApp mainApp = MainApp.from(appContext);
            if (mainApp != null) {
                mainApp.setStateListener(null);
            }
        }
        // Views are released after super.onDestroy and then nulled so late callbacks, such as
        // posted state updates, return early.
        super.onDestroy();
        if (headerView != null) {
            headerView.release();
            headerView = null;
        }
        if (titleIcon != null) {
            titleIcon.release();
            titleIcon = null;
        }
        if (editIcon != null) {
            editIcon.release();
            editIcon = null;
        }
        if (listIcon != null) {
            listIcon.release();
            listIcon = null;
        }
        if (frameView != null) {
            frameView.release();
            frameView = null;
        }
        if (buttonView != null) {
            buttonView.release();
            buttonView = null;
        }
        if (vpnToggle != null) {
            vpnToggle.release();
            vpnToggle = null;
        }
        if (loadView != null) {
            loadView.release();
            loadView = null;
        }
        if (soulView != null) {
            soulView.release();
            soulView = null;
        }
        statusLayout = null;
        titleText = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passing true reapplies screen settings and the theme, since the views already exist.
        loadIntentSettings(intent, true);
    }

    @Override
    protected void onPause() {
        // Captured before super.onPause; true only when the activity is closing.
        finishing = isFinishing();
        super.onPause();
        paused = true;
        // Snapshot for onResume to compare with any dark mode change made while paused.
        lastTheme = MainApp.darkMode;
        // When closing, teardown happens here rather than waiting for onDestroy; finishing stays
        // true so onDestroy skips it.
        if (finishing) {
            unregisterSvcReceiver();
            hideDialog();
            MainApp mainApp = MainApp.from(appContext);
            if (mainApp != null) {
                mainApp.setStateListener(null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (lastTheme != MainApp.darkMode) {
            lastTheme = MainApp.darkMode;
            hideDialog();
            applyTheme();
        }
        // Later resumes refresh the soul button and re-register the listener, which returns early
        // while a registration is still waiting.
        if (!firstResume) {
            updateSoulButton();
            registerVpnListener();
        }
        firstResume = false;
        // Reset because the pause did not end in finishing; onDestroy will then do the teardown.
        finishing = false;
    }

    private class SvcReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "com.mycompany.app.soulvpn.ACTION_CREATE":
                    // A new instance announces its EXTRA_SVC value. An instance with the other
                    // value closes, so at most one variant stays open. A matching value, including
                    // this activity's own broadcast, is ignored. The closing one tears down here,
                    // without ACTION_FINISH or clearing the state listener, both of which would
                    // reach the new instance.
                    if (intent.getBooleanExtra("EXTRA_SVC", false) != svcExtra) {
                        unregisterReceiver(this);
                        svcReceiver = null;
                        finishing = true;
                        hideDialog();
                        finish();
                    }
                    break;
                case "com.mycompany.app.soulvpn.ACTION_FINISH":
                    // Sent by another instance's unregisterSvcReceiver, so that instance's
                    // teardown closes this one too.
                    finish();
                    break;
                default:
                    break;
            }
        }
    }
}
