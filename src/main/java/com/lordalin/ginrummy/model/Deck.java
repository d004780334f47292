/*
 * Holds the draw pile and discard pile behind a lazily created shared instance, and deals hands
 * from them. loadDeck fills the pile with one card per suit and rank and shuffles it. dealCards
 * then either restores both hands from a saved singleplayer game or deals each player, with
 * power-up and cached-string variants for the human. Draws go through getRandomCard, which refills
 * the pile from the discards when it is empty and removes the drawn card. Lookups by suit and rank
 * scan the pile, the hands and the discards, and create a fresh card when none match.
 */
package com.lordalin.ginrummy.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.lordalin.ginrummy.enums.CardRank;
import com.lordalin.ginrummy.enums.CardSuit;
import com.lordalin.ginrummy.enums.PowerUp;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Cache;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class Deck {

    /**
     * Shared deck: getInstance creates it on first use, and clear resets it to null.
     */
    public static Deck instance;
    /**
     * Draw pile. Deals and draws remove from it, and initDeck refills it from discardedCards once
     * it is empty.
     */
    public List<Card> cards = new ArrayList<>();
    /**
     * Discard pile, moved as a whole into cards by initDeck when the pile runs out. As a set it
     * keeps no order and holds one entry per equal card.
     */
    public Set<Card> discardedCards = new HashSet<Card>();

    /**
     * Drops the shared instance so the next getInstance builds a new Deck. This object's cards
     * becomes null, so later calls on it that touch the pile fail.
     */
    public void clear() {
        cards = null;
        instance = null;
    }

    public static Deck getInstance() {
        if (instance == null)
            instance = new Deck();
        return instance;
    }

    /**
     * Rebuilds the pile from scratch and empties the discards. Players' hands are not touched.
     */
    public void loadDeck() {
        if (!cards.isEmpty())
            cards.clear();

        discardedCards.clear();

        //Adds all cards to the Deck, and assign the TextureRegion to each card
        for (CardSuit suit : CardSuit.values()) {
            for (CardRank rank : CardRank.values()) {
                Card card = getCard(suit, rank);
                cards.add(card);
            }
        }

        shuffleList(cards);
        LogUtil.i("Deck size on loadDeck: " + cards.size());
    }

    /**
     * Fisher-Yates shuffle in place: position i swaps with an index chosen evenly from i to n-1.
     * For n = 3, i = 0 picks among 0..2, i = 1 among 1..2, and i = 2 can only swap with itself,
     * which gives each ordering equal odds.
     */
    public void shuffleList(List<Card> a) {
        int n = a.size();
        Random random = new Random();
        random.nextInt();
        for (int i = 0; i < n; i++) {
            int change = i + random.nextInt(n - i);
            swap(a, i, change);
        }
    }

    private void swap(List<Card> a, int i, int change) {
        Card helper = a.get(i);
        a.set(i, a.get(change));
        a.set(change, helper);
    }

    /**
     * Builds a new card rather than taking one from the pile. Its atlas region is named from the
     * lowercased suit text and the rank value: a suit printing as HEARTS with value 7 gives
     * card-hearts-7. colado starts false.
     */
    public Card getCard(CardSuit suit, CardRank rank) {
        Card card = new Card(suit, rank);
        card.region = AssetsHandler.getInstance().findRegion("card-" + card.getSuit().toString().toLowerCase() + "-" + card.getRank().value);
        card.colado = false;
        return card;
    }

    /**
     * Returns the matching card from the deck, or a newly created one if the deck does not hold it.
     */
    public Card findDeckCard(CardSuit suit, CardRank rank) {
        Card card;
        for (Iterator<Card> iterator = cards.iterator(); iterator.hasNext(); ) {
            card = iterator.next();
            // A card matches only when both rank and suit agree, and the first match in pile order
            // wins.
            if (!rank.equals(card.rank) || !suit.equals(card.suit)) {
                continue;
            } else {
                return card;
            }
        }

        card = getCard(suit, rank);
        return card;
    }

    /**
     * Searches the pile, then the user's hand, then the opponent's hand, then the discards, and
     * returns the first card with this suit and rank, after logging every card. If none holds it,
     * a new card gets only its region set through initCard and is added to no collection.
     */
    public Card findCard(CardSuit suit, CardRank rank, Match match) {
        logCards(match);

        Card card;
        for (Iterator<Card> iterator = cards.iterator(); iterator.hasNext(); ) {
            card = iterator.next();
            if (!rank.equals(card.rank) || !suit.equals(card.suit)) {
                continue;
            } else {
                return card;
            }
        }

        for (Iterator<Card> iterator = match.user.cards.iterator(); iterator.hasNext(); ) {
            card = iterator.next();
            if (!rank.equals(card.rank) || !suit.equals(card.suit)) {
                continue;
            } else {
                return card;
            }
        }

        for (Iterator<Card> iterator = match.opponent.cards.iterator(); iterator.hasNext(); ) {
            card = iterator.next();
            if (!rank.equals(card.rank) || !suit.equals(card.suit)) {
                continue;
            } else {
                return card;
            }
        }

        for (Iterator<Card> iterator = discardedCards.iterator(); iterator.hasNext(); ) {
            card = iterator.next();
            if (!rank.equals(card.rank) || !suit.equals(card.suit)) {
                continue;
            } else {
                return card;
            }
        }

        LogUtil.i(rank + " of " + suit + " could not be found in deck.");
        LogUtil.i("------ Deck is: --------");
        LogUtil.i(cards);

        LogUtil.i("CREATING CARD NOW...");
        card = new Card(suit, rank);
        initCard(card);

        return card;
    }

    /**
     * Logs the summed size and the contents of all four places a card can be: the pile, both hands
     * and the discards.
     */
    public void logCards(Match match) {
        int totalCards = cards.size() + match.user.cards.size() + match.opponent.cards.size() + discardedCards.size();

        LogUtil.i("***************************");
        LogUtil.i("TOTAL CARDS IN THE GAME ARE: " + totalCards);
        LogUtil.i("Deck: " + cards);
        LogUtil.i("User: " + match.user.cards);
        LogUtil.i("Opp: " + match.opponent.cards);
        LogUtil.i("Discarded: " + discardedCards);
    }

    /**
     * A saved game is restored only when the preferences hold one and the mode is singleplayer.
     * Otherwise the user and then the opponent are dealt fresh hands from the pile, so the user
     * draws first.
     */
    public void dealCards(Match pMatch) {
        final String jsonState = Gdx.app.getPreferences("PREFS_GINRUMMY").getString("prefs_saved_game", null);

        if (jsonState != null && Tools.isSingleplayer(pMatch.mode)) {
            GameState state = GameState.parse(jsonState);

            pMatch.user.parseCardsFromStrings(state.cardsUser, pMatch);
            pMatch.opponent.parseCardsFromStrings(state.cardsOpponent, pMatch);

            pMatch.user.totalPoints = state.totalPointsUser;
            pMatch.opponent.totalPoints = state.totalPointsOpponent;
        } else {
            ArrayList<User> users = new ArrayList<>();
            users.add(pMatch.user);
            users.add(pMatch.opponent);

            for (User user : users) {
                dealCardsToUser(user, pMatch);
            }
        }

        LogUtil.i("Deck size after dealing: " + cards.size());
    }

    /**
     * Deals seven cards each to the user and appends every card to dealedCards, so the caller can
     * track what has left the pile.
     */
    public void dealCardsToUser(User user, ArrayList<Card> dealedCards) {
        for (int i = 0; i < 7; i++) {
            Card c = getRandomCard();
            user.cards.add(c);
            dealedCards.add(c);
        }
    }

    /**
     * Fills one player's starting hand. The human in singleplayer gets a seeded hand when
     * ARMED_GAME or FIVE_STRAIGHT is active, and FIVE_STRAIGHT wins if both are. Everyone else
     * gets ten random draws, or, for a human, a hand parsed from Cache.cards when that string is
     * valid.
     */
    private void dealCardsToUser(User user, Match pMatch) {

        boolean isAremdGame = pMatch.isPowerUp(PowerUp.ARMED_GAME);
        boolean isAremdStraight = pMatch.isPowerUp(PowerUp.FIVE_STRAIGHT);

        // MathUtils.random(3) gives 0 to 3 inclusive as an index into the suit list. random(2, 6)
        // gives the first straight index from 2 to 6 inclusive, and the last index is four higher,
        // e.g. 2 to 6 or 6 to 10.
        final int random = MathUtils.random(3);
        MathUtils.random(100);
        // Fixed above 50, so an armed game always deals a straight
        final int randomExtra = 60;
        final int randomStraightInit = MathUtils.random(2, 6);
        final int randomStraightEnd = randomStraightInit + 4;
        final CardSuit randomSuit = CardSuit.getSuits().get(random);

        if ((isAremdGame || isAremdStraight) && user.isHuman() && Tools.isSingleplayer(pMatch.mode)) {

            if (isAremdStraight) {
                // Takes five consecutive rank indices of one suit, e.g. 3 to 7, from the pile,
                // then makes five random draws, ten cards in all.
                for (int i = randomStraightInit; i <= randomStraightEnd; i++) {
                    final CardRank cardRank = CardRank.getCardRank(i);
                    final Card card = findDeckCard(randomSuit, cardRank);
                    user.cards.add(card);
                    cards.remove(card);
                }

                for (int i = 0; i < 5; i++) {
                    final Card card = getRandomCard();
                    user.cards.add(card);
                    cards.remove(card);
                }
            } else {
                LogUtil.i("ARMED GAME");

                if (randomExtra > 50) {
                    LogUtil.i("DOING A STRAIGHT");
                    // Takes three consecutive rank indices, from the start index to the end index
                    // minus 2 (e.g. 3 to 5), then makes seven random draws, again ten cards.
                    for (int i = randomStraightInit; i <= randomStraightEnd - 2; i++) {
                        final CardRank cardRank = CardRank.getCardRank(i);
                        final Card card = findDeckCard(randomSuit, cardRank);
                        user.cards.add(card);
                        cards.remove(card);
                    }

                    for (int i = 0; i < 7; i++) {
                        final Card card = getRandomCard();
                        user.cards.add(card);
                        cards.remove(card);
                    }
                } else {
                    LogUtil.i("DOING A SET");

                    // random(12) gives a rank index from 0 to 12. The set takes clubs and diamonds
                    // of that rank, then spades when the second roll is 51 to 100 or hearts when
                    // it is 0 to 50, and seven random draws bring the hand to ten cards.
                    final int randomRank = MathUtils.random(12);
                    final CardRank cardRank = CardRank.getCardRank(randomRank);

                    final Card card = findDeckCard(CardSuit.CLUBS, cardRank);
                    user.cards.add(card);
                    cards.remove(card);

                    final Card card2 = findDeckCard(CardSuit.DIAMONDS, cardRank);
                    user.cards.add(card2);
                    cards.remove(card2);

                    final int randomFinal = MathUtils.random(100);

                    if (randomFinal > 50) {
                        final Card card3 = findDeckCard(CardSuit.SPADES, cardRank);
                        user.cards.add(card3);
                        cards.remove(card3);
                    } else {
                        final Card card3 = findDeckCard(CardSuit.HEARTS, cardRank);
                        user.cards.add(card3);
                        cards.remove(card3);
                    }

                    for (int i = 0; i < 7; i++) {
                        final Card card4 = getRandomCard();
                        user.cards.add(card4);
                        cards.remove(card4);
                    }
                }
            }
        } else {
            LogUtil.i("REGULAR DEAL");
            // parseCards takes up to ten cards named by the string out of the pile, and falls back
            // to ten random draws if the string cannot be parsed.
            if (Tools.isValidString(Cache.cards) && user.isHuman()) {
                LogUtil.i("HARDCODING CARDS FOR USER: " + Cache.cards);
                getInstance().parseCards(pMatch.user);
            } else {
                for (int i = 0; i < 10; i++) {
                    Card c = getRandomCard();
                    user.cards.add(c);
                }
            }
        }
    }

    /**
     * Picks a random pile card without removing it, and recurses until it gets one that is not in
     * dealedCards. The pile must hold at least one such card for this to return.
     */
    public Card getNonDealedCard(ArrayList<Card> dealedCards) {
        int noRnd = MathUtils.random(cards.size() - 1);
        Card c = cards.get(noRnd);
        if (dealedCards.contains(c))
            c = getNonDealedCard(dealedCards);

        return c;
    }

    /**
     * Picks a random pile card without removing it, and retries when jokers are disabled and the
     * pick is a joker. In that case the pile must hold a non-joker card.
     */
    public Card getRandomCard(ArrayList<Card> dealedCards) {
        int noRnd = MathUtils.random(cards.size() - 1);
        Card c = cards.get(noRnd);
        if (!Cache.WITH_JOKER && c.isJoker())
            c = getRandomCard(dealedCards);

        return c;
    }

    /**
     * Draws and removes a random card, refilling from the discards first if the pile is empty. A
     * joker drawn while jokers are disabled stays out of the pile and another card is drawn, so
     * each rejection shrinks the pile by one.
     */
    public Card getRandomCard() {
        initDeck();
        int noRnd = MathUtils.random(cards.size() - 1);
        Card c = cards.remove(noRnd);

        if (!Cache.WITH_JOKER && c.isJoker()) {
            LogUtil.i("GOT A JOKER, RECURSING FOR ANOTHER ONE");
            c = getRandomCard();
        }

        return c;
    }

    /**
     * Refills an empty pile with every discarded card and empties the discards. The pile is not
     * reshuffled, which draws tolerate because they pick random indices.
     */
    public void initDeck() {
        if (cards.isEmpty()) {
            LogUtil.i("DECK IS EMPTY, ADDING DISCARDED CARDS");
            cards.addAll(discardedCards);
            discardedCards.clear();

            LogUtil.i("DECK SIZE NOW IS: " + cards.size());
            LogUtil.i("DECK  NOW IS: " + cards);
        }
    }

    /**
     * Replaces the opponent's hand with a fixed ten-card hand of new cards: clubs six to nine,
     * diamonds three to five, the nines of spades and diamonds, and the eight of spades. The pile
     * is left unchanged.
     */
    public void getHardcodedCardsOpponent(User cpu) {
        Card card = new Card(CardSuit.CLUBS, CardRank.SIX);
        initCard(card);

        Card card2 = new Card(CardSuit.CLUBS, CardRank.SEVEN);
        initCard(card2);

        Card card3 = new Card(CardSuit.CLUBS, CardRank.EIGHT);
        initCard(card3);

        Card card4 = new Card(CardSuit.DIAMONDS, CardRank.THREE);
        initCard(card4);

        Card card5 = new Card(CardSuit.DIAMONDS, CardRank.FOUR);
        initCard(card5);

        Card card6 = new Card(CardSuit.DIAMONDS, CardRank.FIVE);
        initCard(card6);

        Card card7 = new Card(CardSuit.CLUBS, CardRank.NINE);
        initCard(card7);

        Card card8 = new Card(CardSuit.SPADES, CardRank.NINE);
        initCard(card8);

        Card card9 = new Card(CardSuit.DIAMONDS, CardRank.NINE);
        initCard(card9);

        Card card10 = new Card(CardSuit.SPADES, CardRank.EIGHT);
        initCard(card10);

        ArrayList<Card> cards = new ArrayList<>();
        cards.add(card);
        cards.add(card2);
        cards.add(card3);
        cards.add(card5);
        cards.add(card6);
        cards.add(card7);
        cards.add(card8);
        cards.add(card9);
        cards.add(card10);
        cards.add(card4);

        cpu.cards = null;
        cpu.cards = cards;
    }

    /**
     * Replaces the user's hand with a fixed ten new cards: diamonds seven to jack, the jacks of
     * clubs and hearts, and the kings of hearts, spades and clubs. The pile is left unchanged.
     */
    public void getHardcodedCardsUser(User user) {
        Card card = new Card(CardSuit.DIAMONDS, CardRank.EIGHT);
        initCard(card);

        Card card2 = new Card(CardSuit.DIAMONDS, CardRank.NINE);
        initCard(card2);

        Card card3 = new Card(CardSuit.DIAMONDS, CardRank.TEN);
        initCard(card3);

        Card card5 = new Card(CardSuit.CLUBS, CardRank.JACK);
        initCard(card5);

        Card card6 = new Card(CardSuit.HEARTS, CardRank.JACK);
        initCard(card6);

        Card card7 = new Card(CardSuit.DIAMONDS, CardRank.JACK);
        initCard(card7);

        Card card8 = new Card(CardSuit.HEARTS, CardRank.KING);
        initCard(card8);

        Card card9 = new Card(CardSuit.SPADES, CardRank.KING);
        initCard(card9);

        Card card10 = new Card(CardSuit.CLUBS, CardRank.KING);
        initCard(card10);

        Card card12 = new Card(CardSuit.DIAMONDS, CardRank.SEVEN);
        initCard(card12);

        ArrayList<Card> cards = new ArrayList<>();
        cards.add(card);
        cards.add(card2);
        cards.add(card3);
        cards.add(card5);
        cards.add(card6);
        cards.add(card7);
        cards.add(card8);
        cards.add(card9);
        cards.add(card10);
        cards.add(card12);

        user.cards = null;
        user.cards = cards;
    }

    /**
     * Reads Cache.cards as comma-separated SUIT_RANK entries that name enum constants, e.g.
     * CLUBS_SIX,HEARTS_KING. The first ten go into the new hand and leave the pile. The eleventh
     * sets Cache.deckCard and ends parsing, so later entries are ignored. The user's hand is
     * replaced only after the loop completes.
     */
    public void parseCards(User user) {
        ArrayList<Card> cards = new ArrayList<>();
        try {

            String[] cardsStr = Cache.cards.split(",");

            Card card;
            int i = 0;

            LogUtil.i("parseCards()");
            for (String cardStr : cardsStr) {

                String[] cardSplit = cardStr.split("_");

                // The eleventh entry is the card shown on the deck
                if (i == 10) {
                    card = findDeckCard(CardSuit.valueOf(cardSplit[0]), CardRank.valueOf(cardSplit[1]));
                    Cache.deckCard = card;
                    break;
                }

                card = findDeckCard(CardSuit.valueOf(cardSplit[0]), CardRank.valueOf(cardSplit[1]));

                if (card == null) {
                    LogUtil.i("CARD IS NULL: " + cardStr);
                    LogUtil.i("DECK SIZE IS: " + this.cards.size());
                } else {
                    cards.add(card);
                    this.cards.remove(card);
                }

                i++;
            }

            user.cards = null;
            user.cards = cards;
        } catch (Exception e) {
            LogUtil.i("Could not parse cards, cards string cache is: " + Cache.cards);
            LogUtil.e(e);
            user.cards.clear();
            // The entries parsed before the failure go back to the pile.
            this.cards.addAll(cards);

            for (int i = 0; i < 10; i++) {
                Card c = getRandomCard();
                user.cards.add(c);
            }
        }
    }

    /**
     * Sets the atlas region by the same naming rule as getCard, without touching colado.
     */
    public void initCard(Card card) {
        card.region = AssetsHandler.getInstance().findRegion("card-" + card.getSuit().toString().toLowerCase() + "-" + card.getRank().value);
    }

    /**
     * Empties every user's hand. The cards go to neither the pile nor the discards.
     */
    public void returnCards(ArrayList<User> users) {
        for (User user : users) {
            user.cards.clear();
        }
    }

    /**
     * Removes every card held by the given users from the pile, so hands and pile do not share
     * cards.
     */
    public void removeCards(User... users) {
        for (User user : users) {
            for (Card card : user.cards) {
                cards.remove(card);
            }
        }
    }
}
