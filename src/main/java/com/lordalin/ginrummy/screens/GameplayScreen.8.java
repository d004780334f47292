package com.lordalin.ginrummy.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.ginrummy.enums.ChinchonAction;
import com.lordalin.ginrummy.enums.ConnectionType;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.model.Card;
import com.lordalin.ginrummy.model.Chat;
import com.lordalin.ginrummy.model.Deck;
import com.lordalin.ginrummy.model.Match;
import com.lordalin.ginrummy.model.WebData;
import com.lordalin.ginrummy.screens.modals.GenericModal;
import com.lordalin.ginrummy.screens.modals.IngameModal;
import com.lordalin.ginrummy.screens.modals.LoadingModal;
import com.lordalin.ginrummy.screens.modals.NotificationsBar;
import com.lordalin.ginrummy.screens.modals.WaitingModal;
import com.lordalin.ginrummy.services.JedisService;
import com.lordalin.ginrummy.utils.Cache;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.JSONUtils;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.SoundsPlayer;
import com.lordalin.ginrummy.utils.Tools;
import java.util.Queue;

public class GameplayScreen extends BaseScreen implements InputProcessor {

    // Numeric fields
    private int mRemainingTime;
    private int mRemainingDealingTime;
    private int mAutomaticMoves;
    /**
     * Counts consecutive failed rpush attempts. It is reset to 0 on success.
     */
    private int counter;
    private double mDisconnectedTime;
    private int mUnreadAlerts;
    // Boolean fields
    private boolean mWaitingCards;
    private boolean mRematchCancelled;
    private boolean mCutProcessing;
    private boolean mMatchCoulntStart;
    private boolean mDoingColado;
    private boolean mDoingAutomaticMove;
    private boolean mUpdatingThread;
    private boolean mUpdatingDealing;
    private boolean mSendingMessage;
    private boolean mAreFriends;
    private Timer mDealingTimer;
    private Card mDiscardCard;
    private Image mDiscardCardImage;
    private TextureRegionDrawable mChatAlertRegion;
    private TextureRegionDrawable mChatRegion;
    // Object fields
    public Queue<String> mLocalCardsCache;    // Card messages received while processing
    public Queue<WebData> mSendMessagesQueue;          // Messages waiting to be sent
    private Match mMatch;
    private Group mExtraBoxGroup;
    private Group GROUP_OPPONENT_CARDS;
    private IngameModal mIngameModal;
    private NotificationsBar mNotificationsBar;
    private Chat mChat;
    private GenericModal mGenericModal;
    private WaitingModal mDisconnectedOppModal;
    private LoadingModal mLoadingModal;

