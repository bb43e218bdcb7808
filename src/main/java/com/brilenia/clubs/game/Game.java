/*
 * Sets up a two-player card game: it creates the players, builds the deck, puts four cards in the
 * center, deals eight cards and then orders each hand. Cards come either from the local Deck, when
 * this instance deals, or as comma-separated card-name strings that prepareFirst4Cards and
 * setPlayerCards turn into Card objects. The mltplIAmNotInitiator flag picks the path. The
 * no-argument constructor sets it, so distributeCards only sorts hands already loaded through
 * initPlayer or setPlayerCards. The other constructors leave it false, so distributeCards deals
 * from the deck. Hands are LinkedHashMaps keyed by card image, so their iteration order is the
 * sort order.
 */
package com.brilenia.clubs.game;

import com.brilenia.clubs.deck.Card;
import com.brilenia.clubs.deck.Deck;
import com.brilenia.clubs.log.LocalLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Game {

    private final static LocalLog log = new LocalLog(Game.class);
    public static final int PLAYERS_NUMBER = 2;
    /**
     * Indexed by seat, 0 to PLAYERS_NUMBER - 1. The no-argument and Integer-only constructors
     * leave every slot null, so players must be set through initPlayer or initGame before
     * distributeCards or setPlayerCards reach them.
     */
    private Player[] players = new Player[PLAYERS_NUMBER];
    public static final int CENTER_CARDS_NUMBER = 4;
    private static final int HAND_CARDS_NUMBER = 8;
    private Deck deck;
    /**
     * Center cards parsed by prepareFirst4Cards, keyed by card image. getFirst4Cards hands them
     * out once and then clears the map, after which it draws from the deck.
     */
    private Map<String,Card> first4Cards;
    private String[] autoPlayerNames = {"Angela", "Jim", "Ester", "John", "Mira", "Roan", "Rei",
            "Sara", "Alba", "Eri", "Kida", "Toli", "Moza", "Ben", "Anna", "Ale", "Pietro", "Lida",
            "Amanda"};
    /**
     * Names already given to computer players in this game, checked by getRandomPlayerName so a
     * name is not handed out twice.
     */
    private List<String> autoSetPlNames=new ArrayList<>();
    /**
     * When mltplIAmNotInitiator is true, distributeCards skips clearing and dealing and only
     * sorts. isOnlineMultiplayer switches sorting to the player flagged isMe.
     */
    private boolean isOnlineMultiplayer,mltplIAmNotInitiator;
    private String humanPlayerName,humanPlayerNames[];
    private Integer humanPlayerIndex;

    public Game(){
        // Marks this instance as not dealing; players and their cards are filled in later through
        // initPlayer or initGame.
        this.mltplIAmNotInitiator=true;
    }

    public Game(String playerName){
        // The human takes seat 1, so seat 0 gets a random computer name.
        this.humanPlayerIndex=1;
        this.humanPlayerName=playerName;
        createPlayers(humanPlayerName);
    }

    public Game(Integer humanPlayerIndex,String humanPlayerName){
        this.humanPlayerIndex=humanPlayerIndex;
        this.humanPlayerName=humanPlayerName;
        createPlayers(humanPlayerName);
    }

    public Game(Integer humanPlayerIndex){
        this.humanPlayerIndex=humanPlayerIndex;
    }

    public Game(Player[] players){
        this.players=players;
    }

    /**
     * Fills every seat. The seat equal to humanPlayerIndex is marked human. When humanPlayerNames
     * is given, each seat takes the name at its own index, so the array must hold at least
     * PLAYERS_NUMBER entries; otherwise non-human seats get a random name.
     */
    private void createPlayers(String humanPlayerName) {
        for (int i=0;i<PLAYERS_NUMBER;i++){
            if(this.humanPlayerIndex!=null && this.humanPlayerIndex==i){
                players[i]=new Player(this.humanPlayerNames!=null?this.humanPlayerNames[i]:humanPlayerName);
                players[i].setHuman(true);
            }else{
                if(this.humanPlayerNames!=null){
                    players[i]=new Player(this.humanPlayerNames[i]);
                }else{
                    String randomPlayerName = getRandomPlayerName();
                    players[i]=new Player(randomPlayerName);
                }
            }
        }
    }

    public Game(String humanPlayerNames[],Integer humanPlayerIndex){
        this.humanPlayerNames=humanPlayerNames;
        this.humanPlayerIndex=humanPlayerIndex;
        // humanPlayerName is still null here, so every seat is named from the humanPlayerNames
        // array.
        createPlayers(this.humanPlayerName);
    }

    /**
     * Draws random names until one matches, ignoring case, neither the human's name nor an earlier
     * pick, then records it. The loop has no other exit, so it relies on a free name remaining in
     * autoPlayerNames.
     */
    private String getRandomPlayerName(){
        log.debug("[getRandomPlayerName] "+"INIT");
        String playName=null;
        try{
            Random rand = new Random();
            while (playName==null) {
                String tmpName = autoPlayerNames[rand.nextInt(autoPlayerNames.length)];
                log.debug("[getRandomPlayerName] tmpName: "+tmpName);
                boolean isNewName=!tmpName.equalsIgnoreCase(this.humanPlayerName);
                for (String plName:autoSetPlNames) {
                    if(plName.equalsIgnoreCase(tmpName)){
                        isNewName=false;
                        break;
                    }
                }
                if(isNewName){
                    autoSetPlNames.add(tmpName);
                    playName=tmpName;
                }
            }
        }finally {
            log.debug("[getRandomPlayerName] END with name: "+playName);
        }
        return playName;
    }

    /**
     * Reuses an existing Deck by asking it for a new instance rather than replacing the object, so
     * a Deck given through setDeck stays the one in use.
     */
    public void createDeck() {
        log.debug("[createDeck] "+"INIT");
        try{
            if(deck==null){
                deck=new Deck();
            }else{
                deck.newDeckInstance();
            }
        }finally {
            log.debug("[createDeck] "+"END");
        }
    }

    /**
     * Returns a new map on each call. Prepared cards take priority: they are copied out and the
     * stored map is cleared, so a second call draws four fresh cards from the deck instead. Each
     * draw passes the cards already taken in this call to drawFromDeck4Center. Because the key is
     * getCardImg, two cards with the same image would leave fewer than four entries.
     */
    public Map<String,Card> getFirst4Cards() {
        log.debug("[getFirst4Cards] "+"INIT");
        Map<String,Card> first4Cards = new HashMap<>();
        try{
            if(deck==null || deck.getTotalCards()<=0){
                createDeck();
            }
            if(this.first4Cards!=null && !this.first4Cards.isEmpty()){
                first4Cards.putAll(this.first4Cards);
                this.first4Cards.clear();
                return first4Cards;
            }
            if(deck != null){
                List<Card> ptrCards4Center=new ArrayList<>();
                if(deck.getTotalCards()>0){
                    for (int i=0;i<CENTER_CARDS_NUMBER;i++){
                        Card card4Center = deck.drawFromDeck4Center(ptrCards4Center);
                        ptrCards4Center.add(card4Center);
                        first4Cards.put(card4Center.getCardImg(),card4Center);
                    }
                }
            }
            return first4Cards;
        }finally {
            log.debug("[getFirst4Cards] "+"END with result: "+first4Cards);
        }
    }

    /**
     * Parses a list such as "[c1, c2, c3, c4]" into c1,c2,c3,c4 and makes one Card per name,
     * stored for the next getFirst4Cards. Null or empty input leaves the stored cards unchanged,
     * as does a call made while earlier prepared cards have not yet been taken.
     */
    public void prepareFirst4Cards(String first4CardsStr) {
        log.debug("[prepareFirst4Cards] "+"INIT"+" with cards: "+first4CardsStr);
        if(first4CardsStr!=null && !first4CardsStr.isEmpty()){
            if(this.first4Cards!=null && !this.first4Cards.isEmpty()){
                return;
            }
            Map<String,Card> first4Cards=new HashMap<>();
            try{
                first4CardsStr=normalizeCardNames(first4CardsStr);
                List<String> cNamesL=new ArrayList<>(Arrays.asList(first4CardsStr.split(",")));
                if(!cNamesL.isEmpty()){
                    for (String cName:cNamesL) {
                        Card card = new Card(cName);
                        first4Cards.put(card.getCardImg(),card);
                    }
                }
            }finally {
                log.debug("[prepareFirst4Cards] "+"END"+" with result: "+first4Cards);
            }
            // Assigned only after parsing, so if a Card constructor throws, the previous state is
            // kept.
            this.first4Cards=first4Cards;
        }
    }

    public void distributeCards(int playerIndex) {
        log.debug("[distributeCards] "+"INIT");
        try{
            if(!this.mltplIAmNotInitiator){
                log.debug("[distributeCards] "+"I am the initiator...");
                //delete any cards in each player
                for (Player player:this.players) {
                    player.removeAllCards();
                }
                if(deck==null || deck.getTotalCards()<=0){
                    createDeck();
                }
                if(deck != null && deck.getTotalCards()>0){
                    // Deals round-robin from playerIndex and wraps at PLAYERS_NUMBER. Starting at
                    // 1, the cards go to seats 1,0,1,0 and so on, so with 8 cards and 2 players
                    // each seat gets 4.
                    for (int cardNo=0;cardNo<HAND_CARDS_NUMBER;cardNo++){
                        Card card = deck.drawFromDeck();
                        this.players[playerIndex].putCard2Map(card);
                        playerIndex+=1;
                        if(playerIndex==PLAYERS_NUMBER){
                            playerIndex=0;
                        }
                    }
                }
            }
            // Runs whether or not this instance dealt. Online, only the hand of the player flagged
            // isMe is sorted; offline, human hands are sorted and computer hands keep deal order.
            // getHand must be non-null here, so every player must already hold a card.
            for (Player player:this.players) {
                log.debug("[distributeCards] Player and his cards: \n"+(player));
                LinkedHashMap<String, Card> playerCardMap = player.getHand().getCardsM();
                //sort this player cards
                if(isOnlineMultiplayer()){
                    if(player.isMe()){
                        playerCardMap=this.sortPlayerCards(player);
                    }
                }else{
                    playerCardMap=player.isHuman()?this.sortPlayerCards(player):player.getHand().getCardsM();
                }
                player.getHand().setCardsM(playerCardMap);
            }
        }finally {
            log.debug("[distributeCards] "+"END");
        }
    }

    /**
     * Places the given Player in a seat and loads its hand from a card-name string; initGame below
     * does exactly the same.
     */
    public void initPlayer(int playerIndex,Player player,String playerCardsStr) {
        log.debug("[initPlayer] "+"INIT");
        try{
            this.players[playerIndex]=player;
            setPlayerCards(playerIndex, playerCardsStr);
        }finally {
            log.debug("[initPlayer] "+"INIT");
        }
    }

    public void initGame(int playerIndex,Player player,String playerCardsStr) {
        log.debug("[initPlayer] "+"INIT");
        try{
            this.players[playerIndex]=player;
            setPlayerCards(playerIndex, playerCardsStr);
        }finally {
            log.debug("[initPlayer] "+"INIT");
        }
    }

    /**
     * Replaces the seat's hand. It clears the hand, normalizes "[a, b]" to a,b, builds one Card
     * per name, then stores the hand sorted by sortPlayerCards. The string must be non-null,
     * because normalizeCardNames calls methods on it.
     */
    public void setPlayerCards(int playerIndex,String playerCardsStr) {
        log.debug("[setPlayerCards] "+"INIT");
        try{
            //delete any cards in this player
            this.players[playerIndex].removeAllCards();
            playerCardsStr = normalizeCardNames(playerCardsStr);
            List<String> cNamesL=new ArrayList<>(Arrays.asList(playerCardsStr.split(",")));
            if(!cNamesL.isEmpty()){
                for (String cName:cNamesL) {
                    Card card = new Card(cName);
                    this.players[playerIndex].putCard2Map(card);
                }
            }
            log.debug("[setPlayerCards] Player and his cards: \n"+(this.players[playerIndex]));
            LinkedHashMap<String, Card> sortedPlayerCardMap = sortPlayerCards(this.players[playerIndex]);
            this.players[playerIndex].getHand().setCardsM(sortedPlayerCardMap);
        }finally {
            log.debug("[setPlayerCards] "+"END");
        }
    }

    /**
     * Strips square brackets and all whitespace, so "[x1, y2 ]" becomes "x1,y2", leaving only
     * comma-separated names for split.
     */
    private String normalizeCardNames(String cardNamesStr) {
        cardNamesStr = cardNamesStr.replaceAll("\\[","");
        cardNamesStr = cardNamesStr.replaceAll("\\]","");
        cardNamesStr = cardNamesStr.replaceAll("\\s","");
        log.debug("[normalizeCardNames] result: "+cardNamesStr);
        return cardNamesStr;
    }

    public Player[] getPlayers() {
        return players;
    }

    public Integer getHumanPlayerIndex() {
        return humanPlayerIndex;
    }

    public void setHumanPlayerIndex(Integer humanPlayerIndex) {
        this.humanPlayerIndex = humanPlayerIndex;
    }

    /**
     * Copies the hand's cards into a list and sorts it with Card.CardComparator, ascending for
     * humans and reversed for computer players. It then rebuilds a LinkedHashMap keyed by card
     * image whose insertion order keeps that order. The player's hand is left as it was; callers
     * store the result with setCardsM.
     */
    public LinkedHashMap<String, Card> sortPlayerCards(Player player) {
        log.debug("[sortPlayerCards] "+"INIT"+" with player: "+player.getName());
        LinkedHashMap<String, Card> cardsResult = new LinkedHashMap<>();
        try{
            LinkedHashMap<String, Card> cardsM = player.getHand().getCardsM();
            LinkedList<Card> cardsL=new LinkedList<>(cardsM.values());
            Collections.sort(cardsL, Card.CardComparator);
            if(player.isHuman()){
                Collections.sort(cardsL, Card.CardComparator);
            }else{
                Collections.sort(cardsL, Collections.reverseOrder(Card.CardComparator));
            }
            for (Card card:cardsL){
                cardsResult.put(card.getCardImg(),card);
            }
        }finally {
            log.debug("[sortPlayerCards] "+"END"+" with cardsResult: "+cardsResult);
        }
        return cardsResult;
    }

    public boolean isMltplIAmNotInitiator() {
        return mltplIAmNotInitiator;
    }

    public void setMltplIAmNotInitiator(boolean mltplIAmNotInitiator) {
        this.mltplIAmNotInitiator = mltplIAmNotInitiator;
    }

    public Deck getDeck() {
        return deck;
    }

    public void setDeck(Deck deck) {
        this.deck = deck;
    }

    public boolean isOnlineMultiplayer() {
        return isOnlineMultiplayer;
    }

    public void setOnlineMultiplayer(boolean onlineMultiplayer) {
        isOnlineMultiplayer = onlineMultiplayer;
    }
}
