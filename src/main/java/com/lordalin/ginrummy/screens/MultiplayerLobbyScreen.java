/*
 * Runs the multiplayer lobby, where players join a Redis-backed waiting list, browse the other
 * waiting players and agree on a match through per-player message queues. Every two seconds render
 * polls: checkMessages pops one message from this player's queue_<emailId> list and renews
 * presence keys, and updateList reloads the lobby sorted set into the grid unless a negotiation
 * has paused refreshing. A challenge is a handshake: the challenger removes the target from the
 * set and sends BLOCK_LIST, then REQUEST_GAME; the target answers START_GAME or REJECT_GAME; the
 * challenger replies CONFIRM_GAME, and both sides push GameplayScreen with the challenger as host.
 * The shared flags mWaiting, mStartingMatch, mCancelled and mUpdateList, together with
 * mFutureOpponent, carry that state between modal callbacks, message handling and the pause and
 * hide paths.
 */
package com.lordalin.ginrummy.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.ginrummy.enums.ConnectionMode;
import com.lordalin.ginrummy.enums.ConnectionType;
import com.lordalin.ginrummy.enums.DenounceEnum;
import com.lordalin.ginrummy.enums.GameStatus;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.enums.Mode;
import com.lordalin.ginrummy.model.CPU;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.User;
import com.lordalin.ginrummy.model.WebData;
import com.lordalin.ginrummy.screens.modals.DenounceModal;
import com.lordalin.ginrummy.screens.modals.GenericModal;
import com.lordalin.ginrummy.screens.modals.LoadingModal;
import com.lordalin.ginrummy.screens.modals.NotificationsBar;
import com.lordalin.ginrummy.screens.modals.RequestMatchModal;
import com.lordalin.ginrummy.screens.modals.UserInfoModal;
import com.lordalin.ginrummy.screens.modals.WaitingModal;
import com.lordalin.ginrummy.services.JedisService;
import com.lordalin.ginrummy.ui.GridUserList;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.JSONUtils;
import com.lordalin.ginrummy.utils.LocalCache;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.SoundsPlayer;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;

public class MultiplayerLobbyScreen extends BaseScreen implements InputProcessor {

    /**
     * Box with the "no players waiting" text; it is made visible only when the last list fetch
     * returned an empty list.
     */
    private Group mNoPlayersGroup;
    private  GenericModal mGenericModal;

    /**
     * mWaiting mirrors whether this player has put themselves in the lobby set. mStartingMatch is
     * true from accepting a request until GameplayScreen is pushed or the screen resumes. Once
     * mCancelled is set, startGameplay aborts; only sending or receiving a new request clears it.
     */
    protected boolean mWaiting, mStartingMatch, mCancelled;
    private Stage mStage;
    private GridUserList mGridUserList;

    private TextButton mAddButton;

    /**
     * When true, the constructor skips browsing and at once tries to grab the most recent waiting
     * player.
     */
    private boolean mFastMatch;

    /**
     * Counts the 12-second window during which a claimed opponent may stay blocked. A new Timer is
     * created on each startModalWatchTimer call, and every path that leaves the info modal stops
     * it.
     */
    private Timer mModalTimer;

    private Timer.Task mModalTimerTask;

    private DenounceModal mDenounceModal;

    private Profile mProfile;

    private RequestMatchModal mRequestMatchModal;

    /**
     * Profile of the player this one is viewing, challenging or being challenged by; the pause,
     * back-key and denounce paths all act on it.
     */
    private Profile mFutureOpponent;

    private NotificationsBar mNotificationsBar;

    /**
     * Last list returned by updateList; pauseGame clears it in place.
     */
    private ArrayList<User> mUsers;

    private User mUser;

    /**
     * Gates updateList. It is false while this player has claimed someone or has been claimed, so
     * the grid stays still during a negotiation; it turns true again when the negotiation ends.
     */
    protected boolean mUpdateList;
    /**
     * True on the challenger's side (after START_GAME arrives), false on the side that accepted.
     */
    private boolean mIamHost;
    private CPU mOpponent;
    private ImageButton backButton;
    private ImageButton mChatButton;

    /**
     * Key of the lobby sorted set; its members are emailIds, scored by the time in milliseconds at
     * which they joined.
     */
    private String mLobbyString;
    private TextButton.TextButtonStyle mStyle;

    private WaitingModal mWaitingModal;

    private LoadingModal mLoadingModal;

    /**
     * Seconds since the last poll and since joining the list; render uses them for the 2-second
     * poll and the 300-second auto-leave.
     */
    float deltaSum = 0, deltaSumBeta = 0;

    private UserInfoModal mUserInfoModal;

