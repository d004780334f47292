package com.lordalin.ginrummy.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.ginrummy.enums.ConnectionType;
import com.lordalin.ginrummy.enums.LoginMode;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.model.Card;
import com.lordalin.ginrummy.model.Match;
import com.lordalin.ginrummy.model.User;
import com.lordalin.ginrummy.model.WebData;
import com.lordalin.ginrummy.screens.modals.LoadingModal;
import com.lordalin.ginrummy.screens.modals.NotificationsBar;
import com.lordalin.ginrummy.screens.modals.WaitingModal;
import com.lordalin.ginrummy.services.JedisService;
import com.lordalin.ginrummy.ui.RectActor;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.JSONUtils;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.SoundsPlayer;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;
import java.util.Queue;

/**
 *
 * Main game screen.
 *
 */
public class GameplayScreen extends BaseScreen implements InputProcessor {

	
	/** Common width in pixels of all cards */
	private static float CARDS_WIDTH;
	/** Label style used for the timer labels */
	private Label.LabelStyle mLblStyle;
	/** The timer bars shown over the user's frame */
	private RectActor mTimerBarUser, mTimerBarUserTransparent;
	/** Label that displays the seconds left for moving by the user/opponent */
	private Label mLabelTimerUser, mLabelTimerOpponent;
	/** The timer bars shown over the opponent's frame */
	private RectActor mTimerBarOpponent, mTimerBarOpponentTransparent;

	/** Custom class containing all the info related to the current match */
	private Match mMatch;

	/** Frame images of the user and the opponent */
	private Image mUserFrameImage, mOpponentFrameImage;
	/** Table where you discard cards to throw them away */
	private Rectangle mTableRect;
	/** Table where to get the discarded cards to pick them */
	private Rectangle mHoleTableRect;
	/** Rectangle where the user "palm cuts" to end a match */
	private Rectangle mCutRect;
	/** Group that will contain ONLY the cards that the user has */
	private Group GROUP_CARDS;
	


	/** The time of the user was disconnected in order to see how fast the reconnection was made */
	private double mDisconnectedTime;
	/** The remaining turn seconds left of the current user turn */
	private int mRemainingTime;
	/** The number of automatic movements of the user */
	private int mAutomaticMoves;
	


	/** When it's true is playing colado*/
	private boolean mDoingColado;

	

	/** Tells the app to show to waiting alert when the cards request has been made */
	private boolean mWaitingCards;
	/** Tells when user has to wait for the opponent to finish cutting */
	private boolean mCutProcessing;
	/** Tells if the discarding was requested */
	private boolean mDiscarding;
	/** Flag that indicates an automatic move is being done */
	private boolean mDoingAutomaticMove;

	/** The image that was picked from the deck*/
	private Image mPickedCardImage;
	/** Flag that handles when the user is flipping the card*/
	private boolean mFlippingDiscard;
    /** Loading pop-up */
    private LoadingModal mLoadingModal;
    /** Bar that warns about some event during the game */
    private NotificationsBar mNotificationsBar;
    /** Waiting pop-up for when the opponent disconnects */
    private WaitingModal mDisconnectedOppModal;
    /** Queue for handling messages going to the server. */
    public Queue<WebData> mSendMessagesQueue;
    /** Indicates if the user and opponent are friends */
    private boolean mAreFriends;

    /** Back texture */
    private TextureAtlas.AtlasRegion mDorsoRegion;

    /** Starting X coordinate of the dragging action */
    private float xStart;
    /** Starting Y coordinate of the dragging action */
    private float yStart;
    /** Original coordinates where the picture is placed */
    private float xOrigin, yOrigin;
	

    /** Handles dragging for placing cards or discard cards on the table */
    private DragListener mDragCardListener;
    /** Event that handles the discarding when user does a double tap to discard a card */
    private ClickListener mDoubleClick;
    /** Event that handles the clicking on the discarded card to pick it */
    private ClickListener mClickDiscardCardListener;


