/*
 * Pairs one card with a map from cards to lists of cards, exposing both through getters and
 * setters and printing them as two lines of text.
 */
package com.brilenia.clubs.containers;

import com.brilenia.clubs.deck.Card;

import java.util.LinkedList;
import java.util.Map;

public class CanThrowContainer {

	/**
	 * Card does not override equals or hashCode, so lookups in this map match only the very same
	 * Card object.
	 */
	private Map<Card, LinkedList<Card>> allCombinations;
	private Card card;

	/**
	 * Keeps the caller's map itself, so later changes to it show through getAllCombinations.
	 */
	public CanThrowContainer(Card card, Map<Card, LinkedList<Card>> allCombinations) {
		this.allCombinations = allCombinations;
		this.card = card;
	}

	public Map<Card, LinkedList<Card>> getAllCombinations() {
		return allCombinations;
	}

	public void setAllCombinations(Map<Card, LinkedList<Card>> allCombinations) {
		this.allCombinations = allCombinations;
	}

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
	}

	public String toString() {
		StringBuffer returnValue = new StringBuffer();

		returnValue.append("card: ").append(card).append("\n").
					append("allCombinations").append(allCombinations);

		return returnValue.toString();
	}
}
