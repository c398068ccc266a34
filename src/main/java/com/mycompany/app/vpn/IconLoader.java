/*
 * Turns installed apps' icons into square bitmaps off the main thread and hands them to a
 * listener. requestIcon notifies the listener at once, records the asking view in pending and
 * queues at most one load per package on a single worker thread. The worker draws the icon, takes
 * whichever view asked last, caches the bitmap and posts onIconLoaded to the main looper. pending
 * and cache are concurrent maps shared by the main thread and the worker. clear() and shutdown()
 * empty pending, so queued loads either skip their work or deliver nothing, and after shutdown()
 * listener is null, so requestIcon returns at once.
 */
package com.mycompany.app.vpn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mycompany.app.main.MainApp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads app icons as bitmaps on one background thread and caches them by package name. Results
 * are delivered on the main thread.
 */
public class IconLoader {
    public interface IconLoaderListener {
        void onIconRequested(VpnAppAdapter.AppEntry entry, View view);

        void onIconLoaded(VpnAppAdapter.AppEntry entry, View view, Bitmap bitmap);
    }

    private final Context context;
    /**
     * Bound to the main looper, so onIconLoaded always runs on the main thread whichever thread
     * the worker is on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so loads run one at a time in the order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<String, Bitmap> cache = new ConcurrentHashMap<>();
    // Pending package -> the view that asked last.
    private final Map<String, View> pending = new ConcurrentHashMap<>();
    /**
     * Volatile because shutdown() may clear it while worker-posted runnables read it; null stops
     * both new requests and deliveries.
     */
    private volatile IconLoaderListener listener;

    public IconLoader(Context context, IconLoaderListener listener) {
        // Keeps the application context, which outlives any activity passed in.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public Bitmap getCachedIcon(String packageName) {
        // ConcurrentHashMap throws on a null key, so null is answered here.
        return packageName == null ? null : cache.get(packageName);
    }

    /**
     * Call on the main thread. A request for a package already pending only updates its view.
     */
    public void requestIcon(final VpnAppAdapter.AppEntry entry, View view) {
        IconLoaderListener l = listener;
        if (l == null || entry == null || entry.packageName == null) {
            return;
        }
        // The cache is not consulted: a package already cached is loaded and delivered again.
        l.onIconRequested(entry, view);
        final String pkg = entry.packageName;
        // put returns the previous view; non-null means a load is already queued, so only its
        // target changes. Two rows asking for one package before it loads cause one load,
        // delivered to the second row.
        if (pending.put(pkg, view) != null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Skipped when clear() dropped the request meanwhile.
                if (!pending.containsKey(pkg)) {
                    return;
                }
                // The view is removed only after loading, so a request arriving during the load
                // still just replaces the target and the result goes to that newest view.
                final Bitmap bitmap = loadIcon(pkg);
                final View target = pending.remove(pkg);
                // A null target means clear() ran during the load; the bitmap is then dropped and
                // not cached.
                if (bitmap == null || target == null) {
                    return;
                }
                cache.put(pkg, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Read again because shutdown() may have nulled the listener between
                        // posting and running.
                        IconLoaderListener l = listener;
                        if (l != null) {
                            l.onIconLoaded(entry, target, bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Size comes from MainApp.itemRealSize, else the drawable's intrinsic width, else 48; with
     * itemRealSize 0 and an intrinsic width of -1 the bitmap is 48 by 48. Any exception, such as a
     * package that is not installed, gives null and so no callback.
     */
    private Bitmap loadIcon(String pkg) {
        try {
            Drawable drawable = context.getPackageManager().getApplicationIcon(pkg);
            int size = MainApp.itemRealSize;
            if (size <= 0) {
                size = drawable.getIntrinsicWidth();
            }
            if (size <= 0) {
                size = 48;
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, size, size);
            drawable.draw(new Canvas(bitmap));
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    public void clear() {
        // Queued loads for these packages find no entry and return without loading.
        pending.clear();
        cache.clear();
    }

    public void shutdown() {
        // shutdownNow interrupts a running load and discards queued ones.
        executor.shutdownNow();
        listener = null;
        pending.clear();
    }
}
