/*
 * Holds the state of one gin rummy match between the local user and an opponent, and scores each
 * hand. Callers reset state with newMatch or newRound, set userWinner to say who ended the hand,
 * then call calculatePoints; it reads each User's deadwood and melds and adds the hand's points to
 * both running totals. isMatchOver and isUserWinner then read those totals and the abandon and
 * disconnect flags. The power-up bonuses come from currentLevel. Both reset methods reload the
 * shared Deck singleton.
 */
package com.lordalin.ginrummy.model;

import com.lordalin.ginrummy.enums.ConnectionMode;
import com.lordalin.ginrummy.enums.Mode;
import com.lordalin.ginrummy.enums.PowerUp;
import com.lordalin.ginrummy.utils.LocalCache;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;

public class Match {
	public Mode mode;
	public User user;
	public User opponent;
	public boolean withJoker;
	public boolean withColado;
	public boolean withEights;
	public MapLevel currentLevel;
	public boolean ended;
	public ArrayList<Point> userPoints;
	/**
	 * Target score: isMatchOver ends the match once either player's totalPoints reaches this
	 * value, and a BIG_GIN power-up doubles it as the big gin bonus.
	 */
	public int totalPoints;
	public int totalHands;
	public Card discardCard;
	/**
	 * Set by newRound, newMatch and changeHandUser, and flipped by changeTurns; isOpponentTurn is
	 * simply its negation.
	 */
	public boolean userTurn = true;
	public int minCut = 10;
	public User handUser;
	public boolean userAbandoned;
	public boolean opponentAbandoned;
	public boolean userFirstDiscard;
	public boolean opponentFirstDiscard;
	public boolean userDisconnected;
	public boolean reachedDisconnectedMax;
	/**
	 * Must be set before calculatePoints runs, because getRoundWinner and isRoundWinner choose
	 * which scoring branch applies from it; an undercut flips it.
	 */
	public boolean userWinner;
	public boolean iAmHost;
	/**
	 * Copied from LocalCache when the Match is constructed, so later changes to the cache do not
	 * reach this instance.
	 */
	public ConnectionMode connectionMode = LocalCache.connectionMode;
	public static String emailBluetoothPrefsKey;
	/**
	 * Read from the current profile at construction and compared with profile email ids to tell
	 * which side belongs to this device.
	 */
	public String emailPrefsKey = Profile.getProfile().emailId;
	private Profile mMyProfile = Profile.getProfile();
	
	public boolean isYou(User user) {
		if (Tools.isBluetooth(mode)) {
			// In Bluetooth mode the comparison uses the cached profile, not the user passed in.
			return mMyProfile.emailId.equals(this.emailPrefsKey);
		} else {
			return user.profile.emailId.equals(this.emailPrefsKey);
		}
	}

	/**
	 * Resetea los parametros de una misma ronda.
	 */
	public void newRound() {
		// Unlike newMatch, this keeps totalPoints so the match score carries over, and it clears
		// the per-hand gin, bigGin and undercut flags.
		this.userTurn = true;
		this.ended = false;
		this.totalHands = 0;
		this.userAbandoned = false;
		this.opponentAbandoned = false;
		this.reachedDisconnectedMax = false;
		this.userDisconnected = false;
		this.userFirstDiscard = false;
		this.opponentFirstDiscard = false;
		this.userWinner = false;
		opponent.gin = false;
		opponent.bigGin = false;
		user.gin = false;
		user.bigGin = false;
		user.undercut = false;
		opponent.undercut = false;
		user.cards.clear();
		opponent.cards.clear();
		Deck.getInstance().loadDeck();
	}

