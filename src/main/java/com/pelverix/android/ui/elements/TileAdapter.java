/*
 * A generic BaseAdapter base that keeps items in a list guarded by lock and offers add,
 * insert-first, replace, remove and clear, each followed by notifyDataSetChanged. When sorting is
 * enabled, that notify first sorts the list by compareItems, which subclasses can override.
 * getView here creates nothing: it only wires listeners on recycled NPTile views. Item clicks pass
 * through a one-second debounce shared by all tiles.
 */
package com.pelverix.android.ui.elements;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelverix.android.open.NPTile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class TileAdapter<T> extends BaseAdapter {
    /**
     * The lock is protected so subclasses can guard their own access to items with the same
     * monitor.
     */
    protected final Object lock = new Object();

    private final List<T> items;
    
    private final boolean sortEnabled;
    
    private View.OnClickListener itemClickListener;
    
    private View.OnLongClickListener itemLongClickListener;
    
    private long lastClickTime = 0;
    
    /**
     * The constructor already sets the inflater, so this fallback to the parent's context only
     * runs if that lookup gave null.
     */
    protected LayoutInflater getInflater(final ViewGroup parent) {
        if (null == inflater) {
            inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return inflater;
    }

    private LayoutInflater inflater;

    public TileAdapter(final Context context) {
        this(false, context);
    }

    public TileAdapter(final boolean sortEnabled, final Context context) {
        this.sortEnabled = sortEnabled;
        this.items = new ArrayList<T>();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A null collection is ignored and no refresh is sent.
     */
    public final void addAll(final Collection<T> items) {
        if (null == items) {
            return;
        }
        
        synchronized (this.lock) {
            this.items.addAll(items);
        }
        // Listeners are notified after the lock is released.
        notifyDataSetChanged();
    }

    public void setItems(final Collection<T> items) {
        synchronized (this.lock) {
            this.items.clear();
            this.items.addAll(items);
        }
        
        notifyDataSetChanged();
    }

    public final void addItem(final T item) {
        synchronized (this.lock) {
            this.items.add(item);
        }
        notifyDataSetChanged();
    }

    public final void removeItem(final T item) {
        if (null == item) {
            return;
        }
        
        synchronized (this.lock) {
            // List.remove drops only the first element equal to item.
            this.items.remove(item);
        }
        notifyDataSetChanged();
    }

    public final void addAllFirst(final Collection<T> items) {
        synchronized (this.lock) {
            // The new items go to the front in their own iteration order, ahead of the existing
            // ones.
            this.items.addAll(0, items);
        }
        notifyDataSetChanged();
    }

    public final void clear() {
        synchronized (this.lock) {
            this.items.clear();
        }
        
        notifyDataSetChanged();
    }
    
    @Override
    public void notifyDataSetChanged() {
        if (this.sortEnabled) {
            // Collections.sort is stable, so with the default compareItems returning 0 the order
            // of insertion is kept.
            Collections.sort(items, new Comparator<T>() {
                @Override
                public final int compare(final T lhs, final T rhs) {
                    return compareItems(lhs, rhs);
                }
            });
        }
        
        super.notifyDataSetChanged();
    }
    
    protected int compareItems(final T lhs, final T rhs) {
        return 0;
    }

    public final List<T> getItems() {
        // This returns the adapter's live list, so changes made through it skip the lock and the
        // refresh.
        return this.items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public T getItem(final int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids equal positions, so an item's id changes when it is sorted or when items are
        // inserted before it.
        return position;
    }
    
    public final void setOnItemClickListener(final View.OnClickListener listener) {
        this.itemClickListener = listener;
    }
    
    public final void setOnItemLongClickListener(final View.OnLongClickListener listener) {
        this.itemLongClickListener = listener;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When no view is recycled, convertView is null and this returns null, so a subclass must
        // inflate its own views.
        if (null != convertView) {
            if (convertView instanceof NPTile) {
                ((NPTile)convertView).setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        // Ignore clicks that come within a second of the previous one
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();
                        if (null != itemClickListener) {
                            itemClickListener.onClick(view);
                        }
                    }
                });
                ((NPTile)convertView).setOnLongClickListener(itemLongClickListener);
            }
        }
        return convertView;
    }
}
