/*
 * Builds a themed dialog that lists every DNS server in DnsConfig and saves the user's pick. Each
 * row's id is its array index, and that index is what gets stored in AppPrefs.serverIndex. Before
 * the list is shown, a saved index that falls outside the arrays is reset to 0 and written back.
 * Tapping a row saves the index and tells the DismissListener only if the choice changed, then
 * closes the dialog. Closing releases the adapter and drops all references, so a late callback
 * sees a null context and does nothing.
 */
package app.dialog.server;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cloudflex.vpn.secured.R;
import com.mycompany.app.main.DnsConfig;
import com.mycompany.app.main.MainApp;
import com.mycompany.app.main.MainUtils;
import com.mycompany.app.main.ServerAdapter;
import com.mycompany.app.view.BaseDialog;
import app.vpn.base.pref.AppPrefs;

import java.util.ArrayList;
import java.util.List;

public class ServerDialog extends BaseDialog {
    private Context context;
    private DismissListener listener;

    private TextView titleView;
    private RecyclerView listView;
    private ServerAdapter adapter;

    public ServerDialog(Activity parent, DismissListener dismissListener) {
        super(parent);

        context = getContext();
        listener = dismissListener;

        // 대화상자
        View dialogView = View.inflate(context, R.layout.dialog_edit_server, null);
        titleView = dialogView.findViewById(R.id.title_view);
        listView = dialogView.findViewById(R.id.list_view);

        // Both branches set the same four properties from MainApp.darkMode as it is at
        // construction time, so a theme change does not restyle a dialog that is already open.
        if (MainApp.darkMode) {
            dialogView.findViewById(R.id.round_view_1).setBackgroundResource(R.drawable.round_top_left_d);
            dialogView.findViewById(R.id.round_view_2).setBackgroundResource(R.drawable.round_top_right_d);
            titleView.setBackgroundColor(0xFF181818);
            titleView.setTextColor(MainApp.darkText);
        } else {
            dialogView.findViewById(R.id.round_view_1).setBackgroundResource(R.drawable.round_top_left_g);
            dialogView.findViewById(R.id.round_view_2).setBackgroundResource(R.drawable.round_top_right_g);
            titleView.setBackgroundColor(MainApp.iconGray);
            titleView.setTextColor(Color.BLACK);
        }

        // 다이얼로그 생성
        Context wrapContext = MainUtils.wrapContext(context);
        titleView.setText(wrapContext.getString(R.string.server));
        List<ServerAdapter.ServerItem> itemList = new ArrayList<>();
        // The list is sized from names, and hosts[i] is read for each i, so hosts must have at
        // least as many entries as names.
        int count = DnsConfig.names.length;

        for (int i = 0; i < count; ++i) {
            // The item id is the array index, and the adapter reports it back on a click; that is
            // how a row maps to AppPrefs.serverIndex.
            itemList.add(new ServerAdapter.ServerItem(i, DnsConfig.names[i], DnsConfig.hosts[i]));
        }

        // A stale index is clamped and saved before the adapter is built, so the check mark always
        // lands on an existing row. For example, a saved 7 with 4 servers becomes 0.
        if (AppPrefs.serverIndex < 0 || AppPrefs.serverIndex >= count) {
            AppPrefs.serverIndex = 0;
            AppPrefs.save(context);
        }

        adapter = new ServerAdapter(context, itemList, AppPrefs.serverIndex, new ServerAdapter.SelectListener() {
            @Override
            public void onSelected(int id) {
                // dismiss() sets context to null, so a click that arrives after closing returns
                // without saving and without dismissing a second time.
                if (context == null) {
                    return;
                }

                // Picking the row that is already selected skips the save and the listener, and
                // just closes the dialog.
                if (AppPrefs.serverIndex != id) {
                    AppPrefs.serverIndex = id;
                    // The range check comes after the assignment, so an id outside the arrays is
                    // stored as 0 rather than left in place.
                    if (id < 0 || id >= DnsConfig.names.length) {
                        AppPrefs.serverIndex = 0;
                    }

                    AppPrefs.save(context);
                    if (listener != null) {
                        listener.onServerChanged();
                    }
                }

                dismiss();
            }
        });

        listView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        listView.setAdapter(adapter);

        // 레이아웃 설정
        setContentView(dialogView);
    }

    @Override
    public void dismiss() {
        // The dialog is closed first, then the adapter is released so its list and listener no
        // longer hold references.
        super.dismiss();

        if (adapter != null) {
            adapter.release();
            adapter = null;
        }

        context = null;
        listener = null;
        titleView = null;
        listView = null;
    }

    /**
     * Called only when the saved server index actually changed; a plain close or re-picking the
     * same row does not call it.
     */
    public interface DismissListener
    {
        public void onServerChanged();
    }
}
