/*
 * Shows a grid of moment image paths so the user can pick one. setMoments and setListener must be
 * called before the view is created, because the adapter is built from the list once in
 * onCreateView. The right action bar button passes the adapter's selected path to the listener and
 * then closes; the back button only closes. Display and both actions are logged as analytics
 * events.
 */
package com.pelverix.android.ui.stream;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverix.android.R;
import com.pelverix.android.analytics.Analytics;
import com.pelverix.android.common.text.StringLookup;
import com.pelverix.android.ui.common.BaseDialogFragment;
import com.pelverix.android.ui.elements.ImagePickerAdapter;

import java.util.List;

/**
 * Picker dialog for picking moments.
 * 
 */
public final class MomentPickerDialog extends BaseDialogFragment {

	/**
	 * Receives the chosen file path, and is called only with a non-null selection.
	 */
	public interface MomentSelectListener {
		void onMomentSelected(String path);
	}
	
	@Override
	protected String getScreenName() {
		return "SelectMoment";
	}
	
	private GridView momentGrid;
	private ImagePickerAdapter adapter;
	/**
	 * Handed as-is to the adapter, so assigning a new list after onCreateView does not change the
	 * grid.
	 */
	private List<String> moments;
	private TextView title;
	private MomentSelectListener listener;
	private ImageButton rightButton;
	private ImageButton backButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.np__dialog_game_stream_post_select_picture, container, false);
		
		title = (TextView) root.findViewById(R.id.np__dialog_action_bar_title);
		title.setText(StringLookup.getFormatted(R.string.np__string_service_post_share_moment_picker_title_label_key));
		
		rightButton = (ImageButton) root.findViewById(R.id.np__dialog_action_bar_right_button);
		// Made visible here so it can act as the approve button.
		rightButton.setVisibility(View.VISIBLE);
		
		backButton = (ImageButton) root.findViewById(R.id.np__dialog_action_bar_back_button);
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_POST_MOMENT_PICKER_APPROVED");
				final String selected = adapter.getSelectedPath();
				// With nothing selected or no listener, the dialog still closes, and the caller
				// then sees only its close listener.
				if (listener != null && selected != null) {
					listener.onMomentSelected(selected);
				}
				dismissDialog();
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Analytics.logEvent("NPA_POST_MOMENT_PICKER_CANCELLED");
				dismissDialog();
			}
		});
		
		momentGrid = (GridView) root.findViewById(R.id.np__gamestream_post_select_moment_gridView);
		
		// A null moments list reaches the adapter unchanged when setMoments was not called.
		adapter = new ImagePickerAdapter(getActivity(), R.layout.np__layout_grid_image_item, moments);
		
		momentGrid.setAdapter(adapter);
		
		return super.onCreateView(inflater, (ViewGroup) root, savedInstanceState);
	}

	@Override
	public void onResume() {
		Analytics.logEvent("NPA_POST_MOMENT_PICKER_DISPLAYED");
		super.onResume();
	}
	
	public void setListener(MomentSelectListener listener) {
		this.listener = listener;
	}

	public void setMoments(List<String> moments) {
		this.moments = moments;
	}

}
