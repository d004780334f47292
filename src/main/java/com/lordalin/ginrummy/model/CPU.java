package com.lordalin.ginrummy.model;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.lordalin.ginrummy.enums.ChinchonAction;
import com.lordalin.ginrummy.enums.Gender;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;

/**
 * Computer opponent. Its id and its profile's emailId are both "CPU_ID", and it has no profile
 * until getInstance() sets one.
 */
public class CPU extends User  {

	public ArrayList<Card> userPickedUpCards;

//  CONSTRUCTOR
	public CPU() {
		super();
		this.id="CPU_ID";
		this.userPickedUpCards = new ArrayList<Card>();
		this.profile=null;
	}

// ############################################	
//	CHINCHON METHODS
// ############################################	
	public ChinchonAction pickCard(Match pMatch) {
		// Decides between the top discard and the deck by simulating the pick: add the card,
		// regroup, compare, then undo. Returns PICK_FROM_DECK unless a check below says otherwise.
		Card discardedCard = pMatch.discardCard;

		// JOKER SHOULD ALWAYS BE PICKED.
		if(discardedCard.isJoker()) return ChinchonAction.PICK_FROM_DISCARD;
				
		Card hightestDiscCard = getHighestCard(this.discardedCards);
		ChinchonAction mMove = null;
		int cantPrevDiscarded=this.discardedCards.size();
		// No deadwood means every card is already grouped, so the discard cannot help. This reads
		// the groups left by the last updateCardsStatus call, before this method refreshes them.
		if(hightestDiscCard==null) return ChinchonAction.PICK_FROM_DECK; //Nothing to pick from disc
		int pointsDiscardedBefore = getDeadwood();
		// Regroup first so the snapshot below describes the real hand.
		this.updateCardsStatus(pMatch);
		ArrayList<ArrayList<Card>> prevStraights= new ArrayList<ArrayList<Card>>();
		ArrayList<ArrayList<Card>> prevSets= new ArrayList<ArrayList<Card>>();
		prevStraights.addAll(this.straights);
		prevSets.addAll(this.sets);				
		int prevStraightsSize=this.straights.size();
		int prevSetsSize=this.sets.size();	
		int[] prevStraightsInternalSizes=this.getListsSizes(this.straights);
		int[] prevSetsInternalSizes=this.getListsSizes(this.sets);
		
		//Simulate getting the discarded card.
		this.cards.add(discardedCard);
		this.updateCardsStatus(pMatch);
		int[] currentStraightsInternalSizes=this.getListsSizes(this.straights);
		int[] currentSetsInternalSizes=this.getListsSizes(this.sets);
		// Only the first two entries of the size arrays are compared; a larger one after the pick
		// counts as a new or longer group.
		if(currentStraightsInternalSizes[0]>prevStraightsInternalSizes[0] ||
				currentStraightsInternalSizes[1]>prevStraightsInternalSizes[1]) {
			LogUtil.i("pickCard(): i created a new straight with the discarded card.");
			mMove = ChinchonAction.PICK_FROM_DISCARD; 
		}
		
		if(currentSetsInternalSizes[0]>prevSetsInternalSizes[0] ||
				currentSetsInternalSizes[1]>prevSetsInternalSizes[1]) {
			LogUtil.i("pickCard(): i created a new set with the discarded card.");
			mMove = ChinchonAction.PICK_FROM_DISCARD;
		}
		
		// Fewer straights after the pick is read as the card joining or merging existing ones.
		if(prevStraightsSize>this.straights.size()) {
			LogUtil.i("pickCard(): i used the card to lengthen my straight");
			mMove = ChinchonAction.PICK_FROM_DISCARD;
		}
		
		if(prevSetsSize>this.sets.size()) {
			LogUtil.i("pickCard(): i used the card to lengthen my set");  
			mMove = ChinchonAction.PICK_FROM_DISCARD; 
		}
		
		/**
		 * Check points improvement
		 */
		Card hightestNewDiscCard = getHighestCard(this.discardedCards);
		int pointsPickedDisc=0;
		
		if(hightestNewDiscCard!=null) {
			// Points left after also discarding the highest deadwood card. Example: 20 points with
			// a 7-point highest card gives 13, compared against the deadwood before the pick.
			pointsPickedDisc=pMatch.getSingleUserPoints(this)-hightestNewDiscCard.getRank().getSumValue();
		}
		
		if(pointsPickedDisc<pointsDiscardedBefore) {
			// Applies only when exactly one deadwood card was held before; isAfterGin() always
			// returns false.
			if(cantPrevDiscarded==1 && !isAfterGin(pMatch)) {
				LogUtil.i("Discarded card's points are lower than current. Pick it up.");
				mMove = ChinchonAction.PICK_FROM_DISCARD; 
			}
		}
		/**
		 * End check points improvement
		 */
		
		// Undo the simulated pick
		this.cards.remove(discardedCard);
		this.updateCardsStatus(pMatch);
		
		if(mMove==null) {
			
			LogUtil.i("pickCard(): default");
			mMove=ChinchonAction.PICK_FROM_DECK;
		}
		return mMove;
	}


