/*
 * Models a card player: identity and scoring fields, plus a hand whose melds are worked out on
 * request. updateCardsStatus clears the analysis lists and marks each held card as 1 in a
 * suit-by-rank grid. It then scans grid rows for straights of three or more consecutive ranks and
 * columns for sets of three or more suits. Cards claimed by both kinds of meld are resolved by
 * trying the assignments from Permutations and keeping the split with the least deadwood. The
 * resulting straights, sets and discardedCards lists feed the deadwood, gin and highest-card
 * queries and the hand-sorting methods, so those should run after an analysis.
 */
package com.lordalin.ginrummy.model;

import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.lordalin.ginrummy.enums.CardRank;
import com.lordalin.ginrummy.enums.CardSuit;
import com.lordalin.ginrummy.enums.Order;
import com.lordalin.ginrummy.utils.Cache;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.Permutations;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

@SuppressWarnings("serial")
public class User implements Comparable<User> {
	/**
	 * Email id that marks a computer player's profile; isHuman compares against it.
	 */
	private static final String CPU_ID = "CPU_ID";
	public String name;
	public String id;
	public int currentPoints;
	public int totalPoints;
	public Profile profile;

	public boolean playing;
	public boolean connected;

	public double weeklyPosition;
	public int tourPoints;

	public String facebookId;
	public TextureRegionDrawable avatarTextureRegion;
	public boolean facebookFriend;
	public String pictureUrl;

	// Undercut status
	public boolean undercut;
	public boolean bigGin;

	public boolean gin;
	/**
	 * straights and sets stay null until updateCardsStatus or initCardStatusData runs, and many
	 * queries read them.
	 */
	public ArrayList<ArrayList<Card>> straights;
	public ArrayList<ArrayList<Card>> sets;

	/**
	 * Hand grid indexed [suit value][rank value - 1]: 0 means not held and 1 means held. The grids
	 * built in loadMatrices also use 2 for a card kept for straights and 3 for one kept for sets.
	 * Every suit value and rank value must fall inside these bounds, or updateMatrix indexes out
	 * of range.
	 */
	public int[][] matrix = new int[CardSuit.values().length][CardRank.values().length];
	public ArrayList<Card> cards;
	public ArrayList<ArrayList<Card>> incompleteSets;
	public ArrayList<ArrayList<Card>> incompleteStraights;
	public ArrayList<Card> discardedCards;
	public boolean royalStraightSpades;
	public boolean royalStraight;
	public boolean fullStraight;
	public boolean onlyStraights;
	public boolean onlySets;
	public boolean onlyDiscardedCards;
	public boolean onlyStraightsFigures;
	public boolean onlySetsFigures;
	public boolean onlyFourCards;
	public boolean onlyDeckCards;

	/**
	 * Starts with an empty hand and the id USER_ID, which equals and hashCode use while no profile
	 * is set.
	 */
	public User() {
		// default constructor
		cards = new ArrayList<Card>();
		id = "USER_ID";
	}

	public User(Profile prof) {
		// Normal User constructor
		cards = new ArrayList<Card>();
		id = "USER_ID";
		this.profile = prof;
	}

	/**
	 * Leaves id null, so two such users without profiles are equal through Objects.equals; the
	 * flag is not read.
	 */
	public User(boolean pFlag) {
		// Dummy Constructor
		cards = new ArrayList<Card>();
	}

	/**
	 * Leaves cards null; hand methods need a list assigned before use.
	 */
	public User(String name, String facebookId) {
		this.name = name;
		this.facebookId = facebookId;
	}

	/**
	 * Orders by name only; if either name is null the users compare as equal, which is a different
	 * relation from equals.
	 */
	@Override
	public int compareTo(User another) {
		if (name != null && another.name != null) {
			return name.compareTo(another.name);
		} else {
			return 0;
		}
	}

	/**
	 * Shows the plain name without a profile, otherwise the profile name and email id joined by a
	 * dash.
	 */
	@Override
	public String toString() {
		return profile == null ? name : profile.name + "-"
				+ profile.emailId;
	}

	/**
	 * With a profile, matches only another user whose profile has the same email id; without one,
	 * matches on id, where two null ids count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof User)) return false;
		User u = (User) obj;
		return profile == null ? Objects.equals(id, u.id) : u.profile != null && profile.emailId
				.equals(u.profile.emailId);
	}

	/**
	 * Hashes the same key that equals compares, email id or id, so equal users share a hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(profile == null ? id : profile.emailId);
	}

	public static enum SortParameter {
		POINTS, STATUS
	};

	/**
	 * Each call returns a new comparator fixed to the given parameter.
	 */
	public static Comparator<User> getComparator(SortParameter sortParameters) {
		return new UserComparator(sortParameters);
	}

	/**
	 * Reads profile.emailId, so a user without a profile throws a NullPointerException here.
	 */
	public boolean isHuman() {
		return !CPU_ID.equals(profile.emailId);
	}