    protected void dragStopped(InputEvent event, float x, float y, float xOrig, float yOrig, boolean doubleClick) {
        // Drops are ignored while the opponent-disconnected modal is open, or during cut
        // processing unless a colado is in progress.
        if (this.mDisconnectedOppModal.isShowing() || this.mCutProcessing && !this.mDoingColado) {
            return;
        }
        // The round winner takes no part in the colado.
        if (this.mDoingColado && this.mMatch.isRoundWinner(this.mMatch.user)) {
            return;
        }
        Image actor = (Image)event.getListenerActor();
        Card card = (Card)actor.getUserObject();
        // During an automatic move the card only snaps back to its place in the hand.
        if (this.mDoingAutomaticMove) {
            actor.setDrawable(new TextureRegionDrawable(card.region));
            this.postOrderCards();
            return;
        }
        Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
        mStage.getCamera().unproject(pos);

        // Any manual drop resets the automatic move count.
        this.mAutomaticMoves = 0;
        // A double click discards (or does a colado) wherever the card was released.
        if (doubleClick) {
            // While a message is being sent, every move is refused: a notice is shown and the card
            // returns to the hand.
            if (this.mSendingMessage) {
                this.mNotificationsBar.show(Tools.getString("ongoing_message"), 3.0F, false, true);
                actor.setDrawable(new TextureRegionDrawable(card.region));
                this.postOrderCards();
                return;
            }
            if (this.mDoingColado && this.mMatch.isUserTurn()) {
                if (this.mMatch.checkColado(this.mMatch.user, card)) {
                    doColadoAction(this.mMatch.opponent, this.GROUP_OPPONENT_CARDS, actor);
                    return;
                }
                this.postOrderCards();
                return;
            }
            this.mMatch.userFirstDiscard = true;
            doDiscardAction(this.mMatch.user, actor, true);
        } else {
            // A colado needs the card dropped over the hole table on the user's turn.
            if (this.mDoingColado && this.mMatch.isUserTurn() && isOverHoleTable(actor)) {
                if (this.mSendingMessage) {
                    this.mNotificationsBar.show(Tools.getString("ongoing_message"), 3.0F, false, true);
                    actor.setDrawable(new TextureRegionDrawable(card.region));
                    this.postOrderCards();
                    return;
                }
                if (this.mMatch.checkColado(this.mMatch.user, card)) {
                    doColadoAction(this.mMatch.opponent, this.GROUP_OPPONENT_CARDS, actor);
                    return;
                }
                this.postOrderCards();
                return;
            }

            if (isOverTable(actor) && this.mMatch.isUserTurn()) {
                if (this.mSendingMessage) {
                    this.mNotificationsBar.show(Tools.getString("ongoing_message"), 3.0F, false, true);
                    actor.setDrawable(new TextureRegionDrawable(card.region));
                    this.postOrderCards();
                    return;
                }
                this.mMatch.userFirstDiscard = true;
                doDiscardAction(this.mMatch.user, actor, true);
                return;
            }

            if (isOverCutCard(actor)) {
                // A cut is only taken when checkCut accepts the card. The match is marked ended
                // and won before doCutAction runs.
                if (checkCut(this.mMatch.user, card)) {
                    if (this.mSendingMessage) {
                        this.mNotificationsBar.show(Tools.getString("ongoing_message"), 3.0F, false, true);
                        actor.setDrawable(new TextureRegionDrawable(card.region));
                        this.postOrderCards();
                    } else {
                        this.mMatch.ended = true;
                        this.mMatch.userWinner = true;
                        doCutAction(this.mMatch.user, actor, true);
                    }
                } else {
                    actor.setDrawable(new TextureRegionDrawable(card.region));
                    postOrderCards();
                }
            } else {
                actor.setDrawable(new TextureRegionDrawable(card.region));
                postOrderCards();
            }
        }
    }


    private void doCheckGameplayMessages() {
        if (Tools.isBluetooth(mMatch.mode)) {
            if (!Cache.multiplayerGameplayQueue.isEmpty()) {
                final String value = Cache.multiplayerGameplayQueue.poll();
                // processMessage always runs on the render thread through postRunnable, never on
                // the network callback thread.
                Gdx.app.postRunnable(new Runnable() {
                    public void run() {
                        processMessage(value);
                    }
                });
            }
        } else {
            mUpdatingThread = true;
            Callback<String> callback = new Callback<String>() {
                @Override
                public void onCallback(String pCallbackValue) {
                    mUpdatingThread = false;
                    JsonValue json = new JsonReader().parse(pCallbackValue);
                    // Index 0 is the result of the lpop, the first command in the pipe. Other
                    // results are ignored.
                    final String finalValue = json.getString(0);
                    if (Tools.isValidString(finalValue)) {
                        Gdx.app.postRunnable(new Runnable() {
                            public void run() {
                                LogUtil.i("GOT MESSAGE IN GAMEPLAY: " + finalValue);
                                processMessage(finalValue);
                            }
                        });
                    }
                }
            };

            // Three Redis commands joined by "&": pop one message from our own queue, then refresh
            // two flags to 1 with a 5-second expiry. For emailId "x" this reads
            // "q[]=lpop/queue_x&q[]=setex/new_connected_x/5/1&q[]=setex/playing_x/5/1". If polling
            // stops, both flags expire 5 seconds later.
            String pipe = "q[]=lpop/queue_" + mMatch.user.profile.emailId + "&";    //message
            pipe += "q[]=setex/new_connected_" + mMatch.user.profile.emailId + "/5/1";    //new connection
            pipe += "&q[]=setex/playing_" + mMatch.user.profile.emailId + "/5/1";    //playing

            JedisService.pipe(pipe, callback);
        }

        /* Check if there's any message in queue */
        if (!mSendMessagesQueue.isEmpty()) {
            // Only one outgoing message is sent per check, so the queue drains in order, one
            // message per call.
            WebData msg = mSendMessagesQueue.poll();
            sendMessage(msg);
        }
    }

