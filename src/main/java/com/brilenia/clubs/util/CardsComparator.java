/*
 * Orders cards in ascending order of the number Utilities.getCardNFromName reads from each card's
 * image name.
 */
package com.brilenia.clubs.util;

import com.brilenia.clubs.deck.Card;

import java.util.Comparator;

public class CardsComparator implements Comparator<Card> {

	private Card card;
	
	public CardsComparator() {
		// do nothing
	}
	
	public CardsComparator(Card card) {
		this.card = card;
	}

	@Override
	public int compare(Card lhs, Card rhs) {
		
		
		// A null on either side makes the pair compare as equal instead of throwing.
		if (lhs == null || rhs == null) {
			return 0;
		}
		
		String lhsCardImg = lhs.getCardImg();
		String rhsCardImg = rhs.getCardImg();
		
		return Utilities.getCardNFromName(lhsCardImg) - Utilities.getCardNFromName(rhsCardImg);
		
	}
	
	@Override
	public boolean equals(Object o) {
		return card.equals(o);
	}

}
