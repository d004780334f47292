package com.lordalin.ginrummy.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.lordalin.ginrummy.enums.ChinchonAction;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.enums.Order;
import com.lordalin.ginrummy.model.CPU;
import com.lordalin.ginrummy.model.Card;
import com.lordalin.ginrummy.model.Chat;
import com.lordalin.ginrummy.model.GameState;
import com.lordalin.ginrummy.model.Match;
import com.lordalin.ginrummy.model.User;
import com.lordalin.ginrummy.model.WebData;
import com.lordalin.ginrummy.screens.modals.GenericModal;
import com.lordalin.ginrummy.screens.modals.NotificationsBar;
import com.lordalin.ginrummy.screens.modals.UserInfoMapModal;
import com.lordalin.ginrummy.screens.modals.UserInfoModal;
import com.lordalin.ginrummy.ui.FlipActor;
import com.lordalin.ginrummy.ui.RectActor;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.JSONUtils;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.SoundsPlayer;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;
import java.util.Queue;

/**
 * Gameplay screen for a round: owns the table, card, chat and modal layers and also takes raw
 * input.
 */
public class GameplayScreen extends BaseScreen implements InputProcessor {
	private Group GROUP_TABLE;
	private Group GROUP_CARDS;
	private Group GROUP_CHAT;
	private Group GROUP_OPPONENT_CARDS;

	private Chat mChat;
	private UserInfoModal mUserInfoModal;
	private UserInfoMapModal mUserMapInfoModal;
	private GenericModal mGenericModal;
	private NotificationsBar mNotificationsBar;
	private TextureAtlas.AtlasRegion mDorsoRegion;
	private ImageButton mDeck;
	private Image mCutImage;
	private boolean mCutProcessing;
	
	private TextButton mButtonBigGin;
	private Match mMatch;
	private Card mDiscardCard;
	private Image mDiscardCardImage;
	
	private Order mOrder;
	private boolean mOrderdByStraights;
	private boolean mDoingColado;
	private ArrayList<Card> mColadoStraightCards;
	private ArrayList<Image> mColadoSetCards;

	private boolean flipping;
	private RectActor mAdActor;

	/**
	 * Sorts the user's hand by whichever grouping is larger, straights or sets; with neither, it
	 * falls back to plain ordering by mOrder.
	 */
	protected void orderCards() {
		if(mMatch.user.straights.size() > mMatch.user.sets.size()){
			//Order by straights.
			mMatch.user.sortCardsByStraights(mOrder);
		}
		else if(mMatch.user.sets.size() > mMatch.user.straights.size()){
			//Order by sets.
			mMatch.user.sortCardsBySets(mOrder);
		}
		else if(mMatch.user.sets.size() == mMatch.user.straights.size() && !mMatch.user.straights.isEmpty()){
			// On a tie with at least one straight, this picks the grouping other than the one
			// mOrderdByStraights marks; this method never updates that flag itself.
			if(mOrderdByStraights){
				mMatch.user.sortCardsBySets(mOrder);
			}
			else{
				mMatch.user.sortCardsByStraights(mOrder);
			}
		}
		else{
			mMatch.user.orderRegularArray(mOrder, mMatch.user.cards);
		}
	}
	
	/**
	 * Outgoing multiplayer messages; this screen only ever adds to it.
	 */
	public Queue<WebData> mSendMessagesQueue;

