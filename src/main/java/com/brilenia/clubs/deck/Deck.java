/*
 * Builds the 52 cards suit by suit, mixes them with random swaps and deals them from the front of
 * the list. drawFromDeck4Center deals the first card whose name number matches no card in a given
 * hand, else the top card.
 */
package com.brilenia.clubs.deck;

import com.brilenia.clubs.log.LocalLog;
import com.brilenia.clubs.util.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class Deck {

	private static final int SUITS_NUMBER = 4;
	private static final int RANKS_NUMBER = 13;
	
	private List<Card> cards;

	private LocalLog log = new LocalLog(Deck.class);
	
	public Deck() {
		log.debug("initializing Deck...");
		newDeckInstance();
	}
	
	/**
	 * Reuses the existing list, so a list earlier obtained from getCards stays the live deck after
	 * a reset.
	 */
	public void newDeckInstance() {
		if (cards == null) {
			cards = new ArrayList<>();
		} else {
			cards.clear();
		}

		for (int suit = 1; suit <= SUITS_NUMBER; suit++) {
			for (int rank = 1; rank <= RANKS_NUMBER; rank++) {
				Card card = new Card((suit - 1), (rank - 1));
				cards.add(card);
				log.debug("Card " + card);
			}
		}

		int n1, n2;
		Card card;
		Random r = new Random();
		
		int cardsNumber = this.getTotalCards();
		log.debug("Cards number " + cardsNumber);
		// Exactly 100 random pair swaps; when n1 equals n2 a swap changes nothing.
		for (int swap = 0; swap < 100; swap++) {
			n1 = r.nextInt(cardsNumber);
			n2 = r.nextInt(cardsNumber);
			card = cards.get(n2);
			log.debug("Mixing Card " + card);
			cards.set(n2, cards.get(n1));
			cards.set(n1, card);
		}		
	}
	
	/**
	 * Returns straight after remove(i), so the index shift never affects the scan. A null or empty
	 * hand, or every card matching, falls back to drawFromDeck.
	 */
	public Card drawFromDeck4Center(List<Card> playerHand) {
		if (playerHand != null && !playerHand.isEmpty()) {
			int size = cards.size();
			int cardNameNumber;
			Card c;
			boolean coincideNumberNames = false;
			for (int i=0; i<size; i++) {
				cardNameNumber = Utilities.getCardNFromName(cards.get(i).getCardImg());
				for (Iterator iterator = playerHand.iterator(); iterator.hasNext();) {
					c = (Card) iterator.next();
					if (cardNameNumber == Utilities.getCardNFromName(c.getCardImg())) {
						coincideNumberNames = true;
						break;
					}
				}

				if (coincideNumberNames == false) {
					c = cards.remove(i);
					return c;
				} else {
					coincideNumberNames = false;
				}
			}			
		}
			
		return drawFromDeck();
	}

	/**
	 * Throws IndexOutOfBoundsException once the deck is empty.
	 */
	public Card drawFromDeck() {
		return cards.remove(0);
	}
	
	public int getTotalCards() {
		return cards.size();
	}
	
	/**
	 * 
	 * @return ArrayList<Card>
	 */
	public List<Card> getCards() {
		return cards;
	}
	
	public void emptyTheCardsList() {
		this.cards.clear();
	}
}