	public Card discardCard(Match pMatch) {
		LogUtil.i("CPU: discardCard()");
		Card returnCard;
		
		// MathUtils.random(100) is inclusive, 0..100, and this one value drives every percentage
		// check below, so they are not independent.
		int random = MathUtils.random(100);
		Card hightestDiscCard = getHighestCard(this.discardedCards);
		if(hightestDiscCard==null) {
			//If there are no disc cards. Then all my cards are straight or sets. 
			LogUtil.i("WARNING, WARNING! No discard card to return!");
			// With no deadwood, shed the first card of a group longer than 3 so it still holds at
			// least 3; otherwise the first card in hand.
			for(ArrayList<Card> straight : this.straights) {
				// If the straight is higher than 3. Throw one of them
				if(straight.size()>3) return straight.get(0);
			}
			for(ArrayList<Card> set : this.sets) {
				// If the set is higher than 3. Throw one of them
				if(set.size()>3) return set.get(0);
			}
			return this.cards.get(0);
		}
		
		int cant=countAppearances(hightestDiscCard);
		int cardValue = hightestDiscCard.getRank().getValue();
		if(cant>1) {
			// Only if percentage = 10% and is 7 or 30% if is higher than 7
			if(cardValue==9 && random < 10) {
				LogUtil.i("The highest discarded card is paired. Only dispose 10% times if its a 7");
			} else if(cardValue>9 && random < 30) {
				LogUtil.i("The highest discarded card is paired. Only dispose 30% times if its > 7");
			} else {
				// Find a non paired discarded card
				Card newCard=getNonRepetitiveHighestCard(this.discardedCards);
				if(newCard==null) {
					LogUtil.i("All discarded cards are paired, just return highest.");
				} else {
					LogUtil.i("Highest card is paired. Discarting previous highest.");
					hightestDiscCard=newCard;
				}
			}
		}
		
		int straightNumPossibilities = countPossibleStraights(hightestDiscCard);
		if(straightNumPossibilities>1) {
			// Only if percentage = 10% and is 7 or 30% if is higher than 7
			if(cardValue==9 && random < 10) {
				LogUtil.i("The highest discarded card is a possible straight. Only dispose 10% times if its a 7");
			} else if(cardValue>9 && random < 30) {
				LogUtil.i("The highest discarded card is a possible straight. Only dispose 30% times if its > 7");
			} else {
				// Find a discarded card that is not part of a possible straight
				Card newCard=getNonPossibleStraightHighestCard(this.discardedCards);
				if(newCard==null) {
					LogUtil.i("All discarded cards are possbile straights, just return highest.");
				} else {
					LogUtil.i("Highest card is a possbile straight. Discarting previous highest.");
					hightestDiscCard=newCard;
				}
			}
		}
		
		// 40 of the 101 possible values take a random deadwood card; the rest take the highest.
		if(random < 40) {
			LogUtil.i("Returning a random discarded card...");
			// random(size - 1) is inclusive, so every index 0..size-1 can be chosen.
			int pos=MathUtils.random(this.discardedCards.size()-1);
			returnCard=this.discardedCards.get(pos);
		} else {
			LogUtil.i("Discarting highest discarded card...");
			returnCard=hightestDiscCard;
		}
		
		// A joker is never returned: the choice is redrawn by calling again.
		if(returnCard.isJoker()) returnCard=discardCard(pMatch);
		
		return returnCard;
	}

