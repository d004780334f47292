package com.lordalin.ginrummy.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.ginrummy.enums.CardRank;
import com.lordalin.ginrummy.enums.CardSuit;
import com.lordalin.ginrummy.enums.ChinchonAction;
import com.lordalin.ginrummy.enums.Mode;
import com.lordalin.ginrummy.enums.Order;
import com.lordalin.ginrummy.model.CPU;
import com.lordalin.ginrummy.model.Card;
import com.lordalin.ginrummy.model.Deck;
import com.lordalin.ginrummy.model.GameState;
import com.lordalin.ginrummy.model.Match;
import com.lordalin.ginrummy.ui.RectActor;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;

public class GameplayScreen extends BaseScreen implements InputProcessor{
 
	private static float CARDS_WIDTH;
	private static float CARDS_HEIGHT;

	private Preferences mPrefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
	
	private boolean mWithAds;
	
	private Group GROUP_TABLE, GROUP_CARDS, GROUP_OPPONENT_CARDS;
	private Image mDiscardCardImage, mCutImage, mUserFrameImage, mOpponentFrameImage;
	private Label mLabelTimerUser, mLabelTimerOpponent;
	private RectActor mTimerBarUser, mTimerBarOpponent, mTimerBarUserTransparent, mTimerBarOpponentTransparent;
	private TextureAtlas.AtlasRegion mDorsoRegion;
	
	private ImageButton mDeck;
	
	private boolean mDoingColado, mWaitingCards, mCutProcessing;
	
	private float mInitX;
	
	private Match mMatch;
	private Card mDiscardCard;
	private ClickListener mDoubleClick;
	private DragListener mDragCardListener;
	
	// Cards tracked while doing colado
	private ArrayList<Image> mColadoSetCards;
	private ArrayList<Card> mColadoStraightCards;
	
	// Variables for timeout
	private int mRemainingTime;
	
	/**
	 * Sorts the cards of the CPU (player object)
	 */
	protected void sortCPUCards(){
		// Sort by straights or sets
		if(mMatch.opponent.straights.size() > mMatch.opponent.sets.size()){
			mMatch.opponent.sortCardsByStraights(Order.RANK);
			
		}else if(mMatch.opponent.sets.size() > mMatch.opponent.straights.size()){
			mMatch.opponent.sortCardsBySets(Order.RANK);
			
		}else if(mMatch.opponent.sets.size() == mMatch.opponent.straights.size() && !mMatch.opponent.straights.isEmpty()){
			mMatch.opponent.sortCardsByStraights(Order.RANK);
			
		}else{
			// Default sorting
			Collections.sort(mMatch.opponent.cards, Card.getComparator(Card.SortParameter.RANK));
			Collections.sort(mMatch.opponent.cards, Card.getComparator(Card.SortParameter.SUIT));
		}			
		
		float w = 0;
		Image image = null;

		// Process the opponent's cards
		for(Card card: mMatch.opponent.cards){
			// Actors are looked up by card.toString(), the name given in dealCards(). Every
			// opponent card must have a matching actor here, or toFront() fails on null.
			image = (Image) GROUP_OPPONENT_CARDS.findActor(card.toString());
			// Bringing each card to the front in hand order makes later cards overlap earlier
			// ones, so the fan reads left to right.
			image.toFront();

			image.setPosition(w, (mStage.getHeight() - (CARDS_HEIGHT * 0.8f)) );
			// Each card is shifted by half a card width so the hand overlaps. With CARDS_WIDTH
			// 100, x runs 0, 50, 100 and so on.
			w+= CARDS_WIDTH / 2;
		}
	}
	
