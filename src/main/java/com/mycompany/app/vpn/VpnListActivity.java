/*
 * Shows a checkable list of launchable apps and writes the choice back to AppPrefs. onCreate wires
 * the views and listeners, then LoadAppsTask builds AppEntry items off the main thread from
 * MainUtils.getAppList, checks those found in AppPrefs.getDisallowedApps, records them in
 * mSelectedList, sorts by label and hands the list to VpnAppAdapter in onPostExecute. Apply runs
 * applySelection on a plain thread while mApply holds off finish, and it saves only when the
 * adapter's selection differs from mSelectedList. A registered VpnStateReceiver closes the screen
 * on a finish broadcast, or when a create broadcast carries an EXTRA_SVC flag different from this
 * instance's.
 */
package com.mycompany.app.vpn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cloudflex.vpn.secured.R;
import com.mycompany.app.main.MainApp;
import com.mycompany.app.main.MainUtils;
import com.mycompany.app.view.MyButtonCheck;
import com.mycompany.app.view.MyButtonImage;
import com.mycompany.app.view.MyCoverView;
import com.mycompany.app.view.MyFadeImage;
import com.mycompany.app.view.MyHeaderView;
import com.mycompany.app.view.MyLineText;
import com.mycompany.app.view.MyRecyclerView;
import com.mycompany.app.view.MyScrollBar;
import com.mycompany.app.view.MyStatusRelative;

import app.vpn.base.pref.AppPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Lists launchable apps with checkboxes, and stores the picked packages through AppPrefs only when
 * Apply is pressed and the choice differs from what was loaded.
 */
public class VpnListActivity extends Activity {

    /**
     * Application context shared by the adapter, the load task and AppPrefs calls; onDestroy sets
     * it to null.
     */
    private Context mContext;
    /**
     * True only until the first onResume, so screen settings already applied in onCreate are not
     * applied a second time.
     */
    private boolean mFirstCreate;
    /**
     * EXTRA_SVC flag from the launching intent; VpnStateReceiver compares it with the flag in
     * ACTION_CREATE broadcasts.
     */
    private boolean mSvcMode;

    /* UI */
    private MyStatusRelative mMainLayout;
    private MyHeaderView mHeaderView;
    private MyButtonImage mTitleIcon;
    private TextView mTitleText;
    /**
     * Shows "selected / total", for example "3 / 12", refreshed after loading, after select-all
     * and after each item check.
     */
    private TextView mCountView;
    /**
     * Select-all toggle whose check state is kept equal to mAdapter.isAllSelected().
     */
    private MyButtonCheck mCheckButton;

    /* 목록 */
    private MyRecyclerView mListView;
    private LinearLayoutManager mManager;
    /**
     * Custom scroll bar that reads offset, extent and range from mListView through the
     * ScrollListener set in onCreate.
     */
    private MyScrollBar mScrollBar;
    private MyFadeImage mEmptyView;
    /**
     * Cover shown while apps load and while Apply saves; while it is showing, select-all, item
     * checks and Apply taps are ignored.
     */
    private MyCoverView mLoadView;
    private VpnAppAdapter mAdapter;
    /**
     * Null when no load is running; the task clears this field itself in onPostExecute or
     * onCancelled.
     */
    private LoadAppsTask mLoadTask;

    /* 하단 */
    private TextView mApplyView;
    private MyLineText mCancelView;

    /* 선택 정보 */
    private List<String> mSelectedList;

    /* 기타 */
    private boolean mApply;
    /**
     * Non-null only while registered, so registerStateReceiver and unregisterStateReceiver each
     * act at most once per registration.
     */
    private VpnStateReceiver mStateReceiver;

    /* 설정 */
    private boolean mActivePause;
    /**
     * Theme value captured at the last pause; onResume compares it with MainApp.darkMode to
     * re-theme only if it changed meanwhile.
     */
    private boolean mDarkMode;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(MainUtils.wrapContext(context));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With no scroll bar, for example after onDestroy has nulled it, the event is dispatched
        // normally with no extra handling.
        if (ev == null || mScrollBar == null) {
            return super.dispatchTouchEvent(ev);
        }