	/**
	 * Overwrites the single saved game under "prefs_saved_game" with both hands, the discard, the
	 * points, the level and the user's challenge flags. mDiscardCard must be non-null here.
	 */
	public void doSaveGame() {
		//Save the game state to preferences.
		
		GameState gameState = new GameState();
		gameState.cardsOpponent 			 	= mMatch.opponent.getStringCards();
		gameState.cardsUser 					= mMatch.user.getStringCards();
		gameState.discardCard 					= mDiscardCard.toString();
		gameState.totalPointsOpponent			= mMatch.opponent.totalPoints;
		gameState.totalPointsUser				= mMatch.user.totalPoints;
		gameState.level							= mMatch.currentLevel.number;
		gameState.totalPoints					= mMatch.totalPoints;
		
		// Optional level fields are left unset in the saved state when absent.
		if(mMatch.currentLevel.mapIcon != null)
			gameState.mapIcon					= mMatch.currentLevel.mapIcon.toString();
		if(mMatch.currentLevel.mapIconRandom != null)
			gameState.mapIconRandom				= mMatch.currentLevel.mapIconRandom.toString();
		
		if(mMatch.currentLevel.powerUp != null)
			gameState.powerUp					= mMatch.currentLevel.powerUp.toString();
		
		gameState.onlyStraightsFigures 			= mMatch.user.onlyStraightsFigures;
		gameState.onlyStraights 				= mMatch.user.onlyStraights;
		gameState.onlySetsFigures 				= mMatch.user.onlySetsFigures;
		gameState.onlySets 						= mMatch.user.onlySets;
		gameState.onlyFourCards 				= mMatch.user.onlyFourCards;
		gameState.onlyDeckCards 				= mMatch.user.onlyDeckCards;
		gameState.onlyDiscardedCards 			= mMatch.user.onlyDiscardedCards;
		gameState.royalStraightSpades 			= mMatch.user.royalStraightSpades;
		gameState.fullStraight					= mMatch.user.fullStraight;		
		
		String savedGame = gameState.toJson();		
		Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		prefs.putString("prefs_saved_game", savedGame);
		// Without flush, libGDX preferences are not written to storage.
		prefs.flush();		

		LogUtil.i("**** GAME SAVED ****");
		LogUtil.i(savedGame);
	}
	
	/**
	 * Lays out the user's card images in hand order. pos only advances for cards that have an
	 * image, so a missing image leaves no gap; calling toFront in order makes each card overlap
	 * the previous one.
	 */
	private void postOrderCards(){
		//Post-order anim
		int pos = 0;
		for(Card c : mMatch.user.cards){
			Image imageCard = (Image)GROUP_CARDS.findActor(c.toString());
			if(imageCard != null){
				imageCard.toFront();
				setUserCardData(imageCard, pos, 0.3f);
				pos++;
			}
		}
	}
	
	/**
	 * Same layout, but skipping pExcludeCard. Every other card needs an image in GROUP_CARDS,
	 * because the lookup result is used without a null check.
	 */
	private void postOrderUserCardsWithoutDiscard(Card pExcludeCard){
		int pos = 0;
		ArrayList<Card> sortedCards = new ArrayList<Card>();
		for(Card c : mMatch.user.cards){
			if(!c.equals(pExcludeCard)) sortedCards.add(c);
		}						
		//Post-order anim
		for(Card c : sortedCards){
			Image imageCard = (Image)GROUP_CARDS.findActor(c.toString());
			imageCard.toFront();
			setUserCardData(imageCard, pos, 0.3f);
			pos++;
		}
	}
	
	/**
	 * A null pExcludeCard excludes nothing; cards without an image are skipped without leaving a
	 * gap.
	 */
	private void postOrderOppCards(Card pExcludeCard){
		int pos = 0;
		ArrayList<Card> sortedCards = new ArrayList<Card>();
		for(Card c : mMatch.opponent.cards){
			if(pExcludeCard != null && c.equals(pExcludeCard)) continue;
			sortedCards.add(c);
		}				
		//Post-order anim
		for(Card c : sortedCards){
			Image oppCard = (Image)GROUP_OPPONENT_CARDS.findActor(c.toString());
			if(oppCard != null){
				oppCard.toFront();
				setOpponentCardData(oppCard, pos, 0.3f);
				pos++;
			}
		}
	}
	
