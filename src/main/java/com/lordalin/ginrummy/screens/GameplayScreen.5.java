package com.lordalin.ginrummy.screens;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.ginrummy.enums.CardSuit;
import com.lordalin.ginrummy.enums.ChinchonAction;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.model.Card;
import com.lordalin.ginrummy.model.Match;
import com.lordalin.ginrummy.model.User;
import com.lordalin.ginrummy.model.WebData;
import com.lordalin.ginrummy.screens.modals.GenericModal;
import com.lordalin.ginrummy.screens.modals.IngameModal;
import com.lordalin.ginrummy.screens.modals.NotificationsBar;
import com.lordalin.ginrummy.screens.modals.UserInfoMapModal;
import com.lordalin.ginrummy.screens.modals.UserInfoModal;
import com.lordalin.ginrummy.ui.FlipActor;
import com.lordalin.ginrummy.ui.RectActor;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.JSONUtils;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.SoundsPlayer;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;
import java.util.Queue;

public class GameplayScreen extends BaseScreen implements InputProcessor {

    private Match mMatch;

    // Indicates if the discarding card is processing
    private boolean mDiscarding;
    // Indicates if we are processing the cut cards
    private boolean mCutProcessing;

    // The discard card image
    private Image mDiscardCardImage;
    // The discard card
    private Card mDiscardCard;

    // The modals
    private IngameModal mIngameModal;
    private GenericModal mGenericModal;
    // Indicates if match with ads
    private boolean mWithAds;

    // Indicates if the flip sound has already been played
    private boolean flipping;

    // The ad banner actor
    private RectActor mAdActor;

    // Groups and actors
    private Group GROUP_TABLE;
    private Group GROUP_CARDS;
    private Group GROUP_OPPONENT_CARDS;

    // Labels
    private Label mUserPointsLabel;
    private Label mOpponentPointsLabel;

    private static float CARDS_HEIGHT;

    private float mDiscardCardPosX;
    private float mDiscardCardPosY;

    public Queue<WebData> mSendMessagesQueue;

    // The Gin buttons
    private TextButton mButtonBigGin;

    private TextureAtlas.AtlasRegion mDorsoRegion;

    private ArrayList<Card> mColadoStraightCards;
    private ArrayList<Image> mColadoSetCards;

    // Indicates the remaining time for the current turn
    private int mRemainingTime;

    // Indicates if we are currently doing an automatic move
    private boolean mDoingAutomaticMove;

    /**
     * The game info modal
     */
    private UserInfoModal mOpponentInfoModal;
    private UserInfoMapModal mUserMapInfoModal;
    private UserInfoModal mUserInfoModal;

    // The notifications bar
    private NotificationsBar mNotificationsBar;

    // The Chat group
    private Group GROUP_CHAT;

