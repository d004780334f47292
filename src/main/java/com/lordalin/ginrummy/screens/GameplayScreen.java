package com.lordalin.ginrummy.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.ginrummy.enums.Order;
import com.lordalin.ginrummy.model.Card;
import com.lordalin.ginrummy.model.Chat;
import com.lordalin.ginrummy.model.GameState;
import com.lordalin.ginrummy.model.Match;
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
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;
import java.util.Queue;

public class GameplayScreen extends BaseScreen implements InputProcessor {
    //================Constants===================

    // Cards height
    private static float CARDS_HEIGHT;
    private static float CARDS_WIDTH;
    // Time waiting for opponent to end dealing the cards
    private static final int DEALING_WAITING_TIME = 30;
    // Delay in seconds for UI elements
    private static final float MAIN_DELAY = 1.0f;
    /**
     * Multiplier for cards on the table: 0.8 renders them at 80% of their size.
     */
    private static final float SCALE_TABLE_CARDS = .8f;
    private static final float SPEED = .3F;

    //===================Game related variables=================

    // Accumulated delta times; deltaSumTimer drives the once-per-second timer processing
    private float deltaSumTimer = 0f, deltaSum = 0f, deltaSumLatency = 0f;
    private float deltaSumDealing;
    private int counter;
    private int mCountDeals;

    //============Player's state variables=========

    private boolean mFriendRequestSent;
    private boolean mAreFriends;
    /**
     * Static, so the value is shared by all instances of this screen and outlives any one of them.
     */
    public static String opponentsEmail;
    private int mUnreadAlerts;

    //============Multijugador/Multiplayer/Clasificatoria Variables=================

    // Regarding current match's time left
    private int mRemainingTime, mRemainingDealingTime;

    private Label mLabelTimerUser, mLabelTimerOpponent;

    private int mLostLevels;

    private boolean mMatchCoulntStart;

    private Group mExtraBoxGroup;

    private boolean mCutProcessing;
    /**
     * Static like opponentsEmail: one flag for every instance, kept across screen instances.
     */
    public static boolean isPlayingMulti;

    private TextureRegionDrawable mChatAlertRegion;
    private TextureRegionDrawable mChatRegion;
    private Label.LabelStyle mLblStyle;
    private boolean mWithAds;
    private Group GROUP_TABLE;
    private Image mUserFrameImage;
    private UserInfoModal mUserInfoModal;
    private UserInfoMapModal mUserMapInfoModal;
    private boolean mOrderdByStraights;
    private Image mOpponentFrameImage;
    private UserInfoModal mOpponentInfoModal;
    private GameState mGameState;
    public Queue<String> mLocalCardsCache;
    public Queue<WebData> mSendMessagesQueue;
    private Match mMatch;
    private Label mUserPointsLabel;
    private Label mOpponentPointsLabel;
    private Image mCutImage;
    private Rectangle mCutRect;
    private Rectangle mTableRect;
    private Rectangle mHoleTableRect;
    private TextButton mButtonBigGin;
    private ImageButton mDeck;
    private Group GROUP_HUD;
    private Group GROUP_CHAT;
    private NotificationsBar mNotificationsBar;
    private Chat mChat;
    private Group GROUP_CARDS;
    private Group GROUP_OPPONENT_CARDS;
    private boolean mUpdatingDealing;
    private boolean mFlippingDiscard;
    private boolean mWaitingCards;
    private ArrayList<Card> mColadoStraightCards;
    private ArrayList<Image> mColadoSetCards;
    private Image mDiscardCardImage;
    private Card mDiscardCard;
    private float mDiscardCardPosX, mDiscardCardPosY;
    private Timer mDealingTimer;
    private GenericModal mGenericModal;
    private IngameModal mIngameModal;
    private WaitingModal mDisconnectedOppModal;
    private LoadingModal mLoadingModal;
    private Order mOrder;
    private double mDisconnectedTime;
    private boolean mSendingMessage, mUpdatingThread;
    // Flag set when a rematch is cancelled
    private boolean mRematchCancelled;
    private TextureAtlas.AtlasRegion mDorsoRegion;
    // Flip card animation flag
    private boolean flipping = false;
    // Start coordinates of a drag
    protected float xDraggedStart, yDraggedStart;
    private float xOrigin, yOrigin;
    private float xStart, yStart;
    private DragListener mDragCardListener;
    private RectActor mAdActor;

    // Main stage; processes the turn timer once per second
    private SingleTouchStage mStage = new SingleTouchStage(Tools.getViewport()) {
        // Runs processTimer before super.act, so actors acting this frame already see the timer
        // state updated by that tick.
        @Override
        public void act(float delta) {
            deltaSumTimer += delta;
            // The test is strictly greater than one second. At a steady 0.016 s per frame the tick
            // fires on the 63rd frame, about 1.008 s in.
            if (deltaSumTimer > 1f) {
                processTimer();
                // Resetting to zero rather than subtracting one drops the overshoot, so ticks
                // drift slightly slower than wall time. A single long frame (say 3 s) still yields
                // only one processTimer call.
                deltaSumTimer = 0f;
            }
            super.act(delta);
        }
    };
    /**
     * Read during field initialization, so Gdx.app must already exist when this screen is
     * constructed.
     */
    private Preferences mPrefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
    private int mTimesPaused;
    private int mAutomaticMoves;
    // Flags for do automatic move
    private boolean mDiscarding, mDoingColado, mDoingAutomaticMove;
    private Image mPickedCardImage;
    // HUD Stage for drawing all actions on top of main elements
    private SingleTouchStage mHUDStage;
    private float mInitX;
    private Color YELLOW_COLOR, RED_COLOR, GREEN_COLOR;
    private ClickListener mDoubleClick, mClickDiscardCardListener;
    private RectActor mTimerBarUserTransparent, mTimerBarOpponentTransparent;
    private RectActor mTimerBarUser, mTimerBarOpponent;

}
