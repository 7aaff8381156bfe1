package galtazo.com.egged;

import android.os.SystemClock;
import android.view.View;

/**
 * Ignores clicks that follow the previous one on the same view within 500 ms.
 */
public abstract class CustomOnClickListener$$CC {
    public static void onClick(final CustomOnClickListener customOnClickListener, View v) {
        // The view's tag stores the last accepted click time. A tag that is not a Long is ignored
        // and then overwritten.
        if (v.getTag() != null && (v.getTag() instanceof Long)) {
            long lastClick = Long.parseLong(String.valueOf(v.getTag()));
            long currentTime = SystemClock.elapsedRealtime();
            // Rejected clicks do not update the tag, so the window counts from the last accepted
            // click. A click 300 ms later is dropped.
            if (currentTime - lastClick < 500L) {
                return;
            }
        }
        v.setTag(SystemClock.elapsedRealtime());
        customOnClickListener.onViewClick(v);
    }
}
