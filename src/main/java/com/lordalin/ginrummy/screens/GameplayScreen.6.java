package com.lordalin.ginrummy.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.ginrummy.enums.ChinchonAction;
import com.lordalin.ginrummy.enums.ConnectionType;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.model.CPU;
import com.lordalin.ginrummy.model.Card;
import com.lordalin.ginrummy.model.Chat;
import com.lordalin.ginrummy.model.Deck;
import com.lordalin.ginrummy.model.GameState;
import com.lordalin.ginrummy.model.Match;
import com.lordalin.ginrummy.model.User;
import com.lordalin.ginrummy.model.WebData;
import com.lordalin.ginrummy.screens.modals.GenericModal;
import com.lordalin.ginrummy.screens.modals.IngameModal;
import com.lordalin.ginrummy.screens.modals.NotificationsBar;
import com.lordalin.ginrummy.screens.modals.UserInfoMapModal;
import com.lordalin.ginrummy.screens.modals.UserInfoModal;
import com.lordalin.ginrummy.ui.FlipActor;
import com.lordalin.ginrummy.utils.Cache;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.Configuration;
import com.lordalin.ginrummy.utils.JSONUtils;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.RankingUtils;
import com.lordalin.ginrummy.utils.SoundsPlayer;
import com.lordalin.ginrummy.utils.Tools;
import java.util.Queue;

/**
 * Screen for one match: the user's and the opponent's picks, discards and cuts, plus the
 * end-of-match, save and exit dialogs.
 */
public class GameplayScreen extends BaseScreen implements InputProcessor {
    private Image mDiscardCardImage;
    private Card mDiscardCard;
    public Queue<WebData> mSendMessagesQueue;
    private Match mMatch;
    private Group GROUP_CARDS;
    private Group GROUP_OPPONENT_CARDS;

    private TextButton mButtonBigGin;
    private ImageButton mDeck;

    private Image mPickedCardImage;

    private Chat mChat;

    private GenericModal mGenericModal;
    private IngameModal mIngameModal;
    private UserInfoModal mUserInfoModal;
    private UserInfoMapModal mUserMapInfoModal;
    private UserInfoModal mOpponentInfoModal;

    private float mDiscardCardPosX;
    private float mDiscardCardPosY;

    private boolean mRematchCancelled = false;

    private TextureAtlas.AtlasRegion mDorsoRegion;

    private Group GROUP_TABLE;

    private ClickListener mClickDiscardCardListener;

    private DragListener mDragCardListener;
    private ClickListener mDoubleClick;


    private boolean mFlippingDiscard;

    private NotificationsBar mNotificationsBar;

    private GameState mGameState;

    private int mRemainingTime;

    private boolean mCutProcessing;



    private void showEndOfMatch() {
        LogUtil.i("showEndOfMatch()");

        final boolean isUserWinner = mMatch.isUserWinner();
        // Fantasies are updated only when the user wins. Rankings are updated for every finished
        // match.
        if (isUserWinner) {
            mMatch.updateFantasies();
        }

        RankingUtils.updateRankings(mMatch);


        SoundsPlayer.getInstance().pauseGameplayMusic();

        mIngameModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {

                mIngameModal.close();

                // If the opponent cancelled the rematch, the rematch button only reports that and
                // does not start a new match.
                if (mRematchCancelled) {
                    showRematchCancelled();
                } else {
                    stopEffects();

                    SoundsPlayer.getInstance().playGameplayMusicIn();

                    newMatch();
                }
            }
        };
        mIngameModal.negativeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {

                // Only non-Bluetooth multiplayer tells the opponent the rematch is off.
                if (Tools.isMultiplayer(mMatch.mode) && !Tools.isBluetooth(mMatch.mode)) {
                    WebData json = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.REMATCH_CANCELLED.toString());
                    sendMessage(json);
                }