	/**
	 * Gets the end action for the CPU's turn
	 * CPU can discard or cut (if possible), depending on its current hand
	 */
	private Action getCPUEndAction(){
		
		LogUtil.i("getCPUEndAction()");
		final CPU opponent = (CPU) mMatch.opponent;
		
		// The cut-or-discard choice is made when this action is built, not when it runs.
		final ChinchonAction endAction = opponent.checkCut(mMatch);
		LogUtil.i("End action: " + endAction);
		
		Action end;
		if(ChinchonAction.END_ROUND.equals(endAction)){
			
			LogUtil.i("****** CPU closes the game ******");
			
			// The match is marked ended and lost for the user right away, before the queued action
			// reaches doOpponentCutGame().
			mMatch.ended = true;
			mMatch.userWinner = false;
			
			end = Actions.run(new Runnable() {
				
				@Override
				public void run() {
					// This may be null; doOpponentCutGame() then cuts without looking up a card
					// image.
					Card discardedCard = mMatch.opponent.getHighestDiscardedCard();
					doOpponentCutGame(discardedCard);
				}
			});
		
		}else{
			
			LogUtil.i("****** CPU is discarding card... ******");
			
			end = Actions.run(new Runnable() {
				
				@Override
				public void run() {
					LogUtil.i("****** CPU run()******");
					
					// CPU discards a card
					Card discardedCard = opponent.discardCard(mMatch);
					postOrderOppCards(discardedCard);
					doOpponentDiscard(discardedCard);
				}
			});
		}
		
		return end;
		
	}
	
	/**
	 * Does the Colado action for opponent
	 */
	protected void doOpponentColado(Card coladoCard){
		LogUtil.i("coladoCard: " + coladoCard);
		Image image = (Image) GROUP_OPPONENT_CARDS.findActor(coladoCard.toString());
		if( image != null ){
			// The opponent's card is laid off onto the user's melds, so the user's player and
			// group are passed.
			doColadoAction(mMatch.user, GROUP_CARDS, image);
		}
	}
	
	/**
	 * Do the discard action for the CPU
	 */
	protected void doOpponentDiscard(Card discardedCard){		
		
		LogUtil.i("doOpponentDiscard(): " + discardedCard);
		
		Image image = (Image) GROUP_OPPONENT_CARDS.findActor(discardedCard.toString());
		mMatch.opponentFirstDiscard = true;
		doDiscardAction(mMatch.opponent, image, false);
	}
	
	/**
	 * Do the cut action for the CPU
	 */
	protected void doOpponentCutGame(Card discardedCard) {
		LogUtil.i("discardedCard: " + discardedCard);
		Image image = null;
		
		if(discardedCard != null){		
			image = (Image) GROUP_OPPONENT_CARDS.findActor(discardedCard.toString());
		}
		
		mMatch.ended = true;
		mMatch.userWinner = false;
		
		// Order user cards first
		postOrderCards();
		doCutAction(mMatch.opponent, image, false);
	}
	
	/** 
	 * Go for a new Round will all actors removed and cards shuffled again
	 **/
	protected void newRound(){
		mMatch.newRound();
		
		GROUP_CARDS.clear();
		GROUP_OPPONENT_CARDS.clear();
		
		mDiscardCardImage.remove();
		
		deal();
	}
	
	/**
	 * Create a new Match
	 */
	protected void newMatch(){
		// Create a new Match
		mMatch.newMatch();
		
		GROUP_CARDS.clear();
		GROUP_OPPONENT_CARDS.clear();
		
		mDiscardCardImage.remove();
		
		updateViewPoints();
		
		cleanAndDeal();
	}
	
	/**
	 * Deals again
	 */
	private void cleanAndDeal(){
		deal();
	}
	
