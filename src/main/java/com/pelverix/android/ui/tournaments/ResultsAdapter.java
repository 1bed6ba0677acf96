/*
 * Supplies result rows to a list. Each getView reuses or inflates a row, binds it through a new
 * ResultItemViewHolder, and hands it to the base class.
 */
package com.pelverix.android.ui.tournaments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.R;
import com.pelverix.android.ui.elements.TileAdapter;

final class ResultsAdapter extends TileAdapter<ResultPlayerItem> {

	public interface ModeProvider {
		public boolean isRandom();
	}
	
	private boolean initialized = false;
	private boolean randomMode = false;
	private final ModeProvider modeProvider;
	
	public ResultsAdapter(Context context, ModeProvider modeProvider) {
		super(false, context);
		this.modeProvider = modeProvider;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ResultPlayerItem item = getItem(position);
		View view = convertView;
		if (view == null) {
			view = getInflater(parent).inflate(R.layout.np__layout_results_list_item, parent, false);
		}

		// Random mode is read once, from the first getView that has a provider, and is then
		// cached. With no provider it stays false.
		if (!initialized) {
			if (modeProvider != null) {
				initialized = true;
				randomMode = modeProvider.isRandom();
			}
		}
		
		ResultItemViewHolder holder = new ResultItemViewHolder(view);
		// position + 1 makes the first row show rank 1.
		holder.bind(item, randomMode, parent.getContext(), position + 1);

		return super.getView(position, view, parent);
	}

}
