/*
 * Lists integer device ids in a RecyclerView, one row each, with the selected row shown bold. The
 * adapter keeps the selected position. A click that passes the 500 ms filter in
 * CustomOnClickListener moves the selection, rebinds all rows and tells the listener. Binding the
 * selected row also reports it to the listener, so the first row is reported as soon as it is
 * shown.
 */
package galtazo.com.egged;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.MessageFormat;

import galtazo.com.egged.genericrecycler.BaseViewHolder;
import galtazo.com.egged.genericrecycler.GenericRecyclerViewAdapter;
import galtazo.com.egged.genericrecycler.listener.OnEntityClickListener;

public class DeviceAdapter extends GenericRecyclerViewAdapter<Integer, OnEntityClickListener<Integer, Integer>, DeviceAdapter.DeviceViewHolder> {

    /**
     * Starts at 0, so row 0 is selected before any click.
     */
    private int mSelectedPosition = 0;

    public DeviceAdapter(@NonNull Context context, @NonNull OnEntityClickListener<Integer, Integer> listener) {
        super(context, listener);
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflate(R.layout.adapter_device, parent, false);
        return new DeviceViewHolder(view, getListener());
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        holder.onBindItem(getItem(position));
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    public class DeviceViewHolder extends BaseViewHolder<Integer, OnEntityClickListener<Integer, Integer>> implements CustomOnClickListener {

        @BindView(R.id.tv_device)
        TextView mTvDevice;

        private Integer mDeviceId;

        public DeviceViewHolder(View view, OnEntityClickListener<Integer, Integer> listener) {
            super(view, listener);
            ButterKnife.bind(this, view);

            mTvDevice.setOnClickListener(this);
        }


        @Override
        public void onBindItem(Integer item) {
            this.mDeviceId = item;

            if (getAdapterPosition() == mSelectedPosition) {
                mTvDevice.setTypeface(Typeface.DEFAULT_BOLD);
                // Because the report happens during binding, the listener hears of the selected id
                // whenever that row is rebound, including after each notifyDataSetChanged.
                getListener().onItemClicked(mDeviceId, getAdapterPosition());
            } else {
                mTvDevice.setTypeface(Typeface.DEFAULT);
            }

            // Converting the id to a string first stops MessageFormat from grouping digits, so
            // 12345 shows as 12345 rather than 12,345; it fills argument 0 of the R.string.egged
            // pattern.
            String serialAddress = String.valueOf(item);
            mTvDevice.setText(MessageFormat.format(itemView.getResources().getString(R.string.egged), serialAddress));
        }

        @Override
        public void onViewClick(View view) {
            if (getListener() != null) {
                mSelectedPosition = getAdapterPosition();
                // Rebinding every row moves the bold face from the old selection to the new one.
                notifyDataSetChanged();

                getListener().onItemClicked(mDeviceId, mSelectedPosition);
            }

        }
    }
}
