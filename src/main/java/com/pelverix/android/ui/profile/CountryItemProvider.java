/*
 * Supplies the country dropdown's rows. Each item is cast to Country: its key picks a flag
 * drawable through the fragment's activity, and its value is the shown text. The fragment must
 * therefore be attached whenever rows are drawn.
 */
package com.pelverix.android.ui.profile;

import android.graphics.drawable.Drawable;

import com.pelverix.android.strings.Country;
import com.pelverix.android.ui.common.CountryFlags;

final class CountryItemProvider implements MappedArrayAdapter.ItemRenderer {
	private final EditUserProfileFragment fragment;

	CountryItemProvider(EditUserProfileFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public Drawable renderIcon(Object item) {
		Country country = (Country)item;
		int resId = CountryFlags.getFlagResource(fragment.getActivity(), country.getKey());
		return fragment.getActivity().getResources().getDrawable(resId);
	}

	@Override
	public String renderText(Object item) {
		return ((Country)item).getValue();
	}

}