	/**
	 * Makes the turn switch. Enables and disables the deck, to
	 * allow the player draw cards or wait for the opponent
	 */
	private void changeTurns(){
		LogUtil.i("changeTurns()");
		// Add one turn to the match's total
		mMatch.totalHands ++;
		mMatch.changeTurns();
		
		// The deck can be touched only on the user's turn, so the user cannot draw while the
		// opponent plays.
		if(mMatch.isUserTurn()){
			mDeck.setTouchable(Touchable.enabled);
		}else{
			mDeck.setTouchable(Touchable.disabled);
		}
		updateAvatars();
		
		// During colado, the lay-off time goes to the player who did not win the round. If the
		// user won, the opponent's lay-off time is used.
		if(mDoingColado){
			// Get the lay off time
			if(mMatch.isRoundWinner(mMatch.user)){
				mRemainingTime = getOppLayOffTime();
			
			}else{
				mRemainingTime = getUserLayOffTime();
			}
		}else{
			mRemainingTime = 20;
		}
		
		LogUtil.i("IS MY TURN: " + mMatch.userTurn);
		
		updateTimers();
	}
	
	/**
	 * Turns off all timers
	 */
	private void turnOffTimers(){
		mLabelTimerUser.setVisible(false);
		mTimerBarUserTransparent.setVisible(false);
		mTimerBarUser.setVisible(false);
		
		mTimerBarOpponentTransparent.setVisible(false);
		mLabelTimerOpponent.setVisible(false);
		mTimerBarOpponent.setVisible(false);
	}
	
	/**
	 * Fades the avatar frames and updates the labels for the timeouts
	 */
	private void updateAvatars(){
		
		if(mMatch.isUserTurn()){
			mLabelTimerUser.setVisible(true);
			mTimerBarUserTransparent.setVisible(true);
			mTimerBarUser.setVisible(true);
			mUserFrameImage.addAction(Actions.fadeIn(0.5f));
			
			mTimerBarOpponentTransparent.setVisible(false);
			mLabelTimerOpponent.setVisible(false);
			mTimerBarOpponent.setVisible(false);
			mOpponentFrameImage.addAction(Actions.fadeOut(0.5f));
			
		}else{
			
			mLabelTimerOpponent.setVisible(true);
			mTimerBarOpponent.setVisible(true);
			mTimerBarOpponentTransparent.setVisible(true);
			mOpponentFrameImage.addAction(Actions.fadeIn(0.5f));
			
			mLabelTimerUser.setVisible(false);
			mTimerBarUser.setVisible(false);
			mTimerBarUserTransparent.setVisible(false);
			mUserFrameImage.addAction(Actions.fadeOut(0.5f));
			
		}
		
		// Remove timers if non Multiplayer mode
		if(!Tools.isMultiplayer(mMatch.mode) && !mDoingColado){
			mLabelTimerUser.setVisible(false);
			mLabelTimerOpponent.setVisible(false);
			
			mTimerBarUser.setVisible(false);
			mTimerBarOpponent.setVisible(false);
			
			mTimerBarUserTransparent.setVisible(false);
			mTimerBarOpponentTransparent.setVisible(false);
		}
	}
	
	/**
	 * Starts dealing the cards
	 */
	private void deal(){
		// The colado trackers are recreated every deal, so nothing carries over between rounds.
		mColadoSetCards = new ArrayList<Image>();
		mColadoStraightCards = new ArrayList<Card>();
		mDeck.setPosition(Tools.getScreenPixels(70), GROUP_TABLE.getHeight() / 2 - mDeck.getHeight() / 2);
		
		mRemainingTime = 20;
		mLabelTimerOpponent.setText(String.valueOf(mRemainingTime));
		mLabelTimerUser.setText(String.valueOf(mRemainingTime));
		
		mMatch.changeHandUser();
		mCutProcessing = false;
		
		if(Tools.isMultiplayer(mMatch.mode)){
			dealMultiplayerCards();
		}else{
			Deck.getInstance().dealCards(mMatch);
			doDeal();
		}
		
		updateTimers();
	}
	
