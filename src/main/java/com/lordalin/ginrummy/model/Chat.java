/*
 * Builds and runs the in-game chat panel: a sliding group that holds a scrolling history of
 * message bubbles, a grid of emoticon buttons and a bottom bar with a text field, send, close and
 * chat on/off buttons. The constructor lays out every actor, calling addBottomBar before the
 * bubble patches and the history table are created. User input goes through sendMessage, which
 * trims and rate-limits it, adds a bubble and then either sends it to the opponent over a Redis
 * queue or Bluetooth, or schedules a canned CPU reply. Incoming messages are added by outside
 * callers through addOpponentBubble. show, hide, shrink and enlargeChat move the whole group with
 * timed actions, and mIsShowing and mShrinked record which of these ran last.
 */
package com.lordalin.ginrummy.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Action;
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
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.ginrummy.enums.Emoticon;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.enums.Mode;
import com.lordalin.ginrummy.screens.modals.NotificationsBar;
import com.lordalin.ginrummy.services.JedisService;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.JSONUtils;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.SoundsPlayer;
import com.lordalin.ginrummy.utils.Tools;

public class Chat {

    /**
     * Asset region names and layout numbers shared by the bubble builders and the text field
     * limit.
     */
    private static class Constants {
        private static final String REGION_CHAT_OPPONENT_BACKGROUND = "bubble_real_opponent";
        private static final String REGION_CHAT_USER_BACKGROUND = "bubble_real_user";

        /**
         * Passed to setMaxLength on the input field, so typed messages are capped at 75
         * characters; emoticon names bypass the field entirely.
         */
        private static final int MESSAGE_MAX_LENGTH = 75;
        /**
         * Horizontal shift of an emoticon inside its bubble: negative for the user, positive for
         * the opponent, moving it away from the bubble's tail side.
         */
        private static final int EMOTICON_BUBBLE_OFFSET_X = 12;
    }

    /**
     * Invoked with null after the close button hides the panel; it may stay null, and the close
     * handler checks for that.
     */
    public  Callback<Object> callback;
    private TextButton       mButton;
    private Label            mHintLabel;
    private TextField        mTextField;
    private Stage            mStage;
    private NinePatch        patchRealOpponent;
    private NinePatch        patchRealUser;
    private boolean          mIsShowing;
    private BitmapFont       mBmpFont;
    private Group            GROUP_CONTAINER;
    private Group            GROUP_BOTTOM;
    /**
     * Width of the container minus the background minus getScreenPixels(20). The panel starts at
     * stage width minus this value, so only this strip is on screen until show moves it.
     */
    private float            mExtraWidth;
    private Group            GROUP_MAIN;
    private Table            mContainerTable;
    private ScrollPane       mScrollPane;
    private NotificationsBar mNotificationBar;
    /**
     * Time of the last emoticon attempt only; text messages never update it. It starts at zero, so
     * the first diff in sendMessage equals the current time value.
     */
    private long             mLastMessageTime;
    /**
     * Mirrors the "prefs_chat" preference and is flipped by the chat toggle button; the send
     * button, field click and key handlers check it before acting.
     */
    private boolean          mChatEnabled;
    /**
     * True after shrink has lifted the panel to mid-stage; enlargeChat and hide clear it.
     */
    private boolean          mShrinked;

