package com.lordalin.ginrummy.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.ginrummy.enums.CardRank;
import com.lordalin.ginrummy.enums.CardSuit;
import com.lordalin.ginrummy.enums.ConnectionType;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.model.Card;
import com.lordalin.ginrummy.model.Chat;
import com.lordalin.ginrummy.model.Deck;
import com.lordalin.ginrummy.model.Match;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.WebData;
import com.lordalin.ginrummy.screens.modals.GenericModal;
import com.lordalin.ginrummy.screens.modals.IngameModal;
import com.lordalin.ginrummy.screens.modals.LoadingModal;
import com.lordalin.ginrummy.screens.modals.NotificationsBar;
import com.lordalin.ginrummy.screens.modals.UserInfoMapModal;
import com.lordalin.ginrummy.screens.modals.UserInfoModal;
import com.lordalin.ginrummy.screens.modals.WaitingModal;
import com.lordalin.ginrummy.ui.RectActor;
import com.lordalin.ginrummy.ui.SingleTouchStage;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.JSONUtils;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.MapUtils;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.SoundsPlayer;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class GameplayScreen extends BaseScreen implements InputProcessor {

    //UI
    private SingleTouchStage mHUDStage;
    private RectActor mTimerBarUser;
    private RectActor mTimerBarOpponent;
    private Chat mChat;

    //Modals
    private NotificationsBar mNotificationsBar;
    private GenericModal mGenericModal;
    private IngameModal mIngameModal;
    private WaitingModal mDisconnectedOppModal;
    private LoadingModal mLoadingModal;
    private UserInfoModal mUserInfoModal;
    private UserInfoMapModal mUserMapInfoModal;
    private UserInfoModal mOpponentInfoModal;

    //Data
    private Match mMatch;
    public Queue<WebData> mSendMessagesQueue;

    //Gameplay counters
    private int mTimesPaused;
    private int mRemainingTime;
    private boolean mWithAds;
    private boolean mDoingColado;
    private boolean mRematchCancelled;
    private boolean mUpdatingThread;

    //Colors
    private Color YELLOW_COLOR;;
    private Color RED_COLOR;
    private Color GREEN_COLOR;

    //Counter for periodic actions
    private float deltaSumLatency = 0f;
    private float deltaSum = 0f;

    //Helper
    private int mLostLevels;

    protected void showRematchCancelled() {
        mLoadingModal.close();
        mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                closeScreen();
            }
        };
        // The modal cannot be dismissed otherwise, so the only way out is OK, which leaves the
        // screen.
        mGenericModal.disableClose();
        mGenericModal.negativeCallback = null;
        mGenericModal.show(Tools.getString("modal_rematch_title"),
                Tools.getString("modal_rematch_body", mMatch.opponent.profile.getFirstName()),
                Tools.getString("ok").toUpperCase(),
                null
        );
    }

    protected void dealingTimeIsOver() {
        LogUtil.i("dealingTimeIsOver()");
        mDealingTimer.stop();

        if(mNotificationsBar.isShowing()) {
            mNotificationsBar.close();
        }

        //Don't do anything if showing modals
        if(mGenericModal.isShowing() || mDisconnectedOppModal.isShowing() || mIngameModal.isShowing()) {
            LogUtil.i("Modals are showing. Ignore dealing time over.");
            mLoadingModal.close();
            return;
        }
        // Set before either branch so a later resume() skips resumeGame's reconnect and profile
        // logic.
        mMatchCoulntStart = true;
        if(mRematchCancelled) {
            mLoadingModal.close();
            showRematchCancelled();
        } else {
            mIngameModal.toFront();
            // With a connection the opponent is blamed and ENDED_LOST is queued for them; without
            // one the user is counted as the one who abandoned.
            if(Tools.hasInternetConnection()) {
                mLoadingModal.close();
                mMatch.userAbandoned = false;
                mMatch.opponentAbandoned = true;
                WebData json = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.ENDED_LOST.toString());
                mSendMessagesQueue.add(json);
            } else {
                mMatch.userAbandoned = true;
                mMatch.opponentAbandoned = false;
            }
            mLoadingModal.close();
            showEndOfMatch();
        }

    }

    /**
     * Builds a bracketed, comma-separated list of SUIT_RANK pairs: two cards give "[S1_R1,S2_R2]".
     * The substring drops the trailing comma.
     */
    public WebData getJsonObjectCards(List<Card> cards) {
        String cardsStr = "[";
        for(Card card : cards) {
            cardsStr = cardsStr + card.getSuit() + "_" + card.getRank() + ",";
        }
        cardsStr = cardsStr.substring(0, cardsStr.length() -1);
        cardsStr = cardsStr + "]";
        WebData object = new WebData();
        object.value = cardsStr;
        object.type = MessageType.CARDS.toString();
        return object;
    }

    /**
     * Runs about once per second. Incoming gameplay messages are skipped while mUpdatingThread is
     * set, but connection information is still processed. The reset to zero drops any overshoot
     * beyond one second.
     */
    private void checkGameplayMessages(float delta){
        if (deltaSum >= 1f) {
            if(!mUpdatingThread) {
                doCheckGameplayMessages();
            }
            processConnectionInformation();
            deltaSum = 0f;
        } else {
            deltaSum += delta;
        }
    }



    //Dealing cards
    private boolean mUpdatingDealing;
    private float deltaSumDealing;
    private boolean mWaitingCards;
    private Card mDiscardCard;
    private Timer mDealingTimer;
    private int mRemainingDealingTime;
    private int mCountDeals;
    /**
     * Raw JSON deal messages collected on the host until processMultiplayerCards reads and clears
     * them.
     */
    public Queue<String> mLocalCardsCache;

    private void checkDealingCards(float delta){
        if(mUpdatingDealing) {
            if (deltaSumDealing >= 1f && !mUpdatingThread) {
                deltaSumDealing = 0f;
                if(mMatch.iAmHost) {
                    LogUtil.i("Listening to opponent's cards. Cards size is: " + mLocalCardsCache.size());
                    // The host acts only once at least three messages are cached, the deal
                    // messages read in processMultiplayerCards. The guest instead waits until
                    // mWaitingCards is cleared.
                    if(mLocalCardsCache.size() < 3) {
                        LogUtil.i("mLocalCardsCache size is: " + mLocalCardsCache.size());
                        return;
                    }
                } else if(mWaitingCards) {
                    return;
                }
                processMultiplayerCards();
            } else {
                deltaSumDealing += delta;
            }
        }
    }

    private void processMultiplayerCards() {
        LogUtil.i("processMultiplayerCards");
        try {
            if(mMatch.iAmHost) {
                // The host buys five more seconds of dealing time each time it processes the
                // cached deal messages.
                mRemainingDealingTime += 5;
                for(String value : mLocalCardsCache) {
                    JsonValue jsonValue = new JsonReader().parse(value);
                    WebData wData = WebData.toWebData(value);
                    MessageType message = MessageType.valueOf(wData.type);
                    if(MessageType.CARDS.equals(message)) {
                        processGameCards(jsonValue);
                    } else if(MessageType.DISCARDED_CARD.equals(message)) {
                        mDiscardCard = getCardFromString(jsonValue.getString("data"));
                        mMatch.discardCard = mDiscardCard;
                    }
                }
                mLocalCardsCache.clear();

                mCountDeals++;
                // This post-loop increment and the one per CARDS message in processGameCards share
                // mCountDeals, so two hands plus this pass reach 3 and end the wait. The test is
                // for exactly 3, so an extra CARDS message pushes the count past 3 and
                // mWaitingCards stays true.
                if(mCountDeals == 3) {
                    mWaitingCards = false;
                    LogUtil.i("Waiting: " + mWaitingCards);
                }

                LogUtil.i("Got cards!!");
                WebData object = JSONUtils.getObject(MessageType.CARDS_OK, "");
                // Bluetooth sends the acknowledgement at once; other connections queue it with the
                // rest of the outgoing messages.
                if(Tools.isBluetooth(mMatch.mode)) {
                    sendMessage(object);
                } else {
                    mSendMessagesQueue.add(object);
                }
            } else {
                LogUtil.i("OK received!");
            }

            //Remove cards from deck
            Deck.getInstance().removeCards(mMatch.user, mMatch.opponent);
            Deck.getInstance().cards.remove(mDiscardCard);
            LogUtil.i("Deck size is now: " + Deck.getInstance().cards.size());
            LogUtil.i("Deck is now: " + Deck.getInstance().cards);
            LogUtil.i("Dealing ended.");
            mUpdatingDealing = false;
            mMatchCoulntStart = false;
            mDealingTimer.stop();
            mLoadingModal.close();
            doDeal();
        } catch (Exception e) {
            // Any parse or lookup failure, including an unknown suit or rank name, lands here and
            // marks the match as unable to start. That makes resumeGame return early.
            LogUtil.e(e);
            mMatchCoulntStart = true;
        }
    }

    /**
     * Expects "SUIT_RANK". Any malformed or unknown value is swallowed and null is returned.
     */
    private Card getCardFromString(String val) {
        Card card = null;
        try {
            LogUtil.i("getCardFromString(): " + val);
            String[] values = val.split("_");
            card = Deck.getInstance().findCard(CardSuit.valueOf(values[0]), CardRank.valueOf(values[1]), mMatch);
        } catch(Exception ex) {

        }
        return card;
    }

    private void processGameCards(JsonValue jsonValue) throws Exception {
        JsonValue array = jsonValue.get("value");
        ArrayList<Card> cards = parseArrayCards(array.toString());
        // Any player label other than "user" fills the opponent's hand.
        if("user".equals(jsonValue.getString("player"))) {
            mMatch.user.cards = cards;
        } else {
            mMatch.opponent.cards = cards;
        }
        mCountDeals++;
        if(mCountDeals == 3) {
            mWaitingCards = false;
            LogUtil.i("Waiting: " + mWaitingCards);
        }
    }

    private ArrayList<Card> parseArrayCards(String arrayCards) {
        // Strips the brackets, the value label and quotes so each item splits into suit and rank.
        // An unknown name makes valueOf throw, and the caller handles that.
        String s = arrayCards.replace("[", "").replace("]", "").replace("value:", "").replace("\"", "").trim();
        LogUtil.i("parseArrayCards: " + s);
        String[] cards = s.split(",");
        ArrayList<Card> cardsFinal = new ArrayList<Card>();
        for (String s1 : cards) {
            String[] values = s1.split("_");
            Card card = Deck.getInstance().findCard(CardSuit.valueOf(values[0]), CardRank.valueOf(values[1]), mMatch);
            cardsFinal.add(card);
        }
        return cardsFinal;
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // While the disconnected-opponent or in-game modal is up the main stage stops acting,
        // which freezes its animations. The HUD keeps running so its modals stay live.
        if(!mDisconnectedOppModal.isShowing() && !mIngameModal.isShowing()) {
            mStage.act(delta);
        }
        mHUDStage.act(delta);

        mStage.draw();
        mHUDStage.draw();

        // Back on a shrunk chat restores it and drops keyboard focus instead of going through
        // keyDown's back handling.
        if(ScreenManager.getPlatformUtils().isKeyBackPressed() && mChat.isShrinked()) {
            mChat.enlargeChat();
            mStage.setKeyboardFocus(null);
        }

        if(Tools.isMultiplayer(mMatch.mode)) {
            updateLatency(delta);
            checkDealingCards(delta);
            checkGameplayMessages(delta);
        }
        updateTimerBars();
    }

    private void updateLatency(float delta) {
        // Latency is refreshed every 4 seconds of accumulated frame time.
        if (deltaSumLatency >= 4f) {
            Tools.updateLatency();
            deltaSumLatency = 0f;
        } else {
            deltaSumLatency += delta;
        }
    }

    private void updateTimerBars() {
        if(mRemainingTime >= 0) {
            float percentageTime = getPercentageTime();
            Color color = getColorBar();
            // Only the bar of the player whose turn it is changes. A negative remaining time
            // leaves both bars as they were.
            RectActor bar = mMatch.isUserTurn() ? mTimerBarUser : mTimerBarOpponent;
            bar.setWidth(bar.getInitialWidth() * percentageTime);
            bar.setColor(color);
        }
    }

    private float getPercentageTime() {
        float percentageTime;
        if(mDoingColado) {
           // The round winner does not lay off, so a user win means the opponent's lay-off time is
           // the limit, and the other way round.
           if(mMatch.isUserWinner()) {//Opponent's turn
               if(getOppLayOffTime() == mRemainingTime || (getOppLayOffTime()-1) == mRemainingTime) {
                   percentageTime = 1;
               } else {
                   percentageTime =  ((float)mRemainingTime / (float)getOppLayOffTime());
               }
           } else {
               if(getUserLayOffTime() == mRemainingTime || (getUserLayOffTime()-1) == mRemainingTime) {
                   percentageTime = 1;
               } else {
                   percentageTime =  ((float)mRemainingTime / (float)getUserLayOffTime());
               }
           }
        } else {
            // The bar stays full for the first two seconds of a 20-second turn. After that it
            // shrinks linearly: 10 seconds left gives 10/20 = 0.5.
            if(20 == mRemainingTime || 19 == mRemainingTime) {
                percentageTime = 1;
            } else {
                percentageTime = (float) mRemainingTime / 20f;
            }
        }
        // A remaining time above the limit would otherwise widen the bar past its initial width.
        if (percentageTime > 1f) {
            percentageTime = 1f;
        }
        return percentageTime;
    }

    /**
     * Thresholds are in seconds of mRemainingTime. The lay-off phase uses tighter bands, and
     * single player's are tighter still when the user won the round, because the opponent then has
     * only 5 seconds.
     */
    private Color getColorBar() {
        Color color;
        if(mDoingColado) {
            if (Tools.isMultiplayer(mMatch.mode)) {
                if (mRemainingTime < 4) {
                    color = RED_COLOR;
                } else if (mRemainingTime < 6) {
                    color = YELLOW_COLOR;
                } else {
                    color = GREEN_COLOR;
                }
            } else {
                if(mMatch.isRoundWinner(mMatch.user)) {
                    if (mRemainingTime < 2) {
                        color = RED_COLOR;
                    } else if (mRemainingTime < 3) {
                        color = YELLOW_COLOR;
                    } else {
                        color = GREEN_COLOR;
                    }
                } else {
                    if (mRemainingTime < 3) {
                        color = RED_COLOR;
                    } else if (mRemainingTime < 5) {
                        color = YELLOW_COLOR;
                    } else {
                        color = GREEN_COLOR;
                    }
                }

            }
        } else {
            if (mRemainingTime < 5) {
                color = RED_COLOR;
            } else if (mRemainingTime < 10) {
                color = YELLOW_COLOR;
            } else {
                color = GREEN_COLOR;
            }
        }
        return color;
    }

    /**
     * In multiplayer both sides lay off within 10 seconds; in single player the opponent has 5.
     */
    private int getOppLayOffTime() {
        return Tools.isMultiplayer(mMatch.mode) ? 10 : 5;
    }

    private int getUserLayOffTime() {
        return 10;
    }

    private boolean mCutProcessing;
    private boolean mMatchCoulntStart;

    protected void closeScreen() {
        stopEffects();
        SoundsPlayer.getInstance().pauseGameplayMusic();

        if(!Tools.showAds()) {
            ScreenManager.getInstance().popScreen();
        } else {
            // When an ad is shown, popping is left to resume(). Otherwise the flag is reset and
            // the screen is popped at once.
            boolean showAd = ScreenManager.getInstance().showInterAds();
            if(!showAd) {
                ScreenManager.getInstance().resumeFromInterAd = false;
                ScreenManager.getInstance().popScreen();
            }
        }

    }

    protected void stopEffects() {
        SoundsPlayer.getInstance().stopSound(AssetsHandler.getInstance().assetManager.get("sfx/match_win.mp3", Sound.class));
        SoundsPlayer.getInstance().stopSound(AssetsHandler.getInstance().assetManager.get("sfx/match_lose.mp3", Sound.class));
    }

    @Override
    public boolean keyDown(int keycode) {
        // Back is always consumed and never reaches the platform. It does nothing while the
        // in-game modal shows or, past the Facebook views, while cards are still being dealt.
        // Otherwise the topmost open panel closes first, and the exit dialog opens only when none
        // is open.
        if (keycode == Input.Keys.BACK) {
            if(mIngameModal.isShowing()) {
                return true;
            }
            if(mUserInfoModal != null && mUserInfoModal.isFbShowing()) {
                mUserInfoModal.closeFb();
            } else if(mOpponentInfoModal != null && mOpponentInfoModal.isFbShowing()){
                mOpponentInfoModal.closeFb();
            } else if(!mWaitingCards) {
                if(mChat.isShowing()) {
                    mChat.hide();
                } else if(mUserInfoModal.isShowing()) {
                    mUserInfoModal.close();
                } else if(mUserMapInfoModal.isShowing()) {
                    mUserMapInfoModal.close();
                } else if(mOpponentInfoModal.isShowing()) {
                    mOpponentInfoModal.close();
                } else if(mGenericModal.isShowing()) {
                    mGenericModal.setBodyBold();
                    mGenericModal.close();
                } else {
                    showExitDialog();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(int amount) {
        return false;
    }

    @Override
    public void resize(int width, int height) {}

    @Override
    public void show() {
        ScreenManager.getHandler().loadInterstitial();
        // The HUD stage gets input first, then the game stage, and this screen's keyDown only sees
        // what both leave unhandled.
        Gdx.input.setInputProcessor(new InputMultiplexer(mHUDStage, mStage, this));
        SoundsPlayer.getInstance().initGameplayMusic();
        SoundsPlayer.getInstance().playGameplayMusic();
        ScreenManager.getHandler().showAds(mWithAds);
        super.show();
    }

    @Override
    public void hide() {
        ScreenManager.getHandler().showAds(false);
        SoundsPlayer.getInstance().pauseGameplayMusic();
        SoundsPlayer.getInstance().playMenuMusic();
    }

    @Override
    public void pause() {
        LogUtil.i("pause gamplay");
        // Desktop and HTML5 do not treat losing focus as leaving the match.
        if(!Tools.isDesktop() && !Tools.isHtml5()) {
            pauseGame();
        }
    }

    /**
     * Multiplayer and single player handle a pause differently. Most multiplayer exits return
     * early to avoid sending a disconnect message.
     */
    private void pauseGame() {
        ScreenManager.getHandler().showAds(false);
        switch (mMatch.mode) {
            case MULTIPLAYER:
                if(Tools.isRedis(mMatch.mode)) {
                    // Only Redis matches count pauses; checkDisconnectedMessage warns on the
                    // fourth and ends the match on the fifth.
                    mTimesPaused++;
                }
                if(mWaitingCards) {
                    LogUtil.i("Dealing process is on. Dont send disconnected message.");
                    return;
                }
                LogUtil.i("mMatch.isMatchOver(): " + mMatch.isMatchOver());
                LogUtil.i("mIngameModal.isShowing(): " + mIngameModal.isShowing());
                // Once the match is over, a pause cancels any rematch instead of reporting a
                // disconnect. iOS sends neither message.
                if(mMatch.isMatchOver() || mIngameModal.isShowing()) {
                    LogUtil.i("Match is over. Don't send disconnected message.");
                    if(Tools.isIOS()) {
                        return;
                    }
                    WebData json = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.REMATCH_CANCELLED.toString());
                    mSendMessagesQueue.add(json);
                    LogUtil.i("Cancelled Rematch sent.");
                    return;
                }
                if(!mDisconnectedOppModal.isShowing()) {
                    if(!Tools.isIOS()) {
                        WebData json = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.DISCONNECTED.toString());
                        sendMessage(json);
                    }
                }
                break;
            case SINGLEPLAYER:
                if((mMatch.isMatchOver() || mIngameModal.isEndOfMatch() || mMatch.userAbandoned || mMatch.ended)
                        && !mCutProcessing) {
                    LogUtil.i("MATCH is over. Don't do anything on Pause");
                } else {
                    // Leaving during a cut counts as an abandoned game. The played count and level
                    // loss are saved now, and mLostLevels is kept so resumeGame can add back
                    // exactly the same amount.
                    if (!mCutProcessing) {
                        doSaveGame();
                    } else {
                        mLostLevels = MapUtils.getLostLevels(mMatch.currentLevel);
                        // A player at level 1 loses no levels.
                        if(mMatch.user.profile.singleLevel == 1) {
                            mLostLevels = 0;
                        }
                        int diff = mMatch.user.profile.singleLevel - mLostLevels;
                        if(diff <= 0) {
                            mLostLevels++;
                        }
                        LogUtil.i("Lost levels: " + mLostLevels);
                        mMatch.user.profile.singleTotalPlayed++;
                        mMatch.user.profile.singleLevel -= mLostLevels;
                        mMatch.user.profile.saveLocal();
                        LogUtil.i("Local profile updated with abandoned data. Single played: " + mMatch.user.profile.singleTotalPlayed + ", Level: " + mMatch.user.profile.singleLevel);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void resume() {
        LogUtil.i("resume gamplay");
        // An interstitial shown by closeScreen leaves the screen in place; the pop happens here
        // once the app returns from the ad.
        if(ScreenManager.getInstance().resumeFromInterAd) {
            ScreenManager.getInstance().resumeFromInterAd = false;
            LogUtil.i("POPPING SCREEN in resume");
            ScreenManager.getInstance().popScreen();
        } else {
            if(!Tools.isDesktop() && !Tools.isHtml5()) {
                if(mChat.isShrinked()) {
                    mChat.enlargeChat();
                }
                resumeGame();
            }
        }

    }

    private void resumeGame() {
        // If the match never started there is nothing to resume or reconnect.
        if(mMatchCoulntStart) {
            LogUtil.i("Match couldnt start. Exit resume game.");
            return;
        }
        ScreenManager.getHandler().showAds(mWithAds);
        if(mMatch.isMatchOver()) {
            LogUtil.i("MATCH is over. Don't do anything on Resume");
        } else {
            switch (mMatch.mode) {
                case MULTIPLAYER:
                    sendReconnectMessage();
                    if(Tools.isRedis(mMatch.mode)) {
                        checkDisconnectedMessage();
                    }
                    break;
                case SINGLEPLAYER:
                    if((mMatch.isMatchOver() || mIngameModal.isEndOfMatch() || mMatch.ended) &&
                            !mCutProcessing) {
                        break;
                    }
                    // This reverses the abandon penalty applied in pauseGame, because the player
                    // came back during the same cut.
                    if(mCutProcessing) {
                        LogUtil.i("Updating single data info...");
                        mMatch.user.profile.singleTotalPlayed--;
                        mMatch.user.profile.singleLevel+=mLostLevels;
                        mMatch.user.profile.saveLocal();
                        LogUtil.i("Local profile recovered. Single played: " + mMatch.user.profile.singleTotalPlayed + ", levels recovered: " + mLostLevels);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void sendReconnectMessage() {
        WebData json = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.CONNECTED.toString());
        sendMessage(json);
    }

    private void checkDisconnectedMessage() {
        LogUtil.i("checkDisconnectedMessage, times paused:" + mTimesPaused);
        // Each check runs right after CONNECTED has been sent. The warning is delayed 3 seconds
        // and posted to the render thread before it touches the notification bar.
        if(mTimesPaused == 4) {
            LogUtil.i("About to show waring");
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    LogUtil.i("WARINING MESSAGE");
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            mNotificationsBar.toFront();
                            mNotificationsBar.show(Tools.getString("match_over_warning"), false, true);
                        }
                    });
                }
            }, 3);
        } else if(mTimesPaused == 5) {
            WebData json = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.ABANDONED.toString());
            sendMessage(json);

            mMatch.userAbandoned = true;
            mMatch.opponentAbandoned = false;
            mMatch.reachedDisconnectedMax = true;
            showEndOfMatch();
        }
    }

    @Override
    public void dispose() {
        mStage.dispose();
        mHUDStage.dispose();
    }

    @Override
    public void showFriendRequest(Profile profile) {}

    @Override
    public void cancelFriendRequest(Profile profile) {}

    @Override
    public void processNewScreen() {}

}