	/**
	 * Method for creating the timer bar 
	 */
	private void createUserTimeBars() {
		mTimerBarUserTransparent = new RectActor(Tools.getScreenPixels(180), Tools.getScreenPixels(36));
		mTimerBarUserTransparent.setPosition(mUserFrameImage.getX() + Tools.getScreenPixels(2), mUserFrameImage.getY() + Tools.getScreenPixels(1));
		mTimerBarUserTransparent.setColor(new Color(1, 1, 1, .5f));

		mTimerBarUser = new RectActor(mTimerBarUserTransparent.getWidth(), mTimerBarUserTransparent.getHeight());
		mTimerBarUser.setPosition(mTimerBarUserTransparent.getX(), mTimerBarUserTransparent.getY());

		mLabelTimerUser = new Label("", mLblStyle);
		mLabelTimerUser.setFontScale(.75f);
		mLabelTimerUser.setTouchable(Touchable.disabled);
		mLabelTimerUser.setWrap(true);
		mLabelTimerUser.setAlignment(Align.center);
		// The label uses the bar's initial width, so its size does not follow the bar's current
		// width.
		mLabelTimerUser.setBounds(mTimerBarUser.getX() + Tools.getScreenPixels(7), mTimerBarUser.getY() + Tools.getScreenPixels(7), mTimerBarUser.getInitialWidth() , mTimerBarUser.getHeight());

		// Add order is draw order: the translucent bar first, the solid bar over it, then the
		// label on top.
		mStage.addActor(mTimerBarUserTransparent);
		mStage.addActor(mTimerBarUser);
		mStage.addActor(mLabelTimerUser);
				
		mTimerBarUserTransparent.setTouchable(Touchable.disabled);
		mTimerBarUser.setTouchable(Touchable.disabled);
		mLabelTimerUser.setTouchable(Touchable.disabled);
	}

	/**
	 * Method for creating the opponent's timer bars
	 */
	private void createOpponentTimeBars() {
		mTimerBarOpponentTransparent = new RectActor(Tools.getScreenPixels(145), Tools.getScreenPixels(25));
		mTimerBarOpponentTransparent.setPosition(mOpponentFrameImage.getX() + Tools.getScreenPixels(1), mOpponentFrameImage.getY() + Tools.getScreenPixels(2));
		mTimerBarOpponentTransparent.setColor(new Color(1, 1, 1, .5f));

		mTimerBarOpponent = new RectActor(mTimerBarOpponentTransparent.getWidth(), mTimerBarOpponentTransparent.getHeight());
		mTimerBarOpponent.setPosition(mTimerBarOpponentTransparent.getX(), mTimerBarOpponentTransparent.getY());

		mLabelTimerOpponent = new Label("", mLblStyle);
		mLabelTimerOpponent.setFontScale(.55f);
		mLabelTimerOpponent.setTouchable(Touchable.disabled);
		mLabelTimerOpponent.setWrap(true);
		mLabelTimerOpponent.setAlignment(Align.center);
		mLabelTimerOpponent.setBounds(mTimerBarOpponent.getX() + Tools.getScreenPixels(3), mTimerBarOpponent.getY() + Tools.getScreenPixels(3), mTimerBarOpponent.getInitialWidth() , mTimerBarOpponent.getHeight());

		mStage.addActor(mTimerBarOpponentTransparent);
		mStage.addActor(mTimerBarOpponent);
		mStage.addActor(mLabelTimerOpponent);
		
		mTimerBarOpponentTransparent.setTouchable(Touchable.disabled);
		mLabelTimerOpponent.setTouchable(Touchable.disabled);
		mTimerBarOpponent.setTouchable(Touchable.disabled);
	}


	
	

	/**
	 * Method for checking whether the user and the opponent are friends
	 */
	private void checkIfUsersAreFriends() {
		// mAreFriends is only ever set to true here. Both lookups below are asynchronous and can
		// each set it independently, after this method returns.
		if(LoginMode.GUEST.equals(Tools.getLoginMode())) {
			// Guest users are treated as friends
			mAreFriends = true;
		} else {
			if(Tools.isBluetooth(mMatch.mode)) {
				// Bluetooth opponents are treated as friends
                mAreFriends = true;
			} else {
                Callback<String> callback = new Callback<String>() {
                    @Override
                    public void onCallback(String pCallbackValue) {
                        // A non-empty rank means the opponent is a member of the user's friends
                        // set.
                        if (Tools.isValidString(pCallbackValue)) {
                            // They are friends
                            mAreFriends = true;
                            LogUtil.i("ˆˆˆ Are friends: " + mAreFriends);
                        }
                    }
                };
                // Check the user's friend list
                JedisService.zrank("friends_" + mMatch.user.profile.emailId, mMatch.opponent.profile.emailId, callback);

                if(mMatch.user.profile.hasFacebook()) {
                    Callback<Object> finalCallback = new Callback<Object>() {
                        @Override
                        public void onCallback(Object pCallbackValue) {
                            if(pCallbackValue != null) {
                                ArrayList<User> allFbFriends = (ArrayList) pCallbackValue;
                                for (User user : allFbFriends) {
                                    // Friends are matched by emailId only.
                                    if (mMatch.opponent.profile.emailId.equals(user.profile.emailId)) {
                                        // They are friends
                                        mAreFriends = true;
                                        break;
                                    }
                                }
                            }
                        }
                    };
                    // If user has Facebook, get all its friends
                    Tools.getFacebookFriends(finalCallback);
                }
			}
		}
	}


