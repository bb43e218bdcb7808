package com.brilenia.clubs.deck;

import android.view.View;
import android.widget.ImageView;

import com.brilenia.clubs.containers.CanThrowContainer;
import com.brilenia.clubs.containers.SelectionContainer;
import com.brilenia.clubs.log.LocalLog;
import com.brilenia.clubs.util.CardsComparator;
import com.brilenia.clubs.util.CardsNamesComparator;
import com.brilenia.clubs.util.CardsViewsComparator;
import com.brilenia.clubs.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Hand {

	private static final LocalLog log = new LocalLog(Hand.class);
	
	private LinkedHashMap<String, Card> cardsM;
	private LinkedList<String> allCardNames;
	
	void displayAll() {
		
		for (Map.Entry<String, Card> entry : cardsM.entrySet()) {
	        log.debug(entry.getKey() + ":" + entry.getValue());
	    }
	}

	public void putCard2Map(Card card) {
		
		if (cardsM == null) {
			cardsM = new LinkedHashMap<String, Card> ();
		}
		
		// Cards are keyed by image name, so a second card with the same image replaces the first
		// and keeps the first one's position in iteration order.
		cardsM.put(card.getCardImg(), card);
	}

	public Card getCardByName(String cardName) {
		
		// An unset or empty hand yields null instead of failing.
		if (cardsM == null || cardsM.isEmpty()) {
			return null;
		}
		
		return cardsM.get(cardName);
	}

	/**
	 * @return the cardsM
	 */
	public LinkedHashMap<String, Card> getCardsM() {
		// This is the live map, so changes made by the caller change the hand.
		return cardsM;
	}

	/**
	 * @param cardsM the cardsM to set
	 */
	public void setCardsM(LinkedHashMap<String, Card> cardsM) {
		this.cardsM = cardsM;
	}

	/**
	 * Business : get the Card associated to the cardName
	 * 
	 * @param cardName
	 * @return		The Card associated to the card name, or the last card looked at when none matches
	 */
	public Card getCardByCardName(String cardName) {
		log.debug("[getCardByCardName] INIT with cardName: " + cardName);
		
		Card card = null;
		String cardKey;
		try {
			
			// cardsM must be set. The result is null only when the map is empty.
			Iterator<String> iter = cardsM.keySet().iterator();
			while (iter.hasNext()) {
				
				cardKey = iter.next();
				card = cardsM.get(cardKey);
				
				if (card.getCardImg().equals(cardName)) {
					return card;
				}
			}
			
		} finally {
			log.debug("[getCardByCardName] END with card: " + card);
		}
		
		return card;
	}

	/**
	 * Business : get card from tableCardViews, if not write in tmp list and take the lowest from cardsM
	 * 
	 * @return Card to throw
	 */
	public SelectionContainer getCardToThrow(List<ImageView> tableCardViews) {
		log.debug("[getCardToThrow] INIT with tableCardViews: " + tableCardViews);
		
		SelectionContainer selection = null;
		Card selectedCard = null;
		List<Card> resultCards;
		// list of scales, strairs, brellans to throw list
		Map<String, Map<Card, LinkedList<Card>>> resultsSelected;
		try {
		
			// cardsM must already be set; a hand that never received a card fails here.
			log.debug("[getCardToThrow] cardsM size: " + cardsM.size() + " cardsM: " + cardsM);
	
			LinkedList<Card> tableCards = new LinkedList<>(); 
			if (tableCardViews != null && !tableCardViews.isEmpty()) {
				for (ImageView tableCard : tableCardViews) {
					// Each table card is rebuilt from its view tag, so a view without a tag
					// becomes a card named "null".
					tableCards.add(new Card(String.valueOf(tableCard.getTag())));
				}
				// A matching combination wins over throwing a low card.
				resultsSelected = Utilities.getCombinations(cardsM.values(), tableCards);
				if (resultsSelected != null && !resultsSelected.isEmpty()) {
					// only the first combination is considered
					Iterator<Map.Entry<String, Map<Card, LinkedList<Card>>>> resultsSelectedIter = resultsSelected.entrySet().iterator();
					if (resultsSelectedIter.hasNext()) {
						Map.Entry<String, Map<Card, LinkedList<Card>>> resultsSelectedEntry = resultsSelectedIter.next();
						if (resultsSelectedEntry != null) {
							Map<Card, LinkedList<Card>> map = resultsSelectedEntry.getValue();
							if (map != null && !map.isEmpty()) {
								selection = new SelectionContainer(map.entrySet().iterator().next().getKey(), map.entrySet().iterator().next().getValue());
								return selection;
							}
						}
					}
				}
			}
			
			// A single card is thrown as is, even when it is d10 or c02.
			if (cardsM.size() == 1) {
				selectedCard = cardsM.values().iterator().next();
				selection = new SelectionContainer(selectedCard, null);
				return selection;
			}
			
			// set temporary list
			List<Card> tmpLowestCardsList = new ArrayList<>();
			
			// sort cards
			resultCards = new ArrayList<>();
			resultCards.addAll(cardsM.values());
			sortCards(resultCards);
			
			// The cards are walked in CardsComparator order, so the first two eligible cards are
			// the first two of that order.
			for (Card cardTmp : resultCards) {
				
				// skip d10 and c02
				if ("d10".equals(cardTmp.getCardImg()) || "c02".equals(cardTmp.getCardImg())) {
					continue;
				}
				
				if (tmpLowestCardsList.isEmpty()) {
					
					tmpLowestCardsList.add(cardTmp);
					continue;
				} 
				
				// continue adding list by respect of card scale assending
				int cardTmpN = Utilities.getCardNFromName(cardTmp.getCardImg());
				for (Card cardAdded : tmpLowestCardsList) {
					
					 // The inner loop always stops after comparing with the first kept card, so
					 // the method returns at the second card that is neither d10 nor c02. It picks
					 // the lower of those two by getCardNFromName, and on a tie the later one.
					 if (cardTmpN <= Utilities.getCardNFromName(cardAdded.getCardImg())) {
					 
						 // sorted asc
						 tmpLowestCardsList.add(0, cardTmp);
						 break;
					 } 
					 
					 // add at bottom of tmpLowestCardsList
					 tmpLowestCardsList.add(tmpLowestCardsList.size(), cardTmp);
					 break;
				}
				
				selection = new SelectionContainer(tmpLowestCardsList.get(0), null);
				return selection;
			}
			
			// fewer than two cards other than d10 and c02: take the one left, else c02, else d10
			selectedCard = !tmpLowestCardsList.isEmpty() ? tmpLowestCardsList.get(0) : cardsM.get("c02");
			if (selectedCard == null) {
				selectedCard = cardsM.get("d10");
			}
			selection = new SelectionContainer(selectedCard, null);

		} finally {
			log.debug("[getCardToThrow] END with selection: " + selection);
		}
						
		return selection;
	}
	
	/**
	 * Business : check if the selected cards match by sum or by type and return these cards
	 * @param myCard
	 * @param tableCardViews
	 * @return
	 */
	public LinkedList<CanThrowContainer> testIfCanThrowThisNow(Card myCard, List<ImageView> tableCardViews) {
		log.debug("[testIfCanThrowThisNow] INIT with card: " + myCard);
		
		LinkedList<CanThrowContainer> result = new LinkedList<>();
			
		// list of scales, strairs, brellans to throw list
		LinkedList<Card> tableCards;
		Map<String, Map<Card, LinkedList<Card>>> tmpCardsResultMap;
		try {
					
			tableCards = new LinkedList<>();
			// With no table cards the result is empty. Otherwise it holds one container per
			// combination found for this single card.
			if (tableCardViews != null && !tableCardViews.isEmpty()) {
				for (ImageView tableCard : tableCardViews) {
					tableCards.add(new Card(String.valueOf(tableCard.getTag())));
				}
				// use only the current selected card to calculate combination
				List<Card> myCards = new ArrayList<> (1);
				myCards.add(myCard);
				// list of scales, strairs, brellans to throw list
				tmpCardsResultMap = Utilities.getCombinations(myCards, tableCards);
				if (tmpCardsResultMap != null && !tmpCardsResultMap.isEmpty()) {
					for (Map.Entry<String, Map<Card, LinkedList<Card>>> tmpCardsResultEntry : tmpCardsResultMap.entrySet()) {
						result.add(new CanThrowContainer(myCard, tmpCardsResultEntry.getValue()));
					}
				}
			}
	
		} finally {
			log.debug("[testIfCanThrowThisNow] END with result: " + result);
		}
						
		return result;
	}

	/**
	 * sort cards with CardsComparator
	 * @param cardsList
	 */
	public void sortCards(List<Card> cardsList) {
		log.debug("[sortCards] " + "INIT");
		
		try {
			
			// A null or empty list is left untouched.
			if (cardsList != null && !cardsList.isEmpty()) {
				
				Collections.sort(cardsList, new CardsComparator());
			}
			
		} finally {
		
			log.debug("[sortCards] " + "END");
		}
	}
	
	public void sortViewList(List<View> viewList) {
		log.debug("[sortViewList] " + "INIT");
		
		String tags = "[]";
		try {
			// test if very long list
			if (viewList != null && viewList.size() > 4) {
				// test if scalable case (begining ,has c01 and c02 for example or : begining, has c02 and c03)
				boolean isLowerScale = false;
				List<String> scaleCardsName = new ArrayList<>();
				Tag: for (View cardTmp : viewList) {
					
					scaleCardsName.add(String.valueOf(cardTmp.getTag()));
					// The checks run on the joined text of the tags, so "01" can match anywhere in
					// any tag seen so far.
					if (scaleCardsName.toString().contains("01") 
							&& scaleCardsName.toString().contains("02")) {
						
						isLowerScale = true;
						break Tag;
					} 
					if (scaleCardsName.toString().contains("02") 
							&& scaleCardsName.toString().contains("03")) {
						isLowerScale = true;
						break Tag;
					}
				}
				
				log.debug("[sortViewList] isLowerScale: " + isLowerScale + " and cardNames: " + scaleCardsName);
				scaleCardsName.clear();
				// The list is sorted in place, and the caller's list is the one that changes.
				Collections.sort(viewList, new CardsViewsComparator());
			}
		
			// The tag string is built only when debug output would show it.
			if (log.isDebugEnabled() && viewList != null) {
				tags = "[";
				for (View c : viewList) {
					tags += "_" + c.getTag();
				}
				tags += "]";
			}
		} catch (Exception e) {
			
			log.error("[sortViewList] ", e);
		} finally {
		
			log.debug("[sortViewList] " + "END" + " with: " + tags);
		}
		
		return;
	}

	private void sortCardNames(List<String> cardNames, boolean isLowerScale) {
		log.debug("[sortCardNames] INIT with cardNames: " + cardNames);
		
		try {
			
			if (cardNames != null && !cardNames.isEmpty()) {
				
				Collections.sort(cardNames, new CardsNamesComparator());
			}
		} finally {
		
			log.debug("[sortCardNames] END with sorted cardNames: " + cardNames);
		}
	}

	/**
	 * @return the hand's cards for the given card names
	 */
	private List<Card> cardsListFromNamesList(List<String> scaleCardsName) {
		log.debug("[cardsListFromNamesList] INIT with scaleCardsName: " + scaleCardsName);
		
		List<Card> result = new ArrayList<>();
		try {
		
			for (String cardName : scaleCardsName) {
				// Names not found in the hand add null entries, so the result keeps one slot per
				// name.
				result.add(getCardByName(cardName));
			}
		} catch (Exception e) {
			log.error("[cardsListFromNamesList] ", e);
		} finally {
		
			log.debug("[cardsListFromNamesList] " + "END" + " with : " + result);
		}
		
		return result;
	}

	public void removeCard(String cardName) {
		log.debug("[removeCard] INIT with cardName: " + cardName);
		
		try {
			log.debug("[removeCard] \n\n\ncardsM: " + cardsM + "\n\ncardName TO delete: " + cardName);
			// A null or empty name does nothing.
			if (cardName != null && !cardName.isEmpty()) {
				if (cardsM != null) {
					
					cardsM.remove(cardName);
				}
				if (allCardNames != null) {
					
					// Only the first matching name is removed from the list.
					allCardNames.remove(cardName);
				}
				log.debug("[removeCard] \n\n\ncardsM: " + cardsM + "\n\ncardName deleted: " + cardName);
			}
		} catch (Exception e) {
		
			log.error("[removeCard] ", e);
		} finally {
		
			log.debug("[removeCard] " + "END");
		}
		
		return;
	}

	public void removeAllCards() {
		log.debug("[removeAllCards] " + "INIT");
		
		try {
			if (cardsM != null) {
				cardsM.clear();
			}
			if (allCardNames != null) {
				allCardNames.clear();
			}
		} finally {
		
			log.debug("[removeAllCards] " + "END");
		}
	}

	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();
		
		if (cardsM != null) {
			sb.append("Mapped cards");
			sb.append("\n");
			for (Map.Entry<String, Card> entry : cardsM.entrySet()) {
		        sb.append(entry.getValue());
		        sb.append("\n");
		    }
		}
	
		return sb.toString();
	}

	/**
	 * @return the handCardsNumber
	 */
	public int getHandCardsNumber() {
		// An unset map counts as zero cards.
		return cardsM != null ? cardsM.size() : 0;
	}
}