	public ChinchonAction checkCut(Match mMatch) {
		// Returns null to keep playing, END_ROUND to close the round.
		ChinchonAction resultMove = null;
		// No closing before seven hands have been played.
		if(mMatch.totalHands<7) {
			LogUtil.i("HANDS:"+mMatch.totalHands+", FIRST 7 DISCARDS. DO NOT CUT FOR STUPID PEOPLE");
		} else {
		Card discCard=getHighestCard(this.discardedCards);
		// No deadwood: every card is grouped, so close at once.
		if(discCard==null) {
			resultMove=ChinchonAction.END_ROUND;
		} else if(this.cards.size()==10) { 
			// Nothing
		} else {
		
			int points=0;
			// Deadwood left after discarding the highest deadwood card, e.g. 12 with a 5-point
			// highest card gives 7.
			if(discCard!=null) points=this.getDeadwood()-discCard.getRank().getSumValue();
			if(points==0) {
				resultMove=ChinchonAction.END_ROUND;
			} else if(points <= mMatch.getMinCutCPU()) {
				LogUtil.i("CPU can close the game.");
				int rnd=MathUtils.random(100);
				int min=-100;
				
				// The more hands played, the more likely the CPU keeps looking for Gin
					if(mMatch.totalHands<=5) {
						min=30;
					} else if(mMatch.totalHands<9) {
						min=50;
					} else if(mMatch.totalHands<15) {
						min=65;
					} else if(mMatch.totalHands<24) {
						min=75;
					} else {
						min=85;	
					}
				
				LogUtil.i("RANDOM IS: "+rnd);
				LogUtil.i("Total hands: "+mMatch.totalHands);
				LogUtil.i("MINIMUM: "+min);
				if(rnd < min) {
					//CPU will try to find a gin!
					LogUtil.i("CPU looking for Gin");
				} else {
					//CPU will try to minimize the points
					int diffCut = Math.abs(points-mMatch.getMinCutCPU());
					if(diffCut>8 && rnd < 30) {
						LogUtil.i("CPU looking for less deadwood. 8");
					} else if(diffCut>6 && rnd < 20) {
						LogUtil.i("CPU looking for less deadwood. 6");
					} else if(diffCut>4 && rnd < 15) {
						LogUtil.i("CPU looking for less deadwood. 4");
					} else {
						// Score gap as a percentage of mMatch.totalPoints: a gap of 40 with 50
						// gives 80, so the CPU keeps playing. With totalPoints 0 the float
						// division gives Infinity or NaN; NaN compares false and closes.
						int diff = Math.abs(this.totalPoints-mMatch.user.totalPoints);
						float percentageDiff = (float)diff/mMatch.totalPoints * 100;
						LogUtil.i("percentageDiff: "+percentageDiff);
						if(points>0 && percentageDiff>70) {
							LogUtil.i("No conviene cerrar el juego porque hay mucha diferencia con el rival. Buscar el Gin");
						} else {
							resultMove = ChinchonAction.END_ROUND;
						}
					}
				}
			}
		}
		} // END HANDS IF < 7 CLOSE GAME NOT ALLOWED
		return resultMove;
	}

	
	public boolean isAfterGin(Match mMatch) {
		return false;
	}

	/**
	 * @return a random CPU
	 */
	public static User getInstance() {
		// Builds a CPU with a fresh profile: localized name, random gender and a matching avatar.
		User opp = new CPU();
		//Instance the profile
		Profile profileOpp = new Profile();
		profileOpp.emailId = "CPU_ID";
		profileOpp.name = Tools.getString("cpu_name");
		profileOpp.gender = getRandomGender();
		profileOpp.avatar = getRandomAvatar(profileOpp.gender);
		opp.profile = profileOpp;
		return opp;
	}
	
	private static String getRandomGender() {
		// random(100) is 0..100 inclusive, so 51..100 (50 of 101 values) gives MALE.
		return MathUtils.random(100)>50 ? Gender.MALE.toString() : Gender.FEMALE.toString() ;
	}
	
	private static String getRandomAvatar(String genderStr) {
		// Inclusive range, so avatar suffixes run 1 to 11, e.g. "avatar_w-11".
		int random = MathUtils.random(1,11);
		// valueOf throws IllegalArgumentException for a string that is no Gender constant; the
		// default branch only covers other constants.
		Gender gender = Gender.valueOf(genderStr);
		
		String s;
		switch (gender) {
			case FEMALE:
				s = "avatar_w-"+random;
				break;
			case MALE:
				s = "avatar_m-"+random;
				break;
			default:
				s = "avatar_m-1";
				break;
		}
		
		return s;
	}