	/**
	 * Ends the round by cutting. pCutImage may be null, and then the state advances at once.
	 * Otherwise the same state changes wait until the cut animation ends. In multiplayer a message
	 * is queued only when pSend is true.
	 */
	private void doCutAction(final User user, final Image pCutImage, boolean pSend) {
		LogUtil.i("doCutAction()");
		mCutProcessing = true;
		mButtonBigGin.setVisible(false);
		
		if(mChat.isShowing()){
			mChat.hide();
		}
		
		Card c = null;
		if(pCutImage != null){
			c = (Card)pCutImage.getUserObject();
		}

		final Card card = c;
		
		if(Tools.isMultiplayer(mMatch.mode) && pSend){
			// The message type depends on mMatch.user, not on the user parameter. Its data is
			// "suit_rank" of the cut card when there is one.
			ChinchonAction ca = mMatch.user.hasBigGin() ? ChinchonAction.BIG_GIN : ChinchonAction.END_ROUND;
			WebData msg = JSONUtils.getObject(MessageType.GAME, ca.toString());
			if(card != null) msg.data = card.getSuit() + "_" + card.getRank();
			mSendMessagesQueue.add(msg);
		}

		if(card == null){
			// If the match ended, reveal and score. Otherwise pass the turn, and only a human cut
			// drives the opponent through playOpponent.
			if(mMatch.ended){
				user.updateCardsStatus(mMatch);
				mDeck.setVisible(false);
				mCutImage.setVisible(false);
				processCut();
				mDiscardCardImage.remove();
			}
			else{
				changeTurns();
				if(user.isHuman()){
					user.updateCardsStatus(mMatch);
					playOpponent();
				}
			}
		}
		else{
			pCutImage.toFront();
			// The cut slot in table coordinates, nudged 15 screen pixels left and 10 down.
			Action moveCard = Actions.moveTo(GROUP_TABLE.getX() +  mCutImage.getX() - Tools.getScreenPixels(15), GROUP_TABLE.getY()  + mCutImage.getY()  - Tools.getScreenPixels(10), 0.3f);			
			
			Action finished = Actions.run(new Runnable() {
				@Override
				public void run() {
					pCutImage.setDrawable(new TextureRegionDrawable(mDorsoRegion));
					// The card stays in user.cards for the whole animation and is removed only
					// here.
					user.cards.remove(card);
					if(mMatch.ended){
						user.updateCardsStatus(mMatch);
						mDeck.setVisible(false);
						pCutImage.setVisible(false);
						mCutImage.setVisible(false);
						processCut();
						mDiscardCardImage.remove();
					}
					else{
						changeTurns();
						if(user.isHuman()){
							user.updateCardsStatus(mMatch);
							playOpponent();
						}
					}
				}
			});	

			Action moveElements = Actions.run(new Runnable() {
				@Override
				public void run() {
					SoundsPlayer.getInstance().playSound("card_regular");
					mCutImage.setVisible(false);
					mDeck.addAction(Actions.sequence(
							Actions.delay(0.5f), 
							Actions.moveTo(-GROUP_TABLE.getX() - mDeck.getWidth(), mDeck.getY(), 0.3f)
					));
					
					mDiscardCardImage.addAction(Actions.sequence(
							Actions.delay(0.5f),
							Actions.moveTo(-GROUP_TABLE.getX() - mDiscardCardImage.getWidth(), mDeck.getY(), 0.3f)
					));
				}
			});
			
			
			Action shrink = Actions.scaleTo(0.75f, 0.75f, 0.3f);
			Action rotate = Actions.rotateTo(0, 0.3f);
			Action parallel = Actions.parallel(moveCard, shrink, rotate);
			Action moveOutRight = Actions.moveTo(mStage.getWidth(), pCutImage.getY(), 0.3f);
			
			// Move, shrink and rotate together (0.3 s), slide the deck and discard away, wait 0.5
			// s, leave to the right (0.3 s), and only then update the state.
			pCutImage.addAction(Actions.sequence(parallel, moveElements, Actions.delay(0.5f), moveOutRight, finished));
		}
	}
	
