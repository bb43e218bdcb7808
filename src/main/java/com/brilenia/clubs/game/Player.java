/*
 * Holds one seat's state: name, id, photo URI and view image, the human and isMe flags, the points
 * total and the Hand. The hand is created lazily on the first putCard2Map. Until a card is added
 * or setHand is called, getHand returns null and the removal methods do nothing. Game reads
 * isHuman and isMe to decide which hands to sort.
 */
package com.brilenia.clubs.game;

import android.net.Uri;

import com.brilenia.clubs.deck.Card;
import com.brilenia.clubs.deck.Hand;
import com.brilenia.clubs.view.RoundImage;

public class Player {

    private String name,playerId;
    /**
     * isMe is set only by the five-argument constructor or setMe; every other constructor leaves
     * it false.
     */
    private boolean human,isMe;
    private Hand hand;
    private int points;
    private Uri plPhotoUri;
    private RoundImage roundImage;

    public Player(String name) {
        this.name=name;
    }

    public Player(String name,String playerId,boolean isHuman,Uri plPhotoUri,boolean isMe) {
        this.name=name;
        this.playerId=playerId;
        this.plPhotoUri=plPhotoUri;
        this.human=isHuman;
        this.isMe=isMe;
    }

    public Player(String name,String playerId,boolean isHuman,Uri plPhotoUri){
        this.name=name;
        this.playerId=playerId;
        this.plPhotoUri=plPhotoUri;
        this.human=isHuman;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHuman() {
        return human;
    }

    public void setHuman(boolean human) {
        this.human = human;
    }

    public void putCard2Map(Card card) {
        if(this.hand==null){
            this.hand=new Hand();
        }
        this.hand.putCard2Map(card);
    }

    /**
     * Ignores a null or empty image key as well as a missing hand, so it can be called before any
     * card is dealt.
     */
    public void removeCard(String cardImg) {
        if(this.hand==null || cardImg ==null || cardImg.isEmpty()){
            return;
        }
        this.hand.removeCard(cardImg);
    }

    public void removeAllCards() {
        if(this.hand==null){
            return;
        }
        this.hand.removeAllCards();
    }

    /**
     * Lists every field except isMe and roundImage; the hand prints through its own toString, or
     * as null when none exists yet.
     */
    @Override
    public String toString() {
        return (new StringBuffer()).append("\n")
                .append("name: ").append(name).append("\n")
                .append("human: ").append(human).append("\n")
                .append("playerId: ").append(playerId).append("\n")
                .append("plPhotoUri: ").append(plPhotoUri).append("\n")
                .append("points: ").append(points).append("\n")
                .append("hand: ").append("\n").append(hand).append("\n")
                .toString();
    }

    public Hand getHand() {
        return hand;
    }

    public void setHand(Hand hand) {
        this.hand = hand;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public Uri getPlPhotoUri() {
        return plPhotoUri;
    }

    public void setPlPhotoUri(Uri plPhotoUri) {
        this.plPhotoUri = plPhotoUri;
    }

    public RoundImage getRoundImage() {
        return roundImage;
    }

    public void setRoundImage(RoundImage roundImage) {
        this.roundImage = roundImage;
    }

    public boolean isMe() {
        return isMe;
    }

    public void setMe(boolean me) {
        isMe = me;
    }
}