        final int action = ev.getActionMasked();
        // Only UP and CANCEL end a scroll-bar drag; the event is still passed to the normal
        // dispatch in every case.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mScrollBar.handleTouchEnd();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        // While Apply's background save runs, mApply is true, so a finish() from the title icon,
        // Cancel or the state receiver returns without closing; the worker clears mApply and then
        // calls finish() itself.
        if (mApply) {
            return;
        }
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // While paused only the global flag is updated; onResume notices the difference from
        // mDarkMode and re-themes then.
        if (mActivePause) {
            MainApp.darkMode = MainUtils.isDarkMode(config);
            return;
        }

        boolean newDarkMode = MainUtils.isDarkMode(config);
        // A configuration change that keeps the same mode, such as a rotation, triggers no
        // re-theme.
        if (MainApp.darkMode == newDarkMode) {
            return;
        }
        MainApp.darkMode = newDarkMode;
        applyTheme();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        mFirstCreate = true;

        Intent intent = getIntent();
        // The flag is false when the extra is absent.
        mSvcMode = intent.getBooleanExtra("EXTRA_SVC", false);

        /* 설정 */
        mDarkMode = MainApp.darkMode;

        // Runs before setContentView; onResume skips it on the first resume because mFirstCreate
        // is still true.
        MainUtils.applyScreenSettings(this);
        setContentView(R.layout.vpn_list_view);
        mMainLayout = findViewById(R.id.main_layout);
        mHeaderView = findViewById(R.id.header_view);
        mTitleIcon = findViewById(R.id.title_icon);
        mTitleText = findViewById(R.id.title_text);
        mCountView = findViewById(R.id.count_view);
        mCheckButton = findViewById(R.id.icon_check);
        mListView = findViewById(R.id.list_view);
        mScrollBar = findViewById(R.id.scroll_bar);
        mEmptyView = findViewById(R.id.empty_view);
        mLoadView = findViewById(R.id.load_view);
        mApplyView = findViewById(R.id.apply_view);
        mCancelView = findViewById(R.id.cancel_view);
        // Runs before mAdapter is created, so the notifyDataSetChanged step inside applyTheme is
        // skipped here.
        applyTheme();