	/**
	 * In Bluetooth mode the profile's email id is checked against Match.emailBluetoothPrefsKey,
	 * otherwise against the email id of Profile.getProfile().
	 */
	public boolean isUser(Match pMatch) {
		return Tools.isBluetooth(pMatch.mode) ? profile.emailId
				.equals(Match.emailBluetoothPrefsKey) : Profile.getProfile().emailId
				.equals(profile.emailId);
	}

	/**
	 * Picks the card with the highest rank value; on ties the first such card is kept.
	 */
	public Card getHighestCard() {
		Card highestCard = null;

		for (Card card : cards) {
			if (highestCard == null || card.getRank().getValue() > highestCard.getRank().getValue()) {
				highestCard = card;
			}
		}
		return highestCard;
	}

	/**
	 * Same scan as getHighestCard but over the given list; returns null for an empty list.
	 */
	public Card getHighestCard(ArrayList<Card> cards) {
		Card highestCard = null;

		for (Card card : cards) {
			if (highestCard == null || card.getRank().getValue() > highestCard.getRank().getValue()) {
				highestCard = card;
			}
		}
		return highestCard;
	}

	/**
	 * Needs the lists from updateCardsStatus. With no discarded cards it falls back to the last
	 * card of the first straight longer than three cards, then of the first such set, then to the
	 * highest card in the hand. Straights are built in ascending rank order, so their last card
	 * holds the top rank.
	 */
	public Card getHighestDiscardedCard() {
		Card highestCard = null;

		for (Card card : discardedCards) {
			if (highestCard == null || card.getRank().getValue() > highestCard.getRank().getValue()) {
				highestCard = card;
			}
		}

		if (highestCard == null) {
			LogUtil.i("Return the biggest card of the armed games.");
			for (ArrayList<Card> cardStraights : straights) {
				if (cardStraights.size() > 3) {
					highestCard = cardStraights.get(cardStraights.size()-1);
					return highestCard;
				}
			}

			for (ArrayList<Card> cardSets : sets) {
				if (cardSets.size() > 3) {
					highestCard = cardSets.get(cardSets.size()-1);
					return highestCard;
				}
			}
			highestCard = getHighestCard();
		}
		return highestCard;
	}

	/**
	 * Because && binds tighter than ||, a higher card replaces the current pick only while that
	 * pick occurs exactly once in discardedCards. Example: if the first card, a 5, is not in
	 * discardedCards its count is 0, so it stays the result even when a king follows.
	 */
	public Card getNonRepetitiveHighestCard(ArrayList<Card> cards) {
		Card highestCard = null;

		for (Card card : cards) {
			if (highestCard == null || card.getRank().getValue() > highestCard.getRank().getValue() && countAppearances(highestCard) == 1) {
				highestCard = card;
			}
		}
		return highestCard;
	}

	/**
	 * As && binds before ||, a higher card replaces the current pick only while the pick has no
	 * same-suit neighbour rank among discardedCards.
	 */
	public Card getNonPossibleStraightHighestCard(ArrayList<Card> cards) {
		Card highestCard = null;

		for (Card card : cards) {
			if (highestCard == null || card.getRank().getValue() > highestCard.getRank().getValue() && countPossibleStraights(highestCard) == 0) {
				highestCard = card;
			}
		}
		return highestCard;
	}

	/**
	 * Counts matches by Card.equals, so each duplicate in discardedCards adds one.
	 */
	protected int countAppearances(Card pCard) {
		int ct = 0;
		for (Card card : discardedCards) {
			if (card.equals(pCard)) {
				ct++;
			}
		}
		return ct;
	}

	/**
	 * Counts discarded cards of the same suit one rank below or above. Example: for the 5 of a
	 * suit, with that suit's 4 and 6 discarded, the result is 2; ranks do not wrap.
	 */
	protected int countPossibleStraights(Card pCard) {
		int ct = 0;
		int nextRank = pCard.getRank().getValue() + 1;
		int prevRank = pCard.getRank().getValue() - 1;
		for (Card card : discardedCards) {
			if (card.getSuit().equals(pCard.getSuit())
					&& (card.getRank().getValue() == prevRank
					|| card.getRank().getValue() == nextRank)) {
				ct++;
			}
		}
		return ct;
	}

	/**
	 * Logs one line per suit row, with cells separated by spaces.
	 */
	private void logMatrix(int[][] matrix) {
		for (int i = 0; i < matrix.length; i++) {
			String s = "";
			for (int j = 0; j < matrix[i].length; j++) {
				int b = matrix[i][j];
				s += b + " ";
			}
			LogUtil.i(s);
		}
	}

