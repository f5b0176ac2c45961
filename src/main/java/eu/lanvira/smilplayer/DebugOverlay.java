package eu.lanvira.smilplayer;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * On-screen diagnostic panel over the player: bundle version, duid, maintenance and the newest
 * log lines, refreshed once a second while started.
 */
public class DebugOverlay {

    private final KioskActivity activity;
    private final TextView panel;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() { @Override public void run() {
        refresh(); handler.postDelayed(this, 1000);
    } };

    public DebugOverlay(KioskActivity activity) {
        this.activity = activity;
        panel = new TextView(activity);
        // White on translucent black stays readable over any content.
        panel.setTextColor(0xFFFFFFFF);
        panel.setBackgroundColor(0xB0000000);
        panel.setTextSize(12);
        panel.setPadding(16, 16, 16, 16);
    }

    /** Adds the panel over root's content; a panel already attached elsewhere is moved. */
    public void attach(FrameLayout root) {
        detach();
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void detach() {
        if (panel.getParent() instanceof ViewGroup) ((ViewGroup) panel.getParent()).removeView(panel);
    }

    public boolean isAttached() { return panel.getParent() != null; }

    public void start() { handler.removeCallbacks(tick); handler.post(tick); }

    public void stop() { handler.removeCallbacks(tick); }

    private void refresh() {
        StringBuilder sb = new StringBuilder()
                .append("bundle ").append(activity.bundleVersion())
                .append("   duid ").append(Identity.getDuid())
                .append("   maintenance ").append(Identity.isMaintenance());
        for (String l : Logr.tail(15)) sb.append('\n').append(l);
        panel.setText(sb);
    }
}