    private void doFinalProcessCut(float firstDelay) {

        LogUtil.i("doFinalProcessCut()");

        // The winner's and loser's card groups are chosen from userWinner, independently of
        // getRoundWinner below.
        final Group groupCardsWinner = mMatch.userWinner ? GROUP_CARDS : GROUP_OPPONENT_CARDS;
        final Group groupCardsLoser = mMatch.userWinner ? GROUP_OPPONENT_CARDS : GROUP_CARDS;

        final User winner = mMatch.getRoundWinner();
        final User loser = mMatch.getRoundLoser();

        // Restore the loser's cards color
        alphaCards(loser, groupCardsLoser, false, .25f);

        // Adjust the message
        String s = mMatch.userWinner ? Tools.getString("no_game_user") : Tools.getString("no_game_opponent", mMatch.opponent.profile.getFirstName());
        final Label label = (Label) mStage.getRoot().findActor("table_message_text");
        label.setText(s);

        final Group messageGroup = (Group) mStage.getRoot().findActor("group_message");
        // The text is shown only when the winner has no games to lay out on the table.
        if (winner.straights.isEmpty() && winner.sets.isEmpty()) {
            messageGroup.addAction(Actions.fadeIn(.3f));
        }

        // Move the winner's cards away
        final Group group = groupCardsWinner;
        Action actionMoveCardsAway = Actions.run(new Runnable() {
            @Override
            public void run() {
                messageGroup.addAction(Actions.fadeOut(.3f));
                for (Card card : winner.cards) {
                    Image image = (Image) group.findActor(card.toString());
                    image.addAction(Actions.moveTo(-image.getWidth() * 2, image.getY(), .3f));
                }

                // Set cards are moved through their stored images, while straight cards are looked
                // up by name in the winner's group.
                for (Image image : mColadoSetCards) {
                    image.addAction(Actions.moveTo(-image.getWidth() * 2, image.getY(), .3f));
                }

                for (Card d : mColadoStraightCards) {
                    Image image = (Image) group.findActor(d.toString());
                    image.addAction(Actions.moveTo(-image.getWidth() * 2, image.getY(), .3f));
                }
            }
        });

        // Show the loser's cards
        final Group group2 = groupCardsLoser;
        Action actionShowOpponentsCards = Actions.run(new Runnable() {
            @Override
            public void run() {
                String s = mMatch.userWinner ? Tools.getString("no_game_opponent", mMatch.opponent.profile.getFirstName()) : Tools.getString("no_game_user");
                label.setText(s);
                if (loser.straights.isEmpty() && loser.sets.isEmpty()) {
                    label.setVisible(true);
                    messageGroup.addAction(Actions.fadeIn(.3f));
                }
                showCards(group2, loser);
            }
        });

        Action actionMoveOppsCardsAway = Actions.run(new Runnable() {
            @Override
            public void run() {
                for (Card card : loser.cards) {
                    Image image = (Image) group2.findActor(card.toString());
                    // Loser cards without an actor in the group are skipped here, while the
                    // winner's cards above are looked up without this check.
                    if (image != null)
                        image.addAction(Actions.moveTo(-image.getWidth() * 2, image.getY(), .3f));
                }
            }
        });

        Action runFour = Actions.run(new Runnable() {
            @Override
            public void run() {
                ScreenManager.getHandler().showAds(mWithAds);
                if (mAdActor != null)
                    mAdActor.setVisible(true);
                // This is cleared before the modal check below, so the cut flag is released even
                // when the early return skips the points update.
                mCutProcessing = false;

                messageGroup.addAction(Actions.fadeOut(.3f));
                // When the in-game modal is already open, neither the points nor the end-of-round
                // or end-of-match flow runs from here.
                if (mIngameModal.isShowing()) {
                    LogUtil.i("Ingame modal already showing. Exit showing cards process.");
                    return;
                }
                // After an abandon, this goes straight to the end of the match and skips the
                // round-versus-match check in updatePoints.
                if (mMatch.opponentAbandoned) {
                    doUpdatePoints();
                    showEndOfMatch();
                }
                // Update points and check if this is the end of the match
                else
                    updatePoints();
            }
        });

        // Each step waits for the previous moves to finish: the winner's cards leave, then a 1s
        // pause, then the loser's cards are shown for 4s, then they leave. The final 0.3s delay
        // matches the 0.3s move duration, so runFour starts only after the last card is off
        // screen.
        mStage.addAction(Actions.sequence(Actions.delay(firstDelay), actionMoveCardsAway, Actions.delay(1), actionShowOpponentsCards, Actions.delay(4), actionMoveOppsCardsAway, Actions.delay(.3f), runFour));
    }

    /**
     * Alpha the specified cards: make them gray or white
     *
     * @param user
     * @param groupCards the group where these cards belong
     * @param toGray
     */
    protected void alphaCards(User user, Group groupCards, boolean toGray, float speed) {
        // Cards in games are tinted to 63% grey, and restoring them tints them back to white.
        Color color = new Color(.63f, .63f, .63f, 1);
        for (ArrayList<Card> set : user.sets) {
            for (Card card : set) {
                Image image = (Image) groupCards.findActor(card.toString());
                if (toGray)
                    image.addAction(Actions.color(color, speed));
                else
                    image.addAction(Actions.color(Color.WHITE, speed));
            }
        }

        for (ArrayList<Card> straight : user.straights) {
            for (Card card : straight) {
                Image image = (Image) groupCards.findActor(card.toString());
                if (toGray)
                    image.addAction(Actions.color(color, speed));
                else
                    image.addAction(Actions.color(Color.WHITE, speed));
            }
        }
    }