    /**
     * The match must already have an opponent profile, because addBottomBar reads its name for the
     * hint label.
     */
    public Chat(Stage stage, Group group, final Match match, NotificationsBar bar) {

        this.mStage = stage;

        this.mBmpFont = AssetsHandler.getInstance().findBitmapFont("burbank_chat");

        Image mainBackgroundImage = new Image(AssetsHandler.getInstance().findRegion("main_background"));
        Image containerImage = new Image(AssetsHandler.getInstance().findRegion("container"));
        containerImage.setName("container");
        Image baseImage = new Image(AssetsHandler.getInstance().findRegion("bottom_base"));
        baseImage.setVisible(false);

        this.GROUP_CONTAINER = new Group();
        this.GROUP_BOTTOM = new Group();
        this.GROUP_CONTAINER.addActor(mainBackgroundImage);
        this.GROUP_BOTTOM.addActor(baseImage);

        // For example, a 600-wide container over a 400-wide background gives 200 minus
        // getScreenPixels(20) for this width.
        mExtraWidth = containerImage.getWidth() - mainBackgroundImage.getWidth() - Tools.getScreenPixels(20);

        // GROUP_BOTTOM must be sized here before addBottomBar runs, since the send button, input
        // image and hint label are positioned from its width and height.
        this.GROUP_BOTTOM.setSize(mainBackgroundImage.getWidth(), baseImage.getHeight());
        this.GROUP_BOTTOM.setPosition(mExtraWidth - Tools.getScreenPixels(30), 0);
        this.GROUP_CONTAINER.setSize(containerImage.getWidth(), containerImage.getHeight());
        this.GROUP_CONTAINER.setPosition(0, 0);

        mainBackgroundImage.setPosition(-Tools.getScreenPixels(180), -Tools.getScreenPixels(0.5f));

        this.GROUP_MAIN = new Group();
        this.GROUP_MAIN.setWidth(GROUP_CONTAINER.getWidth());
        this.GROUP_MAIN.setHeight(GROUP_CONTAINER.getHeight());
        // Starts mostly off the right edge of the stage; show later slides it fully in.
        this.GROUP_MAIN.setPosition(this.mStage.getWidth() - mExtraWidth, 0);

        containerImage.setY(0);

        // Must run after GROUP_BOTTOM is sized and before the emoticon group is placed, which uses
        // GROUP_BOTTOM's height.
        addBottomBar(match);

        createBubbleStyles();

        mContainerTable = new Table();
        mContainerTable.align(Align.center | Align.bottom);
        mContainerTable.setWidth(GROUP_CONTAINER.getWidth());
        // Horizontal scrolling is disabled so wrapped bubbles only grow the table downward.
        mScrollPane = new ScrollPane(mContainerTable, Tools.getScrollPane());
        mScrollPane.setScrollingDisabled(true, false);
        mScrollPane.setFadeScrollBars(true);
        // The scroll area starts getScreenPixels(348) above the container's base, leaving the
        // strip beneath for the emoticon grid and bottom bar.
        mScrollPane.setBounds(GROUP_CONTAINER.getX(), GROUP_CONTAINER.getY() + Tools.getScreenPixels(348), GROUP_CONTAINER.getWidth(), GROUP_CONTAINER.getHeight() - Tools
                .getScreenPixels(320) - Tools.getBaseY());

        float x = Tools.getScreenPixels(45);
        float y = Tools.getScreenPixels(80);
        int index = 0;

        Group emoticonsGroup = new Group();

        for (Emoticon emoticon : Emoticon.values()) {
            String region = "emoticon_" + emoticon.toString().toLowerCase();
            ImageButton image = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(region)), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(region + "_over")));
            image.setName(emoticon.toString());
            // Emoticon clicks re-read "prefs_chat" from preferences instead of checking
            // mChatEnabled, and they ignore the language-blocked preference. The button name is
            // the enum constant, lowercased into the message text.
            image.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
                    if (prefs.getBoolean("prefs_chat", true)) {
                        String text = event.getListenerActor().getName().toLowerCase();
                        sendMessage(match, text);
                    }
                }
            });
            image.setPosition(x, y);
            Group imageGroup = new Group();
            imageGroup.addActor(image);
            emoticonsGroup.addActor(imageGroup);
            x += image.getWidth() + Tools.getScreenPixels(20);
            // Start a second row after the ninth emoticon
            if (index == 8) {
                x = Tools.getScreenPixels(45);
                y -= image.getHeight() + Tools.getScreenPixels(10);
            }
            index++;
        }

        containerImage.setScaleY(1.05f);
        // The frame is added above the scroll pane; with touch disabled, drags and clicks pass
        // through it to the actors underneath.
        containerImage.setTouchable(Touchable.disabled);
        emoticonsGroup.setPosition(containerImage.getX(), containerImage.getY() + this.GROUP_BOTTOM.getHeight());
        this.GROUP_MAIN.addActor(this.GROUP_CONTAINER);
        this.GROUP_MAIN.addActor(mScrollPane);
        this.GROUP_MAIN.addActor(containerImage);
        this.GROUP_MAIN.addActor(this.GROUP_BOTTOM);
        this.GROUP_MAIN.addActor(emoticonsGroup);

        group.addActor(this.GROUP_MAIN);
        // Raised above the other actors in the parent group so the panel draws on top and receives
        // input first.
        this.GROUP_MAIN.toFront();

        this.mNotificationBar = bar;
    }

    public void toFront() {
        this.GROUP_MAIN.toFront();
    }

    /**
     * Builds the bottom bar. Preferences are read once here: chatCensored is fixed for the life of
     * this object, while mChatEnabled can later be changed by the toggle button.
     */
    private void addBottomBar(final Match match) {
        final Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
        this.mChatEnabled = prefs.getBoolean("prefs_chat", true);
        final boolean chatCensored = prefs.getBoolean("prefs_language_blocked", false);

        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_send"));
        style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_send_over"));
        style.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");
        style.fontColor = Color.WHITE;
        style.disabledFontColor = Color.GRAY;
        style.disabled = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_send_disabled"));
        mButton = new TextButton(Tools.getString("send").toUpperCase(), style);
        mButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Both flags are checked at click time, so the button sends nothing while chat is
                // off or the language preference was set when this bar was built.
                if (mChatEnabled && !chatCensored) {
                    sendMessage(match, mTextField.getText());
                }
            }
        });

        mButton.padBottom(Tools.getScreenPixels(15));
        mButton.setPosition(this.GROUP_BOTTOM.getWidth() - mButton.getWidth() + Tools.getScreenPixels(30), this.GROUP_BOTTOM.getHeight() / 2f - mButton.getHeight() / 2f - Tools
                .getScreenPixels(5));

        ImageButton closeButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("close_chat")),
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("close_chat_over")));

        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                hide();
                if (callback != null) {
                    callback.onCallback(null);
                }
            }
        });
        // Close and chat toggle sit at the left of the bar, opposite the send button, which is
        // placed from GROUP_BOTTOM's right edge.
        closeButton.setPosition(Tools.getScreenPixels(62), closeButton.getHeight() + Tools.getScreenPixels(30));

        String region = "disable_chat";
        if (mChatEnabled) {
            region = "enable_chat";
        }

        final ImageButton chatButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(region)),
                                                       new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(region + "_over")));

        // Flips mChatEnabled, updates the widgets, saves the preference immediately with flush,
        // and swaps the icon. It goes through enableChat without checking chatCensored, but the
        // send and key handlers still check it.
        chatButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                if (mChatEnabled) {
                    mChatEnabled = false;
                    disabledChat();
                } else {
                    mChatEnabled = true;
                    enableChat(match);
                }
                prefs.putBoolean("prefs_chat", mChatEnabled);
                prefs.flush();
                String region = "disable_chat";
                if (mChatEnabled) {
                    region = "enable_chat";
                }
                Drawable drawUp = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(region));
                Drawable drawDown = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(region + "_over"));
                // A fresh style replaces the old one because an ImageButton's drawables come from
                // its style; the up and down images go in the imageUp and imageDown slots.
                chatButton.setStyle(new ImageButton.ImageButtonStyle(null, null, null, drawUp, drawDown, null));
            }
        });

        chatButton.setPosition(closeButton.getX() - Tools.getScreenPixels(1), Tools.getScreenPixels(10));

        Image inputImage = new Image(AssetsHandler.getInstance().findRegion("input_chat"));
        inputImage.setPosition(mButton.getX() - inputImage.getWidth() - Tools.getScreenPixels(10), this.GROUP_BOTTOM.getHeight() / 2f - inputImage.getHeight() / 2f);

        Label.LabelStyle lblStyle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_bold"), new Color(183 / 255f, 225 / 255f, 249 / 255f, 1));
        // The hint shows the opponent's first name and sits over the empty field; the key listener
        // hides it while the field holds text.
        mHintLabel = new Label(Tools.getString("message_to") + " «" + Tools.getFirstName(match.opponent.profile.getName()) + "»", lblStyle);
        mHintLabel.setAlignment(Align.left, Align.left);
        mHintLabel.setBounds(inputImage.getX() + Tools.getScreenPixels(30), inputImage.getY(), inputImage.getWidth() - Tools.getScreenPixels(50), inputImage.getHeight());
        mHintLabel.setEllipsis(true);

        TextField.TextFieldStyle styleTextField = new TextField.TextFieldStyle();
        styleTextField.font = this.mBmpFont;
        styleTextField.fontColor = new Color(41 / 255f, 177 / 255f, 240 / 255f, 1);
        styleTextField.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor"));
        mTextField = new TextField("", styleTextField);
        mTextField.setWidth(inputImage.getWidth() - Tools.getScreenPixels(60));
        mTextField.setHeight(inputImage.getHeight());
        mTextField.setPosition(mHintLabel.getX(), inputImage.getY());
        mTextField.setMaxLength(Constants.MESSAGE_MAX_LENGTH);

        // disabledChat needs mButton, mHintLabel and mTextField, so this call must come after all
        // three are built.
        if (!mChatEnabled || chatCensored) {
            disabledChat();
        }

        mTextField.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (mChatEnabled && !chatCensored) {
                    mHintLabel.setVisible(false);
                    // On Android or iOS, the first click into the field lifts the panel with
                    // shrink; mShrinked prevents repeated moves on later clicks.
                    if ((Tools.isAndroid() || Tools.isIOS()) && !mShrinked) {
                        shrink();
                    }
                }
            }
        });

        mTextField.setTextFieldListener(new TextField.TextFieldListener() {
            @Override
            public void keyTyped(TextField textField, char key) {
                if (mChatEnabled && !chatCensored) {
                    // The Enter state goes through the platform utilities. On mobile, a typed
                    // newline sends the text, resets that state with init and lowers the panel. On
                    // desktop, a held ENTER key sends instead.
                    boolean enterKey = key == '\n' || key == '\r';
                    ScreenManager.getPlatformUtils().setKeyEnterPressed(enterKey);
                    if (ScreenManager.getPlatformUtils().isKeyEnterPressed() && (Tools.isAndroid() || Tools.isIOS())) {
                        sendMessage(match, textField.getText());
                        ScreenManager.getPlatformUtils().init();
                        enlargeChat();
                    }

                    if (Gdx.input.isKeyPressed(Keys.ENTER)) {
                        sendMessage(match, textField.getText());
                    }
                    // An empty field after any keystroke brings the hint back; otherwise it stays
                    // hidden.
                    if ("".equals(textField.getText())) {
                        mHintLabel.setVisible(true);
                    } else {
                        mHintLabel.setVisible(false);
                    }

                }
            }
        });

        // On mobile the panel starts at the bottom of the stage with mShrinked false.
        if (Tools.isAndroid() || Tools.isIOS()) {
            enlargeChat();
        }

        mTextField.setColor(Color.RED);

        this.GROUP_BOTTOM.addActor(mButton);
        this.GROUP_BOTTOM.addActor(closeButton);
        this.GROUP_BOTTOM.addActor(chatButton);
        this.GROUP_BOTTOM.addActor(inputImage);
        this.GROUP_BOTTOM.addActor(mHintLabel);
        this.GROUP_BOTTOM.addActor(mTextField);
    }

    /**
     * Disables the send button and field and replaces the hint with the disabled notice;
     * enableChat undoes all three.
     */
    private void disabledChat() {
        mButton.setDisabled(true);
        mHintLabel.setText(Tools.getString("chat_disabled"));
        mTextField.setDisabled(true);
    }

    private void enableChat(final Match match) {
        mButton.setDisabled(false);
        mHintLabel.setText(Tools.getString("message_to") + " «" + Tools.getFirstName(match.opponent.profile.getName()) + "»");
        mTextField.setDisabled(false);
    }

    /**
     * NinePatch insets are left, right, top and bottom. The opponent patch has the wider left
     * border (60 against 40) and the user patch the wider right one, matching each bubble's tail
     * side.
     */
    private void createBubbleStyles() {
        this.patchRealOpponent = new NinePatch(AssetsHandler.getInstance().findRegion(Constants.REGION_CHAT_OPPONENT_BACKGROUND), (int) Tools.getScreenPixels(60), (int) Tools.getScreenPixels(40),
                                               (int) Tools.getScreenPixels(70), (int) Tools.getScreenPixels(30));
        this.patchRealUser = new NinePatch(AssetsHandler.getInstance().findRegion(Constants.REGION_CHAT_USER_BACKGROUND), (int) Tools.getScreenPixels(40), (int) Tools.getScreenPixels(60),
                                           (int) Tools.getScreenPixels(70), (int) Tools.getScreenPixels(30));
    }

    /**
     * Animates the panel up over 0.3 s until its bottom sits at half the stage height, keeping its
     * X.
     */
    public void shrink() {
        this.GROUP_MAIN.addAction(Actions.moveTo(this.GROUP_MAIN.getX(), mStage.getHeight() / 2f, 0.3f));
        ScreenManager.getPlatformUtils().init();
        mShrinked = true;
    }

    /**
     * Animates the panel back to Y 0 over 0.3 s; sendMessage calls it after each text message and
     * the mobile Enter path calls it too.
     */
    public void enlargeChat() {
        mShrinked = false;
        this.GROUP_MAIN.addAction(Actions.moveTo(this.GROUP_MAIN.getX(), 0.0f, 0.3f));
    }

    /**
     * Wraps the text as a CHAT message stamped with the sender's emailId. Redis modes push it onto
     * the list named "queue_" plus the opponent's emailId; other modes send it over Bluetooth, and
     * the result is only logged.
     */
    private void sendMultiplayerMessage(final Match match, final String text) {
        WebData json = JSONUtils.getObject(MessageType.CHAT, text);
        json.from = match.user.profile.emailId;
        if (Tools.isRedis(match.mode)) {
            JedisService.rpush("queue_" + match.opponent.profile.emailId, json.toString(), null);
        } else {
            Long val = ScreenManager.getBluetooth().sendMessage(json.toString());
            LogUtil.i("Message sent result:" + val);
        }

    }

    /**
     * Blank or whitespace-only content does nothing. Emoticon names and text take separate paths,
     * and the trimmed text is what gets shown and sent.
     */
    public void sendMessage(final Match match, final String content) {

        String text = content.trim();

        if (!"".equals(text)) {
            long time = Tools.getCurrentTime();
            // Measured before mLastMessageTime is updated, so for an emoticon it is the gap since
            // the previous emoticon attempt.
            long diff = time - this.mLastMessageTime;

            boolean isEmoticon = Tools.isEmoticon(text);

            // The time is stored even when the attempt is then throttled, so a rejected emoticon
            // restarts the 4 s window: emoticons at 10000 and 12500 give diff 2500, the second is
            // refused, and the next one needs to come after 16500.
            if (isEmoticon) {
                mLastMessageTime = time;
            }

            // Set when a multiplayer emoticon is sent too soon after the previous one
            boolean avoid = false;

            if (isEmoticon) {
                if (Tools.isMultiplayer(match.mode)) {
                    // Only multiplayer emoticons are throttled; in other modes they are always
                    // shown. Text is never throttled.
                    if (diff > 4000L) {
                        SoundsPlayer.getInstance().playSound("message_sent");
                        addUserEmoticonBubble(text);
                    } else {
                        mNotificationBar.show(Tools.getString("chat_emoticon_speed"), false, true);
                        avoid = true;
                    }
                } else {
                    SoundsPlayer.getInstance().playSound("message_sent");
                    addUserEmoticonBubble(text);
                }
            } else {
                SoundsPlayer.getInstance().playSound("message_sent");
                addAndClean(text);
                enlargeChat();
            }

            // Network sending requires the mode to equal Mode.MULTIPLAYER, while the throttle
            // above uses Tools.isMultiplayer; a throttled emoticon is not sent.
            if (Mode.MULTIPLAYER.equals(match.mode) && !avoid) {
                sendMultiplayerMessage(match, text);
            }

            // For text, diff is the gap since the last emoticon, not since the last text, because
            // only emoticons update mLastMessageTime.
            if ((Tools.isSingleplayer(match.mode) || Tools.isExhibition(match.mode)) && diff > 2000L && !avoid) {
                cpuAutomaticResponse();
            }
        }

    }

    /**
     * Clears the field, restores the hint, adds the bubble, then hides the onscreen keyboard and
     * drops keyboard focus so typing stops going to the field.
     */
    private void addAndClean(final String text) {
        mTextField.setText("");
        mHintLabel.setVisible(true);
        addUserBubble(text);
        Gdx.input.setOnscreenKeyboardVisible(false);
        this.mStage.setKeyboardFocus(null);
    }

    private void cpuAutomaticResponse() {
        // Each reply is scheduled on the shared Timer and arrives after 1 s. Any failure while
        // building or showing it is dropped, so the chat simply gets no answer.
        Timer timer = Timer.instance();
        Timer.Task timerTask = new Timer.Task() {

            @Override
            public void run() {
                try {
                    String text = Tools.getCPUAutomaticChatResponse();
                    addOpponentBubble(text);
                    SoundsPlayer.getInstance().playSound("message_received");
                } catch (Exception e) {
                }
            }
        };
        timer.scheduleTask(timerTask, 1);

    }

    /**
     * Called for incoming messages; text that Tools.isEmoticon accepts is drawn as an emoticon
     * image, anything else as a blue text bubble on the left.
     */
    public void addOpponentBubble(String text) {
        Group bubbleGroup = null;
        boolean isEmoticon = Tools.isEmoticon(text);
        if (isEmoticon) {
            bubbleGroup = getEmoticonBubbleGroup(text, this.patchRealOpponent, false);
        } else {
            bubbleGroup = getBubbleGroup(text, this.patchRealOpponent, new Color(57 / 255f, 57 / 255f, 153 / 255f, 1), false);
        }
        addBubble(bubbleGroup, false);
    }

    public void addUserEmoticonBubble(String text) {
        Group bubbleGroup = getEmoticonBubbleGroup(text, this.patchRealUser, true);
        addBubble(bubbleGroup, true);
    }

    public void addUserBubble(String text) {
        Group bubbleGroup = getBubbleGroup(text, this.patchRealUser, new Color(176 / 255f, 32 / 255f, 101 / 255f, 1), true);
        addBubble(bubbleGroup, true);
    }

    /**
     * Sizes the bubble to the emoticon plus getScreenPixels(80) by getScreenPixels(50) and centers
     * the emoticon in it, shifted by EMOTICON_BUBBLE_OFFSET_X away from the tail. The text must
     * match an "emoticon_" asset region when lowercased.
     */
    private Group getEmoticonBubbleGroup(String text, NinePatch ninePath, boolean isUser) {
        Image emoticonImage = new Image(AssetsHandler.getInstance().findRegion("emoticon_" + text.toLowerCase()));

        Image imageBubble = new Image(new NinePatchDrawable(ninePath));
        imageBubble.setSize(emoticonImage.getWidth() + Tools.getScreenPixels(80), emoticonImage.getHeight() + Tools.getScreenPixels(50));

        float extra = -Tools.getScreenPixels(Constants.EMOTICON_BUBBLE_OFFSET_X);
        if (!isUser) {
            extra = Tools.getScreenPixels(Constants.EMOTICON_BUBBLE_OFFSET_X);
        }

        emoticonImage.setPosition(imageBubble.getWidth() / 2f - emoticonImage.getWidth() / 2f + extra, imageBubble.getHeight() / 2f - emoticonImage.getHeight() / 2f);

        Group bubbleGroup = new Group();
        bubbleGroup.setSize(imageBubble.getWidth(), imageBubble.getHeight());
        bubbleGroup.addActor(imageBubble);
        bubbleGroup.addActor(emoticonImage);

        return bubbleGroup;
    }


    private Group getBubbleGroup(String text, NinePatch ninePath, Color color, boolean isUser) {
        Image imageBubble = new Image(new NinePatchDrawable(ninePath));
        GlyphLayout tBounds = new GlyphLayout();
        // Measures the text wrapped at half the container width plus getScreenPixels(50); the
        // label and bubble are sized from this layout, not from the label's own preferred size.
        tBounds.setText(this.mBmpFont, text, color, this.GROUP_CONTAINER.getWidth() / 2 + Tools.getScreenPixels(50), Align.center, true);

        Label.LabelStyle style = new Label.LabelStyle(this.mBmpFont, color);
        Label contentLabel = new Label(text, style);
        contentLabel.setAlignment(Align.center, Align.left);
        contentLabel.setWrap(true);
        contentLabel.setSize(tBounds.width, tBounds.height);

        // Text starts getScreenPixels(25) in for the user and getScreenPixels(50) in for the
        // opponent, clearing the opponent patch's wider left border.
        float extra = Tools.getScreenPixels(25);
        if (!isUser) {
            extra = Tools.getScreenPixels(50);
        }

        // Padding is added to the measured text: a 200 by 40 layout gives a bubble 200 plus
        // getScreenPixels(75) wide and 40 plus getScreenPixels(55) tall.
        imageBubble.setSize(tBounds.width + Tools.getScreenPixels(75), tBounds.height + Tools.getScreenPixels(55));
        contentLabel.setPosition(imageBubble.getX() + extra, Tools.getScreenPixels(31));

        Group bubbleGroup = new Group();
        bubbleGroup.setSize(imageBubble.getWidth(), imageBubble.getHeight());
        bubbleGroup.addActor(imageBubble);
        bubbleGroup.addActor(contentLabel);
        return bubbleGroup;
    }

    /**
     * Each bubble gets its own table row, aligned right for the user and left for the opponent,
     * with getScreenPixels(30) side padding and getScreenPixels(10) below.
     */
    public void addBubble(Group bubble, boolean isUser) {
        Cell<Group> cell = mContainerTable.add(bubble);

        if (isUser) {
            cell.expandX().right();
            cell.padRight(Tools.getScreenPixels(30));
        } else {
            cell.expandX().left();
            cell.padLeft(Tools.getScreenPixels(30));
        }
        cell.padBottom(Tools.getScreenPixels(10));
        mContainerTable.row();

        // Starts fully transparent and fades in over 0.5 s.
        bubble.setColor(new Color(1.0f, 1.0f, 1.0f, 0.0f));
        bubble.addAction(Actions.fadeIn(0.5f));

        // The pane is validated first so the new row is counted in its layout; setting the scroll
        // to 100 percent then shows the newest bubble at the bottom.
        this.mScrollPane.validate();
        this.mScrollPane.setScrollPercentY(100);
    }

    public void hide() {
        this.mIsShowing = false;
        // The target is relative to the current X, so a second hide without a show in between
        // moves the panel further right. It also clears mShrinked and hides the keyboard.
        Action action = Actions.moveTo(this.GROUP_MAIN.getX() + this.GROUP_BOTTOM.getWidth() + Tools.getScreenPixels(20), this.GROUP_MAIN.getY(), 0.2f);
        mShrinked = false;
        this.GROUP_MAIN.addAction(action);
        this.mStage.setKeyboardFocus(null);
        Gdx.input.setOnscreenKeyboardVisible(false);
    }

    public void show() {
        this.mIsShowing = true;
        // The target is absolute, the stage's right edge minus the panel width at Y 0, so show
        // gives the same position no matter how many hides came before; mShrinked is left as it
        // was.
        Action action = Actions.moveTo(this.mStage.getWidth() - this.GROUP_MAIN.getWidth(), 0.0f, 0.2f);
        this.GROUP_MAIN.addAction(action);
        this.GROUP_MAIN.toFront();
    }

    public boolean isShowing() {
        return this.mIsShowing;
    }

    public boolean isShrinked() {
        return mShrinked;
    }

}