    private void processConnectionInformation() {
        if (Tools.hasInternetConnection()) {
            if (mRemainingTime > 0 && mDisconnectedTime > 0) {
                mNotificationsBar.close();
                mDisconnectedTime = 0;
            }
        } else {
            if (mRemainingTime > 0) {
                mNotificationsBar.fixedShow(Tools.getString("connection_lost"));
                mNotificationsBar.toFront();
            } else {
                // Grows by one per call only while offline with no remaining time. It returns to 0
                // only in the reconnect branch above.
                mDisconnectedTime += 1;
                LogUtil.i("Disconnected time: " + mDisconnectedTime);
            }
        }
    }

    private void processMessage(String value) {
        try {
            WebData wData = WebData.toWebData(value);
            /* Check if message is valid for our game */
            if (!"".equals(wData.from) && Tools.isRedis(mMatch.mode)) {
                String from = wData.from;
                if (!from.equals(mMatch.opponent.profile.emailId)) {
                    //Ignore message.
                    LogUtil.i("Message received is not from the opponent. Ignore it.");
                    return;
                } else {
                    LogUtil.i("Message received is from valid rival. OK.");
                }
            }
            // An unknown type name makes valueOf throw. The catch below logs it and the message is
            // dropped.
            MessageType message = MessageType.valueOf(wData.type);
            switch (message) {
                case GAME:
                    processGameMessage(wData);
                    break;
                case DISCARDED_CARD:
                case CARDS:
                    // Card and discard messages are not applied here. The raw string is kept in
                    // mLocalCardsCache in arrival order.
                    this.mLocalCardsCache.add(value);
                    LogUtil.i("Got cards in processing. Cache cards size is: " + this.mLocalCardsCache.size());
                    break;
                case CARDS_OK:
                    LogUtil.i("receivedCards");
                    mWaitingCards = false;
                    break;
                case CHAT:
                    processChatMessage(wData.value);
                    break;
                case CONNECTION:
                    processConnectionMessage(wData.value);
                    break;
                case UPDATE_LOCAL_PROFILE:
                    Tools.updateLocalInfo(wData.value);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogUtil.e(e);
            return;
        }
    }

    private void processChatMessage(String message) {
        if (mLoadingModal.isShowing()) {
            mLoadingModal.close();
        }
        // When chat is turned off, the opponent gets an automatic "chat disabled" reply instead of
        // a bubble.
        Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
        boolean chatOn = prefs.getBoolean("prefs_chat", true);
        if (chatOn) {
            SoundsPlayer.getInstance().playSound("message_received");
            mChat.addOpponentBubble(message);
            if (!mChat.isShowing()) {
                // Unread alerts are only counted while the chat is closed. Any count above 0
                // switches the icon to the alert image.
                mUnreadAlerts += 1;
                updateChatIcon();
            }
        } else {
            WebData json = JSONUtils.getObject(MessageType.CHAT, Tools.getString("chat_disabled_opp"));
            sendMessage(json);
        }
    }

    private void updateChatIcon() {
        ImageButton btnChat = (ImageButton) mStage.getRoot().findActor("button_chat_icon");
        if (mUnreadAlerts > 0) {
            // Only the image shown in the up state is replaced. The current imageDown is kept.
            btnChat.setStyle(new ImageButton.ImageButtonStyle(null, null, null, mChatAlertRegion, btnChat.getStyle().imageDown, null));
        } else {
            btnChat.setStyle(new ImageButton.ImageButtonStyle(null, null, null, mChatRegion, btnChat.getStyle().imageDown, null));
        }
    }

    private void processConnectionMessage(String value) {
        ConnectionType connType = ConnectionType.valueOf(value);
        switch (connType) {
            case CONNECTED:
                oppDisconnectedDialogDismissed();
                break;
            case DISCONNECTED:
                // A repeated DISCONNECTED is ignored while the modal is open, so the countdown is
                // not restarted.
                if (this.mDisconnectedOppModal.isShowing()) {
                    //Already showing! Exit from here.
                    LogUtil.i("Disconnected modal already showing. Exit.");
                    return;
                }
                this.mMatch.opponentAbandoned = true;
                // This value is only used to fill the message text here.
                final int secondsLeft = 30;
                String title = Tools.getString("modal_disconnected_title").toUpperCase();
                String body = Tools.getString("modal_disconnected_body_him", this.mMatch.opponent.profile.getFirstName(), secondsLeft);
                this.mDisconnectedOppModal.showDisconnect(title, body);
                this.mDisconnectedOppModal.toFront();
                break;
            case ABANDONED:
            case ENDED_WIN:
                this.mMatch.opponentAbandoned = true;
                showEndOfMatch();
                break;
            case ENDED_LOST:
                // ENDED_LOST is ignored while the opponent-disconnected modal is showing.
                if (!mDisconnectedOppModal.isShowing()) {
                    this.mMatch.userAbandoned = true;
                    showEndOfMatch();
                }
                break;
            case REMATCH_CANCELLED:
                LogUtil.i("GOT REMATCH CANCELLED MESSAGE");
                // The flag is only set outside Bluetooth. The dealing timer reads it.
                if (!Tools.isBluetooth(mMatch.mode)) {
                    this.mRematchCancelled = true;
                }
                break;
            case FRIEND_REQUEST:
                showFriendRequest();
                break;
            case FRIEND_ACCEPTED:
                this.mAreFriends = true;
                this.mNotificationsBar.show(Tools.getString("friend_request_accepted", this.mMatch.opponent.profile.getFirstName()), 3.0F, false, true);
                break;
            case FRIEND_DENIED:
                this.mAreFriends = true;
                this.mNotificationsBar.show(Tools.getString("friend_request_denied", this.mMatch.opponent.profile.getFirstName()), 3.0F, false, true);
                break;
            default:
                break;
        }
    }

    private void showFriendRequest() {
        this.mAreFriends = true;
        this.mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                mGenericModal.close();
                JedisService.addFriend(GameplayScreen.this.mMatch.user.profile.emailId, GameplayScreen.this.mMatch.opponent.profile.emailId, new Callback<Object>() {
                    @Override
                    public void onCallback(Object pCallbackValue) {
                        //Success
                        Gdx.app.postRunnable(new Runnable() {
                            public void run() {
                                GameplayScreen.this.mNotificationsBar.show(Tools.getString("friend_added", GameplayScreen.this.mMatch.opponent.profile.getFirstName()), 3.0F, false, true);
                            }
                        });
                    }
                });
                // Friend replies go through mSendMessagesQueue and are sent by the next
                // doCheckGameplayMessages.
                WebData data = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.FRIEND_ACCEPTED.toString());
                mSendMessagesQueue.add(data);
            }
        };
        this.mGenericModal.negativeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                mGenericModal.close();
                WebData data = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.FRIEND_DENIED.toString());
                mSendMessagesQueue.add(data);
            }
        };
        this.mGenericModal.show(Tools.getString("modal_request_friend_title"), Tools.getString("modal_request_friend_body", this.mMatch.opponent.profile.getFirstName()), Tools.getString("ok"), Tools.getString("reject"));
    }

    private void showCancelledMatchModal() {
        // mDealingTimer is null if dealing never started.
        if (mDealingTimer != null) {
            mDealingTimer.stop();
        }
        mMatchCoulntStart = true;
        mLoadingModal.close();
        this.mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                closeScreen();
            }
        };
        this.mGenericModal.show(Tools.getString("modal_match_not_start_title"), Tools.getString("modal_match_not_start_body", this.mMatch.opponent.profile.getFirstName()), Tools.getString("ok"));
    }

    protected void disconnectedTimeIsOver() {
        this.mDisconnectedOppModal.close();
        this.mMatch.opponentAbandoned = true;
        LogUtil.i("Opponent never came back. You won.");
        // This is sent directly, not through mSendMessagesQueue, before the end-of-match screen is
        // shown.
        WebData json = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.ENDED_LOST.toString());
        sendMessage(json);
        showEndOfMatch();
    }

    private void oppDisconnectedDialogDismissed() {
        LogUtil.i("****** oppDisconnectedDialogDismissed ******");
        // On reconnection the abandoned flag is cleared, unless the end-of-match dialog is already
        // up.
        if (this.mIngameModal.isEndOfMatch()) {
            //Match finished. Don't mark opponent as abandoned.
            LogUtil.i("****** end of match dialog is showing. Avoid opponentAbandoned=true");
        } else {
            this.mMatch.opponentAbandoned = false;
        }
        this.mDisconnectedOppModal.cancelProgressAction();
        this.mDisconnectedOppModal.close();
    }

    private void processGameMessage(WebData webData) {
        if (mLoadingModal.isShowing()) {
            mLoadingModal.close();
        }

        if (mNotificationsBar.isFixed()) {
            mNotificationsBar.close();
        }

        // The action comes from value and the card from data. An unknown action name throws and
        // the message is dropped by processMessage.
        ChinchonAction action = ChinchonAction.valueOf(webData.value);

        Card card = getCardFromString(webData.data);
        LogUtil.i("processGameMessage(): card is: " + card);
        switch (action) {
            case PICK_FROM_DECK:
                doPlayOpponent(action, card, null);
                break;
            case PICK_FROM_DISCARD:
                doPlayOpponent(action, null, null);
                this.mDiscardCardImage.setVisible(false);
                break;
            case END_ROUND:
            case DISCARD:
            case COLADO:
                //We send here the discarded card:
                postOrderOppCards(card);
                doPlayOpponent(action, null, card);
                break;
            case BIG_GIN:
                doPlayOpponent(action, null, null);
                break;
        }
    }

    protected void sendMessage(final WebData webData) {
        // A null message is ignored.
        if (webData == null) return;

        try {
            final MessageType type = MessageType.valueOf(webData.type);
            // Stays true until an rpush succeeds, so it remains set across failed attempts. Every
            // drop in dragStopped is refused while it is set.
            mSendingMessage = true;
            LogUtil.i("Sending message: " + webData.toString() + " to " + this.mMatch.opponent.profile.emailId);
            // The sender's emailId is stamped here. The receiver compares it with its opponent in
            // processMessage and drops anything else.
            webData.from = this.mMatch.user.profile.emailId;
            switch (this.mMatch.connectionMode) {
                case REDIS:
                    // For GAME messages the extra box stays visible until the push is confirmed.
                    if (mExtraBoxGroup != null && MessageType.GAME.equals(type)) {
                        mExtraBoxGroup.setVisible(true);
                    }
                    // This key matches the "queue_" + emailId list that the opponent pops in
                    // doCheckGameplayMessages.
                    String key = "queue_" + this.mMatch.opponent.profile.emailId;
                    JedisService.rpush(key, webData.toString(), new Callback<String>() {
                        @Override
                        public void onCallback(String pCallbackValue) {
                            LogUtil.i("rpush finished: " + pCallbackValue);
                            try {
                                Integer v = Integer.valueOf(pCallbackValue);
                                // The rpush reply is parsed as the new list length. A reply that
                                // is not a number, or is 0 or less, counts as a failure: counter
                                // grows and webData is queued again to be resent by
                                // doCheckGameplayMessages.
                                boolean valid = v.intValue() > 0;
                                if (valid) {
                                    counter = 0;
                                    LogUtil.i("rpush is valid: " + valid);
                                    if (mExtraBoxGroup != null && MessageType.GAME.equals(type)) {
                                        mExtraBoxGroup.setVisible(false);
                                    }
                                    mSendingMessage = false;
                                    return;
                                }
                            } catch (Exception e) {
                                LogUtil.i("Could not parse 'rpush' response into an integer: " + e);
                            }

                            counter++;
                            LogUtil.e("************************");
                            LogUtil.e("*****WARNING************");
                            LogUtil.e("************************");
                            LogUtil.e("ERROR, COULD NOT SEND MESSAGE. SENDING MESSAGE AGAIN...");
                            LogUtil.e("Tried to send message: " + counter + " times.");
                            LogUtil.e(webData);
                            LogUtil.e("************************");
                            LogUtil.e("************************");
                            mSendMessagesQueue.add(webData);
                        }
                    });
                    break;
                case BLUETOOTH:
                    // Over Bluetooth the flag is cleared before sending, and the result is only
                    // logged.
                    mSendingMessage = false;
                    Long val = ScreenManager.getBluetooth().sendMessage(webData.toString());
                    LogUtil.i("Message sent result: " + val);
                    break;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }


    private void dealMultiplayerCards() {
        LogUtil.i("dealMultiplayerCards()");

        turnOffTimers();

        // Cleared when a CARDS_OK message arrives in processMessage.
        this.mWaitingCards = true;
        this.mUpdatingDealing = true;

        this.mLoadingModal.show(Tools.getString("dealing"));

        startDealingTimer();

        // The host only waits for cards. The non-host deals and sends both hands and the first
        // discard.
        if (this.mMatch.iAmHost) {
            LogUtil.i("User is HOST");
            LogUtil.i("User is NOT dealing.");
        } else {
            LogUtil.i("User is NOT HOST");
            LogUtil.i("User is dealing...");
            Deck.getInstance().dealCards(mMatch);

            final WebData objectUserCards = getJsonObjectCards(this.mMatch.user.cards);
            final WebData objectOpponentCards = getJsonObjectCards(this.mMatch.opponent.cards);
            // The labels are swapped because each hand is addressed from the receiver's point of
            // view: our cards are the opponent's cards on the other side.
            objectUserCards.player = "opponent";
            objectOpponentCards.player = "user";
            this.mDiscardCard = Deck.getInstance().getRandomCard();
            this.mMatch.discardCard = this.mDiscardCard;
            // The discard is encoded as suit and rank joined by an underscore.
            final WebData objectDiscarded = JSONUtils.getObjectData(MessageType.DISCARDED_CARD, this.mDiscardCard.getSuit() + "_" + this.mDiscardCard.getRank());
            String key = "queue_" + this.mMatch.opponent.profile.emailId;

            if (Tools.isBluetooth(this.mMatch.mode)) {
                LogUtil.i("SENDING BLUETOOTH CARDS!!!!!");
                try {
                    sendMessage(objectUserCards);

                    Action runOne = Actions.run(new Runnable() {
                        public void run() {
                            sendMessage(objectOpponentCards);
                        }
                    });

                    Action runTwo = Actions.run(new Runnable() {
                        public void run() {
                            sendMessage(objectDiscarded);
                        }
                    });

                    // Over Bluetooth the three deal messages go out in this order, spaced by 0.1 s
                    // delays on the stage instead of back to back.
                    mStage.addAction(Actions.sequence(Actions.delay(0.1f), runOne, Actions.delay(0.1f), runTwo));

                } catch (Exception e1) {
                }

            } else {
                JedisService.sendDealingCards(key, objectUserCards, objectOpponentCards, objectDiscarded);
            }
            // The dealing client adds 5 seconds to the 30 set in startDealingTimer, so it waits
            // longer than the host before dealingTimeIsOver fires.
            this.mRemainingDealingTime += 5;
        }
    }

    private void startDealingTimer() {
        this.mMatchCoulntStart = false;
        // Each call resets the countdown and the failed-start flag and replaces mDealingTimer.
        this.mRemainingDealingTime = 30;    //30 seconds or cancel the match.
        this.mDealingTimer = new Timer();
        Timer.Task timerTask = new Timer.Task() {
            public void run() {
                LogUtil.i("mRemainingDealingTime: " + GameplayScreen.this.mRemainingDealingTime);
                // A cancelled rematch takes precedence over the countdown and stops this timer for
                // good.
                if (mRematchCancelled) {
                    showRematchCancelled();
                    mDealingTimer.stop();
                } else {
                    // The test runs before the decrement, so with 30 the timeout fires on the 31st
                    // run (the first run comes at once). The value then goes negative and never
                    // equals 0 again, so one start triggers it only once.
                    if (mRemainingDealingTime == 0) {
                        dealingTimeIsOver();
                    }
                    mRemainingDealingTime--;
                }
            }
        };

        // Runs once immediately, then every second.
        this.mDealingTimer.scheduleTask(timerTask, 0.0f, 1.0f);
    }

}