	/**
	 * Complete the Deal action
	 * Creates a Discard card
	 * Creates Actor objects for User and CPU
	 */
	protected void doDeal(){
		
		// Keep discard card for multiplayer mode
		if(!Mode.MULTIPLAYER.equals(mMatch.mode)){
			
			// Restore the discard card if there is a saved game
			String json = mPrefs.getString("prefs_saved_game", null);
			if(json != null && Tools.isSingleplayer(mMatch.mode)){
				
				GameState game = GameState.parse(json);
				// The saved discard card is stored as "RANK_SUIT": index 0 is parsed as CardRank
				// and index 1 as CardSuit. Any other shape makes valueOf throw or the index go out
				// of bounds.
				String[] values = game.discardCard.split("_");
				// Find the correct card to discard
				Card c = Deck.getInstance().findCard(CardSuit.valueOf(values[1]),  CardRank.valueOf(values[0]), mMatch);
				// Remove card from deck
				Deck.getInstance().cards.remove(c);
				mDiscardCard = c;
				
			}else{
				mDiscardCard = Deck.getInstance().getRandomCard();
			}
			// This is assigned before updateCardsStatus(), so the status update sees this round's
			// discard card through the match.
			mMatch.discardCard = mDiscardCard;
		}
		
		LogUtil.i("***** CARDS USER *****");
		LogUtil.i(mMatch.user.cards);
		LogUtil.i("***** CARDS OPPONENT *****");
		LogUtil.i(mMatch.opponent.cards);
		
		mMatch.user.updateCardsStatus(mMatch);
		mMatch.opponent.updateCardsStatus(mMatch);
		
		mWaitingCards = false;
		
		updateAvatars();
		
		createDiscardedCard();
		
		orderCards();
		
		dealCards();
		
		// Flip discarded card
		Timer.schedule(new Timer.Task() {
			
			@Override
			public void run() {
				flipDiscardCard();
			}
		}, 0.3f);
		
		mDeck.setVisible(true);
		
		if(mMatch.isUserTurn()){
			mDeck.setTouchable(Touchable.enabled);
		}else{
			mDeck.setTouchable(Touchable.disabled);
		}
		
		logCardsAfterPlay();
		
		mCutImage.setVisible(true);
		
		// If it's opponent's turn, next play
		if(!mMatch.isUserTurn()){
			playOpponent();
		}
		
	}
	
	/**
	 * Deals the cards to the player and CPU
	 */
	private void dealCards(){
		
		mInitX = mStage.getWidth() / 2;
		Image imageCard, oppCard;
		int pos = 0;
		
		for(Card card: mMatch.user.cards){
			imageCard = new Image(new TextureRegion(card.region));
			imageCard.setName(card.toString());
			imageCard.setUserObject(card);
			// User cards start just below the stage at the horizontal centre and animate to their
			// fan slots.
			imageCard.setPosition(mInitX, - CARDS_HEIGHT);
			
			imageCard.addListener(mDragCardListener);
			imageCard.addListener(mDoubleClick);
			GROUP_CARDS.addActor(imageCard);
			
			setUserCardData(imageCard, pos, 0.5f);
			
			pos++;
		}
		
		mInitX = Tools.getScreenPixels(200);
	
		pos=0;
		
		for(Card card: mMatch.opponent.cards){
			oppCard = new Image(new TextureRegion(card.region));
			// The face region is swapped for the card back. The Card itself stays reachable
			// through the user object and the name.
			oppCard.setDrawable(new TextureRegionDrawable(mDorsoRegion));
			oppCard.setName(card.toString());
			oppCard.setUserObject(card);
			// Opponent cards start above the top edge of the stage.
			oppCard.setPosition(mStage.getWidth() / 2, mStage.getHeight() + CARDS_HEIGHT);
			GROUP_OPPONENT_CARDS.addActor(oppCard);

			setOpponentCardData(oppCard, pos, 0.5f);
			
			pos++;
		}
	}
	
