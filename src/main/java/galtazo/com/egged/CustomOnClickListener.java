package galtazo.com.egged;

import android.view.View;

public interface CustomOnClickListener extends View.OnClickListener {

    @Override
    void onClick(View v);

    /**
     * Receives only the clicks that pass the 500 ms filter in CustomOnClickListener$$CC.onClick.
     */
    void onViewClick(View view);
}