	/**
	 * Method for handling the remaining time per move during a match
	 */
	protected void processTimer() {

		// The timer ticks only in multiplayer matches or during colado. Colado also keeps it
		// running after the match has ended or while a cut is being processed.
		if(!mMatch.isMatchOver() && !mMatch.userAbandoned && !mWaitingCards && (!mMatch.ended || mDoingColado) && !mDisconnectedOppModal.isShowing()
				&& (Tools.isMultiplayer(mMatch.mode) || mDoingColado) && (!mCutProcessing || mDoingColado)) {
			// The match is not over and the user is not waiting on opponent moves

			if(Tools.isDesktop()) {}

			Label labelTimer;
			if(mMatch.isUserTurn()) {
				labelTimer = mLabelTimerUser;
			} else {
				labelTimer = mLabelTimerOpponent;
			}

			if(mRemainingTime > 0) {
				labelTimer.setText(String.valueOf(mRemainingTime));

				// Beep on the last five seconds, only on the user's own turn and never during
				// colado.
				if(mRemainingTime == 5 || mRemainingTime == 1 || mRemainingTime == 2  || mRemainingTime == 3 || mRemainingTime == 4) {
					// The match is not over yet...
					if(mMatch.isUserTurn()) {
						if(!mDoingColado) {
							// Show warning to the user
							SoundsPlayer.getInstance().playSound("beep");
						}
					}
				}
			} else {
				// Zero is shown once; the negative values that follow are never displayed.
				if(mRemainingTime == 0) {
					// Set once to 0 and don't set again
					labelTimer.setText(String.valueOf(mRemainingTime));
				}
				timeOver();
			}

			// The count keeps going down after reaching zero, and timeOver() runs on every later
			// tick. Negative values therefore count the seconds past the deadline, and timeOver()
			// relies on that.
			mRemainingTime--;
		}
	}

	/**
	 * Proceeds to update the shown timer of either the user or the opponent
	 */
	private void updateTimers() {
		Label labelTimer = mMatch.isUserTurn() ? mLabelTimerUser : mLabelTimerOpponent;
		labelTimer.setText(String.valueOf(mRemainingTime));
	}