	/**
	 * Lays off a card from the other player's discards onto one of user's melds. user is the meld
	 * owner and colatingUser is the player laying off.
	 */
	private void doColadoAction(final User user, final Group groupCards, final Image pColadoImage) {
		try{
			LogUtil.i("doColadoAction()");
			
			// A null image does nothing: no card is removed and no message is sent.
			if(pColadoImage == null) {
				LogUtil.i("Could not do colado, image card was null!!");
				return;
			}
			
			pColadoImage.toFront();
			
			if(mChat.isShowing()){
				mChat.hide();
			}
			
			final Card card = (Card)pColadoImage.getUserObject();
			
			User colatingUser;
			if(user.isUser(mMatch)){
				colatingUser = mMatch.opponent;
			} else {
				colatingUser = mMatch.user;
			}
			 
			colatingUser.discardedCards.remove(card);
			
			final Group groupCardsWinner;
			if(user.isUser(mMatch)){
				groupCardsWinner = GROUP_OPPONENT_CARDS;
			} else {
				groupCardsWinner = GROUP_CARDS;
			}
			
			LogUtil.i("USER IS: " + user);
			LogUtil.i("COLATING IS: " + colatingUser);
			LogUtil.i("REMOVING CARD: " + card);
			LogUtil.i("DISCARDED CARDS NOW: " + user.discardedCards);
			LogUtil.i("GROUP CARDS ARE: " + groupCards.getName());
			
			// Only the local player's own lay-offs are sent; the opponent's arrive as messages.
			if(Tools.isMultiplayer(mMatch.mode) && colatingUser.isUser(mMatch)){
				LogUtil.i("**** **************************** ***");
				LogUtil.i("**** ABOUT TO SEND COLADO MESSAGE ***");
				LogUtil.i("**** **************************** ***");
				WebData msg = JSONUtils.getObject(MessageType.GAME, ChinchonAction.COLADO.toString());
				msg.data = card.getSuit() + "_" + card.getRank();
				mSendMessagesQueue.add(msg);
			}
			
			// If no straight or set accepts the card, the target stays at 0,0.
			float finalX = 0, finalY = 0;
			boolean coladoInStraight = false;
			
			// A card fits a straight of its suit, or one starting with a joker, when its rank is
			// one away from either end or the card is a joker. It goes right of the last card when
			// its rank is higher, otherwise left of the first.
			for(ArrayList<Card> straightCards : user.straights){
				Card first = straightCards.get(0);
				Card last = straightCards.get(straightCards.size() - 1);
				
				if(first.getSuit().equals(card.getSuit()) || first.isJoker()){					
					int distFirst = Math.abs(first.getRank().getValue() - card.getRank().getValue());
					int distLast = Math.abs(last.getRank().getValue() - card.getRank().getValue());
					if(distFirst == 1 || distLast == 1 || card.isJoker()){
						coladoInStraight = true;
						
						boolean sideRight;
						Image imageLast;
						if(card.getRank().getValue() > last.getRank().getValue()) {
							//Right
							sideRight = true;
						}
						else {
							//Left
							sideRight = false;
						}		
						
						//Add new card.
						groupCards.addActor(pColadoImage);
						Card lastCard = (Card)pColadoImage.getUserObject();							
						
						if(sideRight){
							imageLast = (Image)groupCards.findActor(last.toString());
							// Example: a new right end sits 50 screen pixels right of the old end.
							// It drops 40 pixels unless that end was itself laid off, so laid-off
							// cards share one lowered row.
							finalX = imageLast.getX() + Tools.getScreenPixels(50);
							straightCards.add(lastCard);
							mColadoStraightCards.add(lastCard);
							if(last.colado){
								finalY = imageLast.getY();
							} 
							else{
								finalY = imageLast.getY() - Tools.getScreenPixels(40);
							}
						}
						else{
							imageLast = (Image)groupCards.findActor(first.toString());
							finalX = imageLast.getX() - Tools.getScreenPixels(50);
							straightCards.add(0, lastCard);
							mColadoStraightCards.add(0, lastCard);
							if(first.colado){
								finalY = imageLast.getY();
							} 
							else{
								finalY = imageLast.getY() - Tools.getScreenPixels(40);
							}
						}
						// The flag keeps later extensions on the same lowered row.
						lastCard.colado = true;
						
						//Reorder cards
						for(Card c : mColadoStraightCards){
							Image im = (Image)groupCards.findActor(c.toString());
							im.toFront();
						}
					}
				}
			} 
			
			if(!coladoInStraight){
				//Try sets now
				for(ArrayList<Card> setCards : user.sets){
					Card first = setCards.get(0);
					if(first.getRank().equals(card.getRank()) || card.isJoker()){
						//This is our set. 
						//Set finalX, finalY and add image to group
						Card middleCard = setCards.get(1);
						// Set lay-offs sit 40 pixels below the set's second card, so every set
						// needs at least two cards.
						final Image middleImage = (Image)groupCards.findActor(middleCard.toString());
						finalX = middleImage.getX();
						finalY = middleImage.getY() - Tools.getScreenPixels(40);
						mColadoSetCards.add(pColadoImage);
						groupCards.addActor(pColadoImage); 						
						
					}
				}
			}
			
			// Re-lay the laying-off player's hand to close the gap left by the card.
			if(colatingUser.isUser(mMatch)) {
				postOrderCards();
			}
			else{
				LogUtil.i("Ordering OPPS CARDS NOW!");
				postOrderOppCards(null);
			}
			
			Action moveCard = Actions.moveTo(finalX, finalY, 0.3f);
			Action shrink = Actions.scaleTo(0.52f, 0.52f, 0.3f);
			Action rotate = Actions.rotateTo(0f, 0.3f);
			
			Action shrinkAndRotate = Actions.parallel(moveCard, shrink, rotate);
			Action finished = Actions.run(new Runnable() {
				@Override
				public void run() {
					groupCardsWinner.removeActor(pColadoImage);
					// Cards laid off by the opponent are flipped to show their face.
					if(!colatingUser.isUser(mMatch)) flipColadoCard(pColadoImage);
				}
			});
			
			pColadoImage.addAction(Actions.sequence(shrinkAndRotate, finished));
		}
		catch(Exception e){
			LogUtil.i("Colado action crashed");
			LogUtil.e(e);
		}
	}
	
