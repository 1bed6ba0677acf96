/*
 * Binds a list of AvatarChoice items into circular image views, loading each item's image URL
 * through ImageLoader and marking one tapped avatar with a dark blue border while the others get a
 * white one. getView reuses inflated rows through a holder kept in the view tag. The click
 * listener, set again on every bind, stores the tapped view and its position in fields that later
 * binds and getSelectedItem read, so the highlight follows the position rather than a particular
 * recycled view.
 */
package com.pelverix.android.ui.elements;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.ImageLoader;
import com.pelverix.android.open.ui.NPCircularImageView;
import com.pelverix.android.ui.registration.AvatarChoice;

import java.util.ArrayList;
import java.util.List;

public final class AvatarPickerAdapter extends ArrayAdapter<AvatarChoice> {

	private final Context context;
	
	private List<AvatarChoice> items = new ArrayList<AvatarChoice>();
	
	private int layoutResId;
	
    private NPCircularImageView selectedView = null;
	
    private int selectedPosition;
    
    static final class AvatarViewHolder {
        NPCircularImageView avatarView;
    }
	
	public AvatarPickerAdapter(final Context context, final int layoutResourceId,
            final List<AvatarChoice> items) {
		super(context, layoutResourceId, items);
		this.layoutResId = layoutResourceId;
		this.context = context;
	    this.items = items;
	}
	
	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
	    View view = convertView;
	    final AvatarViewHolder holder;
	    
	    if (view == null) {
	        // The context must be an Activity; any other Context makes this cast throw
	        // ClassCastException on the first inflate.
	        final LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
	        view = layoutInflater.inflate(layoutResId, parent, false);

	        holder = new AvatarViewHolder();
	        holder.avatarView = (NPCircularImageView) view
	                .findViewById(R.id.np__credentials_signup_select_avatar_picture);
	        view.setTag(holder);
	    } else {
	        holder = (AvatarViewHolder) view.getTag();
	    }

	    // The highlight needs a prior tap (selectedView set), so before any tap position 0 is not
	    // bordered even though selectedPosition starts at 0.
	    final boolean isSelected = null != selectedView && position == selectedPosition;
	    holder.avatarView.setBorderColor(context.getResources().getColor(
	            isSelected ? R.color.np__palette_dark_blue : R.color.np__white));
	    if (isSelected) {
	        // When recycling puts the selected position into a different view, that view becomes
	        // selectedView so the next tap clears the right border.
	        selectedView = holder.avatarView;
	    }

	    // Set on every bind so a recycled view reports its current position
	    holder.avatarView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public final void onClick(final View v) {
				
				if (null != selectedView) {
					selectedView.setBorderColor(context.getResources().getColor(R.color.np__white));
				}

				selectedView = (NPCircularImageView) v;
				selectedView.setBorderColor(context.getResources().getColor(R.color.np__palette_dark_blue));
				
				selectedPosition = position; 
				Analytics.logEvent("NPA_AVATAR_SELECTOR_TAPPED_ITEM");
			}
		});

	    final AvatarChoice item = items.get(position);
	    ImageLoader.getInstance().load(item.getImageUrl(),
	    		holder.avatarView, ImageLoader.ScaleMode.NONE);
	    return view;
	}
	
	/**
	 * With no tap yet this returns the item at index 0, and on an empty list it throws
	 * IndexOutOfBoundsException.
	 */
	public final AvatarChoice getSelectedItem() {
		return items.get(selectedPosition);
	}
}
