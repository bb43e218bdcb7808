/*
 * Orders card name strings in ascending order of the number Utilities.getCardNFromName reads from
 * them.
 */
package com.brilenia.clubs.util;

import java.util.Comparator;

public class CardsNamesComparator implements Comparator<String> {

	private String cardName;
	
	public CardsNamesComparator() {
		// do nothing
	}
	
	public CardsNamesComparator(String cardName) {
		this.cardName = cardName;
	}

	@Override
	public int compare(String lhs, String rhs) {
		
		
		// If either name is null, the pair compares as equal.
		if (lhs == null || rhs == null) {
			return 0;
		}
		
		return Utilities.getCardNFromName(lhs) - Utilities.getCardNFromName(rhs);
		
	}
	
	@Override
	public boolean equals(Object o) {
		return cardName.equals(o);
	}

}
