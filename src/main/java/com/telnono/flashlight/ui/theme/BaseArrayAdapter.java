package com.telnono.flashlight.ui.theme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a list of items T, inflating one layout per item and keeping a holder H in
 * the view's tag. getView runs initParamsHolder before bundleValue for every item.
 */
public abstract class BaseArrayAdapter<T, H> extends BaseAdapter {
    private Context mContext;

    private int mResource;

    private List<T> mObjects;

    public BaseArrayAdapter(Context context, int resource, List<T> objects) {
        mContext = context;
        mResource = resource;
        mObjects = objects;
    }

    /** Creates the holder of a newly inflated item view. */
    protected abstract H createHolder();

    /** Fills a new holder from its newly inflated view. */
    protected abstract void initHolder(int position, View v, H holder);

    /** Sets per-position parameters on the holder before its values are bound. */
    protected abstract void initParamsHolder(int position, H holder, T item);

    /** Binds the item's values to the holder's views. */
    protected abstract void bundleValue(int position, H holder, T item);

    public Context getContext() {
        return mContext;
    }

    public List<T> getObjects() {
        return mObjects;
    }

    /** Appends one item and refreshes the list. */
    public void addObjects(T object) {
        mObjects.add(object);
        notifyDataSetChanged();
    }

    /** Reloads the list without the given (deleted) items. */
    public void reloadObjects(List<T> removed) {
        mObjects.removeAll(removed);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        H holder;
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(mResource, parent, false);
            holder = createHolder();
            initHolder(position, v, holder);
            v.setTag(holder);
        } else {
            holder = (H) v.getTag();
        }
        T item = getItem(position);
        initParamsHolder(position, holder, item);
        bundleValue(position, holder, item);
        return v;
    }
}
