/*
 * Connects each view field of MainActivity to the view with the matching id in the given root
 * view, and clears all of those fields again in unbind. If a view is missing or has the wrong
 * type, the lookup fails when the binding is built, not later when the view is first used.
 */
package galtazo.com.egged;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by unbind; null means the bindings are already released.
     */
    private MainActivity target;

    @UiThread
    public MainActivity_ViewBinding(MainActivity target) {
        // Uses the window's decor view as the search root, so the activity's content view must
        // already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent or the view is not of the given class; the quoted
        // field name is used in that error message.
        target.mEtPhone = Utils.findRequiredViewAsType(source, R.id.et_phone, "field 'mEtPhone'", EditText.class);
        target.mBtnQr = Utils.findRequiredViewAsType(source, R.id.btn_qr, "field 'mBtnQr'", CustomButton.class);
        target.mTvOr = Utils.findRequiredViewAsType(source, R.id.tv_or, "field 'mTvOr'", TextView.class);
        target.mBtnBle = Utils.findRequiredViewAsType(source, R.id.btn_ble, "field 'mBtnBle'", CustomButton.class);
        target.mIvQr = Utils.findRequiredViewAsType(source, R.id.iv_qr, "field 'mIvQr'", ImageView.class);
        target.mRvDevices = Utils.findRequiredViewAsType(source, R.id.rv_devices, "field 'mRvDevices'", RecyclerView.class);
        target.mBtnPay = Utils.findRequiredViewAsType(source, R.id.btn_pay, "field 'mBtnPay'", Button.class);
        // These three panels need only View methods, so they are bound without a cast.
        target.mViMainMenu = Utils.findRequiredView(source, R.id.v_main_menu, "field 'mViMainMenu'");
        target.mViConverters = Utils.findRequiredView(source, R.id.v_converters, "field 'mViConverters'");
        target.mViQrCode = Utils.findRequiredView(source, R.id.v_qr_code, "field 'mViQrCode'");
        target.mSrlDevices = Utils.findRequiredViewAsType(source, R.id.srl_devices, "field 'mSrlDevices'", SwipeRefreshLayout.class);
        target.mTvNoDevice = Utils.findRequiredViewAsType(source, R.id.tv_no_device, "field 'mTvNoDevice'", TextView.class);
        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
        target.mIvBackConverters = Utils.findRequiredViewAsType(source, R.id.btn_back_converters, "field 'mIvBackConverters'", ImageView.class);
        target.mIvBackQr = Utils.findRequiredViewAsType(source, R.id.btn_back_qr, "field 'mIvBackQr'", ImageView.class);
        target.mTvVersion = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'mTvVersion'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MainActivity target = this.target;
        // A second unbind finds target null and throws, so the bindings can be cleared only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling every field drops the activity's references to the view tree.
        target.mEtPhone = null;
        target.mBtnQr = null;
        target.mTvOr = null;
        target.mBtnBle = null;
        target.mIvQr = null;
        target.mRvDevices = null;
        target.mBtnPay = null;
        target.mViMainMenu = null;
        target.mViConverters = null;
        target.mViQrCode = null;
        target.mSrlDevices = null;
        target.mTvNoDevice = null;
        target.mProgressBar = null;
        target.mIvBackConverters = null;
        target.mIvBackQr = null;
        target.mTvVersion = null;
    }
}
