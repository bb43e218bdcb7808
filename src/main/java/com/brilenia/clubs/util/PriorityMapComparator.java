/*
 * Sorts map entries whose values are card-to-list maps by the priority of the first card key in
 * each value map. The order is descending for DESC and ascending for any other sort type.
 */
package com.brilenia.clubs.util;

import com.brilenia.clubs.deck.Card;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;

public class PriorityMapComparator implements Comparator<Entry<String, Map<Card, LinkedList<Card>>>> {
	
	private String sortType;

	public static final String SORT_TYPE_DESC = "DESC";
	public static final String SORT_TYPE_ASC = "ASC";
	
	public PriorityMapComparator(String sortType) {
		this.sortType = sortType;
	}

	@Override
	public int compare(Entry<String, Map<Card, LinkedList<Card>>> entry1,
			Entry<String, Map<Card, LinkedList<Card>>> entry2) {
		
		// Each value map must be non-empty; only its first key in iteration order is compared, so
		// the result depends on that map's ordering.
		Entry<Card, LinkedList<Card>> cardListMap1 = entry1.getValue().entrySet().iterator().next();
		Entry<Card, LinkedList<Card>> cardListMap2 = entry2.getValue().entrySet().iterator().next();
		
		if (sortType.equals(SORT_TYPE_DESC)) {
			return cardListMap2.getKey().getPriority().compareTo(cardListMap1.getKey().getPriority());
		} else {
			return cardListMap1.getKey().getPriority().compareTo(cardListMap2.getKey().getPriority());
		}
		
	}
	
	

}
