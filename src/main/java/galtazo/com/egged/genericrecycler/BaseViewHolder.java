package galtazo.com.egged.genericrecycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A row holder that keeps the adapter's listener and binds one item at a time.
 */
public abstract class BaseViewHolder<T, L> extends RecyclerView.ViewHolder {

    private L mListener;

    public BaseViewHolder(View itemView, L listener) {
        super(itemView);
        mListener = listener;
    }

    /**
     * A recycled holder is bound again with another item, so this must set every view of the row.
     */
    public abstract void onBindItem(T item);

    protected L getListener() {
        return mListener;
    }
}