	/**
	 * Sets the position and rotation data for animation for OPPONENT cards
	 */
	private void setOpponentCardData(Image oppCard, int pos, float speed){

		float finalX = setXOpponentData(pos);
		float finalY = setYOpponentData(pos);
		
		oppCard.addAction(
			Actions.parallel(
					Actions.moveTo(finalX, finalY, speed),
					Actions.rotateTo(getOppCardRotation(finalX))
			)
		);
	}
	
	/**
	 * Sets the X position depending on its index
	 */
	private float setXOpponentData(int pos){
		
		// The x position is linear in the index. With getScreenPixels as identity and a 1200 wide
		// stage, position 0 is 250 and position 2 is 510.
		float x = mStage.getWidth()/3 - Tools.getScreenPixels(150) + Tools.getScreenPixels(130) * pos;
		
		return x;
	}
	
	/**
	 * Sets the Y position depending on its index and the screen density
	 */
	private float setYOpponentData(int pos){
		
		// The base y lies above the stage top, so opponent cards hang down from the upper edge.
		float initY = mStage.getHeight() + CARDS_HEIGHT/2 + Tools.getScreenPixels(95);
		float initY2;
		if(mWithAds){
			initY2 = initY;
		}else{
			initY2 = initY;
		}

		float finalY = 0;
		
		// Positions 0 to 10 trace an arc for the opponent's hand. With getScreenPixels as
		// identity, the offsets below initY are 50, 65, 76, 84, 86, 84, 81, 72, 57.5, 36 and 14,
		// so the deepest point is at position 4. Any other position falls through with y = 0.
		switch(pos){
			case 0:
				finalY = initY - Tools.getScreenPixels(50);
				break;
				
			case 1:
				finalY = initY - Tools.getScreenPixels(65) * pos;
				if(Tools.isMedDensity() || Tools.isLowDensity()){
					finalY -= Tools.getScreenPixels(3);
				}
				break;

			case 2:
				finalY = initY - Tools.getScreenPixels(38) * pos;
				if(Tools.isMedDensity() || Tools.isLowDensity()){
					finalY -= Tools.getScreenPixels(3);
				}
				break;
				
			case 3:
				finalY = initY - Tools.getScreenPixels(28) * pos;
				break;
				
			case 4:
				finalY = initY2 - Tools.getScreenPixels(86) * (pos-3);
				break;

			case 5:
				finalY = initY2 - Tools.getScreenPixels(42) * (pos-3);
				if(Tools.isMedDensity() || Tools.isLowDensity()){
					finalY += Tools.getScreenPixels(2);

				}
				break;

			case 6:
				finalY = initY2 - Tools.getScreenPixels(27) * (pos-3);
				if(Tools.isMedDensity() || Tools.isLowDensity()){
					finalY += Tools.getScreenPixels(10);

				}
				break;
				
			case 7:
				finalY = initY2 - Tools.getScreenPixels(18) * (pos-3);
				if(Tools.isMedDensity() || Tools.isLowDensity()){
					finalY += Tools.getScreenPixels(17);

				}
				break;

			case 8:
				finalY = initY2 - Tools.getScreenPixels(11.5f) * (pos-3);
				if(Tools.isMedDensity() || Tools.isLowDensity()){
					finalY += Tools.getScreenPixels(25);
				}
				break;

			case 9:
				finalY = initY2 - Tools.getScreenPixels(6) * (pos-3);
				if(Tools.isMedDensity() || Tools.isLowDensity()){
					finalY += Tools.getScreenPixels(32);

				}
				break;
				
			case 10:
				finalY = initY2 - Tools.getScreenPixels(2) * (pos-3);
				if(Tools.isMedDensity() || Tools.isLowDensity()){
					finalY += Tools.getScreenPixels(44);

				}
				break;		
		}
		
		return finalY;
	}
	