	public void newMatch() {
		this.userAbandoned = false;
		this.opponentAbandoned = false;
		this.reachedDisconnectedMax = false;
		this.userDisconnected = false;
		this.userFirstDiscard = false;
		this.opponentFirstDiscard = false;
		this.totalHands = 0;
		this.userTurn = true;
		this.ended = false;
		this.userWinner = false;
		// Resets both score totals and royalStraight, but unlike newRound it leaves the gin,
		// bigGin and undercut flags as they are.
		user.royalStraight = false;
		opponent.royalStraight = false;
		opponent.currentPoints = 0;
		user.currentPoints = 0;
		opponent.totalPoints = 0;
		user.totalPoints = 0;
		user.cards.clear();
		opponent.cards.clear();
		Deck.getInstance().loadDeck();
	}

	/**
	 * Si es el turno del usuario.
	 * @return boolean
	 */
	public boolean isUserTurn() {
		return this.userTurn;
	}

	/**
	 * Si es el turno del oponente.
	 * @return boolean
	 */
	public boolean isOpponentTurn() {
		return !isUserTurn();
	}

	/**
	 * Si el usuario gano.
	 * @return boolean
	 */
	public boolean isUserWinner() {
		// Abandoning or reaching the disconnect limit always overrides the score, e.g. user 120 vs
		// 80 but userAbandoned true gives false.
		return (user.totalPoints > opponent.totalPoints || this.opponentAbandoned || this.userWinner) && !userAbandoned && !reachedDisconnectedMax;
	}

	/**
	 * Cambio el turno.
	 */
	public void changeTurns() {
		this.userTurn = !this.userTurn;
	}

	/**
	 * Calculo los puntos del match al finalizar la mano. 
	 */
	public void calculatePoints() {
				
		// The branches are tested in order: user gin, opponent gin, user knock, opponent knock.
		// Example knock: user deadwood 5, opponent 12, difference 7 > 0, so the user scores 7.
		// With opponent deadwood 3, difference is -2, so the opponent scores 2+25=27 as an
		// undercut.
		int finalPointsUser = 0;
		int finalPointsOpp = 0;
		int userDeadwoodPoints = user.getDeadwood();
		int oppDeadwoodPoints = opponent.getDeadwood();

		LogUtil.i("DEADWOOD USER: " + userDeadwoodPoints);
		LogUtil.i("DEADWOOD OPPONENT: " + oppDeadwoodPoints);

		int difference = oppDeadwoodPoints - userDeadwoodPoints;
		int differenceAbs = Math.abs(difference);

		// Gin needs zero deadwood and the user as round winner. The user scores the gin bonus (35
		// with the GIN power-up, else 25) plus the opponent's deadwood.
		if(userDeadwoodPoints == 0 && isRoundWinner(user)) {
			finalPointsUser += getGinPoints();
			LogUtil.i("USER HAS GIN: 25 extra");

			user.gin = true;

			if(user.hasBigGin()) {

				user.bigGin = true;
				user.gin = false;

				// Big gin replaces the gin bonus already added rather than adding to it; the
				// opponent's deadwood is added afterwards.
				finalPointsUser = getBigGinPoints();
				LogUtil.i("USER HAS BIG GIN: 31 points");
			}

			finalPointsUser += oppDeadwoodPoints;
			LogUtil.i("USER SUM OPP DEADWOOD: " + oppDeadwoodPoints);

		} else if(oppDeadwoodPoints == 0 && isRoundWinner(opponent)) {
			// The user's power-ups never raise the opponent's bonuses.
			finalPointsOpp += 25;
			LogUtil.i("OPPONENT HAS GIN: 25 extra");

			opponent.gin = true;

			if(opponent.hasBigGin()) {

				opponent.bigGin = true;
				opponent.gin = false;

				finalPointsOpp = 31;
				LogUtil.i("OPPONENT HAS BIG GIN: 6 extra");
			}

			finalPointsOpp += userDeadwoodPoints;
			LogUtil.i("OPPONENT SUM OPP DEADWOOD: " + userDeadwoodPoints);

		} else if(isRoundWinner(user)) {
			
			LogUtil.i("USER KNOCKED");

			if(difference > 0) {
				finalPointsUser += differenceAbs;
				LogUtil.i("USER SUMS KNOCKED DIFFERENCE: " + differenceAbs);
			} else {
				LogUtil.i("OPPONENT HAD LESS OR EQUAL DEADWOOD, SUMS 25 + " + differenceAbs);
				finalPointsOpp += differenceAbs + 25 ;
				// On an undercut the win passes to the other player, so getRoundWinner returns the
				// opponent from here on.
				userWinner = false;
				opponent.undercut = true;
			}

		} else if(isRoundWinner(opponent)) {
			LogUtil.i("OPPONENT KNOCKED");
			if(difference < 0) {
				finalPointsOpp += differenceAbs;
				LogUtil.i("OPPONENT SUMS KNOCKED DIFFERENCE: " + differenceAbs);
			} else {
				LogUtil.i("USER HAD LESS OR EQUAL DEADWOOD, SUMS 25 + " + differenceAbs);
				finalPointsUser += differenceAbs + 25;
				// Same undercut rule in the other direction: the user takes the round.
				userWinner = true;
				user.undercut = true;
			}
		}

		//Seteo los puntos de la mano
		this.user.currentPoints = finalPointsUser;
		this.user.totalPoints += finalPointsUser;
		this.opponent.currentPoints = finalPointsOpp;
		this.opponent.totalPoints += finalPointsOpp;
	}