        /* UI */
        mTitleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Select-all is ignored while the load cover shows, so it never acts on a list
                // that has not been filled yet.
                if (mLoadView == null || mLoadView.isShowing()) {
                    return;
                }
                if (mAdapter == null || mCheckButton == null) {
                    return;
                }
                // Toggles from the current state: if every item is already selected it clears all,
                // otherwise it selects all.
                boolean checked = !mAdapter.isAllSelected();
                mAdapter.selectAll(checked);
                mCountView.setText(mAdapter.getSelectedCount() +
                        " / " + mAdapter.getAppCount());
                mCheckButton.setCheckState(checked, true);
            }
        });

        mApplyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while the cover is showing, such as a second tap on Apply, is ignored.
                if (mApplyView == null || mLoadView.isShowing()) {
                    return;
                }
                // Set before the thread starts, so any finish() arriving during the save is
                // dropped.
                mApply = true;
                mApplyView.setClickable(false);
                mLoadView.showView(true);
                // applySelection runs off the main thread; mApply must be cleared before finish(),
                // or finish() would return without closing.
                new Thread() {
                    @Override
                    public void run() {
                        applySelection();
                        mApply = false;
                        finish();
                    }
                }.start();
            }
        });

        mCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mScrollBar.setListener(new MyScrollBar.ScrollListener() {
            @Override
            public int getScrollOffset() {
                // Each of these getters returns 0 once onDestroy has nulled mListView.
                if (mListView == null) {
                    return 0;
                }
                return mListView.computeVerticalScrollOffset();
            }

            @Override
            public int getScrollExtent() {
                if (mListView == null) {
                    return 0;
                }
                return mListView.computeVerticalScrollExtent();
            }

            @Override
            public int getScrollRange() {
                if (mListView == null) {
                    return 0;
                }
                return mListView.computeVerticalScrollRange();
            }

            @Override
            public void scrollToPosition(int pos) {
                if (mManager == null || mAdapter == null) {
                    return;
                }
                // Positions outside 0 to getAppCount() - 1 are ignored; with 20 apps only 0
                // through 19 scroll.
                if (pos < 0 || pos >= mAdapter.getAppCount()) {
                    return;
                }
                // Offset 0 places the chosen item at the top edge of the list.
                mManager.scrollToPositionWithOffset(pos, 0);
            }

            @Override
            public void onScrollEnd() {
            }
        });

        /* 목록 */
        mAdapter = new VpnAppAdapter(mContext, new VpnAppAdapter.AppListListener() {
            @Override
            public boolean isScrolling() {
                if (mListView == null) {
                    return false;
                }
                // Any state other than idle, whether dragging or settling, counts as scrolling.
                return mListView.getScrollState() != MyRecyclerView.SCROLL_STATE_IDLE;
            }

            @Override
            public void onFooterClick() {
                if (mManager == null) {
                    return;
                }
                // Clicking the footer jumps back to the first item.
                mManager.scrollToPositionWithOffset(0, 0);
            }

            @Override
            public void onItemChecked(int position) {
                // Checks during loading leave the count and the select-all state untouched.
                if (mLoadView == null || mLoadView.isShowing()) {
                    return;
                }
                if (mAdapter == null || mCheckButton == null) {
                    return;
                }
                mCountView.setText(mAdapter.getSelectedCount() +
                        " / " + mAdapter.getAppCount());
                // Keeps select-all in step with the rows, e.g. checking the last unchecked row
                // turns it on.
                mCheckButton.setCheckState(mAdapter.isAllSelected(), true);
            }
        });
        mManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        mListView.setLayoutManager(mManager);
        mListView.setAdapter(mAdapter);
        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mScrollBar == null || mAdapter == null) {
                    return;
                }
                // visibleCount is the scroll bar height divided by itemLargeSize, rounded up:
                // height 1000 and item size 144 give 6 with remainder 136, so 7.
                int remainder = mScrollBar.getHeight() % MainApp.itemLargeSize;
                int devide = mScrollBar.getHeight() / MainApp.itemLargeSize;
                int visibleCount = remainder > 0 ? devide + 1 : devide;
                // Passes getItemCount(), not getAppCount(), as the total.
                mScrollBar.updateCount(visibleCount, mAdapter.getItemCount());
                if (mListView == null) {
                    return;
                }
                // The shadow appears once the list is scrolled away from its top and disappears
                // back at offset 0.
                if (mListView.computeVerticalScrollOffset() > 0) {
                    mListView.showShadow();
                } else {
                    mListView.hideShadow();
                }
            }
        });

        /* 비동기 작업 시작 */
        startLoadTask();

        /* 상태 리시버 */
        registerStateReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        /* 비동기 작업 중지 */
        cancelLoadTask();
        // Does nothing if onPause already unregistered the receiver while finishing.
        unregisterStateReceiver();

        /* UI */
        if (mHeaderView != null) {
            // Each custom view is released and its field nulled; the null checks in the listeners
            // and in LoadAppsTask rely on these fields becoming null.
            mHeaderView.release();
            mHeaderView = null;
        }
        if (mTitleIcon != null) {
            mTitleIcon.release();
            mTitleIcon = null;
        }
        if (mCheckButton != null) {
            mCheckButton.release();
            mCheckButton = null;
        }

        /* 목록 */
        if (mListView != null) {
            mListView.release();
            mListView = null;
        }
        if (mScrollBar != null) {
            mScrollBar.release();
            mScrollBar = null;
        }
        if (mEmptyView != null) {
            mEmptyView.release();
            mEmptyView = null;
        }
        if (mLoadView != null) {
            mLoadView.release();
            mLoadView = null;
        }
        if (mCancelView != null) {
            mCancelView.release();
            mCancelView = null;
        }
        if (mAdapter != null) {
            mAdapter.release();
            mAdapter = null;
        }

        mContext = null;
        mMainLayout = null;
        mTitleText = null;
        mManager = null;
        mApplyView = null;
        mSelectedList = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // While paused, onConfigurationChanged only records the dark mode instead of re-theming.
        mActivePause = true;
        // Snapshot compared against MainApp.darkMode in onResume.
        mDarkMode = MainApp.darkMode;
        // The receiver stays registered while paused, so broadcasts can still close this screen in
        // the background. It is removed when finishing, or else in onDestroy.
        if (isFinishing()) {
            unregisterStateReceiver();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mActivePause = false;
        // The mode changed while paused, so the theme is reapplied now.
        if (mDarkMode != MainApp.darkMode) {
            mDarkMode = MainApp.darkMode;
            applyTheme();
        }
        // Skipped on the first resume because onCreate already applied the screen settings.
        if (!mFirstCreate) {
            MainUtils.applyScreenSettings(this);
        }
        mFirstCreate = false;
    }

    private void cancelLoadTask() {
        // Only an unfinished task is cancelled; cancel(true) may interrupt its worker, and
        // onCancelled then clears mLoadTask and hides the cover.
        if (mLoadTask != null && mLoadTask.getStatus() != LoadAppsTask.Status.FINISHED) {
            mLoadTask.cancel(true);
        }
        // The reference is dropped whether or not a cancel was needed.
        mLoadTask = null;
    }

    private void startLoadTask() {
        cancelLoadTask();
        // A null list means onDestroy has already run, so no new load starts.
        if (mListView == null) {
            return;
        }

        // The constructor shows the load cover before the background work begins.
        mLoadTask = new LoadAppsTask(this);
        // Runs on the shared thread pool executor rather than AsyncTask's default serial executor.
        mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void registerStateReceiver() {
        // A second registration is skipped while one is active.
        if (mStateReceiver != null) {
            return;
        }
        mStateReceiver = new VpnStateReceiver();
        IntentFilter filter = new IntentFilter();
        // Both actions are handled in VpnStateReceiver.onReceive.
        filter.addAction("com.mycompany.app.soulvpn.ACTION_CREATE");
        filter.addAction("com.mycompany.app.soulvpn.ACTION_FINISH");
        registerReceiver(mStateReceiver, filter);
    }

    private void unregisterStateReceiver() {
        if (mStateReceiver == null) {
            return;
        }
        unregisterReceiver(mStateReceiver);
        mStateReceiver = null;
    }

    /* 선택이 바뀐 경우에만 저장 */
    private void applySelection() {
        // Saves only when the adapter's selection differs from mSelectedList, the list recorded
        // during loading. Sizes are compared first, e.g. 3 loaded and 4 now saves; with equal
        // sizes each current package is looked up in the old list and the first one missing
        // triggers a save. Every save also sets RESULT_OK.
        if (mAdapter == null) {
            return;
        }
        List<String> selectedList = mAdapter.getSelectedPackages();
        int prevSize = mSelectedList != null ? mSelectedList.size() : 0;
        int nextSize = selectedList != null ? selectedList.size() : 0;
        if (prevSize != nextSize) {
            AppPrefs.saveApps(mContext, selectedList);
            setResult(RESULT_OK);
            return;
        }
        // Both lists are empty, so nothing is saved and the result stays unset.
        if (nextSize == 0) {
            return;
        }
        for (String pkg : selectedList) {
            if (mSelectedList == null) {
                AppPrefs.saveApps(mContext, selectedList);
                setResult(RESULT_OK);
                return;
            }
            // Used only as a membership test: with equal sizes and every current package found,
            // nothing is saved, so [a, b] against [b, a] counts as unchanged.
            int index = mSelectedList.lastIndexOf(pkg);
            if (index == -1) {
                AppPrefs.saveApps(mContext, selectedList);
                setResult(RESULT_OK);
                return;
            }
        }
    }

    private void applyTheme() {
        // A null layout means the views are not available, so nothing is themed.
        if (mMainLayout == null) {
            return;
        }
        mHeaderView.updateTheme();
        if (MainApp.darkMode) {
            mMainLayout.setWindowColor(getWindow(), Color.BLACK);
            mTitleIcon.setImageResource(R.drawable.outline_chevron_left_dark_24);
            mTitleText.setTextColor(MainApp.darkText);
            mCountView.setTextColor(MainApp.darkText);
            mCheckButton.setBgPreColor(MainApp.darkPressed);
            mCheckButton.setCheckImages(
                    R.drawable.baseline_check_box_dark_24,
                    R.drawable.outline_check_box_outline_blank_dark_24);
            mListView.setBackgroundColor(MainApp.darkBackground);
            mApplyView.setTextColor(MainApp.textColor);
            mCancelView.setTextColor(MainApp.darkText);
            mApplyView.setBackgroundResource(R.drawable.selector_normal_dark);
            mCancelView.setBackgroundResource(R.drawable.selector_normal_dark);
        } else {
            mMainLayout.setWindowColor(getWindow(), MainApp.iconGray);
            mTitleIcon.setImageResource(R.drawable.outline_chevron_left_black_24);
            mTitleText.setTextColor(Color.BLACK);
            mCountView.setTextColor(Color.BLACK);
            mCheckButton.setBgPreColor(MainApp.grayColor);
            mCheckButton.setCheckImages(
                    R.drawable.baseline_check_box_black_24,
                    R.drawable.outline_check_box_outline_blank_black_24);
            mListView.setBackgroundColor(Color.WHITE);
            mApplyView.setTextColor(MainApp.applyColor);
            mCancelView.setTextColor(Color.BLACK);
            mApplyView.setBackgroundResource(R.drawable.selector_normal_gray);
            mCancelView.setBackgroundResource(R.drawable.selector_normal_gray);
        }
        // Rebinds the rows after the colors switch.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /*
     * VpnStateReceiver
     */
    private class VpnStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "com.mycompany.app.soulvpn.ACTION_CREATE": {
                    boolean svcMode = intent.getBooleanExtra("EXTRA_SVC", false);
                    // A create broadcast with the other EXTRA_SVC value closes this screen; the
                    // same value keeps it open.
                    if (svcMode != mSvcMode) {
                        finish();
                    }
                    break;
                }
                case "com.mycompany.app.soulvpn.ACTION_FINISH": {
                    // A finish broadcast closes the screen unless an Apply save is running, since
                    // finish() then returns early.
                    finish();
                    break;
                }
            }
        }
    }

    /**
     * Loads and sorts the app list on a worker thread and hands it to the adapter on the main
     * thread. It holds the activity only weakly and also fills the activity's mSelectedList while
     * it runs.
     */
    private static class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        /* Activity 약한 참조 */
        private final WeakReference<VpnListActivity> mWeakActivity;

        /* 작업 변수 */
        private List<VpnAppAdapter.AppEntry> mLoadList;

        public LoadAppsTask(VpnListActivity activity) {
            // Called from startLoadTask, so the cover is shown before the background work starts.
            mWeakActivity = new WeakReference<>(activity);

            VpnListActivity vpnActivity = mWeakActivity.get();
            if (vpnActivity == null) {
                return;
            }
            if (vpnActivity.mLoadView != null) {
                vpnActivity.mLoadView.showView(true);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (mWeakActivity == null) {
                return null;
            }
            VpnListActivity activity = mWeakActivity.get();
            // Stops early if the activity is gone or the task was cancelled.
            if (activity == null || isCancelled()) {
                return null;
            }

            List<ResolveInfo> appList = MainUtils.getAppList(activity.mContext);
            // With no apps, mLoadList stays null and onPostExecute shows the empty view.
            if (appList == null || appList.isEmpty()) {
                return null;
            }
            PackageManager pm = activity.mContext.getPackageManager();
            // mSelectedList is created only when the saved set has entries, so it stays null when
            // nothing was saved.
            Set<String> selectedSet = AppPrefs.getDisallowedApps(activity.mContext);
            if (selectedSet != null && !selectedSet.isEmpty()) {
                activity.mSelectedList = new ArrayList<>();
            }
            // dupl holds packages already added, so each package gets one entry even if it appears
            // in several ResolveInfo items.
            List<String> dupl = new ArrayList<>();
            mLoadList = new ArrayList<>();
            String pkgName = activity.getPackageName();
            for (ResolveInfo info : appList) {
                if (isCancelled()) {
                    return null;
                }
                if (info == null || info.activityInfo == null) {
                    continue;
                }
                String pkg = info.activityInfo.packageName;
                // Skips empty package names, this app's own package and one fixed package name.
                if (TextUtils.isEmpty(pkg)
                        || pkg.equals(pkgName) || pkg.equals("com.android.vending")) {
                    continue;
                }

                CharSequence label = info.loadLabel(pm);
                // Entries with a null or empty label are dropped.
                if (label == null) {
                    continue;
                }
                String strLabel = label.toString();
                if (TextUtils.isEmpty(strLabel)) {
                    continue;
                }

                if (dupl.contains(pkg)) {
                    // For a repeated package, only a label equal to this fixed word, case ignored,
                    // replaces the stored entry's ResolveInfo and label; any other repeat is
                    // skipped.
                    if ("Google".equalsIgnoreCase(strLabel)) {
                        for (VpnAppAdapter.AppEntry entry : mLoadList) {
                            if (isCancelled()) {
                                return null;
                            }
                            if (entry == null || !pkg.equals(entry.packageName)) {
                                continue;
                            }
                            entry.resolveInfo = info;
                            entry.label = strLabel;
                            break;
                        }
                    }
                    continue;
                }
                dupl.add(pkg);

                VpnAppAdapter.AppEntry item = new VpnAppAdapter.AppEntry();
                item.resolveInfo = info;
                item.packageName = pkg;
                item.label = strLabel;
                // item.checked is assigned inside the condition, so it is set only when
                // mSelectedList exists; otherwise it keeps its default.
                if (activity.mSelectedList != null
                        && (item.checked = selectedSet.contains(pkg))) {
                    activity.mSelectedList.add(pkg);
                }
                mLoadList.add(item);
            }

            /* 정렬 */
            if (mLoadList != null && !mLoadList.isEmpty()) {
                // position is each entry's index after sorting by label.
                Collections.sort(mLoadList, new AppLabelComparator());
                int count = 0;
                for (VpnAppAdapter.AppEntry item : mLoadList) {
                    if (isCancelled()) {
                        return null;
                    }
                    if (item == null) {
                        continue;
                    }
                    // Positions run 0, 1, 2 and so on in sorted order.
                    item.position = count;
                    ++count;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mWeakActivity == null) {
                return;
            }
            VpnListActivity activity = mWeakActivity.get();
            if (activity == null) {
                return;
            }
            // The reference is cleared before the cancel check, so it is dropped on every
            // completion.
            activity.mLoadTask = null;
            if (isCancelled()) {
                return;
            }
            // After onDestroy these fields are null, so nothing is shown.
            if (activity.mLoadView == null || activity.mAdapter == null) {
                return;
            }
            activity.mLoadView.hideView(true);
            // The empty view shows whenever nothing was loaded, including a null list.
            if (mLoadList != null && !mLoadList.isEmpty()) {
                activity.mEmptyView.hideView(true);
            } else {
                activity.mEmptyView.showView(true);
            }
            // The number of apps checked from saved preferences is passed along with the items.
            int selectedSize = activity.mSelectedList != null ? activity.mSelectedList.size() : 0;
            activity.mAdapter.setItems(mLoadList, selectedSize);
            // Shows the first count, for example "2 / 15".
            activity.mCountView.setText(activity.mAdapter.getSelectedCount() +
                    " / " + activity.mAdapter.getAppCount());
            activity.mCheckButton.setCheckState(activity.mAdapter.isAllSelected(), true);
            // The count and the select-all button become visible only after a load completes.
            activity.mCountView.setVisibility(View.VISIBLE);
            activity.mCheckButton.showButton(true);
        }

        @Override
        protected void onCancelled() {
            if (mWeakActivity == null) {
                return;
            }
            VpnListActivity activity = mWeakActivity.get();
            if (activity == null) {
                return;
            }
            // Clears the reference and hides the cover; the empty view is left as it was.
            activity.mLoadTask = null;
            if (activity.mLoadView != null) {
                activity.mLoadView.hideView(true);
            }
        }
    }

    /*
     * AppLabelComparator
     */
    private static class AppLabelComparator implements Comparator<VpnAppAdapter.AppEntry> {
        @Override
        public int compare(VpnAppAdapter.AppEntry lhs, VpnAppAdapter.AppEntry rhs) {
            // Empty labels sort after all others; non-empty labels use String.compareTo, which
            // orders by character code, so "Zoom" comes before "apple".
            boolean isEmptyL = TextUtils.isEmpty(lhs.label);
            boolean isEmptyR = TextUtils.isEmpty(rhs.label);
            if (isEmptyL && isEmptyR) return 0;
            if (isEmptyL) return 1;
            if (isEmptyR) return -1;
            return lhs.label.compareTo(rhs.label);
        }
    }
}
