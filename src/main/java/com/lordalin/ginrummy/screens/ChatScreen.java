/*
 * Runs the lobby's global chat and the challenge handshake between two players. Every two seconds
 * `render` calls `updateChat` and `checkMessages`. `updateChat` fetches the shared chat list and
 * the participant list, and the results are applied on the render thread as new bubbles and a
 * rebuilt participants table. A challenge is an ordinary chat entry whose `data` holds the
 * target's profile. Only the sender and the target see it, and only the target gets an accept
 * button. Handshake statuses travel through per-user `queue_<email>` lists: `sendMessage` pushes
 * to the opponent's list and `checkMessages` pops the local one. `mCancelled`, `mStartingMatch`,
 * `mFutureOpponent`, `mRequestMessage` and `mRequestMatchBubble` carry the challenge state across
 * the modal callbacks, `processMessage` and `startGameplay`.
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
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.lordalin.ginrummy.enums.ConnectionMode;
import com.lordalin.ginrummy.enums.DenounceEnum;
import com.lordalin.ginrummy.enums.Emoticon;
import com.lordalin.ginrummy.enums.GameStatus;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.enums.Mode;
import com.lordalin.ginrummy.model.CPU;
import com.lordalin.ginrummy.model.FacebookData;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.User;
import com.lordalin.ginrummy.model.WebData;
import com.lordalin.ginrummy.screens.modals.DenounceModal;
import com.lordalin.ginrummy.screens.modals.LoadingModal;
import com.lordalin.ginrummy.screens.modals.NotificationsBar;
import com.lordalin.ginrummy.screens.modals.UserInfoModal;
import com.lordalin.ginrummy.screens.modals.WaitingModal;
import com.lordalin.ginrummy.services.JedisService;
import com.lordalin.ginrummy.ui.RectActor;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.JSONUtils;
import com.lordalin.ginrummy.utils.LocalCache;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.SoundsPlayer;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Implements `InputProcessor` so that `show` can place it behind the stage in an
 * `InputMultiplexer`, where it only handles the back key; every other input callback returns
 * false.
 */
public class ChatScreen extends BaseScreen implements  InputProcessor {

    /**
     * Key of the shared chat list; every chat post, every poll and every challenge deletion uses
     * it.
     */
    private static final String GLOBAL_CHAT = "chat_global_gin";
    /**
     * Milliseconds. An emoticon sent within this time of the previous emoticon is refused with a
     * notice instead of being posted.
     */
    private static final long LAST_SENT_EMOTICON_TIME_LIMIT = 4000L;

    /**
     * Accumulates frame time; once it reaches two seconds `render` polls the chat and the private
     * queue and resets it.
     */
    private float deltaSum;
    /**
     * Set when either side cancels a challenge. While it is set, clicking accept only shows a
     * notice and `startGameplay` only closes the loading modal.
     */
    private boolean mCancelled;
    /**
     * Set when the local player clicks accept. It keeps `cancelWaitingClicked` from sending
     * CANCEL_GAME and deleting the request, and it is cleared after the gameplay screen has been
     * pushed.
     */
    private boolean mStartingMatch;
    /**
     * Profile last opened through `showUserModal`, or the one received in a start message. The
     * denounce callback and `startGameplay` both read it, so it must be set before either runs.
     */
    private Profile mFutureOpponent;
    private Label mHintLabel;
    private TextField mTextField;
    /**
     * True while `GROUP_MAIN` is raised for the on-screen keyboard; `enlargeChat` clears it.
     */
    protected boolean mShrinked;
    /**
     * Row of the most recently added challenge bubble, sent or received, which is removed when a
     * challenge is cancelled, timed out or started.
     */
    private Group mRequestMatchBubble;
    /**
     * Exact JSON string posted for the last challenge. `lrem` only removes entries equal to it, so
     * it is stored rather than rebuilt. A later plain text message sets it back to null.
     */
    private String mRequestMessage;
    /**
     * Time of the last emoticon only; plain text messages do not update it.
     */
    private long mLastMessageTime;
    private float mBaseY;

    /**
     * Chat rows whose avatars should be fetched from Facebook. Rows add themselves after being
     * visible for 50 frames, and `processFacebookImages` drains one entry every half second.
     */
    private Queue<FacebookData> facebookQueue = new LinkedList<FacebookData>();
    private float deltaSumFb;
    /**
     * False until the first chat result arrives after a `show`; that first result closes the
     * loading modal.
     */
    private boolean addedToList = false;

    /**
     * Created anew on each `showUserModal` call and null before the first one, which is why
     * `keyDown` checks it for null.
     */
    protected UserInfoModal mUserInfoModal;

    private Stage mStage;
    private Profile mProfile;
    private BitmapFont mBmpBurbank;
    private BitmapFont mBmpFont;
    private BitmapFont mBmpFontSmall;
    private BitmapFont mBmpFontBold;
    private Label.LabelStyle mLblStyleName;
    private Label.LabelStyle mLblStyleSmall;
    private Group GROUP_CONTAINER_CHAT;
    private Group GROUP_BOTTOM;
    private Group GROUP_PARTICIPANTS;
    private Image mChatBkg;
    /**
     * Height reserved for ads, 110 scaled pixels when ads are shown and 0 otherwise. It is
     * subtracted from the participants header and list heights.
     */
    private float mBaseAds;
    private Table mContainerTable;
    private ScrollPane mScrollPane;
    private Table mParticipantsTable;
    private ScrollPane mScrollPaneParticipants;
    private Group GROUP_MAIN;
    /**
     * Orange marks messages sent by or addressed to the local player; blue marks everyone else's.
     */
    private NinePatch mNinePatchOrange;
    private NinePatch mNinePatchBlue;
    private LoadingModal mLoadingModal;
    private NotificationsBar mNotificationBar;
    private WaitingModal mWaitingModal;
    private DenounceModal mDenounceModal;