	/**
	 * Method in charge of checking if there was a time out when playing or the opponent abandoned or had no conection
	 */
	private void timeOver() {
		if(mDoingColado) {
			// Colado time ran out, so do the final process automatically
			LogUtil.i("--------- COLADO TIME IS OVER ---------");
			LogUtil.i("DISCARDED CARDS OPPPPPP: " + mMatch.opponent.discardedCards);
			SoundsPlayer.getInstance().stopSound("tic_tac");
			// The colado deadline ends the cut automatically. The flag is cleared afterwards, so
			// the next tick no longer takes this branch.
			doFinalProcessCut(0);
			mDoingColado = false;
		} else {
			LogUtil.i("TIME OVER!!!");
			boolean hasConnection = Tools.hasInternetConnection();
			// Check if it is was my turn and run out of time
			LogUtil.i("Time is over: " + mRemainingTime);
			// Exactly zero is seen only once per turn, so at most one automatic move is triggered
			// per expired turn.
			if(mRemainingTime == 0 && hasConnection && mMatch.isUserTurn()) {
				// The time is over...
				LogUtil.i("Turn time is over. Automatic move.");
				doAutomaticMove();
			} else {
				// From -1 to -5 nothing happens. At -6 and -7 neither branch below matches either,
				// so the signal-lost notice first appears at -8.
				if(mRemainingTime < 0 && mRemainingTime > -6) {
					// Ignore the first 5 seconds...
					LogUtil.i("Ignore  timeOver() for the first 5 secs");
				} else {
					// The notice counts down to the forfeit at -20. For example, mRemainingTime -8
					// gives time 12, and -19 gives 1.
					if(mRemainingTime < -7 && mRemainingTime > -20) {
						String message;
						// The time of disconnection...
						int time = Math.abs(-20 - mRemainingTime);
						// If the user has no connection or was disconnected for more than 10, the signal loss is on the user's side
						if(!hasConnection || mDisconnectedTime > 10) {
							// No connection
							message = Tools.getString("user_signal_lost", time);
						} else {
							// The opponent is likely to be the one with the problems
							message = Tools.getString("opponent_signal_lost", mMatch.opponent.profile.getFirstName(), time);
						}
						if(mNotificationsBar.isShowing()) {
							mNotificationsBar.updateText(message);
						} else {
							mNotificationsBar.fixedShow(message);
						}
						
					} 
					// At -20 the match is decided. If the user has no connection or was
					// disconnected for more than 10, the user loses. Otherwise the opponent is
					// marked as having abandoned and ENDED_LOST is queued.
					if(mRemainingTime == -20) {
						mLoadingModal.close();
						if(!hasConnection || mDisconnectedTime > 10) {
							// The user lost the connection, so the user loses
						    LogUtil.i("Disconnected time was >10. YOU LOST!");
							mMatch.opponentAbandoned = false;
							mMatch.userAbandoned = true;
							mMatch.userDisconnected = true;
							showEndOfMatch();
						} else {
							// USER WON
							mMatch.opponentAbandoned = true;
							mMatch.userAbandoned = false;
							WebData json = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.ENDED_LOST.toString());
							mSendMessagesQueue.add(json);
							
							showEndOfMatch();
						}						
					}
				}
			}
		}
	}

	/**
	 * Method for handling the automatic move if the turn time ran out without a move from the user
	 */
	private void doAutomaticMove() {
	    LogUtil.i("doAutomaticMove()");
	    // A queued message means the user already acted in time, so no automatic move is made and
	    // the counter is not incremented.
	    if(!mSendMessagesQueue.isEmpty()) {
	        LogUtil.i("User clicked before automatic move. Ignore " + " doAutomaticMove()");
	    } else {
            LogUtil.i("QUEUE: " + mSendMessagesQueue);

            mAutomaticMoves++;
            LogUtil.i("Automatic moves:" + mAutomaticMoves);
            // The fourth automatic move warns the user. The fifth sends ABANDONED and ends the
            // match instead of moving.
            if(mAutomaticMoves == 4) {
                LogUtil.i("SHOWING WARNING FOR AUTOMATIC MOVE");
                mNotificationsBar.toFront();
                mNotificationsBar.show(Tools.getString("automatic_responses_warning"), false, true);
            }

            if(mAutomaticMoves == 5) {
                // Automatically abandon
                WebData webData = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.ABANDONED.toString());
                mSendMessagesQueue.add(webData);

                mMatch.userAbandoned = true;
                showEndOfMatch();
            } else {
                mDoingAutomaticMove = true;
                LogUtil.i("About to execute automatic...");
                // Eleven cards means a card was already picked this turn, so the automatic move
                // discards the picked card. Otherwise it draws from the deck.
                if(mMatch.user.cards.size() == 11) {
                    // Automatic move must be discard
                    LogUtil.i("User already picked up a card. Discard the picked card.");
                    mMatch.userFirstDiscard = true;
                    doDiscardAction(mMatch.user, mPickedCardImage, true);
                } else {
                    // Automatic move must be pick card
                    pickCardFromDeck(true);
                }
            }
        }
	}

	/**
	 * Init both dragging and clicking listeners
	 */
	private void createListeners() {
		mDragCardListener = new DragListener() {
			// Whether the dragged card currently shows its back
			private boolean mIsDorso;

			@Override
			public void dragStart(InputEvent event, float x, float y, int pointer) {
				if((!mCutProcessing || mDoingColado) && !mDiscarding && !mDisconnectedOppModal.isShowing()) {

				    LogUtil.i("mMatch.isRoundWinner(mMatch.user): " + mMatch.isRoundWinner(mMatch.user));
                    LogUtil.i("mDoingColado: " + mDoingColado);

				    // During colado the round winner cannot drag cards.
				    if(!mDoingColado || !mMatch.isRoundWinner(mMatch.user)) {
                        Actor actor = event.getListenerActor();
                        Image card = (Image) actor;
                        xOrigin = card.getX();
                        yOrigin = card.getY();
                        // Positions are taken from the raw pointer and unprojected into stage
                        // space. The deltas below are then independent of the card's own moving
                        // coordinates.
                        Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
                        mStage.getCamera().unproject(pos);
                        xStart = pos.x;
                        yStart = pos.y;

                        // Bring the dragged card to the front so it draws over its neighbours.
                        card.toFront();

                        super.dragStart(event, x, y, pointer);
                    }
				}
			}
			
			@Override
			public void drag(InputEvent event, float x, float y, int pointer) {
				if((!mCutProcessing || mDoingColado) && !mDiscarding && !mDisconnectedOppModal.isShowing()) {

				    if(!mDoingColado || !mMatch.isRoundWinner(mMatch.user)) {
                        Actor actor = event.getListenerActor();
                        Image imgCard = (Image) actor;

                        Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
                        mStage.getCamera().unproject(pos);

                        float xSub = pos.x - xStart;
                        float ySub = pos.y - yStart;

                        // Reset the start each event so xSub/ySub are per-event deltas rather than
                        // totals since dragStart.
                        xStart = pos.x;
                        yStart = pos.y;

                        Card c = (Card) imgCard.getUserObject();
                        int iCard = mMatch.user.getCardPos(c);
                        // Clamped to index 0. For the first card this is the card itself, and the
                        // comparison below is then false, so no swap happens.
                        int leftPos = (iCard - 1 > 0) ? iCard - 1 : 0;
                        Card leftCard = mMatch.user.cards.get(leftPos);
                        Image imgLeftCard = GROUP_CARDS.findActor(leftCard.toString());
                        if (imgLeftCard != null && imgCard.getX() < imgLeftCard.getX()) {
                            // Cards are not reordered while hovering over the cut area.
                            if (!isOverCutCard(imgCard)) {
                                swapCard(c, leftCard);
                            }
                        }
                        int cardsSize = mMatch.user.cards.size() - 1;
                        // Clamped to the last index. For the last card the right neighbour is
                        // itself, so getRight() cannot exceed itself and no swap happens.
                        int rightPos = (iCard + 1 < cardsSize) ? iCard + 1 : cardsSize;
                        Card rightCard = mMatch.user.cards.get(rightPos);
                        Image imgRightCard = GROUP_CARDS.findActor(rightCard.toString());

                        if (imgRightCard != null && imgCard.getRight() > imgRightCard.getRight()) {
                            if (!isOverCutCard(imgCard)) {
                                swapCard(c, rightCard);
                            }
                        }

                        float rot = getCardRotation(imgCard.getX());
                        actor.addAction(Actions.rotateTo(rot));

                        // Over the cut area the card shows its back. mIsDorso makes the front be
                        // restored only once, when it leaves that area.
                        if (isOverCutCard(imgCard)) {
                            mIsDorso = true;
                            imgCard.setDrawable(new TextureRegionDrawable(mDorsoRegion));
                        } else {
                            if (mIsDorso) {
                                // Card is not over a cut anymore. Restore its front side
                                imgCard.setDrawable(new TextureRegionDrawable(c.region));
                                mIsDorso = false;
                            }
                        }

                        // The move is applied after the swap checks, so neighbour comparisons use
                        // the position from the previous event.
                        imgCard.setPosition(imgCard.getX() + xSub, imgCard.getY() + ySub);
                    }

				}
			}
			
			@Override
			public void dragStop(InputEvent event, float x, float y, int pointer) {
				dragStopped(event, x, y, xOrigin, yOrigin, false);
			}
		};
		
		
		mDoubleClick = new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(!mDisconnectedOppModal.isShowing() && getTapCount() == 2) {
					// Only allow double click if it was user's turn
					if(mMatch.isUserTurn()) {
						// Simulate a drop
						LogUtil.i("DOUBLE CLICK");
						Actor actor = event.getListenerActor();
						Image imgCard = (Image) actor;
						
						// Record the current position as the origin so dragStopped has a place to
						// return the card to, as a real drag would.
						xOrigin = imgCard.getX();
						yOrigin = imgCard.getY();
						dragStopped(event, x, y, true);
					}
				}
			}
		};
		
		
		mClickDiscardCardListener = new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(mMatch.isUserTurn()) {
					// Taps are ignored while the discard card is still flipping.
					if(mFlippingDiscard) {
						LogUtil.i("*** FLIPPING CARD, AVOID CLICK");
					} else {
						Actor actor = event.getListenerActor();
						Image imgCard = (Image) actor;
						
						Card c = (Card) imgCard.getUserObject();
						pickCardFromDiscard(c);
					}
				}				
			}			
		};
		
	}


	/**
	 * Method for changing positions of an item to another in the user's hand
	 * 
	 * @param pCardOne The first card to change position if something was dropped over it
	 * @param pCardTwo The second card to change position if something was dropped over it
	 */
	private void swapCard(Card pCardOne, Card pCardTwo) {
		// Hand order is frozen during colado.
		if(!mDoingColado) {
			try {
				int iCardOne = mMatch.user.getCardPos(pCardOne);
				int iCardTwo = mMatch.user.getCardPos(pCardTwo);

				// Both list slots are exchanged, but only the second card's image is animated to
				// its new slot. The first card is the one being dragged, and its image follows the
				// pointer.
				mMatch.user.cards.set(iCardOne, pCardTwo);
				mMatch.user.cards.set(iCardTwo, pCardOne);
				Image imgCardTwo = (Image) GROUP_CARDS.findActor(pCardTwo.toString());
				setUserCardData(imgCardTwo, iCardOne, 0.3f);


			} catch(Exception e) {
				LogUtil.e(e);
			}
			
		}
	}

	/**
	 * Method for returning the index for user's hand given a position in px
	 * 
	 * @param x The position in X to check
	 * @return iCard The index of the card, or 0 if none matches
	 * 
	 */
	protected int getPosOver(float x) {
		int iCard = 0;
		for(Card card: mMatch.user.cards) {
			Image isThere = (Image) GROUP_CARDS.findActor(card.toString());
			if(isThere.getX() > x && (isThere.getWidth() / 2.f) < x) {
				iCard = mMatch.user.getCardPos(card);
				break;
			}
		}
		return iCard;
	}

    /**
     * Method for getting the angle of the card depending on its actual position
     *
     * @param x The X axis where we want to get the angle
     * @return The new angle value
     */
    private float getCardRotation(float x) {
        float in_min = Tools.getScreenPixels(0);
        float in_max = Tools.getScreenPixels(CARDS_WIDTH * 7f);
        float out_min = 12;
        float out_max = -23;
        if (Tools.isMedDensity()) {
            out_min = 20;
            out_max = -7;

        }
        // Checked after medium density, so if both report true the low-density range wins.
        if (Tools.isLowDensity()) {
            out_min = 25;
            out_max = 10;
        }

        // Linear map of x from [in_min, in_max] to [out_min, out_max]. With the default range, x =
        // in_min gives 12 degrees, x = in_max gives -23, and halfway gives -5.5.
        return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
    }

    /**
     * Get the angle of a card. It is inverse since, the card is upside/down
     *
     * @param x The position in X to get the angle
     * @return The angle calculated for the opponent card
     */
    private float getOppCardRotation(float x) {
        float in_min = Tools.getScreenPixels(0);
        float in_max = Tools.getScreenPixels(CARDS_WIDTH * 7f);
        float out_min = 9;
        float out_max = -22;
        if(Tools.isMedDensity()) {
            out_min = 20;
            out_max = -7;
        }

        if(Tools.isLowDensity()) {
            out_min = 25;
            out_max = 10;
        }

        float angle = (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
        // Mirrors the hand angle for the upside-down opponent cards. For example, an angle of 9
        // gives 166.
        return 175f - angle;
    }

	/**
	 * Method for checking if a discarded card was cast over the cut card
	 * 
	 * @param actor The card to check for intersection
	 * @return TRUE if there was a intersection, FALSE otherwise or while doing colado
	 */
	protected boolean isOverCutCard(Image actor) {
		boolean over = false;
		// Always false during colado, so cards never flip to their back there.
		if(!mDoingColado) {
			Rectangle actorRect = new Rectangle(actor.getX(), actor.getY(), actor.getWidth(), actor.getHeight());
			over = Intersector.overlaps(mCutRect, actorRect);
		}
		return over;
	}

	/**
	 * Method for checking if a discarded card was cast over the table
	 *
	 * @param actor The card to check for intersection
	 * @return TRUE if there was a intersection, FALSE otherwise
	 */
	protected boolean isOverTable(Image actor) {
        Rectangle actorRect = new Rectangle(actor.getX(), actor.getY(), actor.getWidth(), actor.getHeight());
        return Intersector.overlaps(mTableRect, actorRect);
    }

	/**
	 * Method for checking if a discarded card was cast over the hole in the table
	 *
	 * @param actor The card to check for intersection
	 * @return TRUE if there was a intersection, FALSE otherwise
	 */
	protected boolean isOverHoleTable(Image actor) {
        Rectangle actorRect = new Rectangle(actor.getX(), actor.getY(), actor.getWidth(), actor.getHeight());
        return Intersector.overlaps(mHoleTableRect, actorRect);
    }


}