	/**
	 * Sets the position and rotation data for animation for CURRENT user cards
	 */
	private void setUserCardData(Image imageCard, int pos, float speed){

		float initX = setXData(pos);
		float finalY = setYData(pos);
		
		imageCard.addAction(
			Actions.parallel(
					Actions.moveTo(initX, finalY, speed),
					Actions.rotateTo(getCardRotation(initX), speed)
			)
		);
	}
	
	/**
	 * Sets the X position depending on its index and the screen density
	 * @param pos Card index
	 * @return the x value
	 */
	private float setXData(int pos){
		
		// Calculate initial X position depending on device's density
		float cardWidth = Tools.getScreenPixels(CARDS_WIDTH)/3 + Tools.getScreenPixels(10);
		
			if(Tools.isMedDensity()){
				cardWidth += Tools.getScreenPixels(50);
			}
			
			if(Tools.isLowDensity()){
				cardWidth += Tools.getScreenPixels(70);
			}
			
			if(!Tools.keepAspectRatio()){
				cardWidth -= Tools.getScreenPixels(20);
			}
		
		// Each slot advances by 25 px plus the derived card width, starting 210 px left of the
		// table group's x.
		float initX = GROUP_TABLE.getX() + (Tools.getScreenPixels(25) + cardWidth) * pos - Tools.getScreenPixels(210);
			if(!Tools.isHighDensity()){
				initX += Tools.getScreenPixels(70);
			}
			
			if(!Tools.keepAspectRatio()){
				initX += Tools.getScreenPixels(80);
			}
		
		return initX;
	}
	
	/**
	 * Sets the Y position depending on its index and the screen density
	 * @return the y value
	 */
	private float setYData(int pos){
		
		float initY = -Tools.getScreenPixels(205);
		float initY2 = -Tools.getScreenPixels(95);

		float finalY = 0;
		
		// Positions 0 to 10 trace an arc for the user's hand. With getScreenPixels as identity, y
		// runs -190, -150, -121, -100, -85, -75, -72, -73, -80, -95 and -120, peaking at position
		// 6. Any other position gets y = 0.
		switch(pos){
			case 0:
				finalY = initY + Tools.getScreenPixels(15);
				if(Tools.isLowDensity()){
					finalY -= Tools.getScreenPixels(15);
				}
				break;
				
			case 1:
				finalY = initY + Tools.getScreenPixels(55) * pos;
				if(Tools.isLowDensity()){
					finalY -= Tools.getScreenPixels(10);
				}
				break;

			case 2:
				finalY = initY + Tools.getScreenPixels(42) * pos;
				if(Tools.isLowDensity()){
					finalY -= Tools.getScreenPixels(5);
				}
				break;
				
			case 3:
				finalY = initY + Tools.getScreenPixels(35) * pos;
				break;
				
			case 4:
				finalY = initY2 + Tools.getScreenPixels(10);
				break;

			case 5:
				finalY = initY2 + Tools.getScreenPixels(20);
				break;

			case 6:
				finalY = initY2 + Tools.getScreenPixels(23);
				break;
				
			case 7:
				finalY = initY2 + Tools.getScreenPixels(22);
				break;

			case 8:
				finalY = initY2 + Tools.getScreenPixels(15);
				if(Tools.isLowDensity()){
					finalY -= Tools.getScreenPixels(5);
				}
				break;

			case 9:
				finalY = initY2 - Tools.getScreenPixels(0);
				if(Tools.isLowDensity()){
					finalY -= Tools.getScreenPixels(10);
				}
				break;
				
			case 10:
				finalY = initY2 - Tools.getScreenPixels(25);
				if(Tools.isLowDensity()){
					finalY -= Tools.getScreenPixels(10);
				}
				break;		
		}
		
		return finalY;
	}
	
	/**
	 * Run on User's release
	 * Propagates to the overloaded method
	 */
	protected void dragStopped(InputEvent event, float x, float y, boolean doubleClick){
		// A release with no drag movement is forwarded with zero deltas.
		dragStopped(event, x, y, 0, 0, doubleClick);
	}
}