    /**
     * Show the cards for the specified user. Represent them all together. For example:
     * Straight-Straight-Set or Straight-Straight-Straight or Set-Set
     *
     * @param groupCards the group where the user's cards are
     * @param user       the winner or loser user
     */
    protected void showCards(Group groupCards, User user) {
        LogUtil.i("Showing cards for user: " + user);
        ArrayList<ArrayList<Card>> games = new ArrayList<ArrayList<Card>>();
        games.addAll(user.straights);
        games.addAll(user.sets);
        int pos = 0;
        // Case one game
        if (games.size() == 1) {
            float beginX = GROUP_TABLE.getX() + Tools.getScreenPixels(55);
            // With one game, it sits roughly at mid-table height, offset by half the 0.67-scaled
            // card height.
            float beginY = GROUP_TABLE.getY() + GROUP_TABLE.getHeight() / 2 - (CARDS_HEIGHT * 0.67f) / 2 + Tools.getScreenPixels(45);

            ArrayList<Card> game = games.get(0);
            for (Card card : game) {
                placeWinnerCard(user, groupCards, card, pos, beginX, beginY);
                pos++;
            }
        }
        // Case two games
        else if (games.size() == 2) {
            float beginX = GROUP_TABLE.getX() + Tools.getScreenPixels(160);
            float beginY = GROUP_TABLE.getY() + GROUP_TABLE.getHeight() - (CARDS_HEIGHT * 0.67f) / 2 - Tools.getScreenPixels(155);
            for (ArrayList<Card> game : games) {
                for (Card card : game) {
                    placeWinnerCard(user, groupCards, card, pos, beginX, beginY);
                    pos++;
                }
                // Each game restarts at slot 0 and moves down one row, spaced at 0.6 of the card
                // height.
                pos = 0;
                beginY -= CARDS_HEIGHT * 0.6f;
            }
        } else if (games.size() == 3) {
            float beginX = GROUP_TABLE.getX() + Tools.getScreenPixels(50);
            float beginY = GROUP_TABLE.getY() + GROUP_TABLE.getHeight() - (CARDS_HEIGHT * 0.67f) / 2 - Tools.getScreenPixels(155);
            int i = 0;
            for (ArrayList<Card> game : games) {
                for (Card card : game) {
                    placeWinnerCard(user, groupCards, card, pos, beginX, beginY);
                    pos++;
                }
                pos = 0;
                // With three games, the second sits to the right of the first on the same row, and
                // the third drops a row and starts left of the table centre.
                if (i == 0) {
                    beginX = beginX + GROUP_TABLE.getWidth() / 2 + Tools.getScreenPixels(0);
                }

                if (i == 1) {
                    beginY -= CARDS_HEIGHT * 0.6f;
                    beginX = GROUP_TABLE.getX() + GROUP_TABLE.getWidth() / 2 - Tools.getScreenPixels(230);
                }
                i++;
            }
        }

        // Show the discarded cards
        int init = (10 - user.discardedCards.size()) / 2;
        LogUtil.i("USER IS USER: " + user.isUser(mMatch));
        if (user.isUser(mMatch)) {
            LogUtil.i("GROUP CARDS: " + groupCards);
            LogUtil.i("USER DISCARDED CARDS: " + user.discardedCards);
            for (Card card : user.discardedCards) {
                Image image = (Image) groupCards.findActor(card.toString());
                image.toFront();
                setUserCardData(image, init, .5f);
                init++;
            }
        }
        // Case opponent
        else {
            LogUtil.i("Processing final cards for OPPONENT");
            // Ads stay hidden while the opponent's final cards are on screen. runFour shows them
            // again.
            ScreenManager.getHandler().showAds(false);
            if (mAdActor != null)
                mAdActor.setVisible(false);

            for (final Card card : user.discardedCards) {
                final Image image = (Image) groupCards.findActor(card.toString());
                if (image != null) {
                    Action end = Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            image.setDrawable(new TextureRegionDrawable(new TextureRegion(card.region)));
                            flipFinalCards(image, false);
                        }
                    });

                    image.toFront();

                    // Each slot overlaps the previous one, stepping by 32.5% of the card width.
                    // With init 3 and a 200px card, the offset is 195px, plus 400px minus 100px of
                    // screen pixels.
                    float x = Tools.getScreenPixels(400) + init * image.getWidth() * 0.65f / 2;
                    x -= Tools.getScreenPixels(100);
                    Action move = Actions.moveTo(x, mStage.getHeight() - CARDS_HEIGHT * 0.67f + Tools.getScreenPixels(90), .3f);
                    Action parallel = Actions.parallel(Actions.rotateTo(0, .3f), Actions.scaleTo(.47f, .47f, .3f), move);
                    image.addAction(Actions.sequence(parallel, end));

                    init++;
                }
            }
        }

    }

    /**
     * Flip the final cards
     *
     * @param image
     * @param isTable
     */
    protected void flipFinalCards(final Image image, boolean isTable) {
        final Card card = (Card) image.getUserObject();

        image.setVisible(false);
        float extra = 0;
        if (!isTable)
            extra = .08f;
        // For a table card the scale is 0.49 × 0.8 = 0.392. Otherwise it is 0.49 × 0.72 = 0.3528.
        final float scale = .49f * (0.8f - extra);
        final FlipActor flip = new FlipActor(card);
        Callback<Object> endCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                image.setDrawable(new TextureRegionDrawable(new TextureRegion(card.region)));
                image.setVisible(true);
                flip.remove();
                // The special sound plays only while the flag is false, so one batch of flips
                // produces a single sound.
                if (!flipping) {
                    SoundsPlayer.getInstance().playSound("card_special");
                    flipping = true;
                }
            }
        };
        flip.setCallback(endCallback);
        flip.setPosition(image.getX() + image.getWidth() / 2 * scale + Tools.getScreenPixels(20), image.getY() + image.getHeight() / 2 * scale + Tools.getScreenPixels(30));
        flip.setScale(scale);
        if (isTable) {
            flip.setX(flip.getX() + Tools.getScreenPixels(5));
            flip.setY(flip.getY() + Tools.getScreenPixels(5));
        }
        flip.start();
        mStage.addActor(flip);

        // The flip actor is added to the stage root after the overlays, so they are brought back
        // above it. Each toFront call lands on top, which leaves the notifications bar topmost.
        flip.toFront();
        GROUP_CHAT.toFront();
        mGenericModal.toFront();
        mUserInfoModal.toFront();
        mOpponentInfoModal.toFront();
        mUserMapInfoModal.toFront();
        mNotificationsBar.toFront();
    }

    /**
     * Place a winner card from user
     *
     * @param user
     * @param groupCards
     * @param card
     * @param pos
     */
    private void placeWinnerCard(final User user, Group groupCards, final Card card, int pos, float x, float y) {
        final Image image = (Image) groupCards.findActor(card.toString());
        // Cards in one game overlap, each shifted by 32.5% of the card width. With pos 2 and a
        // 200px card, the shift is 130px.
        float sum = pos * image.getWidth() * 0.65f / 2;
        image.toFront();
        Action move = Actions.moveTo(x + sum, y, .3f);
        Action scaleAction = Actions.scaleTo(.52f, .52f, .3f);
        Action end = Actions.run(new Runnable() {
            @Override
            public void run() {
                image.setDrawable(new TextureRegionDrawable(new TextureRegion(card.region)));
                // Only cards that are not the user's are flipped on the table. The user's cards
                // just swap to the face drawable.
                if (!mMatch.isYou(user)) {
                    flipFinalCards(image, true);
                }
            }
        });
        image.addAction(Actions.sequence(Actions.parallel(move, scaleAction, Actions.rotateTo(0, .3f)), end));
    }

    /**
     * Discard the passed card
     *
     * @param user
     * @param discardedCard
     * @param send          indicates if the card should be send to other players (Multiplayer)
     */
    private void doDiscardAction(final User user, final Image discardedCard, boolean send) {
        // While offline in multiplayer, the discard is dropped without feedback, and the Gin
        // button keeps its current visibility.
        if (Tools.isMultiplayer(mMatch.mode) && !Tools.hasInternetConnection())
            return;
        mButtonBigGin.setVisible(false);
        // Ask the user to discard not from initial deal
        if (user.cards.size() <= 10 && user.isHuman()) {
            mNotificationsBar.show(Tools.getString("discard_forbiden"), false, true);
            postOrderCards();
            return;
        }

        // Indicate we are processing
        mDiscarding = true;

        // Block inputs over this card
        discardedCard.setTouchable(Touchable.disabled);

        final Card card = (Card) discardedCard.getUserObject();
        // A discarded joker no longer stands in for any card.
        if (card.isJoker())
            card.simulatedCard = null;
        LogUtil.i("Discarded card is: " + discardedCard);

        // Reset the remaining time
        mRemainingTime = 20;

        // Update the remaining time timers
        updateTimers();

        // Post human cards
        if (mMatch.isYou(user))
            postOrderUserCardsWithoutDiscard(card);
        // Show the card back for this discard card
        if (!mMatch.isUserTurn())
            discardedCard.setDrawable(new TextureRegionDrawable(mDorsoRegion));
        // Send the action to all users
        discardedCard.toFront();
        // The message is queued before the animation runs, in the form suit_rank, so other players
        // learn of the discard while it is still moving here.
        if (Tools.isMultiplayer(mMatch.mode) && send) {
            WebData webData = JSONUtils.getObject(MessageType.GAME, ChinchonAction.DISCARD.toString());
            webData.data = card.getSuit() + "_" + card.getRank();
            mSendMessagesQueue.add(webData);
        }

        // The moving card is placed using table offsets plus the table origin, while
        // mDiscardCardImage below is positioned with the raw offsets.
        Action move = Actions.moveTo(GROUP_TABLE.getX() + mDiscardCardPosX, GROUP_TABLE.getY() + mDiscardCardPosY, .3f);
        Action end = Actions.run(new Runnable() {
            @Override
            public void run() {

                // Set discarded card structure
                mDiscarding = false;
                discardedCard.setTouchable(Touchable.enabled);

                // The automatic move has finished
                mDoingAutomaticMove = false;

                // The turn has not changed yet (changeTurns runs further down), so this still
                // refers to the player who discarded. Only the user's own discard lands face up.
                if (mMatch.isUserTurn()) {
                    TextureRegion reg = AssetsHandler.getInstance().findRegion("card-" + card.getSuit().toString().toLowerCase() + "-" + card.getRank().value);
                    mDiscardCardImage.setDrawable(new TextureRegionDrawable(reg));
                    SoundsPlayer.getInstance().playSound("card_clubs");
                } else
                    mDiscardCardImage.setDrawable(new TextureRegionDrawable(mDorsoRegion));
                mDiscardCardImage.setUserObject(card);
                mDiscardCardImage.setVisible(true);
                mDiscardCardImage.setPosition(mDiscardCardPosX, mDiscardCardPosY);
                // The card leaves the hand only once the move finishes, so during the 0.3s
                // animation user.cards still holds it.
                user.cards.remove(card);
                user.updateCardsStatus(mMatch);

                // Remove discarded card actor
                discardedCard.remove();

                // Update card information into match object
                mMatch.discardCard = card;
                mDiscardCard = card;
                if (!mMatch.isUserTurn())
                    flipDiscardCard();
                // Change turns
                changeTurns();

                // Check if AI has to play
                if (user.isHuman()) {
                    user.updateCardsStatus(mMatch);
                    playOpponent();
                }
            }
        });
        Action parallel = Actions.parallel(move, Actions.rotateTo(0, .3f), Actions.scaleTo(.7f, .7f, .3f));
        discardedCard.addAction(Actions.sequence(parallel, end));

        logCardsAfterPlay();
    }

    /********************* ROUND END - FINAL PROCESS / POINTS *************************/
    /**
     * Update the points according to the calculated values
     */
    private void updatePoints() {
        LogUtil.i("updatePoints()");
        doUpdatePoints();

        // This is not the end of the match, keep new round
        if (mMatch.user.totalPoints < mMatch.totalPoints && mMatch.opponent.totalPoints < mMatch.totalPoints) {
            showEndOfRound();
        } else {
            showEndOfMatch();
        }
    }

    /**
     * Update points view
     */
    private void doUpdatePoints() {
        mMatch.calculatePoints();
        // Check if the match has completed, because an abandon
        if (mMatch.opponent.totalPoints >= mMatch.totalPoints && mMatch.user.totalPoints >= mMatch.opponent.totalPoints)
            mMatch.userWinner = true;

        // Check if the match has completed, because an abandon
        if (mMatch.user.totalPoints >= mMatch.totalPoints && mMatch.opponent.totalPoints >= mMatch.user.totalPoints)
            mMatch.userWinner = false;

        updateViewPoints();
    }

    private void updateViewPoints() {
        mOpponentPointsLabel.setText(mMatch.opponent.totalPoints + " / " + mMatch.totalPoints);
        mUserPointsLabel.setText(mMatch.user.totalPoints + " / " + mMatch.totalPoints);
    }

    /********************* ROUND END - FINAL PROCESS / POINTS / END OF ROUND MODAL *************************/
    private void showEndOfRound() {
        // Check if the hand has Royal Straight
        if (mMatch.hasRoyalStraight(mMatch.user)) {
            // The suit of the first card in the hand decides between the spades flag and the
            // general full-straight flag.
            if (CardSuit.SPADES.equals(mMatch.user.cards.get(0).getSuit()))
                mMatch.user.royalStraightSpades = true;
            else
                mMatch.user.fullStraight = true;
        }

        // The callback is replaced on every call, so only the latest one closes the modal and
        // starts the next round.
        mIngameModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                mIngameModal.close();
                newRound();
            }
        };

        // Show info modal
        mIngameModal.show(mMatch, IngameModal.Type.END_OF_ROUND, Tools.getString("ok").toUpperCase(), null);
        // Always bring info first
        mIngameModal.toFront();
    }

}