	/**
	 * Hides the image, plays a flip at 0.3953 scale and, when it ends, shows the card's face and
	 * removes the flip.
	 */
	protected void flipColadoCard(Image pImageCard) {
		final Card card = (Card)pImageCard.getUserObject();
		pImageCard.toFront();
		pImageCard.setVisible(false);
		
		final Image image = pImageCard;
		
		//Flip cards.
		final float scale = 0.3953f;
		final FlipActor flip = new FlipActor(card);
		
		Callback<Object> endCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {						
				image.setDrawable(new TextureRegionDrawable(new TextureRegion(card.region)));
				image.setVisible(true);
				image.toFront();
				flip.remove();
				
				SoundsPlayer.getInstance().playSound("card_special");
			}
		};
		flip.setCallback(endCallback);
		
		flip.setPosition(
				pImageCard.getX() + (pImageCard.getWidth()/2)*scale + Tools.getScreenPixels(22),
				pImageCard.getY() + (pImageCard.getHeight()/2)*scale + Tools.getScreenPixels(30)
		);
		
		flip.setScale(scale);
		flip.start();
		mStage.addActor(flip);
		
		flip.toFront();
		// Chat, modals and notifications are raised after the flip in this order, so the
		// notifications bar ends on top.
		GROUP_CHAT.toFront();
		mGenericModal.toFront();
		mUserInfoModal.toFront();
		mUserMapInfoModal.toFront();
		mNotificationsBar.toFront();
	}
	
	/**
	 * Reveals the round winner's cards and then either scores right away with doFinalProcessCut(3)
	 * or opens the lay-off phase.
	 */
	protected void processCut() {
		ScreenManager.getHandler().showAds(false);
		if(mAdActor != null){
			mAdActor.setVisible(false);
		}
		
		LogUtil.i("processCut()");
		LogUtil.i("processCut()");
		LogUtil.i("*********************************");
		LogUtil.i("processCut()");
		LogUtil.i("processCut()");
		
		mDoingColado = false;
		turnOffTimers();
		mCutProcessing = true;
		
		Group groupCardsWinner;
		
		if(mMatch.userWinner){
			groupCardsWinner = GROUP_CARDS;
		}
		else{
			groupCardsWinner = GROUP_OPPONENT_CARDS;
		}
		
		Group groupCardsLoser;
		if(mMatch.userWinner){
			groupCardsLoser = GROUP_OPPONENT_CARDS;
		}
		else{
			groupCardsLoser = GROUP_CARDS;
		}
		
		final User winner 	= mMatch.getRoundWinner();
		final User loser 	= mMatch.getRoundLoser();
		
		LogUtil.i("WINNER IS: " + winner);
		LogUtil.i("LOSER IS: " + loser);
		
		//Show message.
		String text = "";
		if(mMatch.userWinner) text = Tools.getString("no_game_user");
		else text = Tools.getString("no_game_opponent", mMatch.opponent.profile.getFirstName());
					
		Label label = mStage.getRoot().findActor("table_message_text");
		label.setText(text);
		
		Group messageGroup = mStage.getRoot().findActor("group_message");
		
		// The no-game message fades in only when the winner has no straights and no sets.
		if(winner.straights.isEmpty() && winner.sets.isEmpty()){
			messageGroup.addAction(Actions.fadeIn(0.3f));
		}
		
		flipping 		= false;
		
		showCards(groupCardsWinner, winner);
		
		if(!mMatch.withColado){
			doFinalProcessCut(3);
		} 		
		else{
			// A winner who cut with sets only and a full set gets no lay-off phase.
			if(winner.straights.size() == 0 && winner.hasFullSet()){
				LogUtil.i("WINNER CUT WITH FULL SET/S. DO NOT DO COLADO.");
				doFinalProcessCut(3);
			}
			else{
				boolean hasGin = winner.hasGin();
				
				// Offline, a CPU loser with no possible lay-off skips the phase unless the winner
				// has gin.
				if(!hasGin && !Tools.isMultiplayer(mMatch.mode) && !mMatch.checkAnyColado(loser) && !loser.isHuman()){				
					doFinalProcessCut(3);
				}
				else {					
					//Nothing to lay off when the loser has no deadwood.
					int deadwood = loser.getDeadwood();
					if(deadwood == 0){
						doFinalProcessCut(3);
					}
					else{
						LogUtil.i("Is user winner: " + winner.isUser(mMatch));
						LogUtil.i("Is user loser: " + loser.isUser(mMatch));
						
						// Gin never opens a lay-off phase.
						if(!hasGin) {
							final Group loserGroup = groupCardsLoser;
							Action actionColado = Actions.run(new Runnable() {
								@Override
								public void run() {
									LogUtil.i("Do colado here!");
									// The notice runs on the next frame and only when the local
									// user is the loser.
									Gdx.app.postRunnable(new Runnable() {
										@Override
										public void run() {
											if(loser.isUser(mMatch)){
												mNotificationsBar.show(Tools.getString("colado_mge"), 4, false, false);
											}
										}
									});
									SoundsPlayer.getInstance().playSound("tic_tac");
									
									mDoingColado = true;
									
									changeTurns();
									
									if(winner.isUser(mMatch) && !Tools.isMultiplayer(mMatch.mode)){							
										LogUtil.i("**** CPU is doing colado!");
										// This branch assumes the offline loser is a CPU.
										CPU cpu = (CPU)loser;
										Array<Card> coladoCards = cpu.getColadoCards(mMatch);
	
										SequenceAction sequence = Actions.sequence();
										
										for(final Card c : coladoCards){
											Action action = Actions.run(new Runnable() {
												@Override
												public void run() {
													doPlayOpponent(ChinchonAction.COLADO, null, c);
												}
											});
													
											sequence.addAction(action);
											// CPU lay-offs play 0.5 s apart.
											sequence.addAction(Actions.delay(0.5f));
										}
										
											
										mStage.addAction(sequence);
										
									} 
									if(!winner.isUser(mMatch)){
										//set gray cards.
										alphaCards(loser, loserGroup, true, 0.5f);
									}
								}
							});
						
							// The lay-off phase starts 1.2 s after the reveal.
							mStage.addAction(Actions.sequence(Actions.delay(1.2f), actionColado));
						}
						else {
							doFinalProcessCut(3);
						}
					}
				}
			}
		}
	}
	
	
}