    /**
     * Builds the stage, the modals and their callbacks. When pFastMatch is set, the fast-match
     * lookup starts at once; otherwise the lobby fills only once render starts polling.
     */
    public MultiplayerLobbyScreen(boolean pFastMatch) {
        mStage = new Stage(Tools.getViewport());

        mFastMatch = pFastMatch;

        mProfile = Profile.getProfile();

        Tools.addMenuBackground(mStage);

        mLobbyString = "waiting_gin";

        mStyle = new TextButton.TextButtonStyle();
        mStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_oil"));
        mStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_oil_over"));
        mStyle.disabled = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_grey"));
        mStyle.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold_54");
        mStyle.disabledFontColor = Color.GRAY;
        mStyle.fontColor = Color.WHITE;

        mAddButton = new TextButton(Tools.getString("add_me").toUpperCase(), mStyle);
        mAddButton.padBottom(Tools.getScreenPixels(15f));
        mAddButton.setName("add_button");
        // Centred horizontally, 30 scaled pixels below the top edge.
        mAddButton.setPosition(mStage.getWidth() / 2 - mAddButton.getWidth() / 2, mStage.getHeight() - mAddButton.getHeight() - Tools.getScreenPixels(30f));
        mAddButton.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                Tools.playMenuClick();
                // showHelps runs before addOrLeaveList, so it sees mWaiting as it was before the
                // toggle and explains the action the player is about to take.
                showHelps();
                addOrLeaveList();
            }
        });

        Tools.addBackButton(mStage);

        mStage.addActor(mAddButton);

        mNoPlayersGroup = new Group();
        Image boxImage = new Image(AssetsHandler.getInstance().findRegion("round_box"));
        mNoPlayersGroup.addActor(boxImage);
        BitmapFont bmpBurbank = AssetsHandler.getInstance().findBitmapFont("burbank");
        Label.LabelStyle labelStyle = new Label.LabelStyle(bmpBurbank, Color.WHITE);
        Label label = new Label(Tools.getString("no_players_waiting"), labelStyle);
        label.setWrap(true);
        label.setAlignment(Align.center);
        label.setBounds(0, 0, boxImage.getWidth(), boxImage.getHeight());
        mNoPlayersGroup.addActor(label);
        mNoPlayersGroup.setPosition(mStage.getWidth() / 2 - boxImage.getWidth() / 2, mAddButton.getY() - Tools.getScreenPixels(200));
        // With touch disabled, taps pass through the box to the grid beneath it.
        mNoPlayersGroup.setTouchable(Touchable.disabled);
        mStage.addActor(mNoPlayersGroup);

        mLoadingModal = new LoadingModal(mStage);

        mWaitingModal = new WaitingModal(mStage);

        mDenounceModal = new DenounceModal(mStage);
        // Runs when a report is confirmed: it bumps the counter that matches the chosen
        // DenounceEnum, writes the opponent's profile back, and records the report locally so
        // showUserInfoModal hides the denounce option for that emailId from then on.
        mDenounceModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {

                Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");

                DenounceEnum denEnum = (DenounceEnum)pCallbackValue;

                switch (denEnum) {
                    case AVATAR:
                        mFutureOpponent.denouncesAvatar++;
                        break;

                    case CHEAT:
                        mFutureOpponent.denouncesCheat++;
                        break;

                    case LANGUAGE:
                        mFutureOpponent.denouncesLanguage++;
                        break;

                    case NAME:
                        mFutureOpponent.denouncesName++;
                        break;
                }

                mFutureOpponent.saveInRedis();
                mDenounceModal.close();

                prefs.putBoolean("prefs_denounced" + mFutureOpponent.emailId, true);
                prefs.flush();

                // Keeps a "denounces" sorted set, ranking each reported player by
                // getTotalDenounces().
                JedisService.zadd("denounces", mFutureOpponent.getTotalDenounces(), mFutureOpponent.emailId, null);
            }
        };

        mRequestMatchModal = new RequestMatchModal(mStage);

        mGridUserList = new GridUserList(mStage);
        // Tapping a player card tries to claim that player; tapping your own card only shows a
        // notice.
        mGridUserList.callback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {

                final User user = (User) pCallbackValue;

                try {

                    // The check compares emailIds, so the player's own card never starts a claim.
                    if(mProfile.emailId.equals(user.profile.emailId)) {

                        mNotificationsBar.show(Tools.getString("auto_challenge_denied"));

                        return;
                    }

                    if (mWaiting) {
                        // We need to remove myself from the list before sending the request.
                        addOrLeaveList();
                        clickedUser(user);
                    } else {
                        clickedUser(user);
                    }

                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        };

        // Fires when the challenger closes the waiting modal and receives the requested player's
        // profile.
        mWaitingModal.closeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {

                LogUtil.i("CLOSE WAITING MODAL");

                Profile profile = (Profile) pCallbackValue;
                cancelWaitingClicked(profile);
            }
        };

        // Fires when the waiting modal's countdown ends. mCancelled is set first, so startGameplay
        // drops a START_GAME that arrives late.
        mWaitingModal.completeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {

                LogUtil.i("TIME IS OVER FOR WAITING");

                mCancelled = true;

                Profile profile = (Profile) pCallbackValue;
                timeOver(profile);
            }
        };

        // Lets the first poll fill the grid.
        mUpdateList = true;

        if (mFastMatch) {
            startFastMatchCheck();
        }

        mNotificationsBar = new NotificationsBar(mStage);

        // Finds by name the button that Tools.addBackButton placed on the stage, so it can be
        // raised above actors added later.
        backButton = (ImageButton) mStage.getRoot().findActor("back_button");
        backButton.toFront();
        mGenericModal = new GenericModal(mStage);
        mGenericModal.disableClose();

        mChatButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("bt_chat_global")), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("bt_chat_global_over")));
        mChatButton.setPosition(mStage.getWidth() - mChatButton.getWidth() - Tools.getScreenPixels(30), mStage.getHeight() - mChatButton.getHeight() - Tools.getScreenPixels(50));
        mChatButton.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {

                Tools.playGenericClick();
                ScreenManager.getInstance().pushScreen(new ChatScreen());
            }

        });
        mStage.addActor(mChatButton);

        // The global chat button is hidden on low-density screens.
        if (Tools.isLowDensity()) {
            mChatButton.setVisible(false);
        }
    }

    /**
     * Shows at most one first-time hint: the leave hint when the player is waiting, the join hint
     * otherwise. Each hint is marked as seen in preferences only when its OK button is pressed, so
     * closing it with BACK shows it again next time.
     */
    protected void showHelps() {

        final Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");

        // getBoolean returns false when the key is missing, so a fresh install shows both hints.
        boolean shownWait = prefs.getBoolean("prefs_help_lobby_wait");
        boolean shownLeave = prefs.getBoolean("prefs_help_lobby_leave");

        if(mWaiting == true && shownLeave == false) {

            mGenericModal.positiveCallback = new Callback<Object>() {
                @Override
                public void onCallback(Object pCallbackValue) {
                    mGenericModal.close();

                    prefs.putBoolean("prefs_help_lobby_leave", true);
                    prefs.flush();
                }
            };

            mGenericModal.show(Tools.getString("help_leave_room_title"), Tools.getString("help_leave_room_body"), Tools.getString("ok").toUpperCase());
        } else if(mWaiting == false && shownWait == false) {

            mGenericModal.positiveCallback = new Callback<Object>() {
                @Override
                public void onCallback(Object pCallbackValue) {
                    mGenericModal.close();

                    prefs.putBoolean("prefs_help_lobby_wait", true);
                    prefs.flush();
                }
            };
            mGenericModal.show(Tools.getString("help_enter_room_title"), Tools.getString("help_enter_room_body"), Tools.getString("ok").toUpperCase());
        }
    }

    /**
     * The challenger withdraws a pending request: the countdown stops, the opponent is freed and
     * told CANCEL_GAME unless the game is already starting, and the modal is hidden.
     */
    protected void cancelWaitingClicked(Profile profile) {

        LogUtil.i("cancelWaitingClicked()");

        mUpdateList = true;

        mCancelled = true;

        mWaitingModal.cancelProgressAction();

        releaseAndAddOpponent(profile);

        if (mStartingMatch == false) {
            sendMessage(profile, GameStatus.CANCEL_GAME);
        }

        closeWaitingModal();
    }

    /**
     * Ends an unanswered request: the opponent gets CANCEL_GAME, which closes their request modal,
     * and is then released back into the lobby.
     */
    protected void timeOver(final Profile profile) {

        closeWaitingModal();

        mUpdateList = true;

        sendMessage(profile, GameStatus.CANCEL_GAME);

        mNotificationsBar.show(Tools.getString("opponent_no_answer_in_time", profile.getFirstName()));

        releaseAndAddOpponent(profile);
    }

    /**
     * Fast match fetches the last player in the waiting list and claims them by removing them from
     * the set. A reply of "1" means this client's removal succeeded, so it goes straight to the
     * request without showing the info modal. If nobody is waiting, or another client removed that
     * player first, this player joins the list instead.
     */
    private void startFastMatchCheck() {

        mLoadingModal.show(Tools.getString("searching_opponents"));

        JedisService.getLastPlayerInWaitingList(mLobbyString, new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {

                LogUtil.i("fast math last player: " + pCallbackValue);

                if (pCallbackValue != null) {
                    final User user = (User) pCallbackValue;

                    JedisService.zrem(mLobbyString, user.profile.emailId, new Callback<String>() {
                        @Override
                        public void onCallback(String pCallbackValue) {

                            mLoadingModal.close();

                            if (pCallbackValue.equals("1")) {

                                sendMessage(user.profile, GameStatus.BLOCK_LIST);

                                // Same blocking steps as showUserInfoModal; the watch timer is
                                // stopped again right away, and the waiting modal's own countdown
                                // covers this phase.
                                mUpdateList = false;
                                startModalWatchTimer(user.profile);

                                if (mUserInfoModal != null) {
                                    mUserInfoModal.close();
                                }
                                mModalTimer.stop();

                                showWaitingModal(user);
                            } else {
                                mNotificationsBar.show(Tools.getString("no_opponents_found"));
                                addOrLeaveList();
                            }
                        }
                    });
                } else {
                    mLoadingModal.close();

                    mNotificationsBar.show(Tools.getString("no_opponents_found"));
                    addOrLeaveList();
                }
            }
        });
    }

    /**
     * One poll tick: it reads a queued message first, then refreshes the grid. Exceptions thrown
     * during these calls are logged, so a failure doesn't break the render loop.
     */
    private void loadLobbyUsers() {

        try {

            checkMessages();
            updateList();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    protected void updateList() {

        if (mUpdateList) {

            // Fetches the lobby set. The grid is updated through postRunnable, so the actors
            // change on the render thread, whichever thread delivers the callback.
            JedisService.getUsersList(mLobbyString, 0, -1, new Callback<Object>() {
                @Override
                public void onCallback(Object pCallbackValue) {

                    mUsers = (ArrayList<User>) pCallbackValue;

                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {

                            mNoPlayersGroup.setVisible(mUsers.isEmpty());

                            mGridUserList.update(mUsers);

                            // Raises the back button and the modals again so the refreshed grid
                            // doesn't cover them.
                            backButton.toFront();

                            mRequestMatchModal.toFront();

                            if (mUserInfoModal != null) {
                                mUserInfoModal.toFront();
                            }

                            mDenounceModal.toFront();
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends three commands in one pipeline request: pop the oldest message from this player's
     * queue and renew two presence keys. At most one message is handled per 2-second poll, so a
     * backlog drains one message at a time.
     */
    protected void checkMessages() {

        String pipe = "q[]=lpop/queue_" + mProfile.emailId + "&";

        // Refresh the presence keys, which expire after 5 seconds.
        pipe += "q[]=setex/new_connected_" + mProfile.emailId + "/5/1&";

        pipe += "q[]=setex/playing_" + mProfile.emailId + "/5/1";

        JedisService.pipe(pipe, new Callback<String>() {
            @Override
            public void onCallback(String pCallbackValue) {

                // The reply is read as a JSON array whose first element is the popped message;
                // null, the text "null" and an empty string are all treated as no message.
                String message = (new JsonReader()).parse(pCallbackValue).getString(0);

                if (message != null && !"null".equals(message) && !"".equals(message)) {

                    LogUtil.i("GOT MESSAGE IN LOBBY: " + message);

                    processMessage(message);
                }
            }
        });
    }

    /**
     * Decodes one queued message. UPDATE_LOCAL_PROFILE carries its data in value. Every other type
     * is handled as a lobby message whose data holds the sender's profile and whose value names a
     * GameStatus. An unknown type or status name makes valueOf throw; the catch logs it and the
     * message is dropped.
     */
    private void processMessage(String value) {

        if (value == null) {
            return;
        }

        try {

            WebData wData = WebData.toWebData(value);

            MessageType type = MessageType.valueOf(wData.type);

            switch (type) {
                case UPDATE_LOCAL_PROFILE:
                    Tools.updateLocalInfo(wData.value);
                    break;

                default:
                    String prof = wData.data;
                    Profile profile = Profile.toProfile(prof);

                    // Messages without a parsable sender profile are ignored.
                    if (profile != null) {

                        GameStatus gameStatus = GameStatus.valueOf(wData.value);

                        LogUtil.i("RECEIVED " + "************ " + gameStatus + " ************** RECEIVED");

                        switch (gameStatus) {
                            // Received by the challenger: it stops waiting and resumes list
                            // refreshes.
                            case REJECT_GAME:
                                LogUtil.i("Opponent rejected the match.");
                                closeWaitingModal();
                                mUpdateList = true;
                                mNotificationsBar.show(Tools.getString("match_rejected", profile.getFirstName()));
                                break;

                            // Received by the challenged player; a second request that arrives
                            // while one is open is dropped.
                            case REQUEST_GAME:

                                if (mRequestMatchModal.isShowing() == false) {
                                    showRequestMatchModal(profile);
                                }
                                break;

                            // Received by the challenged player when the challenger withdraws or
                            // times out; mCancelled keeps a later CONFIRM_GAME from starting play.
                            case CANCEL_GAME:
                                mLoadingModal.close();
                                mCancelled = true;
                                mRequestMatchModal.close();
                                LogUtil.i("Opponent canceled the match.");
                                mNotificationsBar.show(Tools.getString("match_canceled", profile.getFirstName()));
                                break;

                            // Last step for the accepting player: the challenger has confirmed, so
                            // play starts with this side as guest.
                            case CONFIRM_GAME:
                                startGameplay(profile, false);
                                break;

                            // Received by the challenger after acceptance. It confirms first so
                            // the other side starts too, then starts as host.
                            case START_GAME:
                                sendMessage(profile, GameStatus.CONFIRM_GAME);
                                startGameplay(profile, true);
                                break;

                            // Sent by someone who had claimed this player and let go; this player
                            // rejoins the list if they were waiting.
                            case RELEASE_LIST:
                                LogUtil.i("List unblocked");
                                LogUtil.i("Adding myself back to the waiting list...");
                                mUpdateList = true;
                                releaseList();
                                break;

                            // Someone has claimed this player to view their profile, so the grid
                            // holds still until RELEASE_LIST arrives or the handshake ends.
                            case BLOCK_LIST:
                                LogUtil.i("List blocked");
                                mNotificationsBar.show(Tools.getString("viewing_profile", profile.getFirstName()));
                                mUpdateList = false;
                                break;

                            // ADD_TO_LIST only re-enables refreshing before falling through to the
                            // empty default.
                            case ADD_TO_LIST:
                                mUpdateList = true;
                            default:
                                break;
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Re-adds this player to the lobby with a fresh timestamp, but only if they were waiting,
     * since the claiming challenger had removed them from the set.
     */
    private void releaseList() {
        if (mWaiting) {
            mWaiting = true;
            mUpdateList = true;

            JedisService.zadd(mLobbyString, System.currentTimeMillis(), mProfile.emailId, null);
            LogUtil.i("Added myself.");
        }
    }

    /**
     * Both sides use this to leave the lobby and open GameplayScreen. It aborts if mCancelled is
     * set. Otherwise it removes this player from the list, sets the connection mode to REDIS,
     * wraps both profiles for the game, closes the modals and pushes the game screen on the next
     * frame; mStartingMatch is cleared only after that push.
     */
    private void startGameplay(Profile pOpponentProfile, boolean pIamHost) {

        LogUtil.i("startGameplay");

        if (mCancelled) {

            mUpdateList = true;

            mLoadingModal.close();
            return;
        }

        // An opponent chosen earlier in the handshake takes precedence over the sender profile
        // carried in the message.
        if (mFutureOpponent == null) {
            mFutureOpponent = pOpponentProfile;
        }

        leaveWaitingList();

        SoundsPlayer.getInstance().pauseMenuMusic();
        LocalCache.connectionMode = ConnectionMode.REDIS;

        mUser = new User();
        mUser.avatarTextureRegion = LocalCache.imagesCache.get(mFutureOpponent.emailId);
        mUser.profile = mProfile;

        mOpponent = new CPU();
        mOpponent.profile = mFutureOpponent;

        // Marks this player as not waiting, so resumeGame won't re-add them on returning from the
        // game.
        mWaiting = false;

        updateMainButton();

        closeModals();

        mNotificationsBar.cancelAction();

        LogUtil.i("I am hand: " + pIamHost);

        mIamHost = pIamHost;

        mLoadingModal.show(Tools.getString("loading"));

        LogUtil.i("startGamelay() finished here. Loading resources now.");
        LogUtil.i("EL USUARIO ES HOST?: " + pIamHost);
        LogUtil.i("EL USUARIO JUEGA A 100: " + mProfile.toHundred);
        LogUtil.i("EL OPONENTE JUEGA A 100: " + mFutureOpponent.toHundred);

        LocalCache.connectionMode = ConnectionMode.REDIS;

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                ScreenManager.getInstance().pushScreen(new GameplayScreen(mUser, mOpponent, Mode.MULTIPLAYER, mIamHost, null));
                mStartingMatch = false;
            }
        });
    }

    /**
     * Closes every modal that can be open during a handshake, apart from the request and denounce
     * modals.
     */
    private void closeModals() {

        mLoadingModal.close();

        if (mUserInfoModal != null) {
            mUserInfoModal.close();
        }

        mWaitingModal.close();
        mWaitingModal.cancelProgressAction();
    }

    /**
     * Pushes a LOBBY message onto the recipient's queue_<emailId> list. Its value is the
     * GameStatus name and its data is this player's own profile JSON, which the receiver's
     * processMessage parses back as the sender. For example, BLOCK_LIST sent to emailId x is
     * appended to queue_x and read on that player's next poll. Failures are only logged.
     */
    private void sendMessage(final Profile profile, GameStatus gameStatus) {

        try {

            LogUtil.i("SEND " + "************ " + gameStatus + " ************** SEND");

            WebData wdata = JSONUtils.getObject(MessageType.LOBBY, gameStatus.toString());
            wdata.data = mProfile.getJson();

            String jsonStr = wdata.getJson();

            String prefix = "queue_" + profile.emailId;

            LogUtil.i("Sending: " + jsonStr + " to " + profile.emailId);

            JedisService.rpush(prefix, jsonStr, new Callback<String>() {
                @Override
                public void onCallback(String pCallbackValue) {

                    LogUtil.i("rpush response: " + pCallbackValue);
                }
            });
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Claims a tapped player by removing them from the lobby set. A reply of "1" means this client
     * removed them, so the info modal opens; any other reply means they had already left or been
     * claimed by someone else. mFutureOpponent is set before the reply arrives.
     */
    private void clickedUser(final User user) {

        mLoadingModal.show(Tools.getString("loading"));

        mFutureOpponent = user.profile;

        Callback<String> callback = new Callback<String>() {
            @Override
            public void onCallback(String pCallbackValue) {

                final boolean removed;

                if ("1".equals(pCallbackValue)) {
                    removed = true;

                } else {
                    removed = false;
                }

                mNotificationsBar.toFront();

                if (removed) {

                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            showUserInfoModal(user);
                        }
                    });

                } else {

                    LogUtil.i("Showing notf bar...");
                    mNotificationsBar.show(Tools.getString("no_longer_in_lobby", user.profile.getFirstName()));
                }

                mLoadingModal.close();
            }
        };

        JedisService.zrem(mLobbyString, user.profile.emailId, callback);
    }

    /**
     * Shows the claimed player's profile with challenge, cancel and denounce actions. The opponent
     * is told BLOCK_LIST and list refreshing pauses, and the 12-second watch timer releases them
     * if no choice is made. Challenge moves on to the waiting modal; cancel and denounce both
     * release the opponent.
     */
    protected void showUserInfoModal(final User user) {

        mUserInfoModal = new UserInfoModal(mStage);

        sendMessage(user.profile, GameStatus.BLOCK_LIST);

        //Start timer to release our "catched" opponent.
        mUpdateList = false;
        startModalWatchTimer(user.profile);

        mUserInfoModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {

                mUserInfoModal.close();
                mModalTimer.stop();
                showWaitingModal(user);
            }
        };

        mUserInfoModal.negativeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {

                mUserInfoModal.close();
                mModalTimer.stop();
                cancelRequestDialog(user.profile);
            }
        };

        mUserInfoModal.denounceCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                mUserInfoModal.close();
                mModalTimer.stop();
                cancelRequestDialog(user.profile);

                mDenounceModal.show(user.profile);
                mDenounceModal.toFront();
            }
        };

        // The denounce option is offered only if this device has not reported this player before.
        Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
        boolean alreadyDenounced = prefs.getBoolean("prefs_denounced" + user.profile.emailId, false);

        mUserInfoModal.setDenounceVisible();
        mUserInfoModal.show(user.profile, Tools.getString("challenge").toUpperCase() + "!", Tools.getString("cancel"), true, alreadyDenounced == false);
        mUserInfoModal.toFront();
    }

    /**
     * Ends a claim without a challenge: refreshes resume and, for a non-null profile, the opponent
     * is freed.
     */
    protected void cancelRequestDialog(Profile profile) {

        mUpdateList = true;

        if (profile != null) {
            releaseAndAddOpponent(profile);
        }
    }

    /**
     * Gives a claimed player back: it sends them RELEASE_LIST and re-adds them to the lobby,
     * scored by the current time. Their own releaseList may add them as well; adding an existing
     * member to a Redis sorted set just updates its score.
     */
    private void releaseAndAddOpponent(final Profile pProfile) {

        if (pProfile != null) {

            sendMessage(pProfile, GameStatus.RELEASE_LIST);

            //Only add the opponent back to the lobby list if their message queue isn't backed up.

            final String listName = "queue_" + pProfile.emailId;

            JedisService.llen(listName, new Callback<String>() {
                @Override
                public void onCallback(String pCallbackValue) {

                    LogUtil.i("llen callback for " + listName + " is: " + pCallbackValue);

                    if (Tools.isValidString(pCallbackValue)) {

                        Integer val = Integer.valueOf(pCallbackValue);

                        // For example, a queue length of "2" re-adds the player and "5" leaves
                        // them out, as does any reply that Tools.isValidString rejects.
                        if (val <= 3) {
                            LogUtil.i("Adding opponent to LOBBY");
                            JedisService.zadd(mLobbyString, System.currentTimeMillis(), pProfile.emailId, null);
                        } else {
                            LogUtil.i("NOT ADDING USER TO LOBBY");
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends the actual challenge and shows the countdown; clearing mCancelled lets a later
     * START_GAME start play.
     */
    protected void showWaitingModal(final User user) {

        mCancelled = false;

        LogUtil.i("USER: " + user.profile);

        sendMessage(user.profile, GameStatus.REQUEST_GAME);
        mWaitingModal.show(user.profile);
        mWaitingModal.toFront();
    }

    protected void closeWaitingModal() {

        mWaitingModal.cancelProgressAction();

        mWaitingModal.close();

        LogUtil.i("closeWaitingModal()");
    }

    /**
     * On the challenged side: remembers the challenger, plays a sound and shows accept and
     * decline. Accept sends START_GAME and sets mStartingMatch; with that flag set, a pause before
     * CONFIRM_GAME notifies the challenger and resume reports the failure. Decline goes through
     * rejectGame.
     */
    private void showRequestMatchModal(final Profile oppProfile) {

        if (mRequestMatchModal.isShowing()) {
            LogUtil.i("REQUEST MODAL ALREADY SHOWING. IGNORE THIS REQUEST.");
            return;
        }

        mCancelled = false;

        mFutureOpponent = oppProfile;

        mRequestMatchModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {

                mRequestMatchModal.close();
                mLoadingModal.show(Tools.getString("starting_match"));
                mStartingMatch = true;
                sendMessage(oppProfile, GameStatus.START_GAME);
            }
        };

        mRequestMatchModal.negativeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                rejectGame(oppProfile);
            }
        };

        SoundsPlayer.getInstance().playSound("request_match");

        mRequestMatchModal.show(oppProfile);
        mRequestMatchModal.toFront();
    }

    /**
     * Declines a request and rejoins the lobby, since the challenger removed this player when
     * claiming them.
     */
    protected void rejectGame(Profile oppProfile) {

        sendMessage(oppProfile, GameStatus.REJECT_GAME);

        mUpdateList = true;

        mRequestMatchModal.close();

        addToWaitingList();
    }

    /**
     * Toggles this player's membership of the lobby set. mWaiting is flipped before the server
     * replies, and the button stays disabled until the reply comes, so a second tap can't race the
     * first. The label changes only when the reply is "1". Joining also restarts the 300-second
     * auto-leave count.
     */
    protected void addOrLeaveList() {

        mAddButton.setDisabled(true);

        Callback<String> callback = new Callback<String>() {
            @Override
            public void onCallback(String pCallbackValue) {

                LogUtil.i("waiting: " + mWaiting);
                LogUtil.i("addOrLeaveList(): " + pCallbackValue);

                mAddButton.setDisabled(false);

                if ("1".equals(pCallbackValue)) {
                    updateMainButton();
                } else {
                    mNotificationsBar.show(Tools.getString("could_not_complete_action"));
                }
            }
        };

        if (mWaiting) {

            mWaiting = false;
            mUpdateList = true;

            JedisService.zrem(mLobbyString, mProfile.emailId, callback);
        } else {

            mWaiting = true;
            deltaSumBeta = 0;

            JedisService.zadd(mLobbyString, System.currentTimeMillis(), mProfile.emailId, callback);
        }
    }

    /**
     * The label follows mWaiting: exit while waiting, add me otherwise.
     */
    private void updateMainButton() {

        String s = mWaiting ? Tools.getString("exit").toUpperCase() : Tools.getString("add_me").toUpperCase();
        mAddButton.setText(s);
    }

    /**
     * Schedules a one-shot task 12 seconds ahead that ends a claim left open: refreshes resume,
     * the info modal closes, the opponent is released, and a notice is posted to the render
     * thread.
     */
    private void startModalWatchTimer(final Profile profile) {

        mModalTimer = new Timer();
        mModalTimerTask = new Timer.Task() {
            @Override
            public void run() {

                mUpdateList = true;

                if (mUserInfoModal != null) {
                    mUserInfoModal.close();
                }

                releaseAndAddOpponent(profile);

                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        mNotificationsBar.show(Tools.getString("took_too_much_time"));
                    }
                });
            }
        };

        mModalTimer.scheduleTask(mModalTimerTask, 12f);
    }

    /**
     * Removes this player from the lobby set; the reply is only logged.
     */
    private void leaveWaitingList() {

        LogUtil.i("Removing myself from waiting list");
        JedisService.zrem(mLobbyString, mProfile.emailId, new Callback<String>() {
            @Override
            public void onCallback(String pCallbackValue) {
                LogUtil.i("Removed: " + pCallbackValue);
            }
        });
    }

    /**
     * Adds this player, or re-scores them if present, with the current time; the reply is ignored.
     */
    private void addToWaitingList() {

        LogUtil.i("Adding myself to waiting list");
        JedisService.zadd(mLobbyString, System.currentTimeMillis(), mProfile.emailId, new Callback<String>() {
            @Override
            public void onCallback(String pCallbackValue) {
            }
        });
    }

    /**
     * Handles BACK by closing the topmost open overlay, checked in a fixed order, one per press.
     * Closing the info modal this way also stops the watch timer and frees the opponent. The
     * screen pops only when nothing else closes and no waiting modal is open. BACK is always
     * consumed.
     */
    @Override
    public boolean keyDown(int keycode) {

        if (keycode == Input.Keys.BACK) {

            Group achGroup = (Group)mStage.getRoot().findActor("achievement_modal");

            if(achGroup != null && achGroup.isVisible()) {
                achGroup.setVisible(false);
                return true;
            }

            if (mGenericModal.isShowing()) {
                mGenericModal.close();
                return true;
            }

            if(mUserInfoModal != null && mUserInfoModal.isFbShowing()) {
                mUserInfoModal.closeFb();
                return true;
            }

            Actor requestModal = mStage.getRoot().findActor("friend_request_modal");

            if(requestModal != null && requestModal.isVisible()) {
                requestModal.setVisible(false);
                return true;
            }

            if (mUserInfoModal != null && mUserInfoModal.isShowing()) {
                mUserInfoModal.close();
                mModalTimer.stop();
                cancelRequestDialog(mFutureOpponent);
                return true;
            }

            if(mDenounceModal.isShowing()) {
                mDenounceModal.close();
                return true;
            }

            // While a request is pending, BACK does nothing; the challenger has to cancel from the
            // modal.
            if (mWaitingModal.isShowing() == false) {
                ScreenManager.getInstance().popScreen();
            }
            return true;
        }

        return false;
    }

    /**
     * Other input events return false here; the stage comes first in the multiplexer, so touches
     * already reach the actors.
     */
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
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    /**
     * Draws the stage, then drives two timers from frame deltas. At 60 fps a delta is about 0.0167
     * s, so deltaSum passes 2 after about 120 frames and a poll runs; the frame that polls resets
     * the sum without adding its own delta.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        mStage.act(delta);
        mStage.draw();

        if(deltaSum >= 2) {
            loadLobbyUsers();
            deltaSum = 0;
        } else {
            deltaSum += delta;
        }

        // After 300 accumulated seconds this player is removed from the list and the button reset;
        // addOrLeaveList zeroes this count on joining.
        if(deltaSumBeta >= 300) {
            leaveWaitingList();
            mWaiting = false;
            updateMainButton();
            deltaSumBeta = 0;
        } else {
            deltaSumBeta +=delta;
        }
    }

    @Override
    public void resize(int width, int height) {

    }

    /**
     * Routes input through the stage first, then through this screen for BACK. This player's own
     * queue is emptied, so messages sent while the screen was away aren't acted on; then the
     * rejoin and stale-start checks run.
     */
    @Override
    public void show() {
        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));

        mLoadingModal.close();

        String listName = "queue_" + mProfile.emailId ;
        JedisService.emptyQueue(listName, null);

        resumeGame();
        Tools.checkAchievement(mStage);

        super.show();
    }

    /**
     * Rejoins the list if this player was waiting before hide or pause removed them. If
     * mStartingMatch is still set, the accepted match never reached GameplayScreen, so the loading
     * modal closes and a notice is shown.
     */
    private void resumeGame() {

        mUpdateList = true;

        if (mWaiting) {
            addToWaitingList();
        }

        if (mStartingMatch) {
            mLoadingModal.close();
            mNotificationsBar.show(Tools.getString("match_could_not_start"));
        }

        mStartingMatch = false;
    }

    @Override
    public void hide() {

        pauseGame();
    }

    /**
     * Tears down any negotiation when the screen goes away. It empties the grid, sets mCancelled
     * so a late START_GAME or CONFIRM_GAME can't start play, cancels or rejects whichever modal is
     * open so the other player is told, and leaves the lobby.
     */
    private void pauseGame() {

        if(mUsers != null) {
            mUsers.clear();
            mGridUserList.update(mUsers);
        }

        mCancelled = true;

        if (mUserInfoModal != null && mUserInfoModal.isShowing()) {
            mUserInfoModal.close();
            mModalTimer.stop();
            cancelRequestDialog(mFutureOpponent);
        }

        if (mWaitingModal.isShowing()) {
            cancelWaitingClicked(mFutureOpponent);
        }

        // A pending incoming request is declined, so the challenger doesn't have to wait out the
        // countdown.
        if (mRequestMatchModal.isShowing()) {

            sendMessage(mFutureOpponent, GameStatus.REJECT_GAME);
            mRequestMatchModal.close();
        }

        leaveWaitingList();
    }

    /**
     * If this player accepted but play hasn't started, a CONNECTION message of MATCH_CANCELLED is
     * pushed to the opponent's queue; no reply is awaited.
     */
    private void checkForCancelledMatch() {

        if (mStartingMatch) {

            WebData json = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.MATCH_CANCELLED.toString());

            String key = "queue_" + mFutureOpponent.emailId;

            JedisService.rpush(key, json.toString(), null);
        }
    }

    /**
     * On desktop the pause is skipped, leaving the lobby state untouched. Elsewhere
     * checkForCancelledMatch runs first, while mStartingMatch still reflects an accepted match,
     * and pauseGame follows.
     */
    @Override
    public void pause() {

        if (Tools.isDesktop()) {
            LogUtil.i("Avoid pause(). Is desktop version.");
        } else {
            super.pause();

            checkForCancelledMatch();

            pauseGame();
        }
    }

    /**
     * Mirrors pause: desktop skips it; elsewhere the lobby is rejoined through resumeGame.
     */
    @Override
    public void resume() {

        if (Tools.isDesktop()) {
            LogUtil.i("Avoid pause(). Is desktop version.");
        } else {
            super.resume();

            resumeGame();
        }
    }

    /**
     * Releases the grid before disposing the stage that holds its actors.
     */
    @Override
    public void dispose() {
        mGridUserList.release();
        mStage.dispose();
    }

    @Override
    public void processNewScreen() {

    }

    /**
     * Friend requests are handled by Tools on this screen's stage.
     */
    @Override
    public void showFriendRequest(Profile oppProfile) {
        Tools.showFriendRequestModal(this, mStage, oppProfile);
    }

    @Override
    public void cancelFriendRequest(Profile profile) {
        Tools.cancelFriendRequest(mStage, profile);
    }
}
