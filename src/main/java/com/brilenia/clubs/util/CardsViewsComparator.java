/*
 * Orders card views in ascending order of the number Utilities.getCardNFromName reads from each
 * view's tag text.
 */
package com.brilenia.clubs.util;

import android.view.View;

import java.util.Comparator;

public class CardsViewsComparator implements Comparator<View> {

	private View view;
	
	public CardsViewsComparator() {
		// do nothing
	}
	
	public CardsViewsComparator(View view) {
		this.view = view;
	}

	@Override
	public int compare(View lhs, View rhs) {
		
		
		if (lhs == null || rhs == null) {
			return 0;
		}

		// String.valueOf turns a missing tag into the text "null", which is then read like any
		// other name.
		String lhsViewTag = String.valueOf(lhs.getTag());
		String rhsViewTag = String.valueOf(rhs.getTag());
		
		return Utilities.getCardNFromName(lhsViewTag) - Utilities.getCardNFromName(rhsViewTag);
		
	}
	
	@Override
	public boolean equals(Object o) {
		return view.equals(o);
	}

}
