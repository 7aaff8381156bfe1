package galtazo.com.egged.genericrecycler.listener;

/**
 * Receives the entity of a clicked row together with its position.
 */
public interface OnEntityClickListener<T, P> {
    /**
     * P is left generic, so a position need not be an int index.
     */
    void onItemClicked(T entity, P position);
}