	public int getGinPoints() {
		// The power-up is checked only when the user side is human; the opponent's gin always
		// scores 25.
		if(user.isHuman()) {
			// The GIN power-up only applies while the user side is human; a non-human user side
			// always gets the base 25.
			return this.isPowerUp(PowerUp.GIN)? 35 : 25;
		} else {
			return 25;
		}
	}

	public int getBigGinPoints() {
		if(user.isHuman()) {
			// With the BIG_GIN power-up the bonus is twice the match target, e.g. target 100 gives
			// 200; otherwise it is 31.
			return this.isPowerUp(PowerUp.BIG_GIN)? this.totalPoints*2 : 31;
		} else {
			return 31;
		}
	}

	public int getSingleUserPoints(User user) {
		return user.getDeadwood();
	}

	/**
	 * Si el usuario hizo una escalera de 10 o mas cartas sin jokers ni cartas coladas.
	 * @param User
	 * @return boolean
	 */
	public boolean hasRoyalStraight(User user) {
		
		// Only the first straight of ten or more cards decides the result: true if none of its
		// cards is colado or a joker, false otherwise.
		boolean result = false;
		
		if (user.straights == null || user.straights.isEmpty()) {
			return result;
		}
		
		for (ArrayList<Card> list : user.straights) {

			if (list.size() < 10) continue;
			
			for (Card card : list) {
					
				if (card.colado || card.isJoker()) {
					return result;
				}
				
			}
			
			return true;
		}

		return result;
	}
	
	/**
	 * Si el usuario hizo una escalera de 7 cartas con joker.
	 * @param User user
	 * @return boolean
	 */
	public boolean hasRoyalJokerStraight(User user) {

		// Cards are checked in order inside each seven-card straight: a colado card met before any
		// joker gives false, and a joker met first gives true. A seven-card straight with neither
		// moves on to the next straight.
		boolean result = false;
		
		if (user.straights == null || user.straights.isEmpty()) {
			return result;
		}
		
		for (ArrayList<Card> list : user.straights) {

			if (list.size() != 7) continue;
			
			for (Card card : list) {
					
				if (card.colado) {
					return result;
				}
				
				if (card.isJoker()) {
					return true;
				}
				
			}
		}

		return result;
	}

	/**
	 * Devuelve el usuario ganador de la ronda.
	 * @return User
	 */
	public User getRoundWinner() {
		return userWinner? user : opponent;
	}

	/**
	 * Devuelve el usuario perdedor de la ronda.
	 * @return User
	 */
	public User getRoundLoser() {
		return userWinner? opponent : user;
	}

	/**
	 * Si un determinado usuario fue el ganador de la ronda.
	 * @param user User
	 * @return boolean
	 */
	public boolean isRoundWinner(User user) {
		// Comparison uses User.equals, so it depends on userWinner as set by the caller or by
		// calculatePoints.
		return getRoundWinner().equals(user);
	}