	private void initMatrix(int[][] matrix) {
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[i].length; j++) {
				matrix[i][j] = 0;
			}
		}
	}

	/**
	 * Only sets 1s and never clears, so callers run initMatrix first; rank values are 1-based,
	 * hence the decrement to a 0-based column.
	 */
	private void updateMatrix(int[][] matrix) {
		for (Card card : cards) {
			int rankVal = card.getRank().getValue();
			rankVal--;
			matrix[card.getSuit().value][rankVal] = 1;
		}
	}

	/**
	 * Sums each card's rank sum value; a null list counts as 0.
	 */
	public int getDeadwood(ArrayList<Card> discardedCards) {
		int value = 0;
		if (discardedCards == null) {
			value = 0;
		} else {
			for (Card card : discardedCards) {
				int val = card.getRank().getSumValue();
				value += val;
			}
		}
		return value;
	}

	public int getDeadwood() {
		int value = 0;
		if (discardedCards == null) {
			value = 0;
		} else {
			for (Card card : discardedCards) {
				int val = card.getRank().getSumValue();
				value += val;
			}
		}
		return value;
	}

	/**
	 * Unlike getDeadwood, uses the plain rank value and skips jokers; loadJokerSimulatedCard
	 * compares candidates with it.
	 */
	public int getSimpleDiscardValue() {
		int value = 0;
		if (discardedCards == null) {
			value = 0;
		} else {
			for (Card card : discardedCards) {
				if (!card.isJoker()) {
					value += card.getRank().getValue();
				}
			}
		}
		return value;
	}

	/**
	 * Must run before the scans, because loadDiscardedCards appends to its list and updateMatrix
	 * never clears the grid.
	 */
	private void initCardStatusData() {
		straights = new ArrayList<ArrayList<Card>>();
		sets = new ArrayList<ArrayList<Card>>();
		incompleteSets = new ArrayList<ArrayList<Card>>();
		incompleteStraights = new ArrayList<ArrayList<Card>>();
		discardedCards = new ArrayList<Card>();
		initMatrix(matrix);
		updateMatrix(matrix);
	}

	/**
	 * The order matters: the scans fill straights and sets from the fresh grid, and loadMatrices
	 * needs both to find cards claimed twice. The match is not read, but the log line needs a
	 * profile.
	 */
	public void updateCardsStatus(Match pMatch) {
		initCardStatusData();
		checkForStraights();
		checkForSets();
		loadMatrices();
		LogUtil.i("----- CARDS FOR " + profile.emailId + " -----");
		LogUtil.i("Straights: " + straights);
		LogUtil.i("Sets: " + sets);
		LogUtil.i("Discarded cards: " + discardedCards);
	}

	/**
	 * With no shared cards the scans are final and only the leftovers are collected. Otherwise
	 * each permutation gives one value per shared card: 2 keeps it in straights and 3 keeps it in
	 * sets. Each candidate grid is rescanned, and the one with the lowest deadwood replaces the
	 * fields. Example: a 7 in both a 5-6-7 straight and a three-suit 7 set gives one candidate
	 * where the straight loses the 7 and one where the set does.
	 */
	private void loadMatrices() {
		Array<Card> conflicts = getConflictedCards();
		if (conflicts.size == 0) {
			loadDiscardedCards();
		} else {
			ArrayList<Integer[]> permutations = Permutations.get(
					conflicts.size, false, new Integer[] { 2, 3 });
			// The first candidate under 200 is taken, and later ones only on strictly lower
			// deadwood, so ties keep the earlier split. If none is under 200, the fields keep the
			// overlapping scan results and the empty discard list.
			int lowest = 200;
			for (int i = 0; i < permutations.size(); i++) {
				Integer[] permutation = permutations.get(i);

				// Build matrix
				int[][] matrix = new int[CardSuit.values().length][CardRank
						.values().length];
				initMatrix(matrix);
				updateMatrix(matrix);
				// getConflictedCards lists each shared card once, since a card sits in one suit
				// row and one rank column, so j lines up with the permutation positions.
				for (int j = 0; j < conflicts.size; j++) {
					Card conflict = conflicts.get(j);
					matrix[conflict.getSuit().value][conflict.getRank()
							.getValue() - 1] = permutation[j];
				}
				ArrayList<ArrayList<Card>> straights = new ArrayList<ArrayList<Card>>();
				ArrayList<ArrayList<Card>> sets = new ArrayList<ArrayList<Card>>();
				ArrayList<Card> discardedCards = new ArrayList<Card>();
				checkForStraightsNew(matrix, straights);
				checkForSetsNew(matrix, sets);
				loadDiscardedCardsNew(straights, sets, discardedCards);
				int deadwood = getDeadwood(discardedCards);
				if (deadwood < lowest) {
					this.straights = straights;
					this.sets = sets;
					this.discardedCards = discardedCards;
					lowest = deadwood;
				}

			}
		}
	}

	// Cells marked 3 are conflicted cards reserved for sets
	private void checkForStraightsNew(int[][] matrix,
									  ArrayList<ArrayList<Card>> straights) {
		// Same row scan as checkForStraights, but a 3 cell neither joins a run nor continues one,
		// so a card reserved for sets splits the straight around it. Example: row 1 1 3 1 1 1
		// yields only the run of the last three.
		for (int i = 0; i < matrix.length; i++) {
			ArrayList<String> values = new ArrayList<String>(10);
			for (int j = 0; j < matrix[i].length; j++) {
				if (matrix[i][j] != 0
						&& matrix[i][j] != 3) {
					values.add(i + "," + j);
					int next = 0;
					if (j + 1 < matrix[i].length) {
						next = matrix[i][j + 1];
					}
					if (next == 0
							|| next == 3) {
						if (values.size() >= 3) {
							saveStraight(values, straights);
							values.clear();
						} else {
							values.clear();
						}
					}
				}
			}
		}
	}

	// Cells marked 2 are conflicted cards reserved for straights
	private void checkForSetsNew(int[][] matrix,
								 ArrayList<ArrayList<Card>> sets) {
		// Skips cells marked 2 and treats them as gaps; as in checkForSets, a short run is not
		// cleared, so three or more remaining suits of one rank still form one set.
		for (int j = 0; j < matrix[0].length; j++) {
			ArrayList<String> values = new ArrayList<String>(10);
			for (int i = 0; i < matrix.length; i++) {
				if (matrix[i][j] != 0
						&& matrix[i][j] != 2) {
					values.add(i + "," + j);
					int next = 0;
					if (i + 1 < matrix.length) {
						next = matrix[i + 1][j];
					}
					if (next == 0
							|| next == 2) {
						if (values.size() >= 3) {
							saveSet(values, sets);
							values.clear();
						}
					}
				}
			}
		}
	}

	/**
	 * Same as loadDiscardedCards but fills the given list, so a candidate split can be scored
	 * without touching the fields.
	 */
	private void loadDiscardedCardsNew(
			ArrayList<ArrayList<Card>> straights,
			ArrayList<ArrayList<Card>> sets, ArrayList<Card> discardedCards) {
		for (Card card : cards) {
			boolean found = false;
			for (ArrayList<Card> straight : straights) {
				if (straight.contains(card)) {
					found = true;
				}
			}
			for (ArrayList<Card> set : sets) {
				if (set.contains(card)) {
					found = true;
				}
			}
			if (!found) {
				discardedCards.add(card);
			}
		}
		Collections.sort(discardedCards,
				Card.getComparator(Card.SortParameter.RANK));
	}

	/**
	 * Resolves shared cards by rule rather than by search. With more than two sets holding at
	 * least as many cards as the straights, every straight goes, and the reverse holds for
	 * straights. Otherwise each shared card is settled one at a time.
	 */
	private void updateSets() {
		ArrayList<ArrayList<Card>> finalSets = new ArrayList<ArrayList<Card>>();
		int totSets = countMelds(sets);
		int totStraights = countMelds(straights);

		if (sets.size() > 2 && totSets >= totStraights) {
			straights.clear();
		} else if (straights.size() > 2 && totStraights >= totSets) {
			sets.clear();
		} else {
			Card cardToRemove = null;
			for (ArrayList<Card> varSets : sets) {
				boolean deleteSet = false;
				boolean deleteStraight = false;
				for (Card card : varSets) {
					ArrayList<Card> straightToDelete = null;
					for (ArrayList<Card> varStraights : straights) {
						int index = varStraights.indexOf(card);
						if (index != -1) {
							int cardsToRight = Math.abs(varStraights.size()
									- 1 - index);
							int cardsToLeft = index;
							// Applies when the straight cannot be cut leaving three cards on a
							// side of the shared card, or is eleven or more long. The straight is
							// dropped when the card is its top rank and the set has under four
							// cards; a four-card set loses the card; otherwise the set is dropped.
							if ((cardsToLeft < 3 && cardsToRight < 3)
									|| varStraights.size() >= 11) {
								if (varStraights.get(varStraights.size() - 1)
										.getRank().equals(card.getRank())
										&& varSets.size() < 4) {
									straightToDelete = varStraights;
									deleteStraight = true;
								} else if (varSets.size() == 4) {
									cardToRemove = card;
								} else {
									deleteSet = true;
								}
							} else {
								// Trim the straight at the shared card
								if (cardsToRight <= 2) {
									for (int i = varStraights.size() - 1; i > index; i--) {
										varStraights.remove(i);
									}
								} else if (cardsToLeft <= 2) {
									for (int i = index - 1; i >= 0; i--) {
										varStraights.remove(i);
									}
								}
								// Removing the shared card last leaves the longer side. Example:
								// straight 3-8 with the 5 shared has two cards on its left and
								// three on its right, so the 4 and 3 go, then the 5, leaving
								// 6-7-8.
								varStraights.remove(card);
							}
						}
					}
					if (deleteStraight) {
						straights.remove(straightToDelete);
					}
				}
				if (cardToRemove != null) {
					varSets.remove(cardToRemove);
				}
				// A set flagged for deletion is still kept if a straight was dropped for one of
				// its cards.
				if (!deleteSet || deleteStraight) {
					finalSets.add(varSets);
				}
			}
			sets = finalSets;
		}
	}

	/**
	 * Cards that appear both in a set and in a straight, found by list membership through
	 * Card.equals.
	 */
	private Array<Card> getConflictedCards() {
		Array<Card> conflictedCards = new Array<Card>();
		for (ArrayList<Card> varSets : sets) {
			for (Card card : varSets) {
				for (ArrayList<Card> varStraights : straights) {
					if (varStraights.indexOf(card) != -1) {
						conflictedCards.add(card);
					}
				}
			}
		}
		return conflictedCards;
	}

	/**
	 * When the first two straights share a suit, tries to splice the straights into one run across
	 * a one-rank gap filled by a joker. Example: hearts 3-4-5 and a straight 7-8-joker give 7 - 5
	 * = 2, so the joker stands for the 6 and the result is 3-4-5-joker-7-8. A failing straight
	 * clears the merged list, and straights changes only if that list ends non-empty.
	 */
	private void joinStraights() {
		if (straights.size() >= 2) {
			ArrayList<Card> straightOne = straights.get(0);
			ArrayList<Card> straightTwo = straights.get(1);
			if (straightOne.get(0).getSuit()
					.equals(straightTwo.get(0).getSuit())) {
				ArrayList<Card> finalStraight = new ArrayList<Card>();
				Card maxCard = null;
				for (ArrayList<Card> straight : straights) {
					if (maxCard == null) {
						maxCard = straight.get(straight.size() - 1);
						finalStraight.addAll(straight);
					} else {
						Card strMaxCard = straight.get(straight.size() - 1);
						Card strMinCard = straight.get(0);
						int diff = Math.abs(maxCard.getRank().getValue()
								- strMinCard.getRank().getValue());
						if (diff == 2
								&& strMinCard.getSuit().equals(
								maxCard.getSuit())
								&& strMaxCard.isJoker()) {
							Card card = Deck.getInstance().getCard(
									maxCard.suit,
									CardRank.getCardRank(maxCard.getRank()
											.getValue() + 1));
							strMaxCard.simulatedCard = card;
							straight.remove(strMaxCard);
							finalStraight.add(strMaxCard);
							finalStraight.addAll(straight);
						} else {
							finalStraight.clear();
						}
					}
				}
				if (!finalStraight.isEmpty()) {
					straights.clear();
					straights.add(finalStraight);
				}
			}
		}
	}

	/**
	 * Chooses the card the joker stands for. The joker leaves the hand, and each deck card not
	 * already held is added in turn, skipping eights and nines unless Cache.WITH_EIGHTS. After
	 * each addition the hand is re-analysed, with updateSets settling shared cards. The card
	 * giving the lowest or equal simple discard value is kept, so later ties win, and the joker
	 * returns to its old slot.
	 */
	private void loadJokerSimulatedCard(Match pMatch) {
		loadDiscardedCards();
		int prevDiscValue = getSimpleDiscardValue();
		int bestDiscValue = prevDiscValue;
		LogUtil.i("CURRENT DISCARD VALUE: " + prevDiscValue);
		Card bestCard = null;
		Card joker = findJoker();
		int jokerPos = findJokerPos();
		cards.remove(joker);
		LogUtil.i("CARTS BEFORE JOKER ANALISYS: " + cards);
		for (CardSuit suit : CardSuit.values()) {
			for (CardRank rank : CardRank.values()) {
				if (!Cache.WITH_EIGHTS
						&& (CardRank.EIGHT.equals(rank) || CardRank.NINE
						.equals(rank))) {
					LogUtil.i("Ignornig 8 and 9...");
					continue;
				}
				Card card = Deck.getInstance().getCard(suit, rank);
				if (!cards.contains(card)) {
					cards.add(card);
					initCardStatusData();
					checkForStraights();
					checkForSets();
					updateSets();
					loadDiscardedCards();
					int discValue = getSimpleDiscardValue();
					if (discValue <= bestDiscValue) {
						bestCard = card;
						bestDiscValue = discValue;
						// A royal straight ends the search through the current suit's ranks only;
						// the probe card is removed first so the hand is restored.
						if (pMatch.hasRoyalStraight(this)) {
							cards.remove(card);
							break;
						}
					}
					cards.remove(card);
				}
			}
		}
		LogUtil.i("BEST POSSIBLE CARD IS: " + bestCard);
		LogUtil.i("POSITION IS: " + jokerPos);
		joker.simulatedCard = bestCard;
		cards.add(jokerPos, joker);
	}

	/**
	 * Total cards across straights, not the number of straights.
	 */
	public int countStraightsSize() {
		int tot = 0;
		for (ArrayList<Card> straight : straights) {
			tot += straight.size();
		}
		return tot;
	}

	/**
	 * Scans each rank column down the suits. A short run is not cleared at a gap, so non-adjacent
	 * suits still combine. Example: with suits 0, 1 and 3 held and suit 2 missing, the list has
	 * two entries after suit 1; suit 3 makes three at the column end, and one set of those three
	 * is saved.
	 */
	private void checkForSets() {
		for (int j = 0; j < matrix[0].length; j++) {
			ArrayList<String> values = new ArrayList<String>(10);
			for (int i = 0; i < matrix.length; i++) {
				if (matrix[i][j] != 0) {
					values.add(i + "," + j);
					int next = 0;
					if (i + 1 < matrix.length) {
						next = matrix[i + 1][j];
					}
					if (next == 0) {
						if (values.size() >= 3) {
							saveSet(values, sets);
							values.clear();
						}
					}
				}
			}
		}
	}

	/**
	 * Counts cards, not melds.
	 */
	private int countMelds(ArrayList<ArrayList<Card>> melds) {
		int ct = 0;
		for (ArrayList<Card> meld : melds) {
			ct += meld.size();
		}
		return ct;
	}

	/**
	 * A run is saved when the next column is empty or the row ends and it has three or more cards;
	 * shorter runs are dropped. Example: row 0 1 1 1 0 1 1 saves the middle three ranks and drops
	 * the final pair. Ranks never wrap from the last column to the first.
	 */
	private void checkForStraights() {
		for (int i = 0; i < matrix.length; i++) {
			ArrayList<String> values = new ArrayList<String>(10);
			for (int j = 0; j < matrix[i].length; j++) {
				if (matrix[i][j] != 0) {
					values.add(i + "," + j);
					int next = 0;
					if (j + 1 < matrix[i].length) {
						next = matrix[i][j + 1];
					}
					if (next == 0) {
						if (values.size() >= 3) {
							saveStraight(values, straights);
							values.clear();
						} else {
							values.clear();
						}
					}
				}
			}
		}
	}

	/**
	 * Appends each hand card found in no straight or set, then sorts by rank; it does not clear
	 * the list first.
	 */
	private void loadDiscardedCards() {
		for (Card card : cards) {
			boolean found = false;
			for (ArrayList<Card> straight : straights) {
				if (straight.contains(card)) {
					found = true;
				}
			}
			for (ArrayList<Card> set : sets) {
				if (set.contains(card)) {
					found = true;
				}
			}
			if (!found) {
				discardedCards.add(card);
			}
		}
		Collections.sort(discardedCards,
				Card.getComparator(Card.SortParameter.RANK));
	}

	/**
	 * Turns "suit,column" keys back into hand cards in key order, so straights come out in
	 * ascending rank; each key adds every hand card with that suit and rank value.
	 */
	private void saveStraight(ArrayList<String> values,
							  ArrayList<ArrayList<Card>> straights) {
		String[] suitRank;
		int rank;
		int suite;
		ArrayList<Card> straight = new ArrayList<Card>();
		for (String s : values) {
			suitRank = s.split(",");
			suite = Integer.valueOf(suitRank[0]);
			rank = Integer.valueOf(suitRank[1]) + 1;
			for (Card card : cards) {
				if (card.getRank().value == rank) {
					if (card.getSuit().value == suite) {
						straight.add(card);
					}
				}
			}
		}
		straights.add(straight);
	}

	/**
	 * Same key decoding as saveStraight, so a set lists its cards in suit order.
	 */
	private void saveSet(ArrayList<String> values,
						 ArrayList<ArrayList<Card>> sets) {
		String[] suitRank;
		int rank;
		int suite;
		ArrayList<Card> set = new ArrayList<Card>();
		for (String s : values) {
			suitRank = s.split(",");
			suite = Integer.valueOf(suitRank[0]);
			rank = Integer.valueOf(suitRank[1]) + 1;
			for (Card card : cards) {
				if (card.getRank().value == rank) {
					if (card.getSuit().value == suite) {
						set.add(card);
					}
				}
			}
		}
		sets.add(set);
	}

	// Pairs of the same rank in adjacent suits
	private void checkForInclompleteSets() {
		String v;
		// A pair is saved whenever the list holds exactly two entries and a gap or the column end
		// follows; the list is not cleared otherwise. Example: suits 0 and 2 held give a pair,
		// while suits 0, 1 and 2 held give none.
		for (int j = 0; j < matrix[0].length; j++) {
			ArrayList<String> values = new ArrayList<String>(7);
			for (int i = 0; i < matrix.length; i++) {
				if (matrix[i][j] != 0) {
					v = i + "," + j;
					values.add(v);
					int next = 0;
					if (i + 1 < matrix.length) {
						next = matrix[i + 1][j];
					}
					if (next == 0) {
						if (values.size() == 2) {
							saveIncompleteSet(values);
							values.clear();
						}
					}
				}
			}
		}
	}

	/**
	 * Saves runs of exactly two consecutive ranks in each suit row; runs of one, or of three or
	 * more, are dropped.
	 */
	private void checkForInclompleteStraights() {
		String v;
		for (int i = 0; i < matrix.length; i++) {
			ArrayList<String> values = new ArrayList<String>(7);
			boolean saved = false;
			for (int j = 0; j < matrix[i].length; j++) {
				if (matrix[i][j] != 0) {
					v = i + "," + j;
					values.add(v);
					int next = 0;
					if (j + 1 < matrix[i].length) {
						next = matrix[i][j + 1];
					}
					if (next == 0) {
						if (values.size() == 2) {
							saveIncompleteStraight(values);
							saved = true;
							values.clear();
						} else {
							values.clear();
						}
					}
				}
			}
			if (!saved) {
				saveIncompleteStraight(values);
			}
		}
	}

	/**
	 * An empty key list adds nothing; otherwise keys are decoded as in saveStraight into
	 * incompleteStraights.
	 */
	private void saveIncompleteStraight(ArrayList<String> values) {
		String[] suitRank;
		int suite;
		int rank;
		ArrayList<Card> straight = new ArrayList<Card>();
		if (!values.isEmpty()) {
			for (String s : values) {
				suitRank = s.split(",");
				suite = Integer.valueOf(suitRank[0]);
				rank = Integer.valueOf(suitRank[1]) + 1;
				for (Card card : cards) {
					if (card.getRank().value == rank) {
						if (card.getSuit().value == suite) {
							straight.add(card);
						}
					}
				}
			}
			incompleteStraights.add(straight);
		}
	}

	/**
	 * getCard returns null for a key with no matching hand card, and that null is stored in the
	 * pair.
	 */
	private void saveIncompleteSet(ArrayList<String> values) {
		ArrayList<Card> set = new ArrayList<Card>();
		for (String v : values) {
			Card card = getCard(v, cards);
			set.add(card);
		}
		incompleteSets.add(set);
	}

	private Card getCard(String v, ArrayList<Card> array) {
		String[] suitRank = v.split(",");
		int suite = Integer.valueOf(suitRank[0]);
		int rank = Integer.valueOf(suitRank[1]) + 1;
		for (Card card : array) {
			if (card.getRank().value == rank) {
				if (card.getSuit().value == suite) {
					return card;
				}
			}
		}
		return null;
	}

	/**
	 * Maps grid coordinates back to a hand card: the row is the suit value and the column is the
	 * rank value minus one; null when not held.
	 */
	public Card findCard(int i, int j) {
		int suite = i;
		int rank = j + 1;
		for (Card card : cards) {
			if (card.getRank().value == rank) {
				if (card.getSuit().value == suite) {
					return card;
				}
			}
		}
		return null;
	}

	/**
	 * Lays the hand out as straights, then sets, then the leftovers ordered by pOrder. Each swap
	 * puts the next card at pos and moves the card already there to the old slot, so no card is
	 * lost. Any exception, such as from a card missing from the hand making indexOf return -1,
	 * ends the reordering part done.
	 */
	public void sortCardsByStraights(Order pOrder) {
		try {
			int origPos;
			int pos = 0;
			for (ArrayList<Card> cardsStr : straights) {
				for (Card card : cardsStr) {
					origPos = cards.indexOf(card);
					Collections.swap(cards, pos, origPos);
					pos++;
				}
			}

			for (ArrayList<Card> cardsSets : sets) {
				for (Card card : cardsSets) {
					origPos = cards.indexOf(card);
					Collections.swap(cards, pos, origPos);
					pos++;
				}
			}

			// Orders the discardedCards field itself before its cards are placed.
			orderRegularArray(pOrder, discardedCards);

			for (Card card : discardedCards) {
				origPos = cards.indexOf(card);
				Collections.swap(cards, pos, origPos);
				pos++;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Same as sortCardsByStraights, with sets placed before straights.
	 */
	public void sortCardsBySets(Order pOrder) {
		try {
			int origPos;
			int pos = 0;
			for (ArrayList<Card> cardsSets : sets) {
				for (Card card : cardsSets) {
					origPos = cards.indexOf(card);
					Collections.swap(cards, pos, origPos);
					pos++;
				}
			}
			for (ArrayList<Card> cardsStr : straights) {
				for (Card card : cardsStr) {
					origPos = cards.indexOf(card);
					Collections.swap(cards, pos, origPos);
					pos++;
				}
			}

			orderRegularArray(pOrder, discardedCards);

			for (Card card : discardedCards) {
				origPos = cards.indexOf(card);
				Collections.swap(cards, pos, origPos);
				pos++;
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Returns the hand size when the card is not held.
	 */
	public int getCardPos(Card pCard) {
		int i = 0;;
		for (Card card : cards) {
			if (card.equals(pCard)) {
				break;
			}
			i++;
		}
		return i;
	}

	public boolean isDiscaredCard(Card coladoCard) {
		for (Card card : discardedCards) {
			if (card.equals(coladoCard)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when every set has four cards, and also when there are no sets.
	 */
	public boolean hasFullSet() {
		for (ArrayList<Card> set : sets) {
			if (set.size() < 4) {
				return false;
			}
		}
		return true;
	}

	private boolean hasJoker() {
		for (Card card : cards) {
			if (card.isJoker()) {
				return true;
			}
		}
		return false;
	}

	private static class UserComparator implements Comparator<User> {
		private SortParameter parameter;

		private UserComparator(SortParameter parameter) {
			this.parameter = parameter;
		}

		@Override
		public int compare(User o1, User o2) {
			int i = 0;
			switch (parameter) {
				case POINTS:
					// Higher tourPoints sort first.
					i = o2.tourPoints - o1.tourPoints;
					break;
				case STATUS:
					// Connected users who are not playing sort first, playing users next and
					// disconnected users last.
					if (!o1.playing) {
						i = o1.connected ? -1 : 1;
					}
					if (!o2.playing) {
						// Example: o1 connected and idle gives -1, and o2 playing adds nothing, so
						// o1 sorts first; two connected idle users give -1 minus -1, which is 0.
						i -= o2.connected ? -1 : 1;
					}
					break;
			}
			return i;
		}
	}

	public Card findJoker() {
		return null;
	}

	public int findJokerPos() {
		return 0;
	}

	/**
	 * Matches on suit only: returns the index of the first hand card with pCard's suit, and 0 when
	 * none matches, the same as a match at the first slot.
	 */
	public int findCardPos(Card pCard) {
		int pos = 0;
		for (Card card : cards) {
			if (pCard.suit.equals(card.suit)) {
				return pos;
			}
			pos++;
		}
		return 0;
	}

	/**
	 * Room for three sizes; unused slots stay 0, and a fourth list would overrun the array.
	 */
	protected int[] getListsSizes(ArrayList<ArrayList<Card>> lists) {
		int[] sizes = { 0, 0, 0 };
		int j = 0;
		for (ArrayList<Card> list : lists) {
			sizes[j] = list.size();
			j++;
		}
		return sizes;
	}

	/**
	 * Walks from the end towards the start and returns the index just after the first step that is
	 * not one rank apart, or 0 when every step is. Example: ranks 3, 4, 6, 7 break between 4 and
	 * 6, giving 2.
	 */
	public int getStraightHolePos(ArrayList<Card> cards) {
		Card prev = null;
		for (int i = cards.size() - 1; i >= 0; i--) {
			Card card = cards.get(i);
			if (prev == null) {
				prev = card;
			} else {
				if (Math.abs(prev.getRank().getValue()
						- card.getRank().getValue()) == 1) {
					prev = card;
				} else {
					return i + 1;
				}
			}
		}
		return 0;
	}

	/**
	 * Rebuilds incompleteSets from the matrix field, which reflects the whole hand, then moves
	 * each pair's cards to the front of array. A pair card missing from array makes the swap
	 * throw, which is caught and ends the reordering.
	 */
	public void orderByPairs(ArrayList<Card> array) {
		try {
			incompleteSets = new ArrayList<ArrayList<Card>>();
			checkForInclompleteSets();
			int origPos;
			int pos = 0;
			for (ArrayList<Card> cardsStr : incompleteSets) {
				for (Card card : cardsStr) {
					origPos = array.indexOf(card);
					Collections.swap(array, pos, origPos);
					pos++;
				}
			}
		} catch (Exception e) {
		}
	}

	public void orderRegularArray(Order pOrder, ArrayList<Card> cards) {
		switch (pOrder) {
			case PAIRS:
				orderByPairs(cards);
				break;

			// Collections.sort is stable, so sorting by rank and then by suit leaves the cards
			// grouped by suit, in rank-comparator order inside each suit.
			case RANKSUIT:
				Collections.sort(cards, Card.getComparator(Card.SortParameter.RANK));
				Collections.sort(cards, Card.getComparator(Card.SortParameter.SUIT));
				break;

			case RANK:
				Collections.sort(cards, Card.getComparator(Card.SortParameter.RANK));
				break;

			case SUIT:
				Collections.sort(cards, Card.getComparator(Card.SortParameter.SUIT));
				break;
			default:
				break;
		}
	}

	/**
	 * Big gin needs eleven cards and zero deadwood from the last analysis.
	 */
	public boolean hasBigGin() {
		int points = getDeadwood(discardedCards);
		return cards.size() == 11 && points == 0;
	}

	/**
	 * Zero deadwood, which also holds when discardedCards is empty or null.
	 */
	public boolean hasGin() {
		int points = getDeadwood(discardedCards);
		return points == 0;
	}

	public ArrayList<String> getStringCards() {
		ArrayList<String> strCards = new ArrayList<String>();
		for (Card card : cards) {
			strCards.add(card.toString());
		}
		return strCards;
	}

	/**
	 * Each string must be a rank constant name, an underscore, then a suit constant name; valueOf
	 * throws IllegalArgumentException for other names. Found cards are appended to the hand
	 * without clearing it, and removed from the deck's card list.
	 */
	public void parseCardsFromStrings(ArrayList<String> strCards, Match match) {
		for (String s : strCards) {
			String[] values = s.split("_");
			Card c = Deck.getInstance().findCard(CardSuit.valueOf(values[1]),
					CardRank.valueOf(values[0]), match);
			cards.add(c);
			Deck.getInstance().cards.remove(c);
		}
	}
}