	public Array<Card> getColadoCards(Match mMatch) {
		// Collects CPU deadwood cards that can be laid onto the opponent's (mMatch.user) sets and
		// straights. A card may be added more than once if it fits several places.
		Array<Card> finalCards = new Array<Card>();
		LogUtil.i("discardedCards: "+discardedCards);
		for(Card card : discardedCards) {
			if(!card.isJoker()) {
				
				// Check for sets
				for(ArrayList<Card> set : mMatch.user.sets) {
					Card c = set.get(0);
					if(c.getRank().equals(card.getRank())) {
						// SET IS AVAILABLE FOR ACCOMODATION
						LogUtil.i("SET IS AVAILABLE FOR ACCOMODATION FOR CPU, for card: "+card);
						finalCards.add(card);
					}
				}
				
				// Check for sequences at the beginning or the end
				for(ArrayList<Card> straight : mMatch.user.straights) {
					
					// WARNING: MODIFYING STRAIGHT DIRECTLY
					Card minCard = straight.get(0);
					// Every straight must hold at least two cards for these lookups.
					Card minNextCard = straight.get(1);
					Card maxCard = straight.get(straight.size()-1);
					Card prevMaxCard = straight.get(straight.size()-2);
					
					int absMin = minCard.getRank().getValue()-card.getRank().getValue();
					int absNexMin = minNextCard.getRank().getValue()-card.getRank().getValue();
					int absMax = card.getRank().getValue()-maxCard.getRank().getValue();
					int absPrevMax = card.getRank().getValue()-prevMaxCard.getRank().getValue();
					 
					// Fits at the start when one below the first card, or two below the second, in
					// the same suit; e.g. 4 of hearts on 5-6-7 of hearts.
					if((absMin==1&&minCard.getSuit().equals(card.getSuit()))||
							(absNexMin==2&&minNextCard.getSuit().equals(card.getSuit()))) {
						//STRAIGHT IS AVAILABLE FOR ACCOMODATION AT THE BEGGINING
						LogUtil.i("STRAIGHT IS AVAILABLE FOR ACCOMODATION AT THE BEGGINING FOR CPU, for card: "+card);
						finalCards.add(card);
						// Extending the opponent's straight in place lets later deadwood cards
						// chain onto the new end; the loop at the end removes them again.
						straight.add(0,card);
						// WARNING: MODIFYING STRAIGHT DIRECTLY
						
						
						
						Card findPrevCard=findPrevCard(card);
						if(findPrevCard!=null){
							LogUtil.i("ADDED EXTRA CARD FOR INIT STRAIGHT: "+findPrevCard);
							finalCards.add(findPrevCard);
						}
					} 
					
					if ((absMax==1&&maxCard.getSuit().equals(card.getSuit()))|| 
							(absPrevMax==2&&prevMaxCard.getSuit().equals(card.getSuit()))) {
						//STRAIGHT IS AVAILABLE FOR ACCOMODATION AT THE END
						LogUtil.i("STRAIGHT IS AVAILABLE FOR ACCOMODATION AT THE END FOR CPU, for card: "+card);
						finalCards.add(card);
						// WARNING: MODIFYING STRAIGHT DIRECTLY
						straight.add(card);
					}
				}
			}
		}
		
		// Remove fromm straights found colados
		for(ArrayList<Card> straight : mMatch.user.straights) {
			// Undo the in-place extensions so the opponent's straights hold only their own cards;
			// remove() matches by rank and suit.
			for(Card card : finalCards) {
				straight.remove(card);
			}
		}
		
		
		return finalCards;
	}

	/**
	 * Check wether there is another lower card among the discarded cards that complies to the sequence.
	 * 
	 * @param pCard
	 * @return the previous card of the same suit, or null if there is none
	 */
	private Card findPrevCard(Card pCard) {
		// Matches by rank value and suit; the first such deadwood card wins.
		for(Card card : this.discardedCards) {
			if(card.getRank().getValue()==pCard.getRank().getValue()-1 && pCard.getSuit().equals(card.getSuit())) {
				return card;
			}
		}
		return null;
	}
	


	

}
