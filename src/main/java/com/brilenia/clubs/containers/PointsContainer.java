/*
 * Holds a set of scoring facts: a point total, whether there are cards and clubs and how many, and
 * whether the two of clubs and ten of diamonds are present.
 */
package com.brilenia.clubs.containers;

public class PointsContainer {
	
	/**
	 * Boxed, so it stays null until setPoints is called, while the other fields start at false or
	 * 0.
	 */
	private Integer points;
	/**
	 * Each flag is set apart from its count; nothing here keeps hasCards in step with cardsNumber
	 * or hasClubs with clubsNumber.
	 */
	private boolean hasCards;
	private int cardsNumber;
	private boolean hasClubs;
	private int clubsNumber;
	private boolean has2OfClubs;
	private boolean has10OfDiamonds;
	
	/**
	 * Unboxing this to int throws NullPointerException if points was never set.
	 */
	public Integer getPoints() {
		return points;
	}
	public void setPoints(Integer points) {
		this.points = points;
	}
	public boolean isHasCards() {
		return hasCards;
	}
	public void setHasCards(boolean hasCards) {
		this.hasCards = hasCards;
	}
	public int getCardsNumber() {
		return cardsNumber;
	}
	public void setCardsNumber(int cardsNumber) {
		this.cardsNumber = cardsNumber;
	}
	public boolean isHasClubs() {
		return hasClubs;
	}
	public void setHasClubs(boolean hasClubs) {
		this.hasClubs = hasClubs;
	}
	public int getClubsNumber() {
		return clubsNumber;
	}
	public void setClubsNumber(int clubsNumber) {
		this.clubsNumber = clubsNumber;
	}
	public boolean isHas2OfClubs() {
		return has2OfClubs;
	}
	public void setHas2OfClubs(boolean has2OfClubs) {
		this.has2OfClubs = has2OfClubs;
	}
	public boolean isHas10OfDiamonds() {
		return has10OfDiamonds;
	}
	public void setHas10OfDiamonds(boolean has10OfDiamonds) {
		this.has10OfDiamonds = has10OfDiamonds;
	}
}
