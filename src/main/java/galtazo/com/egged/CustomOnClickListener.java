package galtazo.com.egged;

import android.view.View;

public interface CustomOnClickListener extends View.OnClickListener {

    @Override
    default void onClick(View v) {
        CustomOnClickListener$$CC.onClick(this, v);
    }

    /**
     * Receives only the clicks that pass the 500 ms filter in CustomOnClickListener$$CC.onClick.
     */
    void onViewClick(View view);
}
