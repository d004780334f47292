/*
 * Playing card with a suit, a rank and view data. A joker can stand in for another card through
 * simulatedCard, which getRank and getSuit report. equals, hashCode and compareTo read the raw
 * fields, so a substitution never changes identity or natural order. CardComparator sorts by the
 * reported rank or suit.
 */
package com.lordalin.ginrummy.model;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.lordalin.ginrummy.enums.CardRank;
import com.lordalin.ginrummy.enums.CardSuit;

import java.util.Comparator;

public class Card implements Comparable<Card> {
	
	public static enum SortParameter {
		RANK, SUIT
	}
	  
	// Card properties
	public CardRank rank;
	public CardSuit suit;
	public TextureAtlas.AtlasRegion region;
	public Card simulatedCard;
	
	// View Stuff
	public String cardNumber;
	public boolean colado;
	
	// Constructors
	public Card(CardSuit suit, CardRank rank) {
		this.rank = rank;
		this.suit = suit;
	}
	
	// Getters
	public CardRank getRank() {
		// Gives simulatedCard's rank only when this card is a joker and a substitute is set;
		// otherwise gives its own rank.
		return isJoker()&& simulatedCard!=null? simulatedCard.rank : rank;
	}
	public void setRank(CardRank rank) {
		this.rank = rank;
	}
	public CardSuit getSuit() {
		return isJoker()&& simulatedCard!=null? simulatedCard.suit : suit;
	}
	public int getSuitValue() {
		if(isJoker()) return 0;
		return 0;
	}
	public void setSuit(CardSuit suit) {
		this.suit = suit;
	} 
	
	@Override
	public String toString() {
		return rank+"_"+suit;
	}
	
	@Override
	public boolean equals(Object o) {
		Card c = (Card) o;
		return rank.equals(c.rank) && suit.equals(c.suit);
	}
	
	@Override
	public int hashCode() {
		return 31 * rank.hashCode() + suit.hashCode();
	}
	
	public boolean isAssociatedCard(Group actor) {
		// Links a scene actor to this card by matching the actor's name with cardNumber.
		return actor.getName().equals(cardNumber);
	}
	
	public static Comparator<Card> getComparator(SortParameter sortParameters) {
		return new CardComparator(sortParameters);
	}

	@Override
	public int compareTo(Card o) {
		// Orders by raw rank value alone, so two cards of equal rank and different suits compare
		// as 0.
		return this.rank.value - o.rank.value;
	}
	
	private static class CardComparator implements Comparator<Card> {
		  
		private SortParameter parameter;
		private CardComparator(SortParameter parameter) {
			this.parameter = parameter;
		}
		
		@Override
		public int compare(Card o1, Card o2) {
			int i = 0;
			switch (parameter) {
			case RANK:
				// Uses getRank, so a joker with a substitute sorts by the substitute's rank. For
				// example, a substituted five against a three gives a positive result.
				i = o1.getRank().value - o2.getRank().value;
				break;
			case SUIT:
				i = o1.getSuit().value - o2.getSuit().value;
				break;
			}
			return i;
		}
	}


	/**
	 * TEN counts here together with the three face ranks.
	 */
	public boolean isFigure() {
		return CardRank.JACK.equals(rank) || CardRank.KING.equals(rank) ||
				CardRank.QUEEN.equals(rank) || CardRank.TEN.equals(rank);
	}
	
	public boolean isJoker() {
		return false;
	}
}
