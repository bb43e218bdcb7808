/*
 * Pairs one card with a list of cards, exposing both through getters and setters and a text form.
 */
package com.brilenia.clubs.containers;

import com.brilenia.clubs.deck.Card;

import java.util.LinkedList;

public class SelectionContainer {

	private Card card;
	private LinkedList<Card> combinationCards;

	/**
	 * Keeps the caller's list itself, so later changes to it show through getCombinationCards.
	 */
	public SelectionContainer(Card card, LinkedList<Card> combinationCards) {
		this.combinationCards = combinationCards;
		this.card = card;
	}

	public LinkedList<Card> getCombinationCards() {
		return combinationCards;
	}

	public void setCombinationCards(LinkedList<Card> combinationCards) {
		this.combinationCards = combinationCards;
	}

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
	}

	public String toString() {
		StringBuffer returnValue = new StringBuffer();
		
		// The leading line break means that, in a printed list of these, each entry's card starts
		// on its own line.
		returnValue.append("\n").append("card: ").append(card).append("\n").
					append("combinationCards: ").append(combinationCards); 
		
		return returnValue.toString();
	}
}