	/**
	 * Si el usuario es el dueño de esta mano.
	 * @return boolean
	 */
	public boolean isUserHand() {
		if (Tools.isBluetooth(mode)) {
			// Bluetooth play compares with the static key, not the instance key.
			return handUser.profile.emailId.equals(emailBluetoothPrefsKey);
		} else {
			return handUser.profile.emailId.equals(emailPrefsKey);
		}
	}
	
	public void changeHandUser() {
		
		// The first call gives the hand to the host side. Later calls alternate between the
		// players, and the turn always goes to the new hand owner.
		if (handUser == null) {
			if (iAmHost) {
				handUser = this.user;
				userTurn = true;
				LogUtil.i("Hand is: USER");
			} else {
				handUser = this.opponent;
				userTurn = false;
				LogUtil.i("Hand is: CPU");
			}
		} else {
			if (isUserHand()) {
				handUser = this.opponent;
				userTurn = false;
			} else {
				handUser = this.user;
				userTurn = true;
			}
		}
		
	}

	/**
	 * Si el match no tuvo ninguna mano jugada y es Redis
	 * @return boolean
	 */
	public boolean isMatchTooShort() {
		return (user.totalPoints == 0 && opponent.totalPoints == 0 && Tools.isRedis(mode));
	}
	
	public boolean isMatchOver() {
		// Either player reaching the totalPoints target, or any abandon or disconnect flag, ends
		// the match.
		return user.totalPoints >= totalPoints || this.opponentAbandoned || this.userDisconnected || this.reachedDisconnectedMax || this.userAbandoned
				|| opponent.totalPoints >= totalPoints;
	}
	
	/**
	 * Si el match fue marcado como incompleto.
	 * @return boolean
	 */
	public boolean isIncomplete() {
		return this.opponentAbandoned || this.userAbandoned || this.reachedDisconnectedMax || this.userDisconnected;
	}
	
	/**
	 * Update de los fantasiosos de una mano
	 */
	public void updateFantasies() {
		
		// Any exception is swallowed, leaving the flags as far as they were updated.
		try {
			
		if (!user.sets.isEmpty()) {
			user.onlyStraights = false;
			user.onlyStraightsFigures = false;
		}
		
		if (!user.straights.isEmpty()) {
			user.onlySets = false;
			user.onlySetsFigures = false;
		}
		
		int i = 0;
		
		// One slot per meld, straights first and then sets. onlyFourCards is cleared unless some
		// meld has at least four cards.
		int[] sums = {0,0,0,0};
		
		for (ArrayList<Card> list : user.straights) {
			
			sums[i] = list.size();
			i++;
			
			for (Card card: list) {
				if (!card.isFigure()) {
					user.onlyStraightsFigures = false;
				}
			}
		}
		
		for (ArrayList<Card> list : user.sets) {
			
			sums[i] = list.size();
			i++;
			
			for (Card card: list) {
				if (!card.isFigure()) {
					user.onlySetsFigures = false;
				}
			}
		}
		
		LogUtil.i("SUMS: " + Arrays.toString(sums));
		
		boolean foundFour = false;
		
		for (int sum : sums) {
			if (sum >= 4) {
				foundFour = true;
			}
		}
		
		if (!foundFour) {
			user.onlyFourCards = false;
		}
		
		LogUtil.i("*** FANTASIES ***");
		LogUtil.i("onlyStraightsFigures: " + user.onlyStraightsFigures);
		LogUtil.i("onlyStraights: " + user.onlyStraights);
		LogUtil.i("onlySetsFigures: " + user.onlySetsFigures);
		LogUtil.i("onlySets: " + user.onlySets);
		LogUtil.i("onlyFourCards: " + user.onlyFourCards);
		LogUtil.i("onlyDeckCards: " + user.onlyDeckCards);
		LogUtil.i("onlyDiscardedCards: " + user.onlyDiscardedCards);
		LogUtil.i("fullStraight: " + user.fullStraight);
		LogUtil.i("royalStraight: " + user.royalStraightSpades);
		
		} catch(Exception e) {
			
		}
		
	}
	
