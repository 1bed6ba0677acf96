package com.pelverix.android.ui.profile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A mapped array adapter is an array adapter which accepts a renderer object, which is responsible for extracting properties from it's data items.
 */
public final class MappedArrayAdapter<T> extends ArrayAdapter<T> {
	
	/**
	 * Interface for item renderer. 
	 */
    public interface ItemRenderer<T> {
		String renderText(T item);
		Drawable renderIcon(T item);
	}

	private ItemRenderer<T> mRenderer;

	public MappedArrayAdapter(Context context, int resource, List<T> objects, ItemRenderer<T> renderer) {
		super(context, resource, objects);

		mRenderer = renderer;
	}

	/**
	 * Without a renderer the base ArrayAdapter view is returned as is. With one, the row layout
	 * must be a TextView, or the cast throws ClassCastException.
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (mRenderer == null) {
			return super.getView(position, convertView, parent);
		}
		
		TextView textView = (TextView)super.getView(position, convertView, parent);
		textView.setText(mRenderer.renderText(getItem(position)));
		
		// The icon goes on the left of the text. A null icon clears the view's compound drawables.
		Drawable icon = mRenderer.renderIcon(getItem(position));
		if (icon != null) {
			textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		} else {
			textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		
		return textView;

	}
	
	/**
	 * Drop-down rows reuse getView, so they get the same rendered text and icon as the closed
	 * view.
	 */
	@Override
	public final View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
