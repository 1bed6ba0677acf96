/*
 * Wraps an NPCircleButton, taken from np__layout_game_mode_item, in a LinearLayout. The
 * constructor applies the given left and top padding and passes the diameter, color and text to
 * the button, and click listeners are attached to the button rather than to the layout.
 */
package com.pelverix.android.ui.tournaments;

import android.content.Context;
import android.widget.LinearLayout;

import com.pelverix.android.R;
import com.pelverix.android.open.ui.NPCircleButton;

/**
 * A button appearing in the game mode view
 *
 */
public final class NPTournamentModeButtonView extends LinearLayout {
	
	private int paddingLeft;
	private int paddingTop;
	
	private NPCircleButton button;
	private int diameter;
	private int color;
	private String text;
	
	public NPTournamentModeButtonView(final Context context, final int diameter, final int paddingLeft, final int paddingTop, final int color, final String text) {
		super(context, null);
		
		this.diameter = diameter;
		this.paddingLeft = paddingLeft;
		this.paddingTop = paddingTop;
		this.color = color;
		this.text = text;
		
		// Inflating with this view as the root makes the layout's views its children, so the
		// button can be found just below.
		this.inflate(context, R.layout.np__layout_game_mode_item, this);
		
		this.setPadding(this.paddingLeft, this.paddingTop, 0,0);
		
		this.button = (NPCircleButton)this.findViewById(R.id.np__game_mode_item_button);
		this.button.setDiameter(this.diameter);
		this.button.setColor(this.color);
		this.button.setText(this.text);
		// Runs after setText, so the size is fitted to the text that was just set.
		this.button.adjustTextSize();
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#setOnClickListener(android.view.View.OnClickListener)
	 */
	@Override
	public final void setOnClickListener(final OnClickListener onClickListener) {
		// Forwards the listener to the inner button; the layout itself gets none, so taps on its
		// padding don't reach the listener.
		this.button.setOnClickListener(onClickListener);
	}

}