	/**
	 * Si tiene un Power Up.
	 * @param PowerUp powerUp
	 * @return boolean
	 */
	public boolean isPowerUp(PowerUp powerUp) {
		// False when there is no level or the level has no power-up.
		if (currentLevel != null && currentLevel.powerUp != null) {
			return powerUp.equals(currentLevel.powerUp);
		} else {
			return false;
		}
	}
	
	/**
	 * Cuantas manos vale un juego (actualizar si es necesario).
	 * @param User
	 * @return int
	 */
	public int countArmedGames(User user) {
		return 2;
	}
	
	/**
	 * Devuelve el minimo para cortar.
	 * @return int
	 */
	public int getMinCut() {
		return minCut;
	}

	public int getMinCutCPU() {
		return this.minCut;
	}
	
	public boolean checkColado(User pUser, Card coladoCard) {
		
		boolean basicOK = false;
		// Only cards in the player's own discard list can be laid off; jokers never can.
		boolean isDiscarded = pUser.isDiscaredCard(coladoCard);
		
		if (coladoCard.isJoker()) {
			basicOK = false;
		} else {
			
			User opp;
			
			// The target player is the other side, found by comparing email ids with the match
			// user.
			if (pUser.profile.emailId.equals(user.profile.emailId)) {
				opp = opponent;
			} else {
				opp = user;
			}
			
			if (isDiscarded) {
				
				//Si el oponente tiene un set igual
				for (ArrayList<Card> set : opp.sets) {
					
					Card c = set.get(0);
					
					// A set only takes the card when its first card has the same rank and the set
					// holds exactly three cards.
					if (c.getRank().equals(coladoCard.getRank()) && set.size() == 3) {
						LogUtil.i("SET IS AVAILABLE FOR ACCOMODATION");
						return true;
					}
				}
				
				//Si el oponente tiene una escala que la pueda "colar"
				for (ArrayList<Card> straight : opp.straights) {
					
					// Reads the two lowest and the two highest cards, so each straight needs at
					// least two cards. Example: for hearts 5-6-7, a 4 of hearts gives minDiff 1
					// and an 8 of hearts gives maxDiff 1; both return true.
					Card min = straight.get(0);
					Card minPlus = straight.get(1);
					
					Card max = straight.get(straight.size()-1);
					Card maxMinus = straight.get(straight.size()-2);
					
					int minDiff = min.getRank().getValue() - coladoCard.getRank().getValue();
					int minPlusDiff = minPlus.getRank().getValue() - coladoCard.getRank().getValue();
					int maxDiff = coladoCard.getRank().getValue() - max.getRank().getValue();
					int maxMinusDiff = coladoCard.getRank().getValue() - maxMinus.getRank().getValue();
					
					if ((minDiff == 1 && min.getSuit().equals(coladoCard.getSuit())) || 
						(minPlusDiff == 2 && minPlus.getSuit().equals(coladoCard.getSuit()))) {
						LogUtil.i("STRAIGHT IS AVAILABLE FOR ACCOMODATION AT THE BEGGINING");
						return true;
					}
					
					if ((maxDiff == 1 && max.getSuit().equals(coladoCard.getSuit())) || 
						(maxMinusDiff == 2 && maxMinus.getSuit().equals(coladoCard.getSuit()))) {
						LogUtil.i("STRAIGHT IS AVAILABLE FOR ACCOMODATION AT THE END");
						return true;
					}
				}
				
			} else {
				LogUtil.i("No podes colar una carta que no sea de tus cartas descarte!");
			}
			
		}
				
		return basicOK;
	}
	
	public boolean checkAnyColado(User loser) {

		// Returns as soon as any discarded card can be laid off.
		for (Card card : loser.discardedCards) {
			boolean isColado = checkColado(loser, card);
			
			if (isColado) {
				return true;
			}
		}

		return false;
	}
}