    /**
     * Builds the whole layout. The chat background is positioned before the scroll pane bounds and
     * before `addBottomGroup`, since both read its x. Fonts and nine-patches are created before
     * any bubble or input field uses them.
     */
    public ChatScreen() {

        super();

        // Empties the queue that `processMessage` fills with game-type messages, so none left from
        // an earlier visit reach the next gameplay screen.
        LocalCache.cacheQueue.clear();
        ScreenManager.getInstance().loadAds();

        mStage = new Stage(Tools.getViewport());
        Tools.addMenuBackground(mStage);

        mProfile = Profile.getProfile();

        mBmpBurbank = AssetsHandler.getInstance().findBitmapFont("burbank");
        mBmpFont = AssetsHandler.getInstance().findBitmapFont("burbank_chat");
        mBmpFontSmall = AssetsHandler.getInstance().findBitmapFont("burbank_small");
        mBmpFontBold = AssetsHandler.getInstance().findBitmapFont("burbank_bold");

        mLblStyleName = new Label.LabelStyle(mBmpFontBold, Color.WHITE);
        mLblStyleSmall = new Label.LabelStyle(mBmpFontSmall, Color.WHITE);

        GROUP_CONTAINER_CHAT = new Group();
        GROUP_BOTTOM = new Group();
        GROUP_PARTICIPANTS = new Group();
        ScreenManager.getInstance().loadAds();

        mChatBkg = new Image(AssetsHandler.getInstance().findRegion("main_global_chat_base"));

        float scale = 1f;

        GROUP_CONTAINER_CHAT.addActor(mChatBkg);
        mChatBkg.setScaleX(scale);

        GROUP_CONTAINER_CHAT.setSize(mChatBkg.getWidth() * scale, mChatBkg.getHeight());

        // Tools.showAds() decides whether 110 scaled pixels are kept free for ads.
        mBaseAds = Tools.showAds()? Tools.getScreenPixels(110f) : 0f;

        GROUP_BOTTOM.setPosition(- Tools.getScreenPixels(25f), 0f);
        GROUP_BOTTOM.setSize(mStage.getWidth(), Tools.getScreenPixels(200f));

        Image participantsBkg = new Image(AssetsHandler.getInstance().findRegion("base_participants"));
        participantsBkg.setScale(1.1f);

        // Combined width of the chat panel and the participants panel, which is drawn at scale
        // 1.1. The chat background starts at the stage centre minus half this width, which centres
        // both panels as one block.
        float totalWidth = mChatBkg.getWidth() + (participantsBkg.getWidth() * 1.1f);
        mChatBkg.setX(mStage.getWidth() / 2f - (totalWidth / 2f));
        // Sets x to the value just computed and also sets y, placing the background relative to
        // `GROUP_BOTTOM` and 180 scaled pixels lower.
        mChatBkg.setPosition(mStage.getWidth() / 2f - (totalWidth / 2f), GROUP_BOTTOM.getY() + mChatBkg.getHeight() / 2f - Tools.getScreenPixels(180f));

        GROUP_PARTICIPANTS.setSize(participantsBkg.getWidth(), participantsBkg.getHeight());
        // Places the participants panel to the right of the chat panel with a 25-pixel gap.
        GROUP_PARTICIPANTS.setPosition(mChatBkg.getX() + GROUP_CONTAINER_CHAT.getWidth() + Tools.getScreenPixels(25f), 0f);
        GROUP_PARTICIPANTS.addActor(participantsBkg);

        Label.LabelStyle lblStyleHeader = new Label.LabelStyle(mBmpFontBold, Color.WHITE);
        Label labelHeader = new Label(Tools.getString("participants"), lblStyleHeader);
        labelHeader.setWrap(true);
        labelHeader.setFontScale(.8f);
        labelHeader.setAlignment(Align.top | Align.center, Align.center);
        // The header label spans the group height minus the ad space, so its top alignment keeps
        // the text below the ad area.
        labelHeader.setBounds(0f, - Tools.getScreenPixels(10f), GROUP_PARTICIPANTS.getWidth(), GROUP_PARTICIPANTS.getHeight() - mBaseAds);
        GROUP_PARTICIPANTS.addActor(labelHeader);

        mContainerTable = new Table();
        mContainerTable.align(Align.bottom | Align.center);
        mContainerTable.setWidth(mStage.getWidth());

        mScrollPane = new ScrollPane(mContainerTable, Tools.getScrollPane());
        // Only vertical scrolling is allowed; the rows wrap to the panel width.
        mScrollPane.setScrollingDisabled(true, false);
        mScrollPane.setFadeScrollBars(false);
        // The scroll pane covers the chat background, inset 10 scaled pixels at the bottom and top
        // (20 in total from the height).
        mScrollPane.setBounds(mChatBkg.getX(), mChatBkg.getY() + Tools.getScreenPixels(10f),
                mChatBkg.getWidth() * scale + Tools.getScreenPixels(10f), mChatBkg.getHeight() - Tools.getScreenPixels(20f));

        GROUP_CONTAINER_CHAT.addActor(mScrollPane);

        mParticipantsTable = new Table();
        mParticipantsTable.align(Align.top | Align.center);
        mParticipantsTable.setWidth(mStage.getWidth());

        mScrollPaneParticipants = new ScrollPane(mParticipantsTable, Tools.getScrollPane());
        mScrollPaneParticipants.setScrollingDisabled(true, false);
        mScrollPaneParticipants.setFadeScrollBars(true);
        // Off Android the participant list is raised by 160 scaled pixels and shortened by the
        // same amount. Its height also loses the ad space and 80 pixels for the header.
        float y = Tools.getScreenPixels(160f);
        if (Tools.isAndroid()) {
            y = 0f;
        }
        mScrollPaneParticipants.setBounds(0f, GROUP_PARTICIPANTS.getY() + y, GROUP_PARTICIPANTS.getWidth(), GROUP_PARTICIPANTS.getHeight() - mBaseAds - Tools.getScreenPixels(80f) - y);

        GROUP_PARTICIPANTS.addActor(mScrollPaneParticipants);

        GROUP_MAIN = new Group();
        GROUP_MAIN.addActor(GROUP_CONTAINER_CHAT);
        GROUP_MAIN.addActor(GROUP_BOTTOM);

        mStage.addActor(GROUP_PARTICIPANTS);
        mStage.addActor(GROUP_MAIN);

        // Both nine-patches keep 20-pixel borders unstretched, so bubble corners stay intact at
        // any text height.
        mNinePatchOrange = new NinePatch(AssetsHandler.getInstance().findRegion("mge_orange"),
                (int) Tools.getScreenPixels(20), (int) Tools.getScreenPixels(20),
                (int) Tools.getScreenPixels(20), (int) Tools.getScreenPixels(20));

        mNinePatchBlue = new NinePatch(AssetsHandler.getInstance().findRegion("mge_blue"),
                (int) Tools.getScreenPixels(20), (int) Tools.getScreenPixels(20),
                (int) Tools.getScreenPixels(20), (int) Tools.getScreenPixels(20));

        // Builds the input row. It must run after `mChatBkg` is positioned and `mBmpFont` is
        // loaded.
        addBottomGroup();

        // Validating first gives the pane its content height, so the scroll call below lands at
        // the bottom of the list.
        mScrollPane.validate();
        mScrollPane.setScrollPercentY(100);

        ImageButton back = Tools.addBackButton(mStage);
        back.setY(back.getY() + mBaseY);

        mLoadingModal = new LoadingModal(mStage);
        mLoadingModal.show(Tools.getString("loading"));

        mNotificationBar = new NotificationsBar(mStage);

        mWaitingModal = new WaitingModal(mStage);

        // The waiting modal hands back the profile of the challenged player, which is needed to
        // address the cancel message.
        mWaitingModal.closeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                LogUtil.i("CLOSE WAITING MODAL");
                Profile profile = (Profile) pCallbackValue;
                cancelWaitingClicked(profile);
            }
        };

        // Fires when the waiting modal's timer runs out without an answer.
        mWaitingModal.completeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                LogUtil.i("TIME IS OVER FOR WAITING");
                Profile profile = (Profile) pCallbackValue;
                timeOver(profile);
            }
        };

        mDenounceModal = new DenounceModal(mStage);
        // Adds one to the chosen counter on `mFutureOpponent` and saves the profile. It stores a
        // local flag so `showUserModal` hides the denounce option for that player from then on,
        // and updates the player's score in the `denounces` sorted set with the new total.
        mDenounceModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {

                Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");

                DenounceEnum denEnum = (DenounceEnum) pCallbackValue;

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

                JedisService.zadd("denounces", mFutureOpponent.getTotalDenounces(), mFutureOpponent.emailId, null);
            }
        };

        // When ads are enabled, a black bar 90 scaled pixels tall is drawn across the top of the
        // stage.
        if (Tools.showAds()) {
            RectActor mAdActor = new RectActor(mStage.getWidth(), Tools.getScreenPixels(90f));
            mAdActor.setColor(new Color(0f, 0f, 0f, 1f));
            mAdActor.setPosition(0f, mStage.getHeight() - mAdActor.getHeight());
            mStage.addActor(mAdActor);
        }
    }

    /**
     * Posts a challenge into the global chat. `data` carries the target's profile, which
     * `addChatBubble` uses to decide who sees it and who gets the accept button. The phrase names
     * 100 points if the target plays to a hundred, otherwise 200. `player` is the current time in
     * milliseconds and becomes the bubble's actor name for duplicate checks.
     */
    private void sendRequestMatchMessage(Profile profile) {

        int points = 200;
        if (profile.toHundred) {
            points = 100;
        }

        String message = Tools.getString("challenge_phrase_name", profile.getFirstName(), points);

        WebData json = JSONUtils.getObject(MessageType.CHAT, message);
        json.from = mProfile.getJson();
        json.data = profile.getJson();
        json.player = "" + System.currentTimeMillis();
        // Kept verbatim so `deleteRequestMessage` can remove exactly this entry from the list
        // later.
        mRequestMessage = json.getJson();
        mCancelled = false;

        JedisService.rpush(GLOBAL_CHAT, json.getJson(), null);
    }

    /**
     * Posts a chat line unless it is blank after trimming; the untrimmed text is what gets sent.
     * Emoticon rate example: with a previous emoticon at 7000 ms, one at 10000 ms gives a diff of
     * 3000 ≤ 4000 and is refused. `mLastMessageTime` still becomes 10000, so another at 13000 ms
     * is refused too.
     */
    protected void sendTextMessage(String text) {

        String finalText = text.trim();
        if ("".equals(finalText)) {
            return;
        }

        // Any send attempt forgets the stored challenge string, so a later `deleteRequestMessage`
        // skips the server removal.
        mRequestMessage = null;

        long time = Tools.getCurrentTime();
        long diff = time - mLastMessageTime;
        boolean isEmoticon = Tools.isEmoticon(finalText);

        if (isEmoticon) {
            mLastMessageTime  = time;
        }

        if (isEmoticon && diff <= LAST_SENT_EMOTICON_TIME_LIMIT) {
            mNotificationBar.show(Tools.getString("chat_emoticon_speed"), false, true);
        }
        else {
            // Only typed text is cleared, because emoticons come from buttons and leave the field
            // alone.
            if (!isEmoticon) {
                mTextField.setText("");
            }
            WebData json = JSONUtils.getObject(MessageType.CHAT, text);
            json.from = mProfile.getJson();
            json.player = "" + System.currentTimeMillis();
            JedisService.rpush(GLOBAL_CHAT, json.toString(), null);
            mScrollPane.validate();
            // Jumps to the newest message, which sits at the bottom of the table.
            mScrollPane.setScrollPercentY(1F);
        }
    }

    /**
     * Issues two asynchronous requests: one for the chat list and one for the participants. Their
     * callbacks post the UI work with `Gdx.app.postRunnable`, so actors are only touched on the
     * render thread.
     */
    private void updateChat() {

        JedisService.getGlobalChatMessages(new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {

                final Array<WebData> webDatas = (Array<WebData>) pCallbackValue;

                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        for (WebData webData: webDatas) {
                            try {

                                // The bubble name is the message's `player` timestamp, so entries
                                // already shown are skipped on every later poll.
                                if (!containsChatMessage(webData)) {
                                    addChatBubble(webData);
                                }
                            }
                            catch (Exception e) {
                                LogUtil.e(e);
                            }
                        }

                        if (!addedToList) {
                            mLoadingModal.close();
                            addedToList = true;
                        }
                    }
                });
            }
        });

        // Sends the local email along with the request; the callback receives the list of users
        // currently in the chat.
        JedisService.checkGlobalChat(mProfile.emailId, new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                final ArrayList<User> players = (ArrayList<User>) pCallbackValue;
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        updateParticipants(players);
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the participant list from scratch on every poll, clearing the table first so no
     * rows are duplicated. Each row stacks the avatar, the gendered background button and the
     * name; later actors draw on top. Clicking a row opens the profile modal for anyone except the
     * local player.
     */
    private void updateParticipants(ArrayList<User> players) {

        mParticipantsTable.clear();

        for (final User user : players) {

            Group group = new Group();
            String bkgRegion;
            if (user.profile.isFemale()) {
                bkgRegion = "participant_bkg_female";
            }
            else {
                bkgRegion = "participant_bkg_male";
            }

            ImageButton bkgImage = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(bkgRegion)),
                    new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(bkgRegion + "_over")));

            group.setSize(bkgImage.getWidth(), bkgImage.getHeight());
            bkgImage.setPosition(Tools.getScreenPixels(50f), 0f);

            Image imageAvatar = new Image(Tools.getAvatarRegion(user.profile));
            imageAvatar.setSize(Tools.getScreenPixels(207f), Tools.getScreenPixels(195f));
            // Centres the avatar vertically in the row and nudges it 5 pixels up, 10 pixels inside
            // the background's left edge.
            imageAvatar.setPosition(bkgImage.getX() + Tools.getScreenPixels(10f), group.getHeight() / 2f - imageAvatar.getHeight() / 2f + Tools.getScreenPixels(5f));

            Label labelName = new Label(user.profile.getFirstName(), mLblStyleName);
            labelName.setFontScale(.6f);
            labelName.setAlignment(Align.bottom | Align.center, Align.center);
            labelName.setBounds(Tools.getScreenPixels(50f), Tools.getScreenPixels(16f), bkgImage.getWidth(), bkgImage.getHeight());
            labelName.setEllipsis(true);
            // The name label ignores touches so clicks over it reach the group's listener.
            labelName.setTouchable(Touchable.disabled);

            ClickListener listener = new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (!user.profile.emailId.equals(mProfile.emailId)) {
                        LogUtil.i("User clicked: " + user);
                        showUserModal(user);
                    }
                };
            };

            // Loads the Facebook picture into the avatar using the shared image cache.
            Tools.loadFacebookImage(user.profile.facebookId, imageAvatar, LocalCache.imagesCache);

            imageAvatar.addListener(listener);
            group.addListener(listener);

            group.addActor(imageAvatar);
            group.addActor(bkgImage);
            group.addActor(labelName);

            Cell<Group> cell = mParticipantsTable.add(group);
            cell.expandX().left();
            cell.padBottom(Tools.getScreenPixels(10f));
            mParticipantsTable.row();
        }
    }

    /**
     * Opens a fresh profile modal for a participant and records them as `mFutureOpponent` first,
     * since the denounce and start paths read it. The denounce button is offered only if this
     * device has not denounced that player before. Confirming closes the modal and starts a
     * challenge.
     */
    protected void showUserModal(final User user) {

        mFutureOpponent = user.profile;

        mUserInfoModal = new UserInfoModal(mStage);
        mUserInfoModal.denounceCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                mUserInfoModal.close();
                mDenounceModal.show(user.profile);
                mDenounceModal.toFront();
            }
        };
        Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
        boolean alreadyDenounced = prefs.getBoolean("prefs_denounced" + user.profile.emailId, false);
        mUserInfoModal.setDenounceVisible();
        mUserInfoModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                mUserInfoModal.close();
                showWaitingModal(user);
            }
        };
        mUserInfoModal.show(user.profile, Tools.getString("challenge").toUpperCase() + "!", Tools.getString("cancel").toUpperCase(), false, !alreadyDenounced);
    }

    /**
     * Turns one chat entry into a row: a bubble, an avatar and a colour frame. A challenge
     * addressed to the local player also gets an accept button. The row fades in over half a
     * second. The list only auto-scrolls when the view was already at the bottom, or when the
     * scroll percent is NaN.
     */
    protected void addChatBubble(WebData webData) {

        final Profile profile = Profile.toProfile(webData.from);
        Profile oppProfile = Profile.toProfile(webData.data);

        // Challenges between two other players are not shown
        if (oppProfile != null) {
            if (!oppProfile.emailId.equals(mProfile.emailId) && !profile.emailId.equals(mProfile.emailId)) {
                return;
            }
        }

        NinePatch ninePatch = mNinePatchBlue;
        String frame = "chat_user_frame_blue";
        // Example: a challenge from another player to the local player has a different `from`
        // email but a matching `data` email, so it is drawn orange.
        if (profile.emailId.equals(mProfile.emailId) || (oppProfile != null && oppProfile.emailId.equals(mProfile.emailId))) {
            ninePatch = mNinePatchOrange;
            frame = "chat_user_frame_orange";
        }

        // Renders as «Name» says: "text", using the localized word for "says".
        final String message = "\u00AB" + profile.getFirstName() + "\u00bb " + Tools.getString("says") + ": \""  + webData.value + "\"";

        Group bubbleGroup;

        // Emoticon messages get the «Name» says: prefix as text, with the icon image placed after
        // it.
        if (Tools.isEmoticon(webData.value)) {
            bubbleGroup = getEmoticonBubbleGroup("\u00AB" + profile.getFirstName() + "\u00bb " + Tools.getString("says") + ": ", webData.value, ninePatch);
        }
        else {
            bubbleGroup = getBubbleGroup(message, ninePatch, Color.WHITE);
        }

        // The actor name lets `containsChatMessage` find this entry on later polls.
        bubbleGroup.setName(webData.player);

        Image imageFrame = new Image(AssetsHandler.getInstance().findRegion(frame));
        // Pins the frame near the bubble's top-left corner, 7 pixels in and 5 pixels below the top
        // edge.
        imageFrame.setPosition(Tools.getScreenPixels(7f), bubbleGroup.getHeight() - imageFrame.getHeight() - Tools.getScreenPixels(5f));

        Image imageAvatar = new Image(Tools.getAvatarRegion(profile));
        imageAvatar.setSize(Tools.getScreenPixels(65f), Tools.getScreenPixels(65f));
        imageAvatar.setPosition(imageFrame.getX() + Tools.getScreenPixels(5f), imageFrame.getY() + Tools.getScreenPixels(5f));

        // Row subclass that loads its avatar lazily. Once the row has been visible for 50 frames
        // it queues its Facebook data one time. If the image is already cached it loads it from
        // there one time. Exceptions are logged so a failing row does not break `act`.
        Group rowGroup = new Group() {

            private int counter;

            private boolean updated;
            private boolean cached;

            @Override
            public void act(float delta) {
                super.act(delta);

                FacebookData data = (FacebookData) getUserObject();

                float xPoint = getWidth()/2f;
                // Approximates the row's centre in scroll coordinates by adding the table's
                // offset, then tests that point against the stage camera's frustum.
                float yPoint = getParent().getY() + getY() + getHeight()/2f;

                boolean onScreen = getStage().getCamera().frustum.pointInFrustum(xPoint, yPoint, 0f);

                try {
                    // `counter` grows only on frames where the row is visible and the profile has
                    // Facebook, so about 50 visible frames pass before it is queued.
                    if (onScreen && data != null && !updated && data.user.profile.hasFacebook()) {
                        counter ++;
                        if (counter >= 50) {
                            facebookQueue.add(data);
                            updated = true;
                        }
                    }

                    if (LocalCache.imagesCache.containsKey(data.user.profile.facebookId) && !cached) {
                        Tools.loadFacebookImage(data.user.profile.facebookId, data.image, LocalCache.imagesCache);
                        cached = true;
                    }
                }
                catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        };

        User user = new User(); user.profile = profile;
        // The row keeps this data as its user object, linking the profile to the avatar image that
        // will be replaced.
        FacebookData data  = new FacebookData(user, imageAvatar);

        rowGroup.setUserObject(data);
        rowGroup.setSize(bubbleGroup.getWidth(), bubbleGroup.getHeight());

        rowGroup.addActor(bubbleGroup);
        rowGroup.addActor(imageAvatar);
        rowGroup.addActor(imageFrame);

        // Only the challenged player gets an accept button.
        if (oppProfile != null && oppProfile.emailId.equals(mProfile.emailId)) {
            TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
            style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_small"));
            style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_small_over"));
            style.font = mBmpBurbank;
            TextButton acceptButton = new TextButton(Tools.getString("ok"), style);
            acceptButton.padBottom(Tools.getScreenPixels(15f));
            acceptButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    Tools.playMenuClick();
                    // After a cancel the click only shows a notice. Otherwise it sends START_GAME
                    // to the challenger, whose `processMessage` replies CONFIRM_GAME and starts as
                    // host; this side then starts as the non-host on CONFIRM_GAME.
                    if (mCancelled) {
                        mNotificationBar.show(Tools.getString("match_canceled", profile.getFirstName()), false, true);
                    }
                    else {
                        mLoadingModal.show(Tools.getString("starting_match"));
                        mStartingMatch = true;
                        sendMessage(profile, GameStatus.START_GAME);
                    }
                }
            });
            float scale = .7f;

            // These coordinates are in `groupButton`'s space, which is scaled by 0.7 around its
            // origin, so on screen every offset shrinks by that factor.
            acceptButton.setPosition(bubbleGroup.getWidth() - acceptButton.getWidth() + Tools.getScreenPixels(530f), bubbleGroup.getHeight() - acceptButton.getHeight() * scale - Tools.getScreenPixels(11f));

            Group groupButton = new Group();
            groupButton.setScale(scale);
            groupButton.addActor(acceptButton);

            rowGroup.addActor(groupButton);
        }

        // Every challenge bubble, sent or received, becomes the one that cancels and starts
        // remove.
        if (oppProfile != null) {
            mRequestMatchBubble = rowGroup;
        }

        Cell<Group> cell = mContainerTable.add(rowGroup);
        cell.expandX().left();
        cell.padLeft(Tools.getScreenPixels(30f));
        cell.padBottom(Tools.getScreenPixels(25f));
        mContainerTable.row();

        rowGroup.setColor(new Color(1f, 1f, 1f, 0));
        rowGroup.addAction(Actions.fadeIn(.5f));

        // Reads the position before the new row changes the layout, so a reader scrolled up into
        // history is not pulled down.
        float percentage = mScrollPane.getScrollPercentY();
        if (percentage == 1f || Float.isNaN(percentage)) {
            mScrollPane.validate();
            mScrollPane.setScrollPercentY(1F);
        }
    }

    /**
     * Builds a nine-patch bubble sized to its text. The text is measured with the same small font
     * at the label width, which is the panel width minus 100 scaled pixels on each side. The
     * bubble is that height plus 20 pixels above and below. It is never shorter than the avatar
     * frame plus 10 pixels, so the frame always fits.
     */
    private Group getBubbleGroup(final String message, NinePatch ninePath, Color color) {

        float xMargin = Tools.getScreenPixels(100f), yMargin = Tools.getScreenPixels(20f);
        final float labelWidth = GROUP_CONTAINER_CHAT.getWidth() - (2* xMargin);

        Image imageBubble = new Image(new NinePatchDrawable(ninePath));

        GlyphLayout tBounds = new GlyphLayout();
        tBounds.setText(mBmpFontSmall, message, Color.WHITE, labelWidth, Align.center, true);

        Label contentLabel = new Label(message, mLblStyleSmall);
        contentLabel.setAlignment(Align.topLeft, Align.left);
        contentLabel.setWrap(true);
        contentLabel.setName("content_label");

        // The bubble is 50 pixels narrower than the chat panel; the label inside is narrower
        // still, leaving room for the avatar on the left.
        imageBubble.setSize(GROUP_CONTAINER_CHAT.getWidth() - Tools.getScreenPixels(50f), tBounds.height + 2 * yMargin);

        TextureRegion tr = AssetsHandler.getInstance().findRegion("chat_user_frame_blue");
        if (imageBubble.getHeight() < tr.getRegionHeight()) {
            imageBubble.setHeight(tr.getRegionHeight() + Tools.getScreenPixels(10f));
        }

        contentLabel.setSize(labelWidth, imageBubble.getHeight());
        // The label starts 100 pixels in, clear of the avatar, and sits half a margin lower to
        // centre it.
        contentLabel.setPosition(imageBubble.getX() + xMargin, - yMargin / 2f);

        Group bubbleGroup = new Group();
        // Shifted 7 pixels left, matching the 7-pixel frame offset in `addChatBubble`.
        bubbleGroup.setPosition(- Tools.getScreenPixels(7f), 0);
        bubbleGroup.setSize(imageBubble.getWidth(), imageBubble.getHeight());
        bubbleGroup.addActor(imageBubble);
        bubbleGroup.addActor(contentLabel);

        return bubbleGroup;
    }

    /**
     * Builds a regular bubble for the name prefix, then adds the emoticon at half scale just past
     * the measured end of the prefix text. The image region name is `emoticon_` plus the
     * lowercased message value. The vertical position uses a separate unsized nine-patch image,
     * not the bubble's height.
     */
    private Group getEmoticonBubbleGroup(String message, String icon, NinePatch ninePath) {

        float xMargin = Tools.getScreenPixels(90f);
        float scale = .5f;
        Image emoticonImage = new Image(AssetsHandler.getInstance().findRegion("emoticon_" + icon.toLowerCase()));
        emoticonImage.setScale(scale);

        Group bubbleGroup = getBubbleGroup(message, ninePath, Color.WHITE);

        // Measures with a 90-pixel margin rather than the bubble's 100, so this wrap width is 20
        // pixels wider than the label's.
        final float labelWidth = GROUP_CONTAINER_CHAT.getWidth() - (2* xMargin);

        Image imageBubble = new Image(new NinePatchDrawable(ninePath));

        GlyphLayout tBounds = new GlyphLayout();
        tBounds.setText(mBmpFontSmall, message, Color.WHITE, labelWidth, Align.center, true);

        // Looked up by the name `getBubbleGroup` gave the label, to start the icon from the
        // label's x.
        Label contentLabel = (Label) bubbleGroup.findActor("content_label");

        emoticonImage.setPosition(contentLabel.getX() +  tBounds.width + Tools.getScreenPixels(10f),
                imageBubble.getHeight() / 2f - (imageBubble.getHeight() * scale) / 2f + Tools.getScreenPixels(10f));

        bubbleGroup.addActor(emoticonImage);

        return bubbleGroup;
    }

    /**
     * Detects a message already on screen by looking for a descendant of the table named with the
     * message's `player` value.
     */
    protected boolean containsChatMessage(WebData webData) {
        Actor actor = mContainerTable.findActor(webData.player);
        return actor != null;
    }

    /**
     * Loads at most one queued avatar per half second. On each load the timer resets to zero, and
     * time only accumulates on frames that do not load. Errors while loading are ignored so the
     * queue keeps draining.
     */
    private void processFacebookImages(float delta) {
        if (deltaSumFb >= 0.5f) {

            deltaSumFb = 0f;

            try {
                FacebookData data = facebookQueue.poll();
                if (data != null) {
                    Tools.loadFacebookImage(data.user.profile.facebookId, data.image, LocalCache.imagesCache);
                }
            }
            catch (Exception e) {}
        }
        else {
            deltaSumFb += delta;
        }
    }

    /**
     * Builds the input row: the text field with a hint label under it, the send button, and one
     * button per emoticon above them. When the `prefs_language_blocked` preference is true,
     * tapping the field shows a notice, and neither typed keys nor emoticon buttons post anything.
     */
    private void addBottomGroup() {

        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_login"));
        style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_login_over"));
        style.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");

        TextButton button = new TextButton(Tools.getString("send").toUpperCase(), style);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                sendTextMessage(mTextField.getText());
            }
        });
        button.padBottom(Tools.getScreenPixels(15f));

        Image inputImage = new Image(AssetsHandler.getInstance().findRegion("input_large"));
        inputImage.setPosition(mChatBkg.getX() + Tools.getScreenPixels(30f), GROUP_BOTTOM.getHeight() / 2f - inputImage.getHeight() / 2f - Tools.getScreenPixels(8f));

        // Without a kept aspect ratio the input shifts 120 pixels left.
        if (!Tools.keepAspectRatio()) {
            inputImage.setX(inputImage.getX() - Tools.getScreenPixels(120f));
        }

        // Puts the send button 30 pixels to the right of the input image, vertically centred and
        // 10 pixels lower.
        button.setPosition(inputImage.getX() + inputImage.getWidth() + Tools.getScreenPixels(30f), GROUP_BOTTOM.getHeight() / 2f - button.getHeight() / 2f - Tools.getScreenPixels(10f));

        Label.LabelStyle lblStyle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_bold"), new Color(.6784314f,  .8627451f,  .81960785f, 1f));
        mHintLabel = new Label(Tools.getString("send_message"), lblStyle);
        mHintLabel.setAlignment(Align.left, Align.left);
        mHintLabel.setBounds(inputImage.getX() + Tools.getScreenPixels(30f), inputImage.getY(),
                 inputImage.getWidth() - Tools.getScreenPixels(30f), inputImage.getHeight());
        mHintLabel.setEllipsis(true);

        TextField.TextFieldStyle styleTextField = new TextField.TextFieldStyle();
        styleTextField.font = mBmpFont;
        styleTextField.fontColor = new Color(.12941177f, .69411767f, .5882353f, 1);
        styleTextField.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor_green"));

        Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
        final boolean chatCensored = prefs.getBoolean("prefs_language_blocked", false);

        mTextField = new TextField("", styleTextField);
        mTextField.setWidth(inputImage.getWidth() - Tools.getScreenPixels(60));
        mTextField.setHeight(inputImage.getHeight());
        mTextField.setPosition(mHintLabel.getX(), inputImage.getY());
        // Caps input at 1000 characters.
        mTextField.setMaxLength(1000);
        mTextField.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (chatCensored) {
                    mNotificationBar.show("chat_censored", false, true);
                }
                else {
                    mHintLabel.setVisible(false);
                    if (Tools.isAndroid() || Tools.isIOS()) {
                        // On phones the first tap raises the chat above the keyboard; later taps
                        // while raised do nothing more.
                        if (!mShrinked) {
                            shrink();
                        }
                    }
                }
            };
        });

        mTextField.setTextFieldListener(new TextField.TextFieldListener() {
            @Override
            public void keyTyped(TextField textField, char key) {
                if (!chatCensored) {
                    // On phones the platform flag reports Enter; the message is sent, the chat
                    // lowered and the flags reset. When the field is empty afterwards, focus is
                    // released and the hint comes back. On other platforms a held Enter key sends
                    // instead.
                    boolean keyEnterPressed = (key == '\n' || key == '\r');
                    ScreenManager.getPlatformUtils().setKeyEnterPressed(keyEnterPressed);
                    if (ScreenManager.getPlatformUtils().isKeyEnterPressed() && (Tools.isAndroid() || Tools.isIOS()))  {
                        sendTextMessage(textField.getText());
                        enlargeChat();
                        ScreenManager.getPlatformUtils().init();
                        if ("".equals(textField.getText().trim())) {
                            mStage.setKeyboardFocus(null);
                            mHintLabel.setVisible(true);
                        }
                    }
                    if (Gdx.input.isKeyPressed(Input.Keys.ENTER)) {
                        sendTextMessage(textField.getText());
                    }
                }
            }
        });

        float initX = Tools.getScreenPixels(5f);
        float initY = Tools.getScreenPixels(13f);

        Group emoticonsGroup = new Group();

        // One button per `Emoticon` constant, named after the constant. A click posts the
        // lowercased name as chat text, which `addChatBubble` turns back into the `emoticon_`
        // region.
        for (final Emoticon emoticon : Emoticon.values()) {

            String iconName = "emoticon_" + emoticon.toString().toLowerCase();

            ImageButton emoticonImage = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(iconName)),
                    new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(iconName + "_over")));

            Group g = new Group();
            emoticonImage.setName(emoticon.toString());
            emoticonImage.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (!chatCensored) {
                        String emoticonName = event.getListenerActor().getName().toLowerCase();
                        sendTextMessage(emoticonName);
                    }
                }
            });
            emoticonImage.setPosition(initX, initY);
            g.addActor(emoticonImage);
            g.setScale(.865f);
            emoticonsGroup.addActor(g);
            // Buttons sit in a row with 15-pixel gaps. Each wrapper group is scaled by 0.865
            // around its origin, which shrinks both the button and its x offset.
            initX += emoticonImage.getWidth() + Tools.getScreenPixels(15f);
        }

        // Places the emoticon row 10 pixels above the input image.
        emoticonsGroup.setPosition(inputImage.getX(), inputImage.getY() + inputImage.getHeight() + Tools.getScreenPixels(10f));
        GROUP_BOTTOM.addActor(emoticonsGroup);

        // Add order is draw order, so the text field ends up on top of the input image and the
        // hint label.
        GROUP_BOTTOM.addActor(button);
        GROUP_BOTTOM.addActor(inputImage);
        GROUP_BOTTOM.addActor(mHintLabel);
        GROUP_BOTTOM.addActor(mTextField);
    }

    /**
     * Slides `GROUP_MAIN` back to y 0 over 0.3 seconds.
     */
    protected void enlargeChat() {
        mShrinked = false;
        GROUP_MAIN.addAction(Actions.moveTo(GROUP_MAIN.getX(), 0f,.3f));
    }

    /**
     * Slides the chat up to about half the stage height so the keyboard does not cover the input,
     * and resets the platform key flags.
     */
    protected void shrink() {
        GROUP_MAIN.addAction(Actions.moveTo(GROUP_MAIN.getX(), mStage.getHeight() / 2f - mBaseY - Tools.getScreenPixels(20f),.3f));
        ScreenManager.getPlatformUtils().init();
        mShrinked = true;
    }

    /**
     * The stage comes first in the multiplexer, so UI actors see events before this screen's
     * `keyDown`. Resetting `addedToList` lets the next chat result close the loading modal.
     */
    @Override
    public void show() {
        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
        ScreenManager.getHandler().showAds(Tools.showAds());
        Tools.checkAchievement(mStage);
        addedToList = false;
        super.show();
    }

    @Override
    public void hide() {
        addedToList = false;
        mLoadingModal.close();
        ScreenManager.getHandler().showAds(false);
    }

    /**
     * Puts the layout back to normal and discards unsent input while the app is paused.
     */
    @Override
    public void pause() {
        enlargeChat();
        mStage.setKeyboardFocus(null);
        mHintLabel.setVisible(true);
        mTextField.setText("");
        super.pause();
    }

    @Override
    public void resume() {
        super.resume();
    }

    /**
     * Handles back in priority order: the Facebook view inside the profile modal, then the modal
     * itself, then a raised chat, and finally leaving the screen. Back is always consumed; other
     * keys are not.
     */
    @Override
    public boolean keyDown(int keycode) {
        boolean processed = false;
        if (keycode == Input.Keys.BACK) {
            if (mUserInfoModal != null && mUserInfoModal.isFbShowing()) {
                mUserInfoModal.closeFb();
            }
            else if (mUserInfoModal != null && mUserInfoModal.isShowing()) {
                mUserInfoModal.close();
            }
            else if (mShrinked) {
                enlargeChat();
            }
            else {
                ScreenManager.getInstance().popScreen();
            }
            processed = true;
        }
        return processed;
    }

    /**
     * Sends the three-command pipe. The reply is parsed as a JSON array whose first element is the
     * popped queue item. A null value, the string "null" or an empty string means nothing was
     * waiting.
     */
    protected void checkMessages() {
        String pipe = getPipe();
        JedisService.pipe(pipe, new Callback<String>() {
            @Override
            public void onCallback(String pCallbackValue) {
                String message = new JsonReader().parse(pCallbackValue).getString(0);
                if (message != null && !"null".equals(message) && !"".equals(message)) {
                    LogUtil.i("GOT MESSAGE IN LOBBY: " + message);
                    processMessage(message);
                }
            }
        });
    }

    /**
     * Builds the pipe as `q[]=command/args` pairs joined by `&`. It pops the local queue and sets
     * two per-user keys to 1 with a five-second expiry. Since polling repeats every two seconds,
     * those keys stay alive only while this screen keeps rendering.
     */
    private String getPipe() {
        String pipe = "q[]=lpop/queue_" + mProfile.emailId + "&";
        pipe += "q[]=setex/new_connected_" + mProfile.emailId + "/5/1&";
        pipe += "q[]=setex/chatparticipants_" + mProfile.emailId + "/5/1";
        return pipe;
    }

    /**
     * Clears any earlier cancel, posts the challenge, then shows the waiting modal above
     * everything else.
     */
    protected void showWaitingModal(User user) {

        mCancelled = false;
        LogUtil.i("USER: " + user.profile);

        sendRequestMatchMessage(user.profile);

        mWaitingModal.show(user.profile);
        mWaitingModal.toFront();
    }

    protected void closeWaitingModal() {
        mWaitingModal.cancelProgressAction();
        mWaitingModal.close();
        LogUtil.i("closeWaitingModal()");
    }

    /**
     * Marks the challenge cancelled. The opponent is told and the challenge entry deleted only if
     * no match start is in progress.
     */
    protected void cancelWaitingClicked(final Profile profile) {

        LogUtil.i("cancelWaitingClicked()");
        mWaitingModal.cancelProgressAction();
        mCancelled = true;

        if (!mStartingMatch) {
            sendMessage(profile, GameStatus.CANCEL_GAME);
            deleteRequestMessage();
        }

        closeWaitingModal();
    }

    /**
     * Removes the challenge both from the local table and from the shared list. `lrem` with count
     * 0 drops every entry equal to the stored string.
     */
    private void deleteRequestMessage() {

        LogUtil.i("Trying to delete this message: " + mRequestMessage);

        if (mRequestMatchBubble != null) {
            mContainerTable.removeActor(mRequestMatchBubble);
        }

        if (mRequestMessage != null) {
            JedisService.lrem(GLOBAL_CHAT, mRequestMessage, 0, new Callback<String>() {
                @Override
                public void onCallback(String pCallbackValue) {
                    LogUtil.i("Delete message callback: " + pCallbackValue);
                }
            });
        }
    }

    /**
     * When the wait times out, the challenge is withdrawn the same way a manual cancel does it,
     * and the player is told the opponent did not answer.
     */
    protected void timeOver(final Profile profile) {

        closeWaitingModal();
        sendMessage(profile, GameStatus.CANCEL_GAME);
        deleteRequestMessage();

        mNotificationBar.show(Tools.getString("opponent_no_answer_in_time", profile.getFirstName()),
                false, true);
    }

    /**
     * Dispatches one popped queue message by its `type`; an unknown type name makes `valueOf`
     * throw, which is caught and logged. Profile messages are applied directly. Game-type messages
     * are queued for gameplay, and FRIENDS messages handle reject and start. Anything else
     * carrying a profile in `data` is read as a handshake status.
     */
    private void processMessage(final String value) {

        if (value != null) {
            try {
                WebData wData = WebData.toWebData(value);
                MessageType type = MessageType.valueOf(wData.type);

                Profile profile = Profile.toProfile(wData.data);

                switch (type) {

                    case UPDATE_LOCAL_PROFILE:
                        Tools.updateLocalInfo(wData.value);
                        break;
                    case FRIEND_REQUEST:
                        Tools.processFriendRequest(wData.value);
                        break;
                    case FRIEND_CANCELLED:
                        Tools.processFriendCancelled(wData.value);
                        break;
                    case CARDS_OK:
                    case DISCARDED_CARD:
                    case GAME:
                    case CARDS:
                        // Game messages are not handled here; they wait in the cache queue for the
                        // gameplay screen.
                        LocalCache.cacheQueue.add(wData);
                        return;
                    case FRIENDS:
                        GameStatus gameStatus = GameStatus.valueOf(wData.value);
                        LogUtil.i("RECEIVED ************ " + gameStatus + " ************** RECEIVED");

                        switch (gameStatus) {
                            case REJECT_GAME:
                                LogUtil.i("Opponent rejected the match.");
                                mNotificationBar.show(Tools.getString("match_rejected", profile.getFirstName()), false , true);
                                break;
                            case START_GAME:
                                startGameplay(profile, true);
                                break;
                        }
                        return;
                }

                // `data` holds the sender's profile, as written by `sendMessage`; without it the
                // status is ignored.
                if (profile != null) {
                    GameStatus gameStatus = GameStatus.valueOf(wData.value);
                    LogUtil.i("RECEIVED ************ " + gameStatus + " ************** RECEIVED");

                    switch (gameStatus) {
                        case REJECT_GAME:
                            LogUtil.i("Opponent rejected the match.");
                            closeWaitingModal();
                            mNotificationBar.show(Tools.getString("match_rejected", profile.getFirstName()), false , true);
                            break;
                        case START_GAME:
                            // Challenger side: the opponent accepted, so reply CONFIRM_GAME and
                            // start as host.
                            sendMessage(profile, GameStatus.CONFIRM_GAME);
                            startGameplay(profile, true);
                            break;
                        case CANCEL_GAME:
                            // The opponent withdrew. This closes the loading modal opened by
                            // accept and sets `mCancelled` so a later accept click only shows a
                            // notice.
                            mLoadingModal.close();
                            mCancelled = true;
                            LogUtil.i("Opponent canceled the match.");

                            if (mRequestMatchBubble != null) {
                                mContainerTable.removeActor(mRequestMatchBubble);
                            }
                            mNotificationBar.show(Tools.getString("match_canceled", profile.getFirstName()), false,true);
                            break;
                        case CONFIRM_GAME:
                            // Accepting side: the challenger confirmed, so start as the non-host.
                            startGameplay(profile, false);
                            break;
                    }
                }

            } catch (Exception e) {
                LogUtil.e(e);
            }

        }

    }

    /**
     * Always closes the waiting modal first. If the challenge was cancelled, it only closes the
     * loading modal. Otherwise it builds the local user and a `CPU`-typed opponent holding the
     * remote profile, deletes the challenge, and pushes a multiplayer gameplay screen over the
     * Redis connection mode. `mStartingMatch` is cleared only after that push.
     */
    private void startGameplay(Profile pOpponentProfile, final boolean pIamHost) {

        closeWaitingModal();

        LogUtil.i("startGameplay");

        if (mCancelled) {
            mLoadingModal.close();
        }
        else {

            // A null profile keeps the one chosen in `showUserModal`.
            if (pOpponentProfile != null) {
                mFutureOpponent = pOpponentProfile;
            }

            SoundsPlayer.getInstance().pauseMenuMusic();
            LocalCache.connectionMode = ConnectionMode.REDIS;

            final User user = new User();
            user.avatarTextureRegion = LocalCache.imagesCache.get(mFutureOpponent.emailId);
            user.profile = mProfile;

            final User opponent = new CPU();
            opponent.profile = mFutureOpponent;

            mNotificationBar.cancelAction();

            LogUtil.i("I am hand: " + pIamHost);

            LogUtil.i("startGamelay() finished here. Loading resources now.");

            LogUtil.i("EL USUARIO ES HOST?: " + pIamHost);
            LogUtil.i("EL USUARIO JUEGA A 100: " + mProfile.toHundred);
            LogUtil.i("EL OPONENTE JUEGA A 100: " + mFutureOpponent.toHundred);

            LocalCache.connectionMode = ConnectionMode.REDIS;

            deleteRequestMessage();

            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // Pushed from a posted runnable, so the screen change happens on the render
                    // thread.
                    ScreenManager.getInstance().pushScreen(new GameplayScreen(user, opponent, Mode.MULTIPLAYER, pIamHost, null));
                    mStartingMatch = false;
                }
            });
        }
    }

    /**
     * Sends a LOBBY message whose value is the status name and whose `data` is the local profile,
     * which the receiver reads in `processMessage`. It is pushed onto the receiver's
     * `queue_<email>` list, the same list their `getPipe` pops.
     */
    private void sendMessage(Profile profile, GameStatus gameStatus) {
        try {

            LogUtil.i("SEND ************ " + gameStatus + " ************** SEND");

            WebData wdata =  JSONUtils.getObject(MessageType.LOBBY, gameStatus.toString());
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

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        mStage.act(delta);
        mStage.draw();

        // A back press reported by the platform while the chat is raised restores the layout and
        // clears input, as `pause` does.
        if (ScreenManager.getPlatformUtils().isKeyBackPressed() && mShrinked) {
            enlargeChat();
            mStage.setKeyboardFocus(null);
            mHintLabel.setVisible(true);
            mTextField.setText("");
        }

        // At 60 frames per second each delta is about 0.0167, so polling happens roughly every 120
        // frames. The reset to zero discards any excess above two seconds.
        if (deltaSum >= 2f) {
            updateChat();
            checkMessages();
            deltaSum = 0f;
        }
        else {
            deltaSum+=delta;
        }

        // Runs every frame so queued avatars keep loading between polls.
        processFacebookImages(delta);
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
    public void dispose() {
        mStage.dispose();
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    /**
     * Friend request prompts are handed to the shared helper, with this screen and its stage.
     */
    @Override
    public void showFriendRequest(Profile oppProfile) {
        Tools.showFriendRequestModal(this, mStage, oppProfile);
    }

    @Override
    public void cancelFriendRequest(Profile profile) {
        Tools.cancelFriendRequest(mStage, profile);
    }

    @Override
    public void processNewScreen() {

    }
}
