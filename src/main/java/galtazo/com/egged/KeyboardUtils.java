/*
 * Looks up the input-method service from the given context and asks it to close the keyboard tied
 * to the view's window token; when the service is null, no call is made.
 */
package galtazo.com.egged;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    // Hides the soft keyboard that the view's window shows.
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
