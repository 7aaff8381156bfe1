/*
 * Keeps the items behind a RecyclerView and answers its count and lookups by position, while
 * giving subclasses one inflater and one listener fixed at construction for the holders they
 * create. The list starts empty; setItems replaces it whole and redraws.
 */
package galtazo.com.egged.genericrecycler;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of items and one listener for its rows; subclasses create and bind the holders.
 */
public abstract class GenericRecyclerViewAdapter<T, L, VH extends BaseViewHolder<T, L>> extends RecyclerView.Adapter<VH> {

    private final LayoutInflater mLayoutInflater;
    private final L mListener;
    private List<T> mItems = new ArrayList<>();

    public GenericRecyclerViewAdapter(Context context, L listener) {
        mLayoutInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public T getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to size minus one.
        return mItems.get(position);
    }

    // Replaces the items and redraws every row.
    public void setItems(List<T> items) {
        // Holds the caller's list itself, so later changes to it reach the adapter without a
        // notify.
        mItems = items;
        notifyDataSetChanged();
    }

    protected L getListener() {
        return mListener;
    }

    protected View inflate(@LayoutRes int layout, ViewGroup parent, boolean attachToRoot) {
        // Subclasses pass attachToRoot false for rows, since RecyclerView attaches them itself.
        return mLayoutInflater.inflate(layout, parent, attachToRoot);
    }
}
