package galtazo.com.egged;

import android.os.SystemClock;
import android.view.View;

public interface CustomOnClickListener extends View.OnClickListener {

    /**
     * Ignores clicks that follow the previous one on the same view within 500 ms.
     */
    @Override
    default void onClick(View v) {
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
        onViewClick(v);
    }

    /**
     * Receives only the clicks that pass the 500 ms filter in onClick.
     */
    void onViewClick(View view);
}
