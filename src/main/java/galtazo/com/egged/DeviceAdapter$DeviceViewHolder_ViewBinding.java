/*
 * Binds the holder's mTvDevice to the tv_device view found under the given source view, failing if
 * that view is absent or of another type; unbind clears the field.
 */
package galtazo.com.egged;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class DeviceAdapter$DeviceViewHolder_ViewBinding implements Unbinder {
    private DeviceAdapter.DeviceViewHolder target;

    @UiThread
    public DeviceAdapter$DeviceViewHolder_ViewBinding(DeviceAdapter.DeviceViewHolder target, View source) {
        this.target = target;

        target.mTvDevice = Utils.findRequiredViewAsType(source, R.id.tv_device, "field 'mTvDevice'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        DeviceAdapter.DeviceViewHolder target = this.target;
        // A second unbind call throws, because the first one nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTvDevice = null;
    }
}
