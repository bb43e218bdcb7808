/*
 * Models a playing card as a suit index 0–3 (hearts, spades, diamonds, clubs) and a rank index
 * 0–12 (Ace to King). It builds an image name such as "c02" from the suit's first letter and the
 * 1-based, two-digit rank, and its string constructor parses such names back. Ordering uses only
 * the number in that name, largest first, so suit never affects it.
 */
package com.brilenia.clubs.deck;

import com.brilenia.clubs.log.LocalLog;

import java.util.Comparator;

public class Card implements Comparable<Card> {

	private static final LocalLog log = new LocalLog(Card.class);
	
	public static final String CLUBS_SUIT_IN_CARD_NAME = "c";
	
	public static final String TWO_OF_CLUBS = "c02";
	public static final String TEN_OF_DIAMONDS = "d10";
	
	/**
	 * Order matters: the string constructor maps h, s, d, c to 0–3, and getCardImg takes the first
	 * letter of suits[suit].
	 */
	private static String[] suits = 
		{ "hearts","spades","diamonds","clubs" };

	private static String[] ranks = { "Ace", "2", "3", "4", "5", "6", "7", "8",
			"9", "10", "Jack", "Queen", "King" };

	private int rank;
	private int suit;
	private int imgId;
	private String imgName;
	
	private Integer priority;
	
	/**
	 * rankAsString(0) gives "Ace"; an index outside 0–12 throws ArrayIndexOutOfBoundsException.
	 */
	public static String rankAsString(int rank) {
		return Card.ranks[rank];
	}

	/**
	 * Delegates to compareTo, so it gives the same largest-number-first order.
	 */
	public static Comparator<Card> CardComparator = new Comparator<Card>() {
	    @Override
	    public int compare(Card o1, Card o2) {
	        return o1.compareTo(o2);
	    }
	};	
	
	public Card(int suit, int rank) {
		this.rank = rank;
		this.suit = suit;
	}
	
	/**
	 * For "d10", suit is 2 and rank is 10 − 1 = 9. An unknown first letter leaves suit at -1,
	 * which makes getCardImg throw; a non-numeric tail throws NumberFormatException.
	 */
	public Card(String img) {
		String suitS = img.substring(0, 1);
		int suit = -1;
		if (suitS.equals("h")) { suit = 0; }
		if (suitS.equals("s")) { suit = 1; }
		if (suitS.equals("d")) { suit = 2; }
		if (suitS.equals("c")) { suit = 3; }
		int rank = Integer.valueOf(img.substring(1));
		rank--;
		this.rank = rank;
		this.suit = suit;
	}
	
	public String toString() {
		return getCardImg();
	}
	
	public int getRank() {
		return this.rank;
	}

	public int getSuit() {
		return this.suit;
	}

	/**
	 * Built once and cached. Ranks 0–8 are zero-padded ("01"–"09") and ranks 9–12 give "10"–"13",
	 * so suit 3 with rank 1 yields "c02".
	 */
	public String getCardImg() {
		if (imgName == null || imgName.isEmpty()) {
			imgName = suits[suit].substring(0, 1)
					+ ((rank < 9) ? "0" + String.valueOf(rank + 1) : (rank + 1));
		}
		return imgName;
	}
	
	public static String getBlueBackHorisImg() {
		return "b1fh";
	}

	public static String getBlueBackHorisSmallImg() {
		return "b1pt";
	}
	
	public static String getBlueBackVertSmallImg() {
		return "b1pl";
	}
	
	
	public String getRedBackHorisImg() {
		return "b2fh";
	}
	
	public String getRedBackVertImg() {
		return "b2fv";
	}

	public static String getBlueBackVertImg() {
		return "b1fv";
	}
	
	public int getImgId() {
		return imgId;
	}
	
	public void setImgId(int imgId) {
		this.imgId = imgId;
	}

	/**
	 * With this "h13" and another "c02", result is 2 − 13 = -11, so -1 and the king sorts first.
	 * Cards of equal rank in different suits compare as 0.
	 */
	@Override
	public int compareTo(Card another) {
		log.debug("[compareTo] this card: " + this + " another: " + another);
		String cardImgName1 = this.getCardImg();
		String cardName2 = another.getCardImg();
		int cardNumber1 = getCardNFromName(cardImgName1);
		int cardNumber2 = getCardNFromName(cardName2);
		int result = cardNumber2 - cardNumber1;
		log.debug("[compareTo] result: " + result);
		return (result > 0) ? 1 : (result < 0) ? -1 : 0;
	}

	private int getCardNFromName(String cardName) {
		return Integer.valueOf(cardName.substring(1));
	}
	
	public Integer getPriority() {
		return priority;
	}
	
	public void setPriority(Integer priority) {
		this.priority = priority;
	}
}
