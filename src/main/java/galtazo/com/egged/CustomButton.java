/*
 * Compound button view that inflates a text-and-image layout into itself, fills both from XML
 * attributes, and sets enabled state and background together through setEnable. Every constructor
 * must run initView first, since initAttribute and setEnable use the views it finds.
 */
package galtazo.com.egged;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomButton extends ConstraintLayout {

    private TextView mTextView;
    private ImageView mImageView;
    private boolean mEnable;


    public CustomButton(Context context) {
        super(context);
        initView(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        // The one-argument constructor has no attributes, so such a button keeps the layout's
        // defaults and its enabled state is never applied.
        initAttribute(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
        initAttribute(context, attrs);
    }


    private void initAttribute(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomButton, 0, 0);

        try {
            mTextView.setText(a.getText(R.styleable.CustomButton_cb_text));
            // Without cb_image the image falls back to R.drawable.ble; without cb_enable the
            // button starts disabled.
            mImageView.setImageResource(a.getResourceId(R.styleable.CustomButton_cb_image, R.drawable.ble));
            mEnable = a.getBoolean(R.styleable.CustomButton_cb_enable, false);

            setEnable(mEnable);

        } finally {
            // Recycling in finally releases the TypedArray even when a setter above throws.
            a.recycle();
        }
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_button, this, true);

        mTextView = findViewById(R.id.tv_button);
        mImageView = findViewById(R.id.iv_button);
    }

    public void setEnable(boolean enable) {
        this.mEnable = enable;

        mTextView.setEnabled(mEnable);
        mImageView.setEnabled(mEnable);
        // Enabling the container as well keeps its own click handling in step with the child
        // views.
        setEnabled(mEnable);

        if (mEnable) {
            setBackgroundResource(R.drawable.button_en_bg);
        } else {
            setBackgroundResource(R.drawable.button_ds_bg);
        }

        invalidate();
        requestLayout();
    }
}