                closeScreen();
            }
        };
        IngameModal.Type type;
        if (isUserWinner) {
            type = IngameModal.Type.WINNER;
        } else {
            type = IngameModal.Type.LOSER;
        }

        LogUtil.i("showEndOfMatch - modal");
        // "continue" stays the label for every mode not matched below.
        String negButton = Tools.getString("continue");

        if (Tools.isExhibition(mMatch.mode) || Tools.isBluetooth(mMatch.mode)) {
            negButton = Tools.getString("exit");
        } else if (Tools.isRedis(mMatch.mode)) {
            negButton = Tools.getString("lobby");
        } else if (Tools.isSingleplayer(mMatch.mode)) {
            negButton = Tools.getString("map");
        }

        mIngameModal.show(mMatch, type, Tools.getString("rematch").toUpperCase(), negButton.toUpperCase());
        mIngameModal.toFront();
    }


    public void showSaveGameDialog() {
        mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                // Saving is allowed only on the user's turn. Otherwise the modal closes and the
                // user is told why.
                if (mMatch.isUserTurn()) {
                    doSaveGame();

                    closeScreen();
                } else {
                    mGenericModal.close();

                    mNotificationsBar.show(Tools.getString("save_match_forbidden"), 3, false, true);
                }
            }
        };
        mGenericModal.negativeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                //Clear saved game
                Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
                // Exiting without saving removes any saved game and counts as an abandon in the
                // rankings.
                prefs.remove("prefs_saved_game");
                prefs.flush();

                mMatch.userAbandoned = true;
                RankingUtils.updateRankings(mMatch);
                closeScreen();
            }
        };
        mGenericModal.closeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                mGenericModal.close();
                // The close callback clears itself, so it does not fire on later uses of the
                // shared modal.
                mGenericModal.closeCallback = null;
            }
        };
        mGenericModal.show(Tools.getString("modal_abandon_match_title"), Tools.getString("modal_abandon_match_body_4"),
                Tools.getString("save"), Tools.getString("exit"));
    }

    protected void showExitDialog() {
        // Exit requests are ignored while a cut is being processed.
        if (!mCutProcessing) {
            // Single player outside HTML5 offers to save instead of abandoning.
            if (Tools.isSingleplayer(mMatch.mode) && !Tools.isHtml5()) {
                showSaveGameDialog();
            } else {
                mGenericModal.positiveCallback = new Callback<Object>() {
                    @Override
                    public void onCallback(Object pCallbackValue) {
                        mMatch.userAbandoned = true;

                        RankingUtils.updateRankings(mMatch);

                        if (Tools.isMultiplayer(mMatch.mode)) {
                            // Abandoning a multiplayer match sends ENDED_WIN to the opponent.
                            WebData json = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.ENDED_WIN.toString());
                            sendMessage(json);
                        }

                        closeScreen();
                    }
                };
                mGenericModal.enableClose();
                mGenericModal.negativeCallback = new Callback<Object>() {
                    @Override
                    public void onCallback(Object pCallbackValue) {
                        mGenericModal.close();
                    }
                };

                // Modes not listed in the switch show the dialog with an empty body.
                String body = "";



                switch (mMatch.mode) {
                    case MULTIPLAYER:
                    case SINGLEPLAYER:
                        body = Tools.getString("modal_abandon_match_body_1");
                        break;
                    case EXHIBITION:
                        body = Tools.getString("modal_abandon_match_body_2");
                        break;
                    default:
                        break;
                }

                mGenericModal.show(Tools.getString("modal_abandon_match_title"), body,
                        Tools.getString("ok"), Tools.getString("cancel"));
                mGenericModal.toFront();
            }
        }

    }

    private void createDiscardedCard() {

        // Only one discard image exists at a time. The old actor is removed before it is replaced.
        if (mDiscardCardImage != null) {
            mDiscardCardImage.remove();
        }

        // The discard starts face down. flipDiscardCard swaps in the face region.
        mDiscardCardImage = new Image(new TextureRegion(mDorsoRegion));
        mDiscardCardImage.setName("discard_card");

        mDiscardCardImage.setPosition(mDiscardCardPosX, mDiscardCardPosY);
        mDiscardCardImage.setUserObject(mDiscardCard);

        mDiscardCardImage.setScale(.80f);

        mDiscardCardImage.setVisible(true);

        mDiscardCardImage.addListener(mClickDiscardCardListener);
        GROUP_TABLE.addActor(mDiscardCardImage);
    }



    private void flipDiscardCard() {
        // Only one flip may run at a time. The flag is cleared only in the end callback, so a flip
        // that never finishes blocks every later flip.
        if (!mFlippingDiscard) {

            mFlippingDiscard = true;
            // The static image stays hidden during the animation. It is shown again with the face
            // region once the flip ends.
            mDiscardCardImage.setVisible(false);

            float scale = 0.536f;
            final FlipActor flip = new FlipActor(mDiscardCard);
            Callback<Object> endCallback = new Callback<Object>() {
                @Override
                public void onCallback(Object pCallbackValue) {
                    mDiscardCardImage.setDrawable(new TextureRegionDrawable(new TextureRegion(mDiscardCard.region)));
                    mDiscardCardImage.setVisible(true);

                    flip.remove();

                    SoundsPlayer.getInstance().playSound("card_clubs");

                    mFlippingDiscard = false;
                }
            };
            flip.setCallback(endCallback);
            flip.setPosition(GROUP_TABLE.getX() + mDiscardCardImage.getX() + mDiscardCardImage.getWidth() / 2 - Tools.getScreenPixels(26f),
                    GROUP_TABLE.getY() + mDiscardCardImage.getY() + mDiscardCardImage.getHeight() / 2 - Tools.getScreenPixels(40f));

            flip.setScale(scale);
            flip.start();
            mStage.addActor(flip);
            // The flip sits just above the table group. The modals are then raised so the flip
            // never draws over an open dialog.
            flip.setZIndex(GROUP_TABLE.getZIndex() + 1);


            mGenericModal.toFront();
            mUserInfoModal.toFront();
            mOpponentInfoModal.toFront();
            mUserMapInfoModal.toFront();
        } else {
            LogUtil.i("WARNING!!! Trying to flip a card while another one is flipping!  " +
                    "Discarded card trying to flip is: " + mDiscardCard);
        }
    }


    protected void pickCardFromDeck(boolean automatic) {
        LogUtil.i("pickCardFromDeck()");

        // In multiplayer, nothing happens without an internet connection.
        if (!Tools.isMultiplayer(mMatch.mode) || Tools.hasInternetConnection()) {
            // Eleven cards means the user already picked this turn and must discard first. An
            // automatic pick fails without a notification.
            if (mMatch.user.cards.size() == 11) {
                if (!automatic) {
                    mNotificationsBar.show(Tools.getString("discard_first"), 2, false, true);
                }
            } else {
                mMatch.user.onlyDiscardedCards = false;

                Card randomCard;

                // A card held in Cache.deckCard is used before any random draw from the deck.
                if (Cache.deckCard != null) {
                    randomCard = Cache.deckCard;
                } else {
                    randomCard = Deck.getInstance().getRandomCard();
                }

                LogUtil.i("PICKED CARD IS: " + randomCard);

                // Drawing from the deck buries the visible discard, so that card moves into the
                // discarded pile.
                if (mDiscardCardImage != null) {
                    Card currentDiscarded = (Card) mDiscardCardImage.getUserObject();
                    Deck.getInstance().discardedCards.add(currentDiscarded);
                    LogUtil.i("Added " + currentDiscarded + " TO DISCARDED CARDS");
                }

                if (Tools.isMultiplayer(mMatch.mode)) {
                    WebData webData = JSONUtils.getObject(MessageType.GAME, ChinchonAction.PICK_FROM_DECK.toString());
                    // The opponent receives the drawn card as its suit and rank joined by an
                    // underscore.
                    webData.data = randomCard.getSuit() + "_" + randomCard.getRank();

                    mSendMessagesQueue.add(webData);
                }

                pickCard(randomCard, true, automatic);
            }
        }
    }

    protected void pickCardFromDiscard(Card pCard) {
        LogUtil.i("pickCardFromDiscard()");

        if (mMatch.user.cards.size() == 11) {
            mNotificationsBar.show(Tools.getString("discard_first"), 2, false, true);
        } else {
            // The taken card goes to the hand, so it is not added to discardedCards.
            mDiscardCardImage.setVisible(false);

            if (Tools.isMultiplayer(mMatch.mode)) {
                WebData webData = JSONUtils.getObject(MessageType.GAME, ChinchonAction.PICK_FROM_DISCARD.toString());
                mSendMessagesQueue.add(webData);
            }

            mMatch.user.onlyDeckCards = false;

            pickCard(pCard, false);
        }

    }

    protected void pickCard(final Card pCard, boolean fromDeck) {
        pickCard(pCard, fromDeck, false);
    }

    /**
     * Adds the card to the user's hand. For a human user it also animates the card from the deck
     * or the discard spot into the hand.
     */
    protected void pickCard(final Card pCard, boolean fromDeck, final boolean automatic) {
        if (mChat.isShowing()) {
            mChat.hide();
        }

        // Only a manual pick resets the turn timer to 20. An automatic pick leaves the remaining
        // time as it is.
        if (!automatic) {
            mRemainingTime = 20;

            updateTimers();
        }

        mMatch.user.cards.add(pCard);

        Deck.getInstance().logCards(mMatch);


        if (mMatch.user.isHuman()) {
            mPickedCardImage = new Image(new TextureRegion(pCard.region));
            mPickedCardImage.setName(pCard.toString());
            mPickedCardImage.setScale(0.67f);

            // A deck card travels showing its back and only shows its face when it lands.
            if (fromDeck) {
                mPickedCardImage.setDrawable(new TextureRegionDrawable(mDorsoRegion));
                mPickedCardImage.setPosition(GROUP_TABLE.getX() + mDeck.getX(),
                        GROUP_TABLE.getY() + mDeck.getY());
            } else {
                mPickedCardImage.setPosition(GROUP_TABLE.getX() + mDiscardCardPosX,
                        GROUP_TABLE.getY() + mDiscardCardPosY);
            }


            float initX = setXData(10);
            float finalY = setYData(10);

            mPickedCardImage.setRotation(0);

            Action moveTo = Actions.moveTo(initX, finalY, .3f);

            // The card cannot be dragged or double-clicked while it moves into the hand. Touch
            // comes back when the move ends.
            mPickedCardImage.setTouchable(Touchable.disabled);

            Action end = Actions.run(new Runnable() {
                @Override
                public void run() {
                    mPickedCardImage.setTouchable(Touchable.enabled);
                    mPickedCardImage.setDrawable(new TextureRegionDrawable(new TextureRegion(pCard.region)));

                    mMatch.user.updateCardsStatus(mMatch);

                    // After an automatic pick, the same card is discarded one second later, and
                    // that counts as the user's first discard.
                    if (automatic) {
                        Timer.schedule(new Timer.Task() {
                            @Override
                            public void run() {
                                mMatch.userFirstDiscard = true;
                                doDiscardAction(mMatch.user, mPickedCardImage, true);
                            }
                        }, 1f);
                    }

                    // Big gin is checked only after the hand status has been recomputed with the
                    // new card.
                    checkBigGin();
                }
            });

            mPickedCardImage.addAction(Actions.sequence(
                    Actions.parallel(
                            Actions.scaleTo(1, 1, .3f),
                            Actions.rotateTo(getCardRotation(initX), .3f),
                            moveTo
                    ),
                    end
            ));


            mPickedCardImage.addListener(mDragCardListener);
            mPickedCardImage.addListener(mDoubleClick);

            mPickedCardImage.setUserObject(pCard);

            GROUP_CARDS.addActor(mPickedCardImage);

            logCardsAfterPlay();
        }

    }


    protected void checkBigGin() {
        boolean hasBigGin = mMatch.user.hasBigGin();

        // The button is only ever shown here, never hidden.
        if (hasBigGin) {
            mButtonBigGin.setVisible(true);
        }
    }



    /**
     * Returns true only when the user may cut by discarding discardedCard. Each failed rule shows
     * its own notification and leaves the result false.
     */
    private boolean checkCut(User user, Card discardedCard) {
        boolean valid = false;

        if (mMatch.isUserTurn()) {
            // Ten cards means the user has not picked this turn yet.
            if (user.cards.size() == 10) {
                mNotificationsBar.show(Tools.getString("cut_error_1", 10), 3, false, true);
            } else if (mButtonBigGin.isVisible()) {
                mNotificationsBar.show(Tools.getString("cut_error_5"), 3, false, true);
            } else {
                // A cut needs the opponent's first discard and either the user's first discard or
                // a restored game state, so a resumed match is not blocked by the first-discard
                // flag.
                if (mMatch.opponentFirstDiscard && (mMatch.userFirstDiscard || mGameState != null)) {

                    if (mMatch.countArmedGames(user) <= 1) {
                        mNotificationsBar.show(Tools.getString("cut_error_4"), 3, false, true);
                    } else {

                        if (Configuration.testMode) {
                        }

                        // Deadwood is measured without the card being discarded
                        user.cards.remove(discardedCard);

                        user.updateCardsStatus(mMatch);

                        int userDeadwood = user.getDeadwood();

                        LogUtil.i("DEADWOOD   ::::  " + userDeadwood);

                        // The card goes back and the status is recomputed, so a refused cut leaves
                        // the hand as it was before the deadwood check.
                        user.cards.add(discardedCard);
                        user.updateCardsStatus(mMatch);

                        // The limit is inclusive, so deadwood equal to getMinCut() still allows
                        // the cut.
                        if (userDeadwood <= mMatch.getMinCut()) {
                            //CUT!
                            valid = true;
                        } else {
                            int min = mMatch.getMinCut();

                            mNotificationsBar.show(Tools.getString("cut_error_2", min), 3, false, true);
                        }
                    }

                } else {
                    mNotificationsBar.show(Tools.getString("cut_error_3"), false, true);
                }
            }
        }
        return valid;
    }

    protected void playOpponent() {
        if (!Tools.isMultiplayer(mMatch.mode)) {
            LogUtil.i("playOpponent()");

            // The CPU waits two seconds before acting.
            long delay = 2;

            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    CPU opponent = (CPU) mMatch.opponent;

                    // The CPU decides from the card currently on the discard spot.
                    mMatch.discardCard = (Card) mDiscardCardImage.getUserObject();

                    LogUtil.i("CPU: picking card...");
                    ChinchonAction action = opponent.pickCard(mMatch);

                    doPlayOpponent(action, null, null);
                }
            }, delay);
        }
    }

    protected void doPlayOpponent(ChinchonAction pAction, Card pPickedCard, Card pDiscardedCard) {
        LogUtil.i("doPlayOpponent()");

        mMatch.discardCard = (Card) mDiscardCardImage.getUserObject();

        LogUtil.i("Action is: " + pAction);

        switch (pAction) {
            case PICK_FROM_DECK:
                mRemainingTime = 20;
                updateTimers();

                Deck.getInstance().initDeck();

                // In multiplayer, the opponent's drawn card is passed in and removed from the
                // deck. Against the CPU, it is drawn at random here.
                if (Tools.isMultiplayer(mMatch.mode)) {
                    Deck.getInstance().cards.remove(pPickedCard);
                } else {
                    pPickedCard = Deck.getInstance().getRandomCard();
                }

                // Picking from the deck sends the current discard to the discarded pile
                Deck.getInstance().discardedCards.add(mMatch.discardCard);
                LogUtil.i("Added " + mMatch.discardCard + " TO DISCARDED CARDS");

                break;
            case PICK_FROM_DISCARD:
                mRemainingTime = 20;
                updateTimers();


                pPickedCard = mMatch.discardCard;
                mDiscardCardImage.setVisible(false);
                break;
            // Cut, discard, colado and big gin return early and skip the pick animation below.
            case END_ROUND:
                doOpponentCutGame(pDiscardedCard);

                return;
            case DISCARD:
                doOpponentDiscard(pDiscardedCard);

                return;
            case COLADO:
                doOpponentColado(pDiscardedCard);

                return;
            case BIG_GIN:

                doOpponentCutGame(null);
                return;
            default:
                break;
        }

        LogUtil.i("Picked card is: " + pPickedCard);
        mMatch.opponent.cards.add(pPickedCard);
        mMatch.opponent.updateCardsStatus(mMatch);

        final Image imageCard = new Image(new TextureRegion(pPickedCard.region));
        Card actualDiscarded = (Card) mDiscardCardImage.getUserObject();

        // The animation starts face up at the discard spot when the picked card is the shown
        // discard. Otherwise it starts face down at the deck.
        if (actualDiscarded.equals(pPickedCard)) {
            imageCard.setPosition(GROUP_TABLE.getX() + mDiscardCardPosX, GROUP_TABLE.getY() + mDiscardCardPosY);
        } else {
            imageCard.setDrawable(new TextureRegionDrawable(new TextureRegion(mDorsoRegion)));
            imageCard.setPosition(GROUP_TABLE.getX() + mDeck.getX(), GROUP_TABLE.getY() + mDeck.getY());
        }

        imageCard.setName(pPickedCard.toString());
        imageCard.setScale(0.67f);

        float x = setXOpponentData(10);
        float y = setYOpponentData(10);

        Action move = Actions.moveTo(x, y, 0.3f);
        Action parallel = Actions.parallel(move, Actions.scaleTo(1, 1, .3f), Actions.rotateTo(getOppCardRotation(x), .3f));

        imageCard.setUserObject(pPickedCard);

        Action finalAction = Actions.run(new Runnable() {
            @Override
            public void run() {
                // The opponent's card turns face down once it reaches the hand.
                imageCard.setDrawable(new TextureRegionDrawable(new TextureRegion(mDorsoRegion)));
            }
        });

        // Only CPU matches chain the CPU end action after the 1.5 second pause.
        if (Tools.isMultiplayer(mMatch.mode)) {
            imageCard.addAction(Actions.sequence(parallel, finalAction, Actions.delay(1.5f)));
        } else {
            Action end = getCPUEndAction();

            imageCard.addAction(Actions.sequence(parallel, finalAction, Actions.delay(1.5f), end));
        }


        GROUP_OPPONENT_CARDS.addActor(imageCard);

        logCardsAfterPlay();
    }

    private void logCardsAfterPlay() {
    }

}
