package galtazo.com.egged;

import android.content.res.Resources;

public class DpUtils {

    // Converts density-independent pixels to whole pixels with the screen's density.
    public static int dpToPx(int dp) {
        // For example, at density 2.0, 16 dp gives 32 px and 7 dp gives 14 px. Halves round up.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
