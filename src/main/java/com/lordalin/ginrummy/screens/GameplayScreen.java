/*
 * Runs one gin rummy table, from the deal to the end-of-match modal, against a CPU in single
 * player or against a remote player over a REDIS queue or Bluetooth. The constructor lays out the
 * table, avatars, HUD and modals on mStage and mHUDStage, then calls deal(), which either deals
 * locally or runs a network handshake before doDeal animates the hands. The user drags,
 * double-taps or taps cards to draw, discard, cut or lay off. The CPU acts from Timer tasks, while
 * a remote player's moves arrive as messages that render polls once per second and passes to
 * doPlayOpponent. A cut runs doCutAction, processCut, an optional colado phase and
 * doFinalProcessCut, whose last step scores the round and opens the next round or the end of the
 * match; shared flags such as mCutProcessing, mDoingColado, mDiscarding and mWaitingCards gate
 * input and the per-turn countdown held in mRemainingTime.
 */
package com.lordalin.ginrummy.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.ginrummy.enums.CardRank;
import com.lordalin.ginrummy.enums.CardSuit;
import com.lordalin.ginrummy.enums.ChinchonAction;
import com.lordalin.ginrummy.enums.ConnectionType;
import com.lordalin.ginrummy.enums.LoginMode;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.enums.Mode;
import com.lordalin.ginrummy.enums.Order;
import com.lordalin.ginrummy.enums.PowerUp;
import com.lordalin.ginrummy.model.CPU;
import com.lordalin.ginrummy.model.Card;
import com.lordalin.ginrummy.model.Chat;
import com.lordalin.ginrummy.model.Deck;
import com.lordalin.ginrummy.model.GameState;
import com.lordalin.ginrummy.model.MapLevel;
import com.lordalin.ginrummy.model.Match;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.User;
import com.lordalin.ginrummy.model.WebData;
import com.lordalin.ginrummy.screens.modals.GenericModal;
import com.lordalin.ginrummy.screens.modals.IngameModal;
import com.lordalin.ginrummy.screens.modals.LoadingModal;
import com.lordalin.ginrummy.screens.modals.NotificationsBar;
import com.lordalin.ginrummy.screens.modals.UserInfoMapModal;
import com.lordalin.ginrummy.screens.modals.UserInfoModal;
import com.lordalin.ginrummy.screens.modals.WaitingModal;
import com.lordalin.ginrummy.services.JedisService;
import com.lordalin.ginrummy.ui.FlipActor;
import com.lordalin.ginrummy.ui.RectActor;
import com.lordalin.ginrummy.ui.SingleTouchStage;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Cache;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.JSONUtils;
import com.lordalin.ginrummy.utils.ListenersUtil;
import com.lordalin.ginrummy.utils.LocalCache;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.MapUtils;
import com.lordalin.ginrummy.utils.RankingUtils;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.SoundsPlayer;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;


public class GameplayScreen extends BaseScreen implements InputProcessor {
    //================Constants===================

    // Cards height
    private static float CARDS_HEIGHT;
    /**
     * Card width and height are read from the first deck card's region in the constructor; being
     * static, each new screen overwrites them. They set the rotation range of getCardRotation, the
     * slot step of setXData and the vertical placement of dealt, discarded and revealed cards.
     */
    private static float CARDS_WIDTH;
    // Time waiting for opponent to end dealing the cards
    private static final int DEALING_WAITING_TIME = 30;
    // Delay in seconds for UI elements
    private static final float MAIN_DELAY = 1.0f;
    private static final float SCALE_TABLE_CARDS = .8f;
    private static final float SPEED = .3F;

    //===================Game related variables=================

    // Accumulated delta times; deltaSumTimer drives the once-per-second timer processing
    private float deltaSumTimer = 0f, deltaSum = 0f, deltaSumLatency = 0f;
    /**
     * Frame time summed by checkDealingCards while mUpdatingDealing is set; once it reaches one
     * second the dealing handshake is checked and the sum goes back to zero.
     */
    private float deltaSumDealing;
    /**
     * Consecutive failed rpush replies in sendMessage; a positive reply resets it to zero and each
     * failure adds one before the message is queued again. It is only written to the log.
     */
    private int counter;
    /**
     * Dealing steps seen on the host: processGameCards adds one per CARDS message and
     * processMultiplayerCards adds one per batch, and the count reaching exactly 3 clears
     * mWaitingCards.
     */
    private int mCountDeals;

    //============Player's state variables=========

    private boolean mFriendRequestSent;
    /**
     * When mAreFriends or mFriendRequestSent is set, tapping the opponent's info shows the profile
     * without the add-friend button. mAreFriends is set by checkIfUsersAreFriends, for guest and
     * Bluetooth play, and by any incoming friend request, acceptance or denial.
     */
    private boolean mAreFriends;
    /**
     * Static copy of the opponent's email set by the constructor, or an empty string when the mode
     * is not multiplayer; other code can read it together with isPlayingMulti.
     */
    public static String opponentsEmail;
    /**
     * Chat messages received while the chat panel is closed. Opening the chat resets it to zero,
     * and updateChatIcon swaps the chat button art whenever it is above zero.
     */
    private int mUnreadAlerts;

    //============Multijugador/Multiplayer/Clasificatoria Variables=================

    // Regarding current match's time left
    private int mRemainingTime, mRemainingDealingTime;

    /**
     * Countdown text for each side; updateTimers and processTimer only write the label of the side
     * whose turn it is.
     */
    private Label mLabelTimerUser, mLabelTimerOpponent;

    /**
     * Levels taken away from the single player profile in advance when the app is paused during a
     * cut; resumeGame adds the same amount back.
     */
    private int mLostLevels;

    /**
     * Set when a multiplayer deal times out or fails to parse; resumeGame returns at once while it
     * is set.
     */
    private boolean mMatchCoulntStart;

    /**
     * Box with a spinning sand clock and the sending-message text, shown while a GAME message
     * waits for its rpush reply and hidden when the reply is positive.
     */
    private Group mExtraBoxGroup;

    /**
     * True from the start of a cut until the last step of doFinalProcessCut or the next deal.
     * Reorder, exit, deck, present, big gin and info buttons show the process_cut_on_going notice
     * or do nothing while it is set, and drags are ignored unless mDoingColado is also set.
     */
    private boolean mCutProcessing;
    /**
     * Static flag the constructor sets when the mode is multiplayer.
     */
    public static boolean isPlayingMulti;

    /**
     * Up images for the chat button: the incoming-alert art while unread messages exist, the plain
     * art otherwise.
     */
    private TextureRegionDrawable mChatAlertRegion;
    private TextureRegionDrawable mChatRegion;
    private Label.LabelStyle mLblStyle;
    /**
     * Read once from Tools.showAds. It decides whether mAdActor is created and is handed back to
     * the ad handler on show, on resume and at the end of each round reveal.
     */
    private boolean mWithAds;
    /**
     * Table group. The deck, cut image, big gin button, table message and discard image are its
     * children, so their positions are table-local and have GROUP_TABLE.getX() and getY() added
     * whenever they are compared with stage coordinates.
     */
    private Group GROUP_TABLE;
    private Image mUserFrameImage;
    private UserInfoModal mUserInfoModal;
    private UserInfoMapModal mUserMapInfoModal;
    /**
     * Toggled by the reorder button. orderCards reads it only when the hand holds as many
     * straights as sets and at least one straight, choosing between the two sort groupings.
     */
    private boolean mOrderdByStraights;
    private Image mOpponentFrameImage;
    private UserInfoModal mOpponentInfoModal;
    /**
     * Saved single player game parsed from preferences, or null. Besides restoring flags, points,
     * target and power-up, a non-null value lets checkCut accept a cut before the user's first
     * discard of the resumed round.
     */
    private GameState mGameState;
    /**
     * Raw CARDS and DISCARDED_CARD messages received during a multiplayer deal; the host waits
     * until three are buffered, then processMultiplayerCards parses and clears them.
     */
    public Queue<String> mLocalCardsCache;
    /**
     * Outgoing messages. doCheckGameplayMessages sends at most one per poll, failed REDIS sends
     * are appended again, and doAutomaticMove treats a non-empty queue as proof that the user
     * already acted this turn.
     */
    public Queue<WebData> mSendMessagesQueue;
    private Match mMatch;
    private Label mUserPointsLabel;
    private Label mOpponentPointsLabel;
    private Image mCutImage;
    /**
     * Drop zones in stage coordinates, built once in the constructor: mCutRect is an inset of the
     * cut image, mTableRect the left half of the table and mHoleTableRect the whole table, each
     * shrunk by a margin.
     */
    private Rectangle mCutRect;
    private Rectangle mTableRect;
    private Rectangle mHoleTableRect;
    /**
     * Shown by checkBigGin after a pick when the hand qualifies and hidden again by any discard or
     * cut; checkCut refuses an ordinary cut while it is visible.
     */
    private TextButton mButtonBigGin;
    /**
     * Deck button inside GROUP_TABLE; deal and changeTurns make it touchable only on the user's
     * turn.
     */
    private ImageButton mDeck;
    private Group GROUP_HUD;
    private Group GROUP_CHAT;
    private NotificationsBar mNotificationsBar;
    private Chat mChat;
    private Group GROUP_CARDS;
    private Group GROUP_OPPONENT_CARDS;
    /**
     * While set, render's checkDealingCards checks the dealing handshake once per second;
     * processMultiplayerCards clears it when the deal completes.
     */
    private boolean mUpdatingDealing;
    /**
     * Set while the discard card plays its flip; flipDiscardCard refuses a second flip and the
     * discard tap listener ignores taps until the flip callback clears it.
     */
    private boolean mFlippingDiscard;
    /**
     * True while a multiplayer deal is pending. processTimer does not count, keyDown ignores BACK
     * apart from the Facebook views, and pauseGame sends no disconnect message. doDeal, a CARDS_OK
     * message or the third dealing step clear it.
     */
    private boolean mWaitingCards;
    /**
     * Cards and images laid off onto the winner's games this round. deal creates new lists,
     * doColadoAction fills them and doFinalProcessCut slides their images off screen with the
     * winner's cards.
     */
    private ArrayList<Card> mColadoStraightCards;
    private ArrayList<Image> mColadoSetCards;
    /**
     * Image on the discard spot of the table. Its user object is the card on top of the discard
     * pile, and playOpponent, doPlayOpponent and pickCardFromDeck read the discard from it rather
     * than from mDiscardCard.
     */
    private Image mDiscardCardImage;
    private Card mDiscardCard;
    /**
     * Discard spot in GROUP_TABLE-local coordinates; stage positions add the table's x and y.
     */
    private float mDiscardCardPosX, mDiscardCardPosY;
    /**
     * Repeating one-second timer for the dealing handshake, created by startDealingTimer and
     * stopped when the deal finishes, times out or a rematch is cancelled.
     */
    private Timer mDealingTimer;
    private GenericModal mGenericModal;
    private IngameModal mIngameModal;
    private WaitingModal mDisconnectedOppModal;
    private LoadingModal mLoadingModal;
    /**
     * Sort criterion for the user's hand; it starts at RANKSUIT and each reorder tap advances it
     * with Order.getNextOrder.
     */
    private Order mOrder;
    /**
     * Seconds counted by processConnectionInformation while the device is offline and the turn
     * countdown is at or below zero. timeOver treats a value above 10 as the user's own signal
     * loss; getting the connection back while time remains resets it to zero.
     */
    private double mDisconnectedTime;
    /**
     * mSendingMessage is set by sendMessage and cleared by a positive rpush reply, or at once for
     * Bluetooth; dragStopped refuses discards, cuts and lay-offs while it is set. mUpdatingThread
     * is set while a pipe poll waits for its reply, so no second poll starts.
     */
    private boolean mSendingMessage, mUpdatingThread;
    // Flag set when a rematch is cancelled
    private boolean mRematchCancelled;
    /**
     * Region drawn for face-down cards: opponent cards, a card travelling from the deck, a card
     * dragged over the cut spot and the discard before it flips.
     */
    private TextureAtlas.AtlasRegion mDorsoRegion;
    // Flip card animation flag
    private boolean flipping = false;
    // Start coordinates of a drag
    protected float xDraggedStart, yDraggedStart;
    /**
     * Card position recorded at the start of a drag or on a double tap.
     */
    private float xOrigin, yOrigin;
    /**
     * Last pointer position in stage coordinates; each drag event moves the card by the difference
     * from it and then stores the new position.
     */
    private float xStart, yStart;
    /**
     * One drag listener shared by every card image in the user's hand.
     */
    private DragListener mDragCardListener;
    /**
     * Black strip across the top of the stage that keeps room for the banner ad; it exists only
     * when ads are on and is hidden during the cut reveal.
     */
    private RectActor mAdActor;

    // Main stage; processes the turn timer once per second
    private SingleTouchStage mStage = new SingleTouchStage(Tools.getViewport()) {
        @Override
        public void act(float delta) {
            // render skips mStage.act while the disconnected-opponent or ingame modal is showing,
            // so this countdown and every mStage animation stop together.
            deltaSumTimer += delta;
            // The sum is reset to zero rather than reduced by one, so each tick fires a little
            // after a full second and the surplus is dropped.
            if (deltaSumTimer > 1f) {
                processTimer();
                deltaSumTimer = 0f;
            }
            super.act(delta);
        }
    };
    /**
     * Same preferences file doSaveGame writes; the saved game sits under prefs_saved_game.
     */
    private Preferences mPrefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
    /**
     * Pauses counted in REDIS multiplayer; checkDisconnectedMessage warns on the fourth and
     * abandons the match on the fifth.
     */
    private int mTimesPaused;
    /**
     * Consecutive turns played by doAutomaticMove. A manual deck tap or any card release resets
     * it; the fourth shows a warning and the fifth abandons the match.
     */
    private int mAutomaticMoves;
    // Flags for do automatic move
    private boolean mDiscarding, mDoingColado, mDoingAutomaticMove;
    /**
     * Image of the most recently picked card; the automatic discard after a timed-out turn throws
     * this card.
     */
    private Image mPickedCardImage;
    // HUD Stage for drawing all actions on top of main elements
    private SingleTouchStage mHUDStage;
    /**
     * X where dealt user cards start their flight, half the stage width.
     */
    private float mInitX;
    /**
     * Timer bar colors chosen by getColorBar.
     */
    private Color YELLOW_COLOR, RED_COLOR, GREEN_COLOR;
    /**
     * mDoubleClick discards a hand card on a double tap; mClickDiscardCardListener picks up the
     * top discard.
     */
    private ClickListener mDoubleClick, mClickDiscardCardListener;
    /**
     * Each side has a half-transparent full-length bar behind a colored bar whose width
     * updateTimerBars shrinks with the remaining time.
     */
    private RectActor mTimerBarUserTransparent, mTimerBarOpponentTransparent;
    private RectActor mTimerBarUser, mTimerBarOpponent;

	/**
	 * Builds the whole table and starts the first deal. Widgets are created in dependency order:
	 * each frame image before its timer bars, the deck before CARDS_WIDTH and CARDS_HEIGHT are
	 * used, and createListeners, mOrder and mDorsoRegion before deal(), because dealing attaches
	 * the listeners, sorts with mOrder and draws the card backs. In multiplayer it also starts an
	 * asynchronous friendship check.
	 */
	public GameplayScreen(User user, User opponent, Mode mode, boolean iAmHost, 
			MapLevel mapLevel) {
		
		// LOAD ADS
		ScreenManager.getInstance().loadAds();
		
		// The statics record that a multiplayer match is on and with whom; other modes clear the
		// email to an empty string.
		if (Tools.isMultiplayer(mode)) {
			isPlayingMulti = true;
			opponentsEmail = opponent.profile.emailId;
		} else {
			isPlayingMulti = false;
			opponentsEmail = "";
		}
		
		// The ingame and disconnected-opponent modals live on this stage, which render keeps
		// acting even while mStage is stopped for those same modals.
		mHUDStage = new SingleTouchStage(Tools.getViewport());
		
		YELLOW_COLOR = new Color(1f, 0.835294118f, 0, 1f);
		RED_COLOR = new Color(1, 0.141176471f, 0, 1);
		GREEN_COLOR = new Color(43f / 255f, 212f / 255f, 0, 1f);
		
		mChatAlertRegion = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("bt_chat_incoming"));
		mChatRegion = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("bt_chat"));
		
		BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("burbank");
		mLblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
		
		mWithAds = Tools.showAds();
		LogUtil.i("PLAYING WITH ADS: " + mWithAds);
		
		// Added first, so everything added later draws above the background.
		Tools.addGameplayBackground(mStage);
		
		// ----------------------------- TABLE ------------------------------
		
		GROUP_TABLE = new Group();
		Image table = new Image(AssetsHandler.getInstance().findRegion("table"));
		GROUP_TABLE.addActor(table);
		
		mStage.addActor(GROUP_TABLE);
		
		// The group takes the table image's size so children and the drop rectangles can be laid
		// out from its width and height.
		GROUP_TABLE.setHeight(table.getHeight());
		GROUP_TABLE.setWidth(table.getWidth());
		// Centered on the stage and then raised 75 screen pixels; the user's hand fans in from the
		// bottom edge below it.
		GROUP_TABLE.setPosition(
				mStage.getWidth() / 2.0f - table.getWidth() / 2.0f,
				mStage.getHeight() / 2.0f - table.getHeight() / 2.0f
				+ Tools.getScreenPixels(75f));
		
		// ----------------------------- USER CONTROLS ----------------------
		Image baseUserOne = new Image(AssetsHandler.getInstance().findRegion("base_user-1"));
		Image baseUserTwo = new Image(AssetsHandler.getInstance().findRegion("base_user-2"));
		
		mStage.addActor(baseUserOne); mStage.addActor(baseUserTwo);
		
		// The two halves of the user's base meet at the horizontal center along the bottom edge.
		baseUserOne.setPosition(mStage.getWidth() / 2.0f - baseUserOne.getWidth(), 0);
		baseUserTwo.setPosition(baseUserOne.getRight(), 0);
		
		Image avatarUser = new Image(Tools.getAvatarRegion(user.profile));
		ImageButton baseUserInfo = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("base_user_info")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("base_user_info_over")));
		if (Tools.isExhibition(mode)) {
			// Do not allow touch events when playing Exhibition
			baseUserInfo.setTouchable(Touchable.disabled);
		}
		baseUserInfo.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Multiplayer shows the live profile. Singleplayer shows the map modal and raises
				// it. Any other mode returns before the toFront call.
				if (!mCutProcessing) {
					if (Tools.isMultiplayer(mMatch.mode)) {
						// Shows Profile.getProfile() here, not the profile of the user object
						// passed to the constructor.
						mUserInfoModal.show(Profile.getProfile(), Tools.getString("ok").toUpperCase());
					} else if (Tools.isSingleplayer(mMatch.mode)) {
						mUserMapInfoModal.show(user.profile, Tools.getString("ok").toUpperCase(), null, -1, -1);
						mUserMapInfoModal.toFront();
					} else {
						return;
					}
					mUserInfoModal.toFront();
				}
			}
		});
		// Centered in the strip left of the table (half of the table's x) and 20 screen pixels
		// above the table's bottom.
		baseUserInfo.setPosition(
				GROUP_TABLE.getX() / 2.0f - baseUserInfo.getWidth() / 2.0f, 
				GROUP_TABLE.getY() + Tools.getScreenPixels(20f));
		avatarUser.setPosition(
				baseUserInfo.getX() + baseUserInfo.getWidth() / 2.0f - avatarUser.getWidth() / 2.0f,
				baseUserInfo.getY() + baseUserInfo.getHeight() - avatarUser.getHeight() - Tools.getScreenPixels(17f));
		
		// Turn highlight; it starts fully transparent and updateAvatars fades it in on the user's
		// turn and out on the opponent's.
		mUserFrameImage = new Image(AssetsHandler.getInstance().findRegion("avatar_border_green"));
		mUserFrameImage.setPosition(baseUserInfo.getX() + baseUserInfo.getWidth() / 2.0f - mUserFrameImage.getWidth() / 2.0f
				- Tools.getScreenPixels(5f),
				baseUserInfo.getY() + baseUserInfo.getHeight() - mUserFrameImage.getHeight() - Tools.getScreenPixels(26.5f));
		
		mUserFrameImage.setTouchable(Touchable.disabled);
		avatarUser.setTouchable(Touchable.disabled);
		
		mStage.addActor(avatarUser);
		
		// Runs after mUserFrameImage is positioned, because the bars take their position from the
		// frame.
		createUserTimeBars();
		
		// Add order is draw order: the info base draws after the avatar and timer bars, and the
		// frame after the base.
		mStage.addActor(baseUserInfo);
		mStage.addActor(mUserFrameImage);
		
		mUserInfoModal = new UserInfoModal(mStage);
		mUserMapInfoModal = new UserInfoMapModal(mStage);
		
		mUserFrameImage.setColor(new Color(1, 1, 1, 0));
		
		Image baseName = new Image(AssetsHandler.getInstance().findRegion("base_data"));
		baseName.setPosition(
				baseUserInfo.getX() + baseUserInfo.getWidth() / 2.0f - baseName.getWidth() / 2.0f - Tools.getScreenPixels(5f),
				baseUserInfo.getY() + baseUserInfo.getHeight() / 2.0f - baseName.getHeight() / 2.0f - Tools.getScreenPixels(5f));
		
		mStage.addActor(baseName);
		
		Image basePoints = new Image(AssetsHandler.getInstance().findRegion("base_data"));
		basePoints.setPosition(baseName.getX(), baseName.getY() - basePoints.getHeight() - Tools.getScreenPixels(20f));
		
		mStage.addActor(basePoints);
		
		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
		style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("bt_reorder"));
		style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("bt_reorder_over"));
		style.font = bmpFont;
		
		TextButton buttonReorder = new TextButton(Tools.getString("order"), style);
		buttonReorder.setPosition(
				baseUserInfo.getX() + baseUserInfo.getWidth() / 2.0f - buttonReorder.getWidth() / 2.0f  - Tools.getScreenPixels(5f),
				baseUserInfo.getY() + Tools.getScreenPixels(35f));
		buttonReorder.padBottom(Tools.getScreenPixels(15f));
		
		// Starting value of the toggle orderCards reads when straights and sets tie.
		mOrderdByStraights = true;
		
		buttonReorder.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// During a cut the tap only shows a notice and the hand is left as it is.
				if (mCutProcessing) {
					mNotificationsBar.show(Tools.getString("process_cut_on_going"), false, false);
				} else {
					Tools.playGenericClick();
					mOrderdByStraights = !mOrderdByStraights ? true : false;
					// Order.getNextOrder cycles the criterion; orderCards sorts the model list and
					// postOrderCards then animates each image into its new slot.
					mOrder = Order.getNextOrder(mOrder);
					orderCards();
					postOrderCards();
				}
			}
		});
		
		mStage.addActor(buttonReorder);
		
		// ----------------------------- OPPONENT CONTROLS ----------------------
		Image baseOpponentOne = new Image(AssetsHandler.getInstance().findRegion("base_opponent-1"));
		Image baseOpponentTwo = new Image(AssetsHandler.getInstance().findRegion("base_opponent-2"));
		
		mStage.addActor(baseOpponentOne); mStage.addActor(baseOpponentTwo);
		
		// The opponent's base halves meet at the center along the top edge.
		baseOpponentOne.setPosition(mStage.getWidth() / 2.0f - baseOpponentOne.getWidth(), 
				mStage.getHeight() - baseOpponentOne.getHeight());
		baseOpponentTwo.setPosition(baseOpponentOne.getRight(), mStage.getHeight() - baseOpponentTwo.getHeight());
		
		LogUtil.i("Avatar opponent: " + opponent.profile.avatar);
		
		Image avatarOpponent = new Image(Tools.getAvatarRegion(opponent.profile));
		avatarOpponent.setSize(Tools.getScreenPixels(145f), Tools.getScreenPixels(145f));
		
		ImageButton baseInfoOpp = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("base_opp_info")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("base_opp_info_over")));
		// Centered in the strip right of the table, at the midpoint of the table's right edge and
		// the stage's right edge, 20 screen pixels below the table's top.
		baseInfoOpp.setPosition(
				(GROUP_TABLE.getRight() + mStage.getWidth()) / 2.0f - baseInfoOpp.getWidth() / 2.0f,
				GROUP_TABLE.getY() + GROUP_TABLE.getHeight() - baseInfoOpp.getHeight() - Tools.getScreenPixels(20f));
		avatarOpponent.setPosition(
				baseInfoOpp.getX() + baseInfoOpp.getWidth() / 2.0f - avatarOpponent.getWidth() / 2.0f,
				baseInfoOpp.getY() + baseInfoOpp.getHeight() - avatarOpponent.getHeight() - Tools.getScreenPixels(15f));
		
		mOpponentFrameImage = new Image(AssetsHandler.getInstance().findRegion("avatar_border_green_opp"));
		mOpponentFrameImage.setPosition(baseInfoOpp.getX() + baseInfoOpp.getWidth() / 2.0f - mOpponentFrameImage.getWidth() / 2.0f
				- Tools.getScreenPixels(5f),
				baseInfoOpp.getY() + baseInfoOpp.getHeight() - mOpponentFrameImage.getHeight() - Tools.getScreenPixels(26f));
		
		mOpponentInfoModal = new UserInfoModal(mStage);
		
		avatarOpponent.setTouchable(Touchable.disabled);
		mOpponentFrameImage.setTouchable(Touchable.disabled);
		
		mStage.addActor(avatarOpponent);
		
		// Runs after mOpponentFrameImage is positioned, since the opponent's bars are placed from
		// it.
		createOpponentTimeBars();
		
		mStage.addActor(baseInfoOpp);
		mStage.addActor(mOpponentFrameImage);
		mOpponentFrameImage.setColor(new Color(1, 1, 1, 0));
		
		// Scale for the opponent's name and points bases. setScale leaves getWidth and getHeight
		// unscaled, so every size and centering below multiplies by it explicitly.
		float scale = 0.78f;
		
		Image baseNameOpponent = new Image(AssetsHandler.getInstance().findRegion("base_data"));
		baseNameOpponent.setScale(scale);
		baseNameOpponent.setPosition(
				baseInfoOpp.getX() + baseInfoOpp.getWidth() / 2.0f - baseNameOpponent.getWidth() * scale / 2.0f
				- Tools.getScreenPixels(5f),
				baseInfoOpp.getY() + baseInfoOpp.getHeight() / 2.0f - baseNameOpponent.getHeight() * scale / 2.0f
				- Tools.getScreenPixels(32f));
		
		mStage.addActor(baseNameOpponent);
		
		Image basePointsOpponent = new Image(AssetsHandler.getInstance().findRegion("base_data"));
		basePointsOpponent.setScale(scale);
		basePointsOpponent.setPosition(baseNameOpponent.getX(),
				baseNameOpponent.getY() - basePointsOpponent.getHeight() * scale - Tools.getScreenPixels(20f));

		mStage.addActor(basePointsOpponent);
		
		// ----------------------------- START MATCH -----------------------------
		mGameState = null;
		// A saved game is read only in single player; other modes ignore any stored save.
		String json = mPrefs.getString("prefs_saved_game", null);
		if (json != null && Tools.isSingleplayer(mode)) {
			mGameState = GameState.parse(json);
		}
		
		LogUtil.i("------- GAME STATE: " + json);
		
		mLocalCardsCache = new LinkedList<String>();
		mSendMessagesQueue = new LinkedList<WebData>();
		
		// Messages left by another screen in LocalCache.cacheQueue are taken over and go out with
		// this screen's polls, and the shared queue is emptied.
		if (!LocalCache.cacheQueue.isEmpty()) {
			mSendMessagesQueue.addAll(LocalCache.cacheQueue);
			LocalCache.cacheQueue.clear();
			LogUtil.i("MESSAGES SENT FROM ANOTHER SCREEN RECOVERED");
		}

		mMatch = new Match();
		mMatch.mode = mode;
		mMatch.iAmHost = iAmHost;
		mMatch.user = user;
		mMatch.opponent = opponent;
		mMatch.currentLevel = mapLevel;
		// Colado is always on here, so processCut may enter the lay-off phase.
		mMatch.withColado = true;
		mMatch.withEights = true;
		mMatch.withJoker = false;
		// The eights and joker settings are mirrored into Cache statics for code that reads them
		// there.
		Cache.WITH_EIGHTS = true;
		Cache.WITH_JOKER = false;
		// Seven achievement flags start true and are cleared by play, e.g. pickCardFromDeck clears
		// onlyDiscardedCards and pickCardFromDiscard clears onlyDeckCards; royalStraightSpades and
		// fullStraight start false and are set by showEndOfRound. doSaveGame stores all nine.
		mMatch.user.onlyStraightsFigures = true;
		mMatch.user.onlyStraights = true;
		mMatch.user.onlySetsFigures = true;
		mMatch.user.onlySets = true;
		mMatch.user.onlyFourCards = true;
		mMatch.user.onlyDeckCards = true;
		mMatch.user.onlyDiscardedCards = true;
		mMatch.user.royalStraightSpades = false;
		mMatch.user.fullStraight = false;
		
		// A saved game overrides all nine flags.
		if (mGameState != null) {
			mMatch.user.onlyStraightsFigures = mGameState.onlyStraightsFigures;
			mMatch.user.onlyStraights = mGameState.onlyStraights;
			mMatch.user.onlySetsFigures = mGameState.onlySetsFigures;
			mMatch.user.onlySets = mGameState.onlySets;
			mMatch.user.onlyFourCards = mGameState.onlyFourCards;
			mMatch.user.onlyDeckCards = mGameState.onlyDeckCards;
			mMatch.user.onlyDiscardedCards = mGameState.onlyDiscardedCards;
			mMatch.user.royalStraightSpades = mGameState.royalStraightSpades;
			mMatch.user.fullStraight = mGameState.fullStraight;
		}

		// The deck is loaded before measuring, and the card size has to be known before
		// mDiscardCardPosY and the card layout use it.
		Deck.getInstance().loadDeck();
		CARDS_WIDTH = Deck.getInstance().cards.get(0).region.getRegionWidth();
		CARDS_HEIGHT = Deck.getInstance().cards.get(0).region.getRegionHeight();
		
		// Target score: in MULTIPLAYER the non-host takes the setting from the opponent's profile
		// so both sides agree. For example, a host whose profile has toHundred set makes both
		// sides play to 100, otherwise 200.
		if (Mode.MULTIPLAYER.equals(mode) && !iAmHost) {
			mMatch.totalPoints = mMatch.opponent.profile.toHundred ? 100 : 200;
		} else {
			mMatch.totalPoints = mMatch.user.profile.toHundred ? 100 : 200;
		}
		
		// A saved game's target overrides the profile setting.
		if (mGameState != null) {
			mMatch.totalPoints = mGameState.totalPoints;
		}
		
		// Listeners must exist before deal() at the end of the constructor, because dealCards
		// attaches them to each card image.
		createListeners();
		
		// Points are shown as total over target, for example 35 / 100.
		mUserPointsLabel = new Label(user.currentPoints + " / " + mMatch.totalPoints, mLblStyle);
		mUserPointsLabel.setTouchable(Touchable.disabled);
		mUserPointsLabel.setWrap(true);
		mUserPointsLabel.setFontScale(0.75f);
		mUserPointsLabel.setAlignment(Align.center);
		mUserPointsLabel.setBounds(basePoints.getX(), basePoints.getY(), basePoints.getWidth(), basePoints.getHeight());

		mStage.addActor(mUserPointsLabel);
		
		Label userNameLabel = new Label(user.profile.getFirstName(), mLblStyle);
		userNameLabel.setFontScale(mUserPointsLabel.getFontScaleX());
		userNameLabel.setTouchable(Touchable.disabled);
		userNameLabel.setEllipsis(true);
		userNameLabel.setAlignment(Align.center);
		userNameLabel.setBounds(baseName.getX() + Tools.getScreenPixels(10f), baseName.getY(), 
				baseName.getWidth() - Tools.getScreenPixels(20f), baseName.getHeight());
		
		mStage.addActor(userNameLabel);
		
		mOpponentPointsLabel = new Label(opponent.currentPoints + " / " + mMatch.totalPoints, mLblStyle);
		mOpponentPointsLabel.setTouchable(Touchable.disabled);
		mOpponentPointsLabel.setWrap(true);
		mOpponentPointsLabel.setFontScale(0.6f);
		mOpponentPointsLabel.setAlignment(Align.center);
		mOpponentPointsLabel.setBounds(basePointsOpponent.getX(), basePointsOpponent.getY() + Tools.getScreenPixels(2f),
				basePointsOpponent.getWidth() * scale, basePointsOpponent.getHeight() * scale);
		
		mStage.addActor(mOpponentPointsLabel);
		
		Label oppNameLabel = new Label(opponent.profile.getFirstName(), mLblStyle);
		oppNameLabel.setTouchable(Touchable.disabled);
		oppNameLabel.setFontScale(0.6f);
		oppNameLabel.setEllipsis(true);
		oppNameLabel.setAlignment(Align.center);
		oppNameLabel.setBounds(baseNameOpponent.getX() + Tools.getScreenPixels(5f), baseNameOpponent.getY() + Tools.getScreenPixels(1f),
				baseNameOpponent.getWidth() * scale - Tools.getScreenPixels(10f), baseNameOpponent.getHeight() * scale);
		
		mStage.addActor(oppNameLabel);
		
		mCutImage = new Image(AssetsHandler.getInstance().findRegion("cut_card"));
		mCutImage.setName("cut_card");
		// The cut image sits 120 screen pixels from the table's right edge, vertically centered,
		// in table-local coordinates.
		mCutImage.setPosition(GROUP_TABLE.getWidth() - mCutImage.getWidth() - Tools.getScreenPixels(120f),
				GROUP_TABLE.getHeight() / 2.0f - mCutImage.getHeight() / 2.0f);
		
		float minus = Tools.getScreenPixels(20f);
		// Converted to stage coordinates and inset: 20 in from the left, 40 up from the bottom, 80
		// narrower and 40 shorter, in units of getScreenPixels(20). Taking that as 20, a 200 by
		// 300 image at table-local (600, 100) on a table at (50, 150) gives x 670, y 290, 120 wide
		// and 260 high.
		mCutRect = new Rectangle(
				GROUP_TABLE.getX() + mCutImage.getX() + minus, 
				GROUP_TABLE.getY() + mCutImage.getY() + 2 * minus, 
				mCutImage.getWidth() - 4 * minus, 
				mCutImage.getHeight() - 2 * minus);
		
		float minusTable = Tools.getScreenPixels(100f);
		// Left half of the table, inset 100 screen pixels on the left and 200 at the bottom, with
		// both sizes reduced by 200; dropping a hand card here discards it.
		mTableRect = new Rectangle(
				GROUP_TABLE.getX() + minusTable, 
				GROUP_TABLE.getY() + 2 * minusTable, 
				GROUP_TABLE.getWidth() / 2.0f - 2 * minusTable, 
				GROUP_TABLE.getHeight() - 2 * minusTable);
		
		// Same insets across the whole table width; during the lay-off phase a drop anywhere in it
		// counts as a lay-off attempt.
		mHoleTableRect = new Rectangle(
				GROUP_TABLE.getX() + minusTable, 
				GROUP_TABLE.getY() + 2 * minusTable, 
				GROUP_TABLE.getWidth() - 2 * minusTable, 
				GROUP_TABLE.getHeight() - 2 * minusTable);
		
		style = new TextButton.TextButtonStyle();
		style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("bt_big_gin"));
		style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("bt_big_gin_over"));
		style.font = bmpFont;
		mButtonBigGin = new TextButton(Tools.getString("big_gin").toUpperCase(), style);
		mButtonBigGin.setPosition(
				mCutImage.getX() + mCutImage.getWidth() / 2.0f - mButtonBigGin.getWidth() / 2.0f,
				mCutImage.getY() - mButtonBigGin.getHeight() - Tools.getScreenPixels(20f));
		mButtonBigGin.padBottom(Tools.getScreenPixels(15f));
		// Hidden until checkBigGin finds a qualifying hand.
		mButtonBigGin.setVisible(false);
		
		mButtonBigGin.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (mCutProcessing) {
					mNotificationsBar.show(Tools.getString("process_cut_on_going"), false, false);
				} else {
					Tools.playGenericClick();
					// The user wins the round outright; doCutAction gets no card image, so nothing
					// moves to the cut spot and processCut starts at once.
					mMatch.ended = true;
					mMatch.userWinner = true;
					doCutAction(mMatch.user, null, true);
				}
			}
		});
		
		GROUP_TABLE.addActor(mButtonBigGin);
		GROUP_TABLE.addActor(mCutImage);
		
		mDeck = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("deck")), 
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("deck_over")));
		mDeck.setName("deck");
		mDeck.setPosition(Tools.getScreenPixels(70f), GROUP_TABLE.getHeight() / 2.0f - mDeck.getHeight() / 2.0f
				- Tools.getScreenPixels(30f));
		mDeck.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Taps count only on the user's turn, and a manual draw resets the automatic-move
				// streak.
				if (mMatch.isUserTurn()) {
					if (mCutProcessing) {
						mNotificationsBar.show(Tools.getString("process_cut_on_going"), false, false);
					} else {
						mAutomaticMoves = 0;
						pickCardFromDeck(false);
					}
				}
			}
		});

		// ------------------------ TABLE MESSAGES ----------------------------
		
		final Group groupMessage = new Group();
		// Message panel for hands without games. It is hidden by alpha 0 and looked up by name
		// later, when processCut and doFinalProcessCut set its label and fade it in.
		Image tableMessage = new Image(AssetsHandler.getInstance().findRegion("table_message"));
		groupMessage.setPosition(0, GROUP_TABLE.getHeight() / 2.0f - tableMessage.getHeight() / 2.0f);
		
		BitmapFont bmpFontShadow = AssetsHandler.getInstance().findBitmapFont("burbank_shadow");
		Label.LabelStyle lblStyleShadow = new Label.LabelStyle(bmpFontShadow, Color.WHITE);
		
		Label tableText = new Label(Tools.getString("no_games_to_show"), lblStyleShadow);
		tableText.setName("table_message_text");
		tableText.setAlignment(Align.center);
		tableText.setWrap(true);
		tableText.setBounds(0, Tools.getScreenPixels(10f), tableMessage.getWidth(), tableMessage.getHeight());
		
		groupMessage.setName("group_message");
		groupMessage.addActor(tableMessage);
		groupMessage.addActor(tableText);
		groupMessage.setColor(1, 1, 1, 0);
		
		GROUP_TABLE.addActor(groupMessage);
		GROUP_TABLE.addActor(mDeck);
		
		// ------------------------ HUD ----------------------------
		GROUP_HUD = new Group();
		
		Group groupBaseButtons = new Group();
		ImageButton exitButton = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("bt_abandon")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("bt_abandon_over")));
		
		// Exit, chat and sound buttons stack upward from the table's bottom along the stage's
		// right edge.
		groupBaseButtons.setPosition(mStage.getWidth() - exitButton.getWidth(), GROUP_TABLE.getY());
		exitButton.setPosition(0, 0);
		exitButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (mCutProcessing) {
					mNotificationsBar.show(Tools.getString("process_cut_on_going"), false, false);
				} else {
					// The exit dialog does not open over a showing ingame modal.
					if (!mIngameModal.isShowing()) {
						Tools.playGenericClick();
						showExitDialog();
					}
				}
			}
		});
		
		ImageButton chatButton = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("bt_chat")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("bt_chat_over")));
		chatButton.setName("button_chat_icon");
		chatButton.setPosition(exitButton.getX(), exitButton.getY() + chatButton.getHeight() + Tools.getScreenPixels(5f));
		chatButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Opening the chat clears the unread count and restores the plain icon before the
				// panel shows.
				if (!mIngameModal.isShowing()) {
					Tools.playGenericClick();
					mUnreadAlerts = 0;
					updateChatIcon();
					mChat.show();
				}
			}
		});
		
		SoundsPlayer.SoundsState soundsState = SoundsPlayer.getInstance().getState();
		// Button art follows the current sound state: bt_sound_ plus the state name in lower case,
		// with an _over variant.
		String soundsStateRegion = "bt_sound_" + soundsState.toString().toLowerCase();
		ImageButton soundButton = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(soundsStateRegion)),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(soundsStateRegion + "_over")));
		soundButton.addListener(ListenersUtil.getGameplaySoundsListener("bt_sound_"));
		soundButton.setPosition(exitButton.getX(), 
				chatButton.getY() + soundButton.getHeight() + Tools.getScreenPixels(20f));
		
		groupBaseButtons.addActor(chatButton);
		groupBaseButtons.addActor(soundButton);
		groupBaseButtons.addActor(exitButton);
		
		GROUP_HUD.addActor(groupBaseButtons);
		
		// ------------------ PRESENT ---------------------
		
		final Group presentGroup = new Group();
		
		ImageButton presentButton = new ImageButton( 
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("icon_present_blue")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("icon_present_red")));
		presentButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (!mCutProcessing) {
					// Stops the bounce started in the constructor and clamps the scale back to 1.5
					// if it stopped mid-bounce, then explains the level's power-up, if any.
					presentGroup.clearActions();
					if (presentGroup.getScaleX() > 1.5f) {
						presentGroup.setScale(1.5f);
					}
					
					// The body text key is built from the power-up name as present_<name>_body.
					if (mMatch.currentLevel != null && mMatch.currentLevel.powerUp != null) {
						mGenericModal.negativeCallback = null;
						mGenericModal.positiveCallback = null;
						mGenericModal.show(
								Tools.getString("present_info_title"), 
								Tools.getString("present_" + mMatch.currentLevel.powerUp.toString().toLowerCase() + "_body"), 
								Tools.getString("ok"));
					}
				}
			}
		});
		
		presentGroup.setScale(1.5f);
		presentGroup.addActor(presentButton);
		presentGroup.setPosition(
				baseUserInfo.getX() + baseUserInfo.getWidth() / 2.0f - presentButton.getWidth() / 2.0f * 1.5f + Tools.getScreenPixels(15f),
				baseUserInfo.getY() + baseUserInfo.getHeight() + Tools.getScreenPixels(60f));
		mStage.addActor(presentGroup);
		
	    // Origin at the button's center so the bounce scales in place.
	    presentGroup.setOrigin(presentButton.getWidth() / 2.0f, presentButton.getHeight() / 2.0f);
	    presentGroup.setVisible(false);
	    
	    GROUP_TABLE.toFront();
	    
	    // Levels whose random map icon name contains PRESENT get a power-up: restored from the
	    // save when resuming, drawn at random otherwise, and the present icon bounces.
	    if (mapLevel != null && mapLevel.mapIconRandom.toString().contains("PRESENT")) {
	    	if (mGameState != null) {
	    		mMatch.currentLevel.powerUp = PowerUp.valueOf(mGameState.powerUp);
	    	} else {
	    		mMatch.currentLevel.powerUp = PowerUp.getRandom();
	    	}
		    
		    LogUtil.i("Power up is: " + mMatch.currentLevel.powerUp);
		    
		    presentGroup.setVisible(true);
		    Action scaleUp = Actions.scaleTo(2.0f, 2.0f, 0.3f, Interpolation.bounceOut);
		    Action scaleDown = Actions.scaleTo(1.5f, 1.5f, 0.3f, Interpolation.bounceOut);
			Action seq = Actions.sequence(scaleUp, scaleDown, Actions.delay(0.5f));
		    // Seven cycles of 1.1 seconds each: 0.3 up, 0.3 down and a 0.5 pause.
		    presentGroup.addAction(Actions.repeat(7, seq));
		    
		    if (mMatch.isPowerUp(PowerUp.PENALIZED_POINTS)) {
		    	// The user starts a quarter of the way to the target: a target of 200 gives 50,
		    	// shown as 50 / 200. The multiplication runs before the integer division, so 100
		    	// gives exactly 25.
		    	mMatch.user.totalPoints = mMatch.totalPoints * 25 / 100;
		    	mUserPointsLabel.setText(mMatch.user.totalPoints + " / " + mMatch.totalPoints);
		    }
	    }
		
		if (mGameState != null) {
			// Saved totals are applied after the power-up, so a resumed game keeps its saved user
			// points.
			mMatch.opponent.totalPoints = mGameState.totalPointsOpponent;
			mMatch.user.totalPoints = mGameState.totalPointsUser;
			updateViewPoints();
		}

	    // ------------------ CHAT ---------------------
		
		GROUP_CHAT = new Group();
		mNotificationsBar = new NotificationsBar(mStage);
		mChat = new Chat(mStage, GROUP_CHAT, mMatch, mNotificationsBar);

		// ------------------ CARDS ---------------------
		
		GROUP_CARDS = new Group();
		GROUP_CARDS.setName("user_cards_group");
		GROUP_OPPONENT_CARDS = new Group();
		GROUP_OPPONENT_CARDS.setName("opponent_cards_group");

		// Draw order is opponent cards, HUD buttons, user cards, then chat. Neither card group is
		// ever moved, so their local coordinates equal stage coordinates; images can move between
		// them and toward table spots computed with GROUP_TABLE's offset.
		mStage.addActor(GROUP_OPPONENT_CARDS);
		mStage.addActor(GROUP_HUD);
		mStage.addActor(GROUP_CARDS);
		mStage.addActor(GROUP_CHAT);
		
		// --------------------------------------------------------------------------
		
		mDiscardCardPosX = mDeck.getX() + mDeck.getWidth() + Tools.getScreenPixels(70f);
		// Discard spot in table-local coordinates: 70 screen pixels right of the deck, vertically
		// centered for a card at 0.67 scale and lowered 10 screen pixels.
		mDiscardCardPosY = GROUP_TABLE.getHeight() / 2.0f - CARDS_HEIGHT * 0.67f / 2.0f 
				- Tools.getScreenPixels(10f);
		
		// ------------------ MODALS ---------------------
		mGenericModal = new GenericModal(mStage);
		// The ingame and disconnected modals go on the HUD stage so they keep acting while render
		// stops mStage.
		mIngameModal = new IngameModal(mHUDStage);
		mDisconnectedOppModal = new WaitingModal(mHUDStage);
		// When the wait for a disconnected opponent runs out, disconnectedTimeIsOver gives the
		// user the win.
		mDisconnectedOppModal.discOppCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				LogUtil.i("DISCONNECTED TIME IS OVER");
				disconnectedTimeIsOver();
			}
		};
		mDisconnectedOppModal.setCompleteProgressOppBarCallback();
		mLoadingModal = new LoadingModal(mStage);

		mNotificationsBar.toFront();
		mOrder = Order.RANKSUIT;
		mDorsoRegion = AssetsHandler.getInstance().findRegion("dorso");
		// deal sorts with mOrder and draws the opponent's backs with mDorsoRegion, so both are set
		// just above.
		deal();
		
		Tools.loadFixedSizeFacebookImage(user.profile, avatarUser, LocalCache.imagesCache);
		Tools.loadFixedSizeFacebookImage(opponent.profile, avatarOpponent, LocalCache.imagesCache);
		
		
		// Only a human opponent's info can be tapped; against a CPU the button is disabled.
		if (opponent.isHuman()) {
			baseInfoOpp.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					if (!mCutProcessing) {
						// Already friends, a request already sent, or a guest opponent: the
						// profile shows without the add-friend button.
						if (mAreFriends || mFriendRequestSent || mMatch.opponent.profile.isGuest()) {
							mOpponentInfoModal.show(mMatch.opponent.profile, Tools.getString("ok").toUpperCase());
						} else {
							// The modal's second button sends a FRIEND_REQUEST and marks it as
							// sent, so later taps omit the button.
							mOpponentInfoModal.negativeCallback = new Callback<Object>() {
								@Override
								public void onCallback(Object pCallbackValue) {
									mOpponentInfoModal.close();
									mFriendRequestSent = true;
									mNotificationsBar.show(Tools.getString("friend_request_sent"), 3f, false, true);
									WebData data = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.FRIEND_REQUEST.toString());
									mSendMessagesQueue.add(data);
								}
							};
							mOpponentInfoModal.show(mMatch.opponent.profile, Tools.getString("ok").toUpperCase(), 
									"+ " + Tools.getString("friend").toUpperCase(), false);
						}
						mOpponentInfoModal.toFront();
					}
				}
			});
		} else {
			baseInfoOpp.setTouchable(Touchable.disabled);
		}
		
		mExtraBoxGroup = new Group();
		Image container = new Image(AssetsHandler.getInstance().findRegion("extra_box"));
		mExtraBoxGroup.setSize(container.getWidth(), container.getHeight());
		mExtraBoxGroup.setPosition(0, baseOpponentOne.getY() - container.getHeight() + Tools.getScreenPixels(105f));
		
		Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
		Label labelExtra = new Label(Tools.getString("sending_message").toUpperCase(), lblStyle);
		labelExtra.setFontScale(0.65f);
		labelExtra.setAlignment(Align.bottom, Align.center);
		labelExtra.setBounds(Tools.getScreenPixels(10f), Tools.getScreenPixels(30f), 
				mExtraBoxGroup.getWidth() - Tools.getScreenPixels(20f), mExtraBoxGroup.getHeight());
		labelExtra.setWrap(true);
		
		Image clock = new Image(AssetsHandler.getInstance().findRegion("sand_clock"));
		clock.setPosition(mExtraBoxGroup.getWidth() / 2.0f - clock.getWidth() / 2.0f, 
				mExtraBoxGroup.getHeight() / 2.0f - clock.getHeight() / 2.0f + Tools.getScreenPixels(35f));
		// Spins forever, one full turn every two seconds.
		clock.addAction(Actions.repeat(-1, Actions.rotateBy(-360, 2, Interpolation.exp10In)));
		// Origin at the center so the clock turns in place.
		clock.setOrigin(clock.getWidth() / 2.0f, clock.getHeight() / 2.0f);
		
		avatarUser.setY(avatarUser.getY() + Tools.getScreenPixels(5f));
		
		mExtraBoxGroup.addActor(container);
		mExtraBoxGroup.addActor(clock);
		mExtraBoxGroup.addActor(labelExtra);
		mExtraBoxGroup.setVisible(false);
		mExtraBoxGroup.setScale(0.8f);
		mStage.addActor(mExtraBoxGroup);
		
		if (mWithAds) {
			float extra = 80f;
			// The strip is 110 plus 80 screen pixels high and anchored to the top edge.
			mAdActor = new RectActor(mStage.getWidth(), Tools.getScreenPixels(110f + extra));
			mAdActor.setColor(new Color(0, 0, 0, 1));
			mAdActor.setPosition(0, mStage.getHeight() - mAdActor.getHeight());
			mStage.addActor(mAdActor);
		}
		
		if (Tools.isMultiplayer(mMatch.mode)) {
			// The answer arrives asynchronously; until then the opponent info still offers the
			// add-friend button.
			checkIfUsersAreFriends();
		}
	}

	/**
	 * Method for creating the timer bar 
	 */
	private void createUserTimeBars() {
		// Bars are 180 by 36 screen pixels, offset from the frame image. The colored bar copies
		// the transparent bar's size, and updateTimerBars scales its getInitialWidth by the
		// fraction of time left.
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
		// The label spans the bar's initial width, nudged 7 screen pixels so the number sits
		// inside the bar.
		mLabelTimerUser.setBounds(mTimerBarUser.getX() + Tools.getScreenPixels(7), mTimerBarUser.getY() + Tools.getScreenPixels(7), mTimerBarUser.getInitialWidth() , mTimerBarUser.getHeight());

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
		// Smaller opponent version, 145 by 25 screen pixels, built the same way as the user's
		// bars.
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
		// Guest logins and Bluetooth matches skip any lookup and count as friends.
		if(LoginMode.GUEST.equals(Tools.getLoginMode())) {
			// Guest users are treated as friends
			mAreFriends = true;
		} else {
			if(Tools.isBluetooth(mMatch.mode)) {
				// Bluetooth opponents are treated as friends
                mAreFriends = true;
			} else {
                // Both lookups below only ever set mAreFriends to true, so either source finding
                // the opponent is enough and a failed lookup leaves it unchanged.
                Callback<String> callback = new Callback<String>() {
                    @Override
                    public void onCallback(String pCallbackValue) {
                        // A valid string reply means the opponent's email has a rank in the user's
                        // friends_ set.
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
                                // The callback value is a list of User objects; the opponent is a
                                // friend if any email matches.
                                ArrayList<User> allFbFriends = (ArrayList) pCallbackValue;
                                for (User user : allFbFriends) {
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

		// Counts only while a turn is live: match not over, user not abandoned, no pending deal,
		// no disconnected modal, and either a round in progress or the colado phase. Outside
		// colado it also requires multiplayer, so single player turns are untimed and only the
		// lay-off phase runs a clock.
		if(!mMatch.isMatchOver() && !mMatch.userAbandoned && !mWaitingCards && (!mMatch.ended || mDoingColado) && !mDisconnectedOppModal.isShowing()
				&& (Tools.isMultiplayer(mMatch.mode) || mDoingColado) && (!mCutProcessing || mDoingColado)) {
			// The match is not over and the user is not waiting on opponent moves

			Label labelTimer;
			// The countdown belongs to whoever's turn it is.
			if(mMatch.isUserTurn()) {
				labelTimer = mLabelTimerUser;
			} else {
				labelTimer = mLabelTimerOpponent;
			}

			if(mRemainingTime > 0) {
				labelTimer.setText(String.valueOf(mRemainingTime));

				// On the user's turn each of the last five seconds, 5 down to 1, beeps, except in
				// the colado phase.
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
				// At zero the label shows 0 once; below zero it keeps its last text while timeOver
				// runs every tick and reads the negative count as seconds without an opponent
				// move. For example 0 plays an automatic move, -1 to -5 are ignored and -20 ends
				// the match.
				if(mRemainingTime == 0) {
					// Set once to 0 and don't set again
					labelTimer.setText(String.valueOf(mRemainingTime));
				}
				timeOver();
			}

			// Lowering the count after timeOver lets it keep falling past zero one step per
			// second.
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
		// In the colado phase expiry just ends the phase; doFinalProcessCut(0) starts the reveal
		// with no initial delay.
		if(mDoingColado) {
			// Colado time ran out, so do the final process automatically
			LogUtil.i("--------- COLADO TIME IS OVER ---------");
			LogUtil.i("DISCARDED CARDS OPPPPPP: " + mMatch.opponent.discardedCards);
			SoundsPlayer.getInstance().stopSound("tic_tac");
			doFinalProcessCut(0);
			mDoingColado = false;
		} else {
			LogUtil.i("TIME OVER!!!");
			boolean hasConnection = Tools.hasInternetConnection();
			// Check if it is was my turn and run out of time
			LogUtil.i("Time is over: " + mRemainingTime);
			// Exactly zero on the user's own turn with a connection plays a move for them. Without
			// a connection, zero matches none of the branches below and nothing happens this tick.
			if(mRemainingTime == 0 && hasConnection && mMatch.isUserTurn()) {
				// The time is over...
				LogUtil.i("Turn time is over. Automatic move.");
				doAutomaticMove();
			} else {
				// Minus one to minus five are a grace period; minus six and minus seven match
				// neither branch and also do nothing.
				if(mRemainingTime < 0 && mRemainingTime > -6) {
					// Ignore the first 5 seconds...
					LogUtil.i("Ignore  timeOver() for the first 5 secs");
				} else {
					// Minus eight to minus nineteen show a countdown to the forced end, time =
					// |-20 - remaining|: -8 shows 12 seconds and -19 shows 1.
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
						// The notice is rewritten each second rather than opened again.
						if(mNotificationsBar.isShowing()) {
							mNotificationsBar.updateText(message);
						} else {
							mNotificationsBar.fixedShow(message);
						}
						
					} 
					// At minus twenty the match is decided by the same test that chose the
					// message.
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
							// The opponent is told ENDED_LOST, which their
							// processConnectionMessage turns into their own loss unless their
							// disconnected modal is showing.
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
	    // A queued message means the user's own action is already on its way, so no move is
	    // forced.
	    if(!mSendMessagesQueue.isEmpty()) {
	        LogUtil.i("User clicked before automatic move. Ignore " + " doAutomaticMove()");
	    } else {
            LogUtil.i("QUEUE: " + mSendMessagesQueue);

            // Counts consecutive forced turns; a manual deck tap or card release resets it to
            // zero.
            mAutomaticMoves++;
            LogUtil.i("Automatic moves:" + mAutomaticMoves);
            if(mAutomaticMoves == 4) {
                LogUtil.i("SHOWING WARNING FOR AUTOMATIC MOVE");
                mNotificationsBar.toFront();
                mNotificationsBar.show(Tools.getString("automatic_responses_warning"), false, true);
            }

            // On the fifth forced turn the user abandons instead of moving, and the opponent is
            // told ABANDONED.
            if(mAutomaticMoves == 5) {
                // Automatically abandon
                WebData webData = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.ABANDONED.toString());
                mSendMessagesQueue.add(webData);

                mMatch.userAbandoned = true;
                showEndOfMatch();
            } else {
                // While set, dragStopped only snaps cards back; doDiscardAction clears it when the
                // discard lands.
                mDoingAutomaticMove = true;
                LogUtil.i("About to execute automatic...");
                // Eleven cards means the draw already happened, so the just-picked card is thrown;
                // otherwise a deck draw follows, and pickCard schedules the discard one second
                // after the card lands.
                if(mMatch.user.cards.size() == 11) {
                    // Automatic move must be discard
                    LogUtil.i("User already picked up a card. Discard the picked card.");
                    // As with a manual discard, userFirstDiscard is set, which checkCut requires
                    // before any cut.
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
		// A drag moves the card with the pointer, swaps it with a neighbour it passes, tilts it by
		// position and shows its back over the cut spot; dragStopped decides the outcome on
		// release.
		mDragCardListener = new DragListener() {
			// Whether the dragged card currently shows its back
			private boolean mIsDorso;

			@Override
			public void dragStart(InputEvent event, float x, float y, int pointer) {
				// Drags are allowed outside a cut or during colado, never during a discard
				// animation or with the disconnected modal up.
				if((!mCutProcessing || mDoingColado) && !mDiscarding && !mDisconnectedOppModal.isShowing()) {

				    LogUtil.i("mMatch.isRoundWinner(mMatch.user): " + mMatch.isRoundWinner(mMatch.user));
                    LogUtil.i("mDoingColado: " + mDoingColado);

				    // In the colado phase only the round loser lays off, so the winner's cards
				    // cannot be picked up.
				    if(!mDoingColado || !mMatch.isRoundWinner(mMatch.user)) {
                        Actor actor = event.getListenerActor();
                        Image card = (Image) actor;
                        xOrigin = card.getX();
                        yOrigin = card.getY();
                        // Gdx.input reports screen pixels with y pointing down; unproject turns
                        // them into stage coordinates, the space card positions use.
                        Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
                        mStage.getCamera().unproject(pos);
                        xStart = pos.x;
                        yStart = pos.y;

                        // Brought to front so the dragged card draws over its neighbours.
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

                        // Movement since the previous drag event; the card follows by the same
                        // offset.
                        float xSub = pos.x - xStart;
                        float ySub = pos.y - yStart;

                        xStart = pos.x;
                        yStart = pos.y;

                        // When the dragged card's x passes its left neighbour's x the two trade
                        // places in the hand. leftPos clamps at 0, so the first card compares with
                        // itself and never swaps left, and index 1 compares with index 0.
                        Card c = (Card) imgCard.getUserObject();
                        int iCard = mMatch.user.getCardPos(c);
                        int leftPos = (iCard - 1 > 0) ? iCard - 1 : 0;
                        Card leftCard = mMatch.user.cards.get(leftPos);
                        Image imgLeftCard = GROUP_CARDS.findActor(leftCard.toString());
                        if (imgLeftCard != null && imgCard.getX() < imgLeftCard.getX()) {
                            // No reordering while the card overlaps the cut spot, so a cut drop
                            // keeps the hand order.
                            if (!isOverCutCard(imgCard)) {
                                swapCard(c, leftCard);
                            }
                        }
                        // rightPos clamps to the last index, so the last card compares with
                        // itself; a swap happens when the card's right edge passes its right
                        // neighbour's right edge.
                        int cardsSize = mMatch.user.cards.size() - 1;
                        int rightPos = (iCard + 1 < cardsSize) ? iCard + 1 : cardsSize;
                        Card rightCard = mMatch.user.cards.get(rightPos);
                        Image imgRightCard = GROUP_CARDS.findActor(rightCard.toString());

                        if (imgRightCard != null && imgCard.getRight() > imgRightCard.getRight()) {
                            if (!isOverCutCard(imgCard)) {
                                swapCard(c, rightCard);
                            }
                        }

                        // The tilt is recomputed from x with the same mapping the hand slots use.
                        float rot = getCardRotation(imgCard.getX());
                        actor.addAction(Actions.rotateTo(rot));

                        // Over the cut spot the card shows its back and leaving restores its face.
                        // mIsDorso lives in the shared listener, so it refers to whichever card is
                        // being dragged.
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

                        imgCard.setPosition(imgCard.getX() + xSub, imgCard.getY() + ySub);
                    }

				}
			}
			
			@Override
			public void dragStop(InputEvent event, float x, float y, int pointer) {
				// The recorded origin is passed along; dragStopped decides between discard, cut,
				// lay-off and snap-back.
				dragStopped(event, x, y, xOrigin, yOrigin, false);
			}
		};
		
		
		mDoubleClick = new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// getTapCount reaches 2 only for two taps within ClickListener's tap interval, so
				// single taps do nothing here.
				if(!mDisconnectedOppModal.isShowing() && getTapCount() == 2) {
					// Only allow double click if it was user's turn
					if(mMatch.isUserTurn()) {
						// Simulate a drop
						LogUtil.i("DOUBLE CLICK");
						Actor actor = event.getListenerActor();
						Image imgCard = (Image) actor;
						
						// Origin recorded as for a drag start; the four-argument dragStopped
						// passes zeros for the origin and marks the double tap.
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
					// A tap during the discard flip is ignored; the flip callback clears the flag
					// when the face is set.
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
		// Hand order is frozen during the colado phase.
		if(!mDoingColado) {
			try {
				// Swaps the two list slots, then animates only pCardTwo into pCardOne's old slot;
				// the dragged card keeps following the pointer and is laid out on release.
				int iCardOne = mMatch.user.getCardPos(pCardOne);
				int iCardTwo = mMatch.user.getCardPos(pCardTwo);

				mMatch.user.cards.set(iCardOne, pCardTwo);
				mMatch.user.cards.set(iCardTwo, pCardOne);
				Image imgCardTwo = (Image) GROUP_CARDS.findActor(pCardTwo.toString());
				setUserCardData(imgCardTwo, iCardOne, 0.3f);


			} catch(Exception e) {
				// Any exception is logged and swallowed.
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
        // Linear map from x to degrees: x at in_min gives out_min and x at in_max, seven card
        // widths in screen pixels, gives out_max. With the default 12 to -23, a card halfway
        // across tilts (12 - 23) / 2 = -5.5 degrees. The result is not clamped, so x beyond the
        // range extrapolates.
        float in_min = Tools.getScreenPixels(0);
        float in_max = Tools.getScreenPixels(CARDS_WIDTH * 7f);
        float out_min = 12;
        float out_max = -23;
        // Medium and low density screens use flatter ranges; the low density check runs last.
        if (Tools.isMedDensity()) {
            out_min = 20;
            out_max = -7;

        }
        if (Tools.isLowDensity()) {
            out_min = 25;
            out_max = 10;
        }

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
        // Same mapping with 9 to -22, subtracted from 175 so the card is upside down with mirrored
        // tilt: x at in_min gives 166 degrees and x at in_max gives 197.
        return 175f - angle;
    }

	/**
	 * Method for checking if a discarded card was cast over the cut card
	 * 
	 * @param actor The card to check for intersection
	 * @return TRUE if there was a intersection, FALSE otherwise or while doing colado
	 */
	protected boolean isOverCutCard(Image actor) {
		// Always false during colado, so a colado drag neither shows the card back nor cuts. The
		// rectangle uses the image's unscaled size and ignores its rotation.
		boolean over = false;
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
        // Overlap with the left half of the table, using the card's unscaled bounds.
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
        // Overlap with the whole inset table; only lay-off drops use it.
        Rectangle actorRect = new Rectangle(actor.getX(), actor.getY(), actor.getWidth(), actor.getHeight());
        return Intersector.overlaps(mHoleTableRect, actorRect);
    }

	/**
	 * Sorts the user's hand list in place by whichever grouping has more members: more straights
	 * than sets sorts by straights, more sets by sets. A tie with at least one straight picks by
	 * mOrderdByStraights, true meaning sets, so each reorder tap alternates the grouping; no games
	 * at all falls back to a plain mOrder sort. Only the model list changes; callers run
	 * postOrderCards to move the images.
	 */
	protected void orderCards() {
		if(mMatch.user.straights.size() > mMatch.user.sets.size()){
			//Order by straights.
			mMatch.user.sortCardsByStraights(mOrder);
		}
		else if(mMatch.user.sets.size() > mMatch.user.straights.size()){
			//Order by sets.
			mMatch.user.sortCardsBySets(mOrder);
		}
		else if(mMatch.user.sets.size() == mMatch.user.straights.size() && !mMatch.user.straights.isEmpty()){
			if(mOrderdByStraights){
				mMatch.user.sortCardsBySets(mOrder);
			}
			else{
				mMatch.user.sortCardsByStraights(mOrder);
			}
		}
		else{
			mMatch.user.orderRegularArray(mOrder, mMatch.user.cards);
		}
	}

	/**
	 * Writes the single player state to preferences under prefs_saved_game: both hands, the top
	 * discard, both totals, level, target, map icons, power-up and the nine achievement flags. It
	 * reads mMatch.currentLevel.number, so a level must be set; the constructor and doDeal read
	 * the save back.
	 */
	public void doSaveGame() {
		//Save the game state to preferences.
		
		GameState gameState = new GameState();
		gameState.cardsOpponent 			 	= mMatch.opponent.getStringCards();
		gameState.cardsUser 					= mMatch.user.getStringCards();
		// doDeal splits this string on '_' and reads the rank first and the suit second.
		gameState.discardCard 					= mDiscardCard.toString();
		gameState.totalPointsOpponent			= mMatch.opponent.totalPoints;
		gameState.totalPointsUser				= mMatch.user.totalPoints;
		gameState.level							= mMatch.currentLevel.number;
		gameState.totalPoints					= mMatch.totalPoints;
		
		if(mMatch.currentLevel.mapIcon != null)
			gameState.mapIcon					= mMatch.currentLevel.mapIcon.toString();
		if(mMatch.currentLevel.mapIconRandom != null)
			gameState.mapIconRandom				= mMatch.currentLevel.mapIconRandom.toString();
		
		if(mMatch.currentLevel.powerUp != null)
			gameState.powerUp					= mMatch.currentLevel.powerUp.toString();
		
		gameState.onlyStraightsFigures 			= mMatch.user.onlyStraightsFigures;
		gameState.onlyStraights 				= mMatch.user.onlyStraights;
		gameState.onlySetsFigures 				= mMatch.user.onlySetsFigures;
		gameState.onlySets 						= mMatch.user.onlySets;
		gameState.onlyFourCards 				= mMatch.user.onlyFourCards;
		gameState.onlyDeckCards 				= mMatch.user.onlyDeckCards;
		gameState.onlyDiscardedCards 			= mMatch.user.onlyDiscardedCards;
		gameState.royalStraightSpades 			= mMatch.user.royalStraightSpades;
		gameState.fullStraight					= mMatch.user.fullStraight;		
		
		String savedGame = gameState.toJson();		
		Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		prefs.putString("prefs_saved_game", savedGame);
		// flush commits the write to storage.
		prefs.flush();		

		LogUtil.i("**** GAME SAVED ****");
		LogUtil.i(savedGame);
	}

	/**
	 * Lays out every hand image in list order. Calling toFront in order makes each card overlap
	 * the one before it, and cards without an image in GROUP_CARDS are skipped without using up a
	 * slot.
	 */
	private void postOrderCards(){
		//Post-order anim
		int pos = 0;
		for(Card c : mMatch.user.cards){
			Image imageCard = (Image)GROUP_CARDS.findActor(c.toString());
			if(imageCard != null){
				imageCard.toFront();
				setUserCardData(imageCard, pos, 0.3f);
				pos++;
			}
		}
	}

	/**
	 * Same layout with pExcludeCard left out, so the hand closes the gap while the discarded card
	 * is still flying to the table.
	 */
	private void postOrderUserCardsWithoutDiscard(Card pExcludeCard){
		int pos = 0;
		ArrayList<Card> sortedCards = new ArrayList<Card>();
		for(Card c : mMatch.user.cards){
			if(!c.equals(pExcludeCard)) sortedCards.add(c);
		}						
		//Post-order anim
		for(Card c : sortedCards){
			Image imageCard = (Image)GROUP_CARDS.findActor(c.toString());
			imageCard.toFront();
			setUserCardData(imageCard, pos, 0.3f);
			pos++;
		}
	}

	/**
	 * Opponent version; a null pExcludeCard lays out every card, and cards without an image are
	 * skipped.
	 */
	private void postOrderOppCards(Card pExcludeCard){
		int pos = 0;
		ArrayList<Card> sortedCards = new ArrayList<Card>();
		for(Card c : mMatch.opponent.cards){
			if(pExcludeCard != null && c.equals(pExcludeCard)) continue;
			sortedCards.add(c);
		}				
		//Post-order anim
		for(Card c : sortedCards){
			Image oppCard = (Image)GROUP_OPPONENT_CARDS.findActor(c.toString());
			if(oppCard != null){
				oppCard.toFront();
				setOpponentCardData(oppCard, pos, 0.3f);
				pos++;
			}
		}
	}

	/**
	 * Ends the round for the cutting user. pCutImage is the card thrown face down onto the cut
	 * spot, or null for big gin and card-less cuts. Cuts by the local user in multiplayer are
	 * announced first. When mMatch.ended is set the round goes to processCut; otherwise turns
	 * simply change.
	 */
	private void doCutAction(final User user, final Image pCutImage, boolean pSend) {
		LogUtil.i("doCutAction()");
		// Locks reorder, exit, deck, present and drag input until doFinalProcessCut or the next
		// deal clears it.
		mCutProcessing = true;
		mButtonBigGin.setVisible(false);
		
		if(mChat.isShowing()){
			mChat.hide();
		}
		
		Card c = null;
		if(pCutImage != null){
			c = (Card)pCutImage.getUserObject();
		}

		final Card card = c;
		
		if(Tools.isMultiplayer(mMatch.mode) && pSend){
			// The action name follows the local user's hand: BIG_GIN when it qualifies, otherwise
			// END_ROUND, with the thrown card as <suit>_<rank> data.
			ChinchonAction ca = mMatch.user.hasBigGin() ? ChinchonAction.BIG_GIN : ChinchonAction.END_ROUND;
			WebData msg = JSONUtils.getObject(MessageType.GAME, ca.toString());
			if(card != null) msg.data = card.getSuit() + "_" + card.getRank();
			mSendMessagesQueue.add(msg);
		}

		// Without a card there is nothing to animate, so the outcome runs at once.
		if(card == null){
			if(mMatch.ended){
				// Status is refreshed before processCut reads the games; deck, cut image and
				// discard leave the table.
				user.updateCardsStatus(mMatch);
				mDeck.setVisible(false);
				mCutImage.setVisible(false);
				processCut();
				mDiscardCardImage.remove();
			}
			else{
				changeTurns();
				if(user.isHuman()){
					user.updateCardsStatus(mMatch);
					playOpponent();
				}
			}
		}
		else{
			// The card flies to the cut spot while shrinking to 0.75 and straightening;
			// moveElements hides the cut image and slides deck and discard off the left edge after
			// 0.5 seconds; after another 0.5 seconds the card leaves to the right and finished
			// applies the outcome.
			pCutImage.toFront();
			Action moveCard = Actions.moveTo(GROUP_TABLE.getX() +  mCutImage.getX() - Tools.getScreenPixels(15), GROUP_TABLE.getY()  + mCutImage.getY()  - Tools.getScreenPixels(10), 0.3f);			
			
			Action finished = Actions.run(new Runnable() {
				@Override
				public void run() {
					pCutImage.setDrawable(new TextureRegionDrawable(mDorsoRegion));
					// The card leaves the hand only after the animation, so the games processCut
					// shows come from the ten remaining cards.
					user.cards.remove(card);
					if(mMatch.ended){
						user.updateCardsStatus(mMatch);
						mDeck.setVisible(false);
						pCutImage.setVisible(false);
						mCutImage.setVisible(false);
						processCut();
						mDiscardCardImage.remove();
					}
					else{
						changeTurns();
						if(user.isHuman()){
							user.updateCardsStatus(mMatch);
							playOpponent();
						}
					}
				}
			});	

			Action moveElements = Actions.run(new Runnable() {
				@Override
				public void run() {
					SoundsPlayer.getInstance().playSound("card_regular");
					mCutImage.setVisible(false);
					// The target x is table-local: minus the table's x minus the width puts the
					// deck just past the stage's left edge.
					mDeck.addAction(Actions.sequence(
							Actions.delay(0.5f), 
							Actions.moveTo(-GROUP_TABLE.getX() - mDeck.getWidth(), mDeck.getY(), 0.3f)
					));
					
					mDiscardCardImage.addAction(Actions.sequence(
							Actions.delay(0.5f),
							Actions.moveTo(-GROUP_TABLE.getX() - mDiscardCardImage.getWidth(), mDeck.getY(), 0.3f)
					));
				}
			});
			
			
			Action shrink = Actions.scaleTo(0.75f, 0.75f, 0.3f);
			Action rotate = Actions.rotateTo(0, 0.3f);
			Action parallel = Actions.parallel(moveCard, shrink, rotate);
			Action moveOutRight = Actions.moveTo(mStage.getWidth(), pCutImage.getY(), 0.3f);
			
			pCutImage.addAction(Actions.sequence(parallel, moveElements, Actions.delay(0.5f), moveOutRight, finished));
		}
	}

	/**
	 * Lays one card off onto the round winner's games. user is the winner whose games receive the
	 * card and groupCards holds that winner's images; the other player is the one laying off. The
	 * card leaves that player's discardedCards, joins a straight end or a set, and its image
	 * shrinks to 0.52, the scale placeWinnerCard gives shown game cards.
	 */
	private void doColadoAction(final User user, final Group groupCards, final Image pColadoImage) {
		try{
			LogUtil.i("doColadoAction()");
			
			// A missing image ends the call with only a log line.
			if(pColadoImage == null) {
				LogUtil.i("Could not do colado, image card was null!!");
				return;
			}
			
			pColadoImage.toFront();
			
			if(mChat.isShowing()){
				mChat.hide();
			}
			
			final Card card = (Card)pColadoImage.getUserObject();
			
			User colatingUser;
			// colatingUser is the player laying off, the opposite of user.
			if(user.isUser(mMatch)){
				colatingUser = mMatch.opponent;
			} else {
				colatingUser = mMatch.user;
			}
			 
			colatingUser.discardedCards.remove(card);
			
			final Group groupCardsWinner;
			if(user.isUser(mMatch)){
				groupCardsWinner = GROUP_OPPONENT_CARDS;
			} else {
				groupCardsWinner = GROUP_CARDS;
			}
			
			LogUtil.i("USER IS: " + user);
			LogUtil.i("COLATING IS: " + colatingUser);
			LogUtil.i("REMOVING CARD: " + card);
			LogUtil.i("DISCARDED CARDS NOW: " + user.discardedCards);
			LogUtil.i("GROUP CARDS ARE: " + groupCards.getName());
			
			// Only the local user's own lay-offs are sent to the opponent.
			if(Tools.isMultiplayer(mMatch.mode) && colatingUser.isUser(mMatch)){
				LogUtil.i("**** **************************** ***");
				LogUtil.i("**** ABOUT TO SEND COLADO MESSAGE ***");
				LogUtil.i("**** **************************** ***");
				WebData msg = JSONUtils.getObject(MessageType.GAME, ChinchonAction.COLADO.toString());
				msg.data = card.getSuit() + "_" + card.getRank();
				mSendMessagesQueue.add(msg);
			}
			
			float finalX = 0, finalY = 0;
			boolean coladoInStraight = false;
			
			// A straight takes the card when its first card shares the suit or is a joker, and the
			// card's rank is one away from either end or the card is a joker. Example: 5-6-7 of
			// hearts takes the 8 of hearts on the right and the 4 of hearts on the left.
			for(ArrayList<Card> straightCards : user.straights){
				Card first = straightCards.get(0);
				Card last = straightCards.get(straightCards.size() - 1);
				
				if(first.getSuit().equals(card.getSuit()) || first.isJoker()){					
					int distFirst = Math.abs(first.getRank().getValue() - card.getRank().getValue());
					int distLast = Math.abs(last.getRank().getValue() - card.getRank().getValue());
					if(distFirst == 1 || distLast == 1 || card.isJoker()){
						coladoInStraight = true;
						
						boolean sideRight;
						Image imageLast;
						// A rank above the last card's goes on the right end; anything else goes
						// on the left.
						if(card.getRank().getValue() > last.getRank().getValue()) {
							//Right
							sideRight = true;
						}
						else {
							//Left
							sideRight = false;
						}		
						
						//Add new card.
						groupCards.addActor(pColadoImage);
						Card lastCard = (Card)pColadoImage.getUserObject();							
						
						if(sideRight){
							imageLast = (Image)groupCards.findActor(last.toString());
							// Placed 50 screen pixels past the end card; it sits 40 lower than a
							// regular end card but at the same height as an end that was itself
							// laid off, so repeated lay-offs stay in one row.
							finalX = imageLast.getX() + Tools.getScreenPixels(50);
							straightCards.add(lastCard);
							mColadoStraightCards.add(lastCard);
							if(last.colado){
								finalY = imageLast.getY();
							} 
							else{
								finalY = imageLast.getY() - Tools.getScreenPixels(40);
							}
						}
						else{
							imageLast = (Image)groupCards.findActor(first.toString());
							finalX = imageLast.getX() - Tools.getScreenPixels(50);
							straightCards.add(0, lastCard);
							mColadoStraightCards.add(0, lastCard);
							if(first.colado){
								finalY = imageLast.getY();
							} 
							else{
								finalY = imageLast.getY() - Tools.getScreenPixels(40);
							}
						}
						// Marked so a later lay-off on this end keeps the same height.
						lastCard.colado = true;
						
						//Reorder cards
						for(Card c : mColadoStraightCards){
							// Bringing each laid-off straight card to front in list order keeps
							// them overlapping left to right.
							Image im = (Image)groupCards.findActor(c.toString());
							im.toFront();
						}
						// The card joins one straight only, even when it also fits an end of another.
						break;
					}
				}
			} 
			
			// Sets are tried only when no straight took the card.
			if(!coladoInStraight){
				//Try sets now
				for(ArrayList<Card> setCards : user.sets){
					// A set takes the card by rank, or any joker; it lands 40 screen pixels below
					// the set's second card, so each set needs at least two cards for get(1).
					Card first = setCards.get(0);
					if(first.getRank().equals(card.getRank()) || card.isJoker()){
						//This is our set. 
						//Set finalX, finalY and add image to group
						Card middleCard = setCards.get(1);
						final Image middleImage = (Image)groupCards.findActor(middleCard.toString());
						finalX = middleImage.getX();
						finalY = middleImage.getY() - Tools.getScreenPixels(40);
						// Recorded by image rather than card so doFinalProcessCut can move it off
						// screen.
						mColadoSetCards.add(pColadoImage);
						groupCards.addActor(pColadoImage); 						
						
					}
				}
			}
			
			// The player who laid off now holds one card fewer, so their hand is laid out again.
			if(colatingUser.isUser(mMatch)) {
				postOrderCards();
			}
			else{
				LogUtil.i("Ordering OPPS CARDS NOW!");
				postOrderOppCards(null);
			}
			
			Action moveCard = Actions.moveTo(finalX, finalY, 0.3f);
			Action shrink = Actions.scaleTo(0.52f, 0.52f, 0.3f);
			Action rotate = Actions.rotateTo(0f, 0.3f);
			
			Action shrinkAndRotate = Actions.parallel(moveCard, shrink, rotate);
			Action finished = Actions.run(new Runnable() {
				@Override
				public void run() {
					groupCardsWinner.removeActor(pColadoImage);
					// A card coming from the opponent is revealed with a flip once it lands.
					if(!colatingUser.isUser(mMatch)) flipColadoCard(pColadoImage);
				}
			});
			
			pColadoImage.addAction(Actions.sequence(shrinkAndRotate, finished));
		}
		catch(Exception e){
			LogUtil.i("Colado action crashed");
			LogUtil.e(e);
		}
	}

	/**
	 * Hides the laid-off image and plays a FlipActor in its place; the callback shows the face,
	 * removes the flip actor and plays card_special.
	 */
	protected void flipColadoCard(Image pImageCard) {
		final Card card = (Card)pImageCard.getUserObject();
		pImageCard.toFront();
		pImageCard.setVisible(false);
		
		final Image image = pImageCard;
		
		//Flip cards.
		final float scale = 0.3953f;
		final FlipActor flip = new FlipActor(card);
		
		Callback<Object> endCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {						
				image.setDrawable(new TextureRegionDrawable(new TextureRegion(card.region)));
				image.setVisible(true);
				image.toFront();
				flip.remove();
				
				SoundsPlayer.getInstance().playSound("card_special");
			}
		};
		flip.setCallback(endCallback);
		
		flip.setPosition(
				pImageCard.getX() + (pImageCard.getWidth()/2)*scale + Tools.getScreenPixels(22),
				pImageCard.getY() + (pImageCard.getHeight()/2)*scale + Tools.getScreenPixels(30)
		);
		
		flip.setScale(scale);
		flip.start();
		mStage.addActor(flip);
		
		// The flip actor is added to the stage root above everything, so chat, modals and the
		// notification bar are raised again to stay on top.
		flip.toFront();
		GROUP_CHAT.toFront();
		mGenericModal.toFront();
		mUserInfoModal.toFront();
		mUserMapInfoModal.toFront();
		mNotificationsBar.toFront();
	}

	/**
	 * Reveals a finished round and decides whether a colado phase runs. It hides ads, clears
	 * mDoingColado, hides the timers and lays out the winner's games with showCards.
	 * doFinalProcessCut follows after 3 seconds when colado is off, the winner holds only full
	 * sets, a single player CPU loser without gin against it has nothing to lay off, the loser's
	 * deadwood is 0, or the winner has gin. Otherwise, after 1.2 seconds, the turn passes to the
	 * loser for a timed lay-off phase.
	 */
	protected void processCut() {
		ScreenManager.getHandler().showAds(false);
		if(mAdActor != null){
			mAdActor.setVisible(false);
		}
		
		LogUtil.i("processCut()");
		LogUtil.i("processCut()");
		LogUtil.i("*********************************");
		LogUtil.i("processCut()");
		LogUtil.i("processCut()");
		
		mDoingColado = false;
		turnOffTimers();
		mCutProcessing = true;
		
		Group groupCardsWinner;
		
		if(mMatch.userWinner){
			groupCardsWinner = GROUP_CARDS;
		}
		else{
			groupCardsWinner = GROUP_OPPONENT_CARDS;
		}
		
		Group groupCardsLoser;
		if(mMatch.userWinner){
			groupCardsLoser = GROUP_OPPONENT_CARDS;
		}
		else{
			groupCardsLoser = GROUP_CARDS;
		}
		
		final User winner 	= mMatch.getRoundWinner();
		final User loser 	= mMatch.getRoundLoser();
		
		LogUtil.i("WINNER IS: " + winner);
		LogUtil.i("LOSER IS: " + loser);
		
		//Show message.
		String text = "";
		if(mMatch.userWinner) text = Tools.getString("no_game_user");
		else text = Tools.getString("no_game_opponent", mMatch.opponent.profile.getFirstName());
					
		Label label = mStage.getRoot().findActor("table_message_text");
		label.setText(text);
		
		Group messageGroup = mStage.getRoot().findActor("group_message");
		
		// The no-games panel fades in only when the winner has neither straights nor sets.
		if(winner.straights.isEmpty() && winner.sets.isEmpty()){
			messageGroup.addAction(Actions.fadeIn(0.3f));
		}
		
		// Resets the once-per-reveal sound flag before the first flip.
		flipping 		= false;
		
		showCards(groupCardsWinner, winner);
		
		if(!mMatch.withColado){
			doFinalProcessCut(3);
		} 		
		else{
			// A winner holding only full sets leaves nothing to lay off on, so no colado phase
			// runs.
			if(winner.straights.size() == 0 && winner.hasFullSet()){
				LogUtil.i("WINNER CUT WITH FULL SET/S. DO NOT DO COLADO.");
				doFinalProcessCut(3);
			}
			else{
				boolean hasGin = winner.hasGin();
				
				// Single player shortcut: when the winner has no gin and the CPU loser has nothing
				// to lay off, the phase is skipped.
				if(!hasGin && !Tools.isMultiplayer(mMatch.mode) && !mMatch.checkAnyColado(loser) && !loser.isHuman()){				
					doFinalProcessCut(3);
				}
				else {					
					//Nothing to lay off when the loser has no deadwood.
					int deadwood = loser.getDeadwood();
					if(deadwood == 0){
						doFinalProcessCut(3);
					}
					else{
						LogUtil.i("Is user winner: " + winner.isUser(mMatch));
						LogUtil.i("Is user loser: " + loser.isUser(mMatch));
						
						if(!hasGin) {
							final Group loserGroup = groupCardsLoser;
							Action actionColado = Actions.run(new Runnable() {
								@Override
								public void run() {
									LogUtil.i("Do colado here!");
									// The notice is posted to a later frame and shown only when
									// the local user is the one laying off.
									Gdx.app.postRunnable(new Runnable() {
										@Override
										public void run() {
											if(loser.isUser(mMatch)){
												mNotificationsBar.show(Tools.getString("colado_mge"), 4, false, false);
											}
										}
									});
									SoundsPlayer.getInstance().playSound("tic_tac");
									
									// The flag is set before changeTurns, which then assigns a
									// lay-off time instead of 20 seconds.
									mDoingColado = true;
									
									changeTurns();
									
									// When the user won in single player, the CPU lays off every
									// card getColadoCards returns, one every 0.5 seconds, through
									// doPlayOpponent.
									if(winner.isUser(mMatch) && !Tools.isMultiplayer(mMatch.mode)){							
										LogUtil.i("**** CPU is doing colado!");
										CPU cpu = (CPU)loser;
										Array<Card> coladoCards = cpu.getColadoCards(mMatch);
	
										SequenceAction sequence = Actions.sequence();
										
										for(final Card c : coladoCards){
											Action action = Actions.run(new Runnable() {
												@Override
												public void run() {
													doPlayOpponent(ChinchonAction.COLADO, null, c);
												}
											});
													
											sequence.addAction(action);
											sequence.addAction(Actions.delay(0.5f));
										}
										
											
										mStage.addAction(sequence);
										
									} 
									// When the opponent won, the user's cards inside games turn
									// gray over 0.5 seconds while leftover cards stay bright;
									// doFinalProcessCut turns them white again.
									if(!winner.isUser(mMatch)){
										//set gray cards.
										alphaCards(loser, loserGroup, true, 0.5f);
									}
								}
							});
						
							// The phase starts 1.2 seconds after the reveal begins.
							mStage.addAction(Actions.sequence(Actions.delay(1.2f), actionColado));
						}
						else {
							doFinalProcessCut(3);
						}
					}
				}
			}
		}
	}

    /**
     * Runs the timed end of a round on mStage. firstDelay is 3 after a plain reveal and 0 when the
     * colado time runs out; winner and loser come from the match, not from the caller.
     */
    private void doFinalProcessCut(float firstDelay) {

        LogUtil.i("doFinalProcessCut()");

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
        if (winner.straights.isEmpty() && winner.sets.isEmpty()) {
            messageGroup.addAction(Actions.fadeIn(.3f));
        }

        // Move the winner's cards away
        Action actionMoveCardsAway = Actions.run(new Runnable() {
            @Override
            public void run() {
                // Laid-off set cards are tracked by image and laid-off straight cards by card in
                // the winner's group, so both leave together with the winner's hand.
                messageGroup.addAction(Actions.fadeOut(.3f));
                for (Card card : winner.cards) {
                    Image image = (Image) groupCardsWinner.findActor(card.toString());
                    image.addAction(Actions.moveTo(-image.getWidth() * 2, image.getY(), .3f));
                }

                for (Image image : mColadoSetCards) {
                    image.addAction(Actions.moveTo(-image.getWidth() * 2, image.getY(), .3f));
                }

                for (Card d : mColadoStraightCards) {
                    Image image = (Image) groupCardsWinner.findActor(d.toString());
                    image.addAction(Actions.moveTo(-image.getWidth() * 2, image.getY(), .3f));
                }
            }
        });

        // Show the loser's cards
        Action actionShowOpponentsCards = Actions.run(new Runnable() {
            @Override
            public void run() {
                // The label switches to the loser's text, and the panel shows only if the loser
                // has no games.
                String s = mMatch.userWinner ? Tools.getString("no_game_opponent", mMatch.opponent.profile.getFirstName()) : Tools.getString("no_game_user");
                label.setText(s);
                if (loser.straights.isEmpty() && loser.sets.isEmpty()) {
                    label.setVisible(true);
                    messageGroup.addAction(Actions.fadeIn(.3f));
                }
                showCards(groupCardsLoser, loser);
            }
        });

        Action actionMoveOppsCardsAway = Actions.run(new Runnable() {
            @Override
            public void run() {
                for (Card card : loser.cards) {
                    Image image = (Image) groupCardsLoser.findActor(card.toString());
                    // Cards without an image are skipped.
                    if (image != null)
                        image.addAction(Actions.moveTo(-image.getWidth() * 2, image.getY(), .3f));
                }
            }
        });

        Action actionUpdatePoints = Actions.run(new Runnable() {
            @Override
            public void run() {
                // Ads come back and input unlocks before scoring.
                ScreenManager.getHandler().showAds(mWithAds);
                if (mAdActor != null)
                    mAdActor.setVisible(true);
                mCutProcessing = false;

                messageGroup.addAction(Actions.fadeOut(.3f));
                // If an end-of-match modal is already up, such as one opened by a connection
                // message during the reveal, scoring is skipped.
                if (mIngameModal.isShowing()) {
                    LogUtil.i("Ingame modal already showing. Exit showing cards process.");
                    return;
                }
                // After an abandon the points are booked and the match ends whatever the totals.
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
        // matches the 0.3s move duration, so actionUpdatePoints starts only after the last card is off
        // screen.
        mStage.addAction(Actions.sequence(Actions.delay(firstDelay), actionMoveCardsAway, Actions.delay(1), actionShowOpponentsCards, Actions.delay(4), actionMoveOppsCardsAway, Actions.delay(.3f), actionUpdatePoints));
    }

    /**
     * Alpha the specified cards: make them gray or white
     *
     * @param user
     * @param groupCards the group where these cards belong
     * @param toGray
     */
    protected void alphaCards(User user, Group groupCards, boolean toGray, float speed) {
        // Tints only cards inside the user's sets and straights, to light gray or back to white
        // over speed seconds; leftover cards are untouched. Each such card needs an image in
        // groupCards.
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
        // Straights are listed before sets, so they fill the first rows.
        games.addAll(user.straights);
        games.addAll(user.sets);
        int pos = 0;
        // Case one game
        if (games.size() == 1) {
            // One game: a single row near the table's left, vertically centered and raised 45
            // screen pixels.
            float beginX = GROUP_TABLE.getX() + Tools.getScreenPixels(55);
            float beginY = GROUP_TABLE.getY() + GROUP_TABLE.getHeight() / 2 - (CARDS_HEIGHT * 0.67f) / 2 + Tools.getScreenPixels(45);

            ArrayList<Card> game = games.get(0);
            for (Card card : game) {
                placeWinnerCard(user, groupCards, card, pos, beginX, beginY);
                pos++;
            }
        }
        // Case two games
        else if (games.size() == 2) {
            // Two games: two rows from the top left, the second 0.6 card heights lower.
            float beginX = GROUP_TABLE.getX() + Tools.getScreenPixels(160);
            float beginY = GROUP_TABLE.getY() + GROUP_TABLE.getHeight() - (CARDS_HEIGHT * 0.67f) / 2 - Tools.getScreenPixels(155);
            for (ArrayList<Card> game : games) {
                for (Card card : game) {
                    placeWinnerCard(user, groupCards, card, pos, beginX, beginY);
                    pos++;
                }
                pos = 0;
                beginY -= CARDS_HEIGHT * 0.6f;
            }
        } else if (games.size() == 3) {
            // Three games: first at the top left, second half a table width to the right, third on
            // a lower row starting 230 screen pixels left of the table center. Four or more games,
            // or none, leave the game cards where they are.
            float beginX = GROUP_TABLE.getX() + Tools.getScreenPixels(50);
            float beginY = GROUP_TABLE.getY() + GROUP_TABLE.getHeight() - (CARDS_HEIGHT * 0.67f) / 2 - Tools.getScreenPixels(155);
            int i = 0;
            for (ArrayList<Card> game : games) {
                for (Card card : game) {
                    placeWinnerCard(user, groupCards, card, pos, beginX, beginY);
                    pos++;
                }
                pos = 0;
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
        // init roughly centers the leftovers in the 11-slot hand layout by integer division: 4
        // leftovers give init 3 and use slots 3 to 6, 10 leftovers give 0.
        LogUtil.i("USER IS USER: " + user.isUser(mMatch));
        if (user.isUser(mMatch)) {
            LogUtil.i("GROUP CARDS: " + groupCards);
            LogUtil.i("USER DISCARDED CARDS: " + user.discardedCards);
            // The user's leftovers stay in the hand area, animated into their centered slots.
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
            // Ads stay hidden while the opponent's final cards are on screen. actionUpdatePoints shows them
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

                    // Opponent leftovers go to a row near the top starting 300 screen pixels in,
                    // spaced at 32.5 percent of the image width like game cards, shrinking to 0.47
                    // before they flip face up.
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
        // The flip actor is scaled to match the image: 0.49 × 0.8 = 0.392 for table cards and 0.49
        // × 0.72 = 0.3528 for the opponent's top row; table cards also get 5 more screen pixels of
        // offset.
        final float scale = .49f * (0.8f - extra);
        final FlipActor flip = new FlipActor(card);
        Callback<Object> endCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                image.setDrawable(new TextureRegionDrawable(new TextureRegion(card.region)));
                image.setVisible(true);
                flip.remove();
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
        // Cards overlap by stepping 32.5 percent of the image width per position, so a 200-wide
        // image at pos 3 sits 195 right of x. Each image shrinks to 0.52 and straightens; once it
        // lands its face is set, and cards of a player other than the local user also flip.
        final Image image = (Image) groupCards.findActor(card.toString());
        float sum = pos * image.getWidth() * 0.65f / 2;
        image.toFront();
        Action move = Actions.moveTo(x + sum, y, .3f);
        Action scaleAction = Actions.scaleTo(.52f, .52f, .3f);
        Action end = Actions.run(new Runnable() {
            @Override
            public void run() {
                image.setDrawable(new TextureRegionDrawable(new TextureRegion(card.region)));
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
        // Multiplayer discards need a connection; offline the call returns before anything
        // changes.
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
        // A thrown joker loses the card it was standing in for.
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
        // Only the local user's discards are sent; remote and CPU discards arrive with send false.
        if (Tools.isMultiplayer(mMatch.mode) && send) {
            WebData webData = JSONUtils.getObject(MessageType.GAME, ChinchonAction.DISCARD.toString());
            webData.data = card.getSuit() + "_" + card.getRank();
            mSendMessagesQueue.add(webData);
        }

        // The destination is in stage coordinates because hand images live in groups at the stage
        // origin; the card shrinks to 0.7 on the way.
        Action move = Actions.moveTo(GROUP_TABLE.getX() + mDiscardCardPosX, GROUP_TABLE.getY() + mDiscardCardPosY, .3f);
        Action end = Actions.run(new Runnable() {
            @Override
            public void run() {

                // Set discarded card structure
                mDiscarding = false;
                discardedCard.setTouchable(Touchable.enabled);

                // The automatic move has finished
                mDoingAutomaticMove = false;

                // On the user's turn the discard image gets the face region card-<suit>-<value>;
                // an opponent discard shows the back and flipDiscardCard reveals it.
                if (mMatch.isUserTurn()) {
                    TextureRegion reg = AssetsHandler.getInstance().findRegion("card-" + card.getSuit().toString().toLowerCase() + "-" + card.getRank().value);
                    mDiscardCardImage.setDrawable(new TextureRegionDrawable(reg));
                    SoundsPlayer.getInstance().playSound("card_clubs");
                } else
                    mDiscardCardImage.setDrawable(new TextureRegionDrawable(mDorsoRegion));
                mDiscardCardImage.setUserObject(card);
                mDiscardCardImage.setVisible(true);
                mDiscardCardImage.setPosition(mDiscardCardPosX, mDiscardCardPosY);
                // The hand changes only when the card lands, so until then card counts still
                // reflect the turn in progress.
                user.cards.remove(card);
                user.updateCardsStatus(mMatch);

                // Remove discarded card actor
                discardedCard.remove();

                // Update card information into match object
                mMatch.discardCard = card;
                mDiscardCard = card;
                // The flip check has to come before changeTurns, which inverts isUserTurn.
                if (!mMatch.isUserTurn())
                    flipDiscardCard();
                // Change turns
                changeTurns();

                // Check if AI has to play
                if (user.isHuman()) {
                    // After a human player's discard the CPU is scheduled; playOpponent does
                    // nothing in multiplayer, where the next move arrives by message.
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
        // Scores first; the round continues only while both totals stay below the target. With a
        // target of 100, totals 95 and 40 start a new round, while 104 ends the match.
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
        // After calculatePoints, userWinner is forced by totals: true when the opponent has
        // reached the target and the user has at least as many points, false when the user has
        // reached it and the opponent has at least as many. Target 100 with opponent 110 and user
        // 120 gives true.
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
            // The royal straight achievement is split by the suit of the first card in the hand:
            // spades sets royalStraightSpades, any other suit sets fullStraight.
            if (CardSuit.SPADES.equals(mMatch.user.cards.get(0).getSuit()))
                mMatch.user.royalStraightSpades = true;
            else
                mMatch.user.fullStraight = true;
        }

        // OK closes the modal and deals the next round.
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

    private void showEndOfMatch() {
        LogUtil.i("showEndOfMatch()");

        // Fantasies update only on a win; rankings update for every result, and music pauses until
        // a rematch restarts it.
        final boolean isUserWinner = mMatch.isUserWinner();
        if (isUserWinner) {
            mMatch.updateFantasies();
        }

        RankingUtils.updateRankings(mMatch);


        SoundsPlayer.getInstance().pauseGameplayMusic();

        mIngameModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {

                mIngameModal.close();

                // Asking for a rematch after the opponent cancelled shows a notice instead of
                // dealing.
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

                // Network opponents are told the rematch is off before the screen closes;
                // Bluetooth opponents get no message.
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
        // Second button text by mode, first match wins: exit for exhibition or Bluetooth, lobby
        // for REDIS, map for single player, otherwise continue.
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
        // Saving is accepted only on the user's turn; otherwise the modal closes with a notice and
        // play goes on.
        mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                if (mMatch.isUserTurn()) {
                    doSaveGame();

                    closeScreen();
                } else {
                    mGenericModal.close();

                    mNotificationsBar.show(Tools.getString("save_match_forbidden"), 3, false, true);
                }
            }
        };
        // Exiting deletes any save and records the match as abandoned in the rankings.
        mGenericModal.negativeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                //Clear saved game
                Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
                prefs.remove("prefs_saved_game");
                prefs.flush();

                mMatch.userAbandoned = true;
                RankingUtils.updateRankings(mMatch);
                closeScreen();
            }
        };
        // Closing the modal also drops this callback so later uses of the modal do not keep it.
        mGenericModal.closeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                mGenericModal.close();
                mGenericModal.closeCallback = null;
            }
        };
        mGenericModal.show(Tools.getString("modal_abandon_match_title"), Tools.getString("modal_abandon_match_body_4"),
                Tools.getString("save"), Tools.getString("exit"));
    }

    protected void showExitDialog() {
        // Does nothing during a cut. Single player outside HTML5 gets the save-or-exit dialog;
        // every other case asks to confirm abandoning.
        if (!mCutProcessing) {
            if (Tools.isSingleplayer(mMatch.mode) && !Tools.isHtml5()) {
                showSaveGameDialog();
            } else {
                mGenericModal.positiveCallback = new Callback<Object>() {
                    @Override
                    public void onCallback(Object pCallbackValue) {
                        // Confirming abandons: rankings update and a multiplayer opponent is sent
                        // ENDED_WIN, which their processConnectionMessage handles as their
                        // opponent abandoning.
                        mMatch.userAbandoned = true;

                        RankingUtils.updateRankings(mMatch);

                        if (Tools.isMultiplayer(mMatch.mode)) {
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

                String body = "";



                // Body text by mode; any other mode shows an empty body.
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

        // Replaces any previous discard image. The new one starts face down at 0.8 scale with
        // mDiscardCard as user object, and doDeal flips it 0.3 seconds later.
        if (mDiscardCardImage != null) {
            mDiscardCardImage.remove();
        }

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
        // One flip at a time; a second request while one runs is logged and dropped, leaving the
        // discard image as it is.
        if (!mFlippingDiscard) {

            mFlippingDiscard = true;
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
            // Placed in stage coordinates at the discard image's center, shifted by fixed screen
            // pixel offsets.
            flip.setPosition(GROUP_TABLE.getX() + mDiscardCardImage.getX() + mDiscardCardImage.getWidth() / 2 - Tools.getScreenPixels(26f),
                    GROUP_TABLE.getY() + mDiscardCardImage.getY() + mDiscardCardImage.getHeight() / 2 - Tools.getScreenPixels(40f));

            flip.setScale(scale);
            flip.start();
            mStage.addActor(flip);
            // Moved just above the table in the stage root, so it draws over the table but under
            // the card groups and HUD added after it.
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

    /**
     * Draws for the local user. Multiplayer needs a connection; with eleven cards the user must
     * discard first, and automatic draws skip that notice.
     */
    protected void pickCardFromDeck(boolean automatic) {
        LogUtil.i("pickCardFromDeck()");

        if (!Tools.isMultiplayer(mMatch.mode) || Tools.hasInternetConnection()) {
            if (mMatch.user.cards.size() == 11) {
                if (!automatic) {
                    mNotificationsBar.show(Tools.getString("discard_first"), 2, false, true);
                }
            } else {
                // A deck draw ends the only-discarded-cards achievement for this round.
                mMatch.user.onlyDiscardedCards = false;

                Card randomCard;

                // Cache.deckCard, when set, replaces the random draw.
                if (Cache.deckCard != null) {
                    randomCard = Cache.deckCard;
                } else {
                    randomCard = Deck.getInstance().getRandomCard();
                }

                LogUtil.i("PICKED CARD IS: " + randomCard);

                // The visible discard is buried by the draw, so its card goes to the deck's
                // discarded pile.
                if (mDiscardCardImage != null) {
                    Card currentDiscarded = (Card) mDiscardCardImage.getUserObject();
                    Deck.getInstance().discardedCards.add(currentDiscarded);
                    LogUtil.i("Added " + currentDiscarded + " TO DISCARDED CARDS");
                }

                // The drawn card goes out as <suit>_<rank>, so the opponent's doPlayOpponent
                // removes the same card from their deck.
                if (Tools.isMultiplayer(mMatch.mode)) {
                    WebData webData = JSONUtils.getObject(MessageType.GAME, ChinchonAction.PICK_FROM_DECK.toString());
                    webData.data = randomCard.getSuit() + "_" + randomCard.getRank();

                    mSendMessagesQueue.add(webData);
                }

                pickCard(randomCard, true, automatic);
            }
        }
    }

    /**
     * Takes the top discard into the hand. PICK_FROM_DISCARD carries no card because both sides
     * show the same discard; with eleven cards the pick is refused.
     */
    protected void pickCardFromDiscard(Card pCard) {
        LogUtil.i("pickCardFromDiscard()");

        if (mMatch.user.cards.size() == 11) {
            mNotificationsBar.show(Tools.getString("discard_first"), 2, false, true);
        } else {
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
     * Adds pCard to the hand and animates it into slot 10, the eleventh position: from the deck it
     * travels face down, from the discard face up. On landing it becomes touchable, shows its
     * face, refreshes the hand status, may reveal the big gin button, and for automatic picks
     * schedules the discard one second later.
     */
    protected void pickCard(final Card pCard, boolean fromDeck, final boolean automatic) {
        if (mChat.isShowing()) {
            mChat.hide();
        }

        // Automatic picks leave the countdown alone; the discard that follows resets it.
        if (!automatic) {
            mRemainingTime = 20;

            updateTimers();
        }

        mMatch.user.cards.add(pCard);

        Deck.getInstance().logCards(mMatch);


        // Only a human user gets an image; the model change above happens either way.
        if (mMatch.user.isHuman()) {
            mPickedCardImage = new Image(new TextureRegion(pCard.region));
            mPickedCardImage.setName(pCard.toString());
            mPickedCardImage.setScale(0.67f);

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

            // Not touchable in flight, so it cannot be dragged before it lands.
            mPickedCardImage.setTouchable(Touchable.disabled);

            Action end = Actions.run(new Runnable() {
                @Override
                public void run() {
                    mPickedCardImage.setTouchable(Touchable.enabled);
                    mPickedCardImage.setDrawable(new TextureRegionDrawable(new TextureRegion(pCard.region)));

                    mMatch.user.updateCardsStatus(mMatch);

                    if (automatic) {
                        Timer.schedule(new Timer.Task() {
                            @Override
                            public void run() {
                                mMatch.userFirstDiscard = true;
                                doDiscardAction(mMatch.user, mPickedCardImage, true);
                            }
                        }, 1f);
                    }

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


            // Same listeners as dealt cards, so the picked card can be dragged or double-tapped.
            mPickedCardImage.addListener(mDragCardListener);
            mPickedCardImage.addListener(mDoubleClick);

            mPickedCardImage.setUserObject(pCard);

            GROUP_CARDS.addActor(mPickedCardImage);

            logCardsAfterPlay();
        }

    }

    /**
     * Only shows the button; discards and cuts hide it.
     */
    protected void checkBigGin() {
        boolean hasBigGin = mMatch.user.hasBigGin();

        if (hasBigGin) {
            mButtonBigGin.setVisible(true);
        }
    }

    /**
     * Checks a cut drop on the user's turn, showing the matching notice and returning false on
     * failure: 10 cards (the user has not drawn), big gin pending, before both first discards (a
     * saved game stands in for the user's), one armed game or fewer, or deadwood above getMinCut.
     * On the opponent's turn it returns false without a notice.
     */
    private boolean checkCut(User user, Card discardedCard) {
        boolean valid = false;

        if (mMatch.isUserTurn()) {
            if (user.cards.size() == 10) {
                mNotificationsBar.show(Tools.getString("cut_error_1", 10), 3, false, true);
            } else if (mButtonBigGin.isVisible()) {
                mNotificationsBar.show(Tools.getString("cut_error_5"), 3, false, true);
            } else {
                if (mMatch.opponentFirstDiscard && (mMatch.userFirstDiscard || mGameState != null)) {

                    if (mMatch.countArmedGames(user) <= 1) {
                        mNotificationsBar.show(Tools.getString("cut_error_4"), 3, false, true);
                    } else {

                        // Deadwood is measured without the card being discarded
                        user.cards.remove(discardedCard);

                        user.updateCardsStatus(mMatch);

                        int userDeadwood = user.getDeadwood();

                        LogUtil.i("DEADWOOD   ::::  " + userDeadwood);

                        // Re-adding appends the card at the end of the list, so after a failed cut
                        // postOrderCards lays it out in the last slot.
                        user.cards.add(discardedCard);
                        user.updateCardsStatus(mMatch);

                        // Example: with getMinCut returning 5, deadwood 4 allows the cut and
                        // deadwood 7 shows cut_error_2 with 5.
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

    /**
     * Single player only: after two seconds the CPU chooses deck or discard and doPlayOpponent
     * carries it out. The discard on the table is stored in the match first so the CPU sees it.
     */
    protected void playOpponent() {
        if (!Tools.isMultiplayer(mMatch.mode)) {
            LogUtil.i("playOpponent()");

            long delay = 2;

            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    CPU opponent = (CPU) mMatch.opponent;

                    mMatch.discardCard = (Card) mDiscardCardImage.getUserObject();

                    LogUtil.i("CPU: picking card...");
                    ChinchonAction action = opponent.pickCard(mMatch);

                    doPlayOpponent(action, null, null);
                }
            }, delay);
        }
    }

    /**
     * Applies one opponent action from the CPU or a remote message. Pick actions add the card to
     * the opponent's hand and animate it into slot 10 before hiding its face; END_ROUND, DISCARD,
     * COLADO and BIG_GIN go to their own methods and return.
     */
    protected void doPlayOpponent(ChinchonAction pAction, Card pPickedCard, Card pDiscardedCard) {
        LogUtil.i("doPlayOpponent()");

        mMatch.discardCard = (Card) mDiscardCardImage.getUserObject();

        LogUtil.i("Action is: " + pAction);

        switch (pAction) {
            case PICK_FROM_DECK:
                mRemainingTime = 20;
                updateTimers();

                Deck.getInstance().initDeck();

                // A remote draw names its card, which is removed from the local deck so both decks
                // match; the CPU draws at random.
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


                // A discard pick takes the card currently on the discard spot.
                pPickedCard = mMatch.discardCard;
                mDiscardCardImage.setVisible(false);
                break;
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

        // The image starts face up at the discard spot when the picked card is the current
        // discard, otherwise face down at the deck.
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
                // The face is hidden again once the card lands in the opponent's hand.
                imageCard.setDrawable(new TextureRegionDrawable(new TextureRegion(mDorsoRegion)));
            }
        });

        // In multiplayer the sequence stops here and the next move arrives by message; in single
        // player it continues 1.5 seconds later with the CPU's discard or cut.
        if (Tools.isMultiplayer(mMatch.mode)) {
            imageCard.addAction(Actions.sequence(parallel, finalAction, Actions.delay(1.5f)));
        } else {
            // getCPUEndAction runs now, not when the action fires, so a cut decision sets
            // mMatch.ended and userWinner before the animation starts.
            Action end = getCPUEndAction();

            imageCard.addAction(Actions.sequence(parallel, finalAction, Actions.delay(1.5f), end));
        }


        GROUP_OPPONENT_CARDS.addActor(imageCard);

        logCardsAfterPlay();
    }

    private void logCardsAfterPlay() {
    }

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
			// Collections.sort is stable, so sorting by suit after sorting by rank groups the
			// suits and keeps ranks ordered inside each suit.
			Collections.sort(mMatch.opponent.cards, Card.getComparator(Card.SortParameter.SUIT));
		}			
		
		float w = 0;
		Image image = null;

		// Process the opponent's cards
		for(Card card: mMatch.opponent.cards){
			image = (Image) GROUP_OPPONENT_CARDS.findActor(card.toString());
			image.toFront();

			// Cards are placed instantly in a row along the top, half a card width apart.
			image.setPosition(w, (mStage.getHeight() - (CARDS_HEIGHT * 0.8f)) );
			w+= CARDS_WIDTH / 2;
		}
	}

	/**
	 * Gets the end action for the CPU's turn
	 * CPU can discard or cut (if possible), depending on its current hand
	 */
	private Action getCPUEndAction(){
		
		// Builds the action that ends the CPU's turn; checkCut decides when it is built, not when
		// it runs.
		LogUtil.i("getCPUEndAction()");
		final CPU opponent = (CPU) mMatch.opponent;
		
		final ChinchonAction endAction = opponent.checkCut(mMatch);
		LogUtil.i("End action: " + endAction);
		
		Action end;
		if(ChinchonAction.END_ROUND.equals(endAction)){
			
			LogUtil.i("****** CPU closes the game ******");
			
			// A cut marks the round ended and lost for the user at once; the action later throws
			// the highest leftover card onto the cut spot.
			mMatch.ended = true;
			mMatch.userWinner = false;
			
			end = Actions.run(new Runnable() {
				
				@Override
				public void run() {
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
					// The discard is chosen when the action runs, and the hand closes its gap
					// before the throw.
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
		// Lays off with the user as round winner, onto the user's game images; a card with no
		// image does nothing.
		Image image = (Image) GROUP_OPPONENT_CARDS.findActor(coladoCard.toString());
		if( image != null ){
			doColadoAction(mMatch.user, GROUP_CARDS, image);
		}
	}

	/**
	 * Do the discard action for the CPU
	 */
	protected void doOpponentDiscard(Card discardedCard){		
		
		LogUtil.i("doOpponentDiscard(): " + discardedCard);
		
		Image image = (Image) GROUP_OPPONENT_CARDS.findActor(discardedCard.toString());
		// The opponent's first discard is one of the conditions checkCut needs before the user may
		// cut.
		mMatch.opponentFirstDiscard = true;
		doDiscardAction(mMatch.opponent, image, false);
	}

	/**
	 * Do the cut action for the CPU
	 */
	protected void doOpponentCutGame(Card discardedCard) {
		LogUtil.i("discardedCard: " + discardedCard);
		// A null card means big gin: nothing moves to the cut spot.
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
		
		// Clearing both card groups drops every card image before deal builds new ones.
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
		
		// The reset totals are shown before the new deal.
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
		// The turn passes in the model, and the deck becomes touchable only for the user.
		mMatch.changeTurns();
		
		if(mMatch.isUserTurn()){
			mDeck.setTouchable(Touchable.enabled);
		}else{
			mDeck.setTouchable(Touchable.disabled);
		}
		updateAvatars();
		
		// In colado the timer gets the lay-off time of the player now moving: when the user won
		// the round the opponent gets getOppLayOffTime, otherwise the user gets 10 seconds.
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
		// Hides both countdowns; updateAvatars shows the right one again.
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
		
		// Shows the mover's bar and label, fades their frame in and hides the other side's.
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
			// Outside multiplayer turns are untimed, so all bars hide unless the colado phase is
			// on.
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
		// Fresh lay-off lists for the new round.
		mColadoSetCards = new ArrayList<Image>();
		mColadoStraightCards = new ArrayList<Card>();
		mDeck.setPosition(Tools.getScreenPixels(70), GROUP_TABLE.getHeight() / 2 - mDeck.getHeight() / 2);
		
		mRemainingTime = 20;
		mLabelTimerOpponent.setText(String.valueOf(mRemainingTime));
		mLabelTimerUser.setText(String.valueOf(mRemainingTime));
		
		// changeHandUser runs on every deal, before any cards are dealt.
		mMatch.changeHandUser();
		// Clears any cut state left from the previous round.
		mCutProcessing = false;
		
		// Multiplayer deals through the network handshake, which calls doDeal later; other modes
		// deal locally and continue at once.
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
			// A saved single player game restores its discard, parsed as rank then suit, and
			// removes it from the deck; otherwise a random card becomes the discard. Multiplayer
			// already set the discard during the handshake.
			if(json != null && Tools.isSingleplayer(mMatch.mode)){
				
				GameState game = GameState.parse(json);
				String[] values = game.discardCard.split("_");
				// Find the correct card to discard
				Card c = Deck.getInstance().findCard(CardSuit.valueOf(values[1]),  CardRank.valueOf(values[0]), mMatch);
				// Remove card from deck
				Deck.getInstance().cards.remove(c);
				mDiscardCard = c;
				
			}else{
				mDiscardCard = Deck.getInstance().getRandomCard();
			}
			mMatch.discardCard = mDiscardCard;
		}
		
		LogUtil.i("***** CARDS USER *****");
		LogUtil.i(mMatch.user.cards);
		LogUtil.i("***** CARDS OPPONENT *****");
		LogUtil.i(mMatch.opponent.cards);
		
		mMatch.user.updateCardsStatus(mMatch);
		mMatch.opponent.updateCardsStatus(mMatch);
		
		// The deal is finished, so processTimer may count again.
		mWaitingCards = false;
		
		updateAvatars();
		
		// The discard image is created face down and flips 0.3 seconds later.
		createDiscardedCard();
		
		// The hand is sorted before dealCards, so cards fly straight into sorted slots.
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
			// In multiplayer playOpponent does nothing; the opponent's first move arrives by
			// message.
			playOpponent();
		}
		
	}

	/**
	 * Deals the cards to the player and CPU
	 */
	private void dealCards(){
		
		// User cards fly up from below the bottom edge at the stage's center; opponent cards fly
		// down from above the top, face down. Both reach their slot by index through
		// setUserCardData and setOpponentCardData over 0.5 seconds.
		mInitX = mStage.getWidth() / 2;
		Image imageCard, oppCard;
		int pos = 0;
		
		for(Card card: mMatch.user.cards){
			imageCard = new Image(new TextureRegion(card.region));
			imageCard.setName(card.toString());
			imageCard.setUserObject(card);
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
			oppCard.setDrawable(new TextureRegionDrawable(mDorsoRegion));
			oppCard.setName(card.toString());
			oppCard.setUserObject(card);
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

		// The rotation applies instantly while the move takes speed seconds.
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
		
		// Slots are 130 screen pixels apart starting from a third of the stage width minus 150:
		// slot 0 at width/3 - 150 and slot 10 at width/3 + 1150.
		float x = mStage.getWidth()/3 - Tools.getScreenPixels(150) + Tools.getScreenPixels(130) * pos;
		
		return x;
	}

	/**
	 * Sets the Y position depending on its index and the screen density
	 */
	private float setYOpponentData(int pos){
		
		// Heights above the stage top form a fan: before density tweaks, slots 0 to 10 sit 50, 65,
		// 76, 84, 86, 84, 81, 72, 57.5, 36 and 14 screen pixels below initY, lowest at slot 4. Any
		// other index returns 0.
		float initY = mStage.getHeight() + CARDS_HEIGHT/2 + Tools.getScreenPixels(95);
		float initY2;
		if(mWithAds){
			initY2 = initY;
		}else{
			initY2 = initY;
		}

		float finalY = 0;
		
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

		// Moves and rotates together over speed seconds, with the angle taken from getCardRotation
		// at the slot's x.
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
		
			// Lower densities widen the step and screens not keeping the aspect ratio narrow it.
			if(Tools.isMedDensity()){
				cardWidth += Tools.getScreenPixels(50);
			}
			
			if(Tools.isLowDensity()){
				cardWidth += Tools.getScreenPixels(70);
			}
			
			if(!Tools.keepAspectRatio()){
				cardWidth -= Tools.getScreenPixels(20);
			}
		
		// Each slot is 25 screen pixels plus cardWidth apart, starting 210 left of the table's x.
		// If getScreenPixels returned its input, CARDS_WIDTH 150 gives cardWidth 60 and slots 85
		// apart.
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
		
		// Fan heights below the stage bottom: before density tweaks slots 0 to 10 sit at -190,
		// -150, -121, -100, -85, -75, -72, -73, -80, -95 and -120 screen pixels, highest at slot
		// 6. Any other index returns 0.
		float initY = -Tools.getScreenPixels(205);
		float initY2 = -Tools.getScreenPixels(95);

		float finalY = 0;
		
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
		// Double-tap entry; the origin values are passed as zero.
		dragStopped(event, x, y, 0, 0, doubleClick);
	}

    /**
     * Decides what a released or double-tapped hand card does. Nothing happens with the
     * disconnected modal up, during a cut outside colado, or for the colado winner; during an
     * automatic move the card snaps back. A double tap discards, or in colado tries a lay-off. A
     * drop tries, in order, a lay-off over the table in colado, a discard over the table's left
     * half on the user's turn, then a cut over the cut spot; anything else snaps back face up.
     */
    protected void dragStopped(InputEvent event, float x, float y, float xOrig, float yOrig, boolean doubleClick) {
        if (this.mDisconnectedOppModal.isShowing() || this.mCutProcessing && !this.mDoingColado) {
            return;
        }
        if (this.mDoingColado && this.mMatch.isRoundWinner(this.mMatch.user)) {
            return;
        }
        Image actor = (Image)event.getListenerActor();
        Card card = (Card)actor.getUserObject();
        if (this.mDoingAutomaticMove) {
            actor.setDrawable(new TextureRegionDrawable(card.region));
            this.postOrderCards();
            return;
        }
        Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
        mStage.getCamera().unproject(pos);

        // Any manual release ends the automatic-move streak.
        this.mAutomaticMoves = 0;
        if (doubleClick) {
            // While a previous message is still unsent the card snaps back with a notice.
            if (this.mSendingMessage) {
                this.mNotificationsBar.show(Tools.getString("ongoing_message"), 3.0F, false, true);
                actor.setDrawable(new TextureRegionDrawable(card.region));
                this.postOrderCards();
                return;
            }
            if (this.mDoingColado && this.mMatch.isUserTurn()) {
                // checkColado decides whether the card fits the opponent's games; the lay-off
                // passes the opponent as round winner together with their image group.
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
            // Colado is checked before the discard zone, so during colado a table drop never
            // discards.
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
                // A valid cut is still refused while a message is sending; otherwise the user wins
                // the round and the card is thrown onto the cut spot.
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
                    // Restoring the face undoes the back shown while the card hovered over the cut
                    // spot.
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
        // Bluetooth takes one message per call from Cache.multiplayerGameplayQueue and processes
        // it on a later frame.
        if (Tools.isBluetooth(mMatch.mode)) {
            if (!Cache.multiplayerGameplayQueue.isEmpty()) {
                final String value = Cache.multiplayerGameplayQueue.poll();
                Gdx.app.postRunnable(new Runnable() {
                    public void run() {
                        processMessage(value);
                    }
                });
            }
        } else {
            // Stays set until the pipe replies, so checkGameplayMessages does not start a second
            // poll.
            mUpdatingThread = true;
            Callback<String> callback = new Callback<String>() {
                @Override
                public void onCallback(String pCallbackValue) {
                    mUpdatingThread = false;
                    // The reply is a JSON array; element 0 is the popped message, processed on the
                    // render thread when it is a valid string.
                    JsonValue json = new JsonReader().parse(pCallbackValue);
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

            // Three commands in one request: pop the next message from the user's own queue, and
            // set the new_connected_ and playing_ keys to 1 with a 5-second expiry, which the
            // once-per-second polling keeps renewing.
            String pipe = "q[]=lpop/queue_" + mMatch.user.profile.emailId + "&";    //message
            pipe += "q[]=setex/new_connected_" + mMatch.user.profile.emailId + "/5/1";    //new connection
            pipe += "&q[]=setex/playing_" + mMatch.user.profile.emailId + "/5/1";    //playing

            JedisService.pipe(pipe, callback);
        }

        /* Check if there's any message in queue */
        if (!mSendMessagesQueue.isEmpty()) {
            // One outgoing message per poll; a failed REDIS send is appended to the queue again.
            WebData msg = mSendMessagesQueue.poll();
            sendMessage(msg);
        }
    }

    private void processConnectionInformation() {
        // Back online while the turn still has time: a counted disconnection is cleared and its
        // notice closed.
        if (Tools.hasInternetConnection()) {
            if (mRemainingTime > 0 && mDisconnectedTime > 0) {
                mNotificationsBar.close();
                mDisconnectedTime = 0;
            }
        } else {
            // Offline with time left shows a fixed notice; once the countdown is at or below zero,
            // each second adds one to mDisconnectedTime, which timeOver compares with 10.
            if (mRemainingTime > 0) {
                mNotificationsBar.fixedShow(Tools.getString("connection_lost"));
                mNotificationsBar.toFront();
            } else {
                mDisconnectedTime += 1;
                LogUtil.i("Disconnected time: " + mDisconnectedTime);
            }
        }
    }

    private void processMessage(String value) {
        try {
            // In REDIS mode a message with a non-empty from is dropped unless it matches the
            // opponent's email.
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
            // An unknown type makes valueOf throw; the catch logs it and the message is dropped.
            MessageType message = MessageType.valueOf(wData.type);
            switch (message) {
                case GAME:
                    processGameMessage(wData);
                    break;
                // Dealing messages are buffered raw for checkDealingCards.
                case DISCARDED_CARD:
                case CARDS:
                    this.mLocalCardsCache.add(value);
                    LogUtil.i("Got cards in processing. Cache cards size is: " + this.mLocalCardsCache.size());
                    break;
                // CARDS_OK from the host ends the dealing side's wait.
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
        // With chat on (the default) the bubble is added, raising an unread alert while the panel
        // is closed; with chat off the opponent gets a chat line saying so.
        if (mLoadingModal.isShowing()) {
            mLoadingModal.close();
        }
        Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
        boolean chatOn = prefs.getBoolean("prefs_chat", true);
        if (chatOn) {
            SoundsPlayer.getInstance().playSound("message_received");
            mChat.addOpponentBubble(message);
            if (!mChat.isShowing()) {
                mUnreadAlerts += 1;
                updateChatIcon();
            }
        } else {
            WebData json = JSONUtils.getObject(MessageType.CHAT, Tools.getString("chat_disabled_opp"));
            sendMessage(json);
        }
    }

    private void updateChatIcon() {
        // Only the up image changes; the pressed image is kept from the current style.
        ImageButton btnChat = (ImageButton) mStage.getRoot().findActor("button_chat_icon");
        if (mUnreadAlerts > 0) {
            btnChat.setStyle(new ImageButton.ImageButtonStyle(null, null, null, mChatAlertRegion, btnChat.getStyle().imageDown, null));
        } else {
            btnChat.setStyle(new ImageButton.ImageButtonStyle(null, null, null, mChatRegion, btnChat.getStyle().imageDown, null));
        }
    }

    private void processConnectionMessage(String value) {
        // valueOf throws for unknown values, which processMessage catches.
        ConnectionType connType = ConnectionType.valueOf(value);
        switch (connType) {
            case CONNECTED:
                oppDisconnectedDialogDismissed();
                break;
            case DISCONNECTED:
                // DISCONNECTED marks the opponent as abandoned while the waiting modal counts
                // down; CONNECTED clears it through oppDisconnectedDialogDismissed, and expiry
                // makes it final in disconnectedTimeIsOver.
                if (this.mDisconnectedOppModal.isShowing()) {
                    //Already showing! Exit from here.
                    LogUtil.i("Disconnected modal already showing. Exit.");
                    return;
                }
                this.mMatch.opponentAbandoned = true;
                final int secondsLeft = WaitingModal.DISCONNECTED_TIME;
                String title = Tools.getString("modal_disconnected_title").toUpperCase();
                String body = Tools.getString("modal_disconnected_body_him", this.mMatch.opponent.profile.getFirstName(), secondsLeft);
                this.mDisconnectedOppModal.showDisconnect(title, body);
                this.mDisconnectedOppModal.toFront();
                break;
            // ABANDONED and ENDED_WIN both mean the opponent left, so the user wins.
            case ABANDONED:
            case ENDED_WIN:
                this.mMatch.opponentAbandoned = true;
                showEndOfMatch();
                break;
            case ENDED_LOST:
                // ENDED_LOST means the opponent judged the user gone; it is ignored while the user
                // is already waiting on the opponent's disconnection.
                if (!mDisconnectedOppModal.isShowing()) {
                    this.mMatch.userAbandoned = true;
                    showEndOfMatch();
                }
                break;
            case REMATCH_CANCELLED:
                LogUtil.i("GOT REMATCH CANCELLED MESSAGE");
                // Rematch cancellation is ignored over Bluetooth.
                if (!Tools.isBluetooth(mMatch.mode)) {
                    this.mRematchCancelled = true;
                }
                break;
            case FRIEND_REQUEST:
                showFriendRequest();
                break;
            case FRIEND_ACCEPTED:
                // Both answers set mAreFriends, so the add-friend button does not come back.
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
        // Set before the answer, so the add-friend button stays hidden whatever the choice.
        this.mAreFriends = true;
        this.mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                mGenericModal.close();
                // Accepting stores the friendship through JedisService and queues FRIEND_ACCEPTED;
                // the success notice is posted to the render thread.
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
        // Stops the dealing timer and marks the match as not started before offering to close the
        // screen.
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
        // The wait for the opponent expired: the user wins and ENDED_LOST is sent directly rather
        // than queued.
        this.mDisconnectedOppModal.close();
        this.mMatch.opponentAbandoned = true;
        LogUtil.i("Opponent never came back. You won.");
        WebData json = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.ENDED_LOST.toString());
        sendMessage(json);
        showEndOfMatch();
    }

    private void oppDisconnectedDialogDismissed() {
        LogUtil.i("****** oppDisconnectedDialogDismissed ******");
        // The opponent is back; the abandon flag is cleared unless the end-of-match modal already
        // shows.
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
        // An arriving opponent move closes the loading modal and any fixed connection notice.
        if (mLoadingModal.isShowing()) {
            mLoadingModal.close();
        }

        if (mNotificationsBar.isFixed()) {
            mNotificationsBar.close();
        }

        ChinchonAction action = ChinchonAction.valueOf(webData.value);

        // Card data is <suit>_<rank>; absent or malformed data gives null.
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
            // For these actions the opponent's hand is laid out without the named card before
            // doPlayOpponent carries the action out.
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
        // A null message is ignored; one with an unknown type fails valueOf and is only logged.
        if (webData == null) return;

        try {
            final MessageType type = MessageType.valueOf(webData.type);
            // Cleared by a positive reply, so drops are refused until then.
            mSendingMessage = true;
            LogUtil.i("Sending message: " + webData.toString() + " to " + this.mMatch.opponent.profile.emailId);
            // Stamped with the sender so the receiver's processMessage can filter by from.
            webData.from = this.mMatch.user.profile.emailId;
            switch (this.mMatch.connectionMode) {
                case REDIS:
                    // Only GAME messages show the sending box.
                    if (mExtraBoxGroup != null && MessageType.GAME.equals(type)) {
                        mExtraBoxGroup.setVisible(true);
                    }
                    // Each player's inbox is queue_<email>; the opponent pops this list in its own
                    // doCheckGameplayMessages.
                    String key = "queue_" + this.mMatch.opponent.profile.emailId;
                    JedisService.rpush(key, webData.toString(), new Callback<String>() {
                        @Override
                        public void onCallback(String pCallbackValue) {
                            LogUtil.i("rpush finished: " + pCallbackValue);
                            try {
                                // rpush replies with a number and anything above zero counts as
                                // delivered; zero, non-numeric or failed replies fall through to
                                // the retry.
                                Integer v = Integer.valueOf(pCallbackValue);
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
                            // Appended at the tail; mSendingMessage stays set until a later
                            // attempt succeeds.
                            mSendMessagesQueue.add(webData);
                        }
                    });
                    break;
                case BLUETOOTH:
                    // The Bluetooth send does not wait for any reply, so the busy flag clears at
                    // once.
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

        // Timers are hidden and mWaitingCards holds the turn countdown during the handshake.
        turnOffTimers();

        this.mWaitingCards = true;
        this.mUpdatingDealing = true;

        this.mLoadingModal.show(Tools.getString("dealing"));

        startDealingTimer();

        // The host only receives; the non-host deals both hands and the discard and sends them.
        if (this.mMatch.iAmHost) {
            LogUtil.i("User is HOST");
            LogUtil.i("User is NOT dealing.");
        } else {
            LogUtil.i("User is NOT HOST");
            LogUtil.i("User is dealing...");
            Deck.getInstance().dealCards(mMatch);

            final WebData objectUserCards = getJsonObjectCards(this.mMatch.user.cards);
            final WebData objectOpponentCards = getJsonObjectCards(this.mMatch.opponent.cards);
            // Labels follow the receiver's view: processGameCards gives the 'user' hand to the
            // local player, so the dealer's own hand is sent as 'opponent' and the host's as
            // 'user'.
            objectUserCards.player = "opponent";
            objectOpponentCards.player = "user";
            this.mDiscardCard = Deck.getInstance().getRandomCard();
            this.mMatch.discardCard = this.mDiscardCard;
            final WebData objectDiscarded = JSONUtils.getObjectData(MessageType.DISCARDED_CARD, this.mDiscardCard.getSuit() + "_" + this.mDiscardCard.getRank());
            String key = "queue_" + this.mMatch.opponent.profile.emailId;

            // Bluetooth sends the three messages 0.1 seconds apart; REDIS hands all three to
            // JedisService.sendDealingCards for the opponent's queue.
            if (Tools.isBluetooth(this.mMatch.mode)) {
                LogUtil.i("SENDING BLUETOOTH CARDS!!!!!");
                try {
                    sendMessage(objectUserCards);

                    Action actionSendOpponentCards = Actions.run(new Runnable() {
                        public void run() {
                            sendMessage(objectOpponentCards);
                        }
                    });

                    Action actionSendDiscarded = Actions.run(new Runnable() {
                        public void run() {
                            sendMessage(objectDiscarded);
                        }
                    });

                    mStage.addAction(Actions.sequence(Actions.delay(0.1f), actionSendOpponentCards, Actions.delay(0.1f), actionSendDiscarded));

                } catch (Exception e1) {
                }

            } else {
                JedisService.sendDealingCards(key, objectUserCards, objectOpponentCards, objectDiscarded);
            }
            // The dealing side gains 5 seconds after sending.
            this.mRemainingDealingTime += 5;
        }
    }

    private void startDealingTimer() {
        // Resets the countdown to DEALING_WAITING_TIME and ticks every second starting now.
        this.mMatchCoulntStart = false;
        this.mRemainingDealingTime = DEALING_WAITING_TIME;    //30 seconds or cancel the match.
        this.mDealingTimer = new Timer();
        Timer.Task timerTask = new Timer.Task() {
            public void run() {
                LogUtil.i("mRemainingDealingTime: " + GameplayScreen.this.mRemainingDealingTime);
                // A cancelled rematch stops the timer and shows the notice.
                if (mRematchCancelled) {
                    showRematchCancelled();
                    mDealingTimer.stop();
                } else {
                    // At zero dealingTimeIsOver runs before the decrement, and it stops the timer,
                    // so the timeout fires once.
                    if (mRemainingDealingTime == 0) {
                        dealingTimeIsOver();
                    }
                    mRemainingDealingTime--;
                }
            }
        };

        this.mDealingTimer.scheduleTask(timerTask, 0.0f, 1.0f);
    }

    protected void showRematchCancelled() {
        mLoadingModal.close();
        // Only OK remains and the close box is disabled, so leaving the screen is the only way on.
        mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                closeScreen();
            }
        };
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
        // Stopped first so the task cannot fire again.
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
        mMatchCoulntStart = true;
        if(mRematchCancelled) {
            mLoadingModal.close();
            showRematchCancelled();
        } else {
            mIngameModal.toFront();
            // Online, the opponent is blamed and told ENDED_LOST; offline, the user is.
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

    public WebData getJsonObjectCards(List<Card> cards) {
        // Builds a CARDS message whose value lists the cards as [<suit>_<rank>,<suit>_<rank>,...];
        // the trailing comma is cut before the closing bracket, and parseArrayCards reads it back.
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

    private void checkGameplayMessages(float delta){
        // Once per second of summed frame time: poll unless a poll is pending, and update the
        // connection state either way. The frame that crosses the second is not added before the
        // reset.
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

    private void checkDealingCards(float delta){
        if(mUpdatingDealing) {
            // Checked once per second while no poll is pending. The host needs three buffered
            // messages, two hands and the discard; the dealing side waits until CARDS_OK clears
            // mWaitingCards.
            if (deltaSumDealing >= 1f && !mUpdatingThread) {
                deltaSumDealing = 0f;
                if(mMatch.iAmHost) {
                    LogUtil.i("Listening to opponent's cards. Cards size is: " + mLocalCardsCache.size());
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
            // Host: parse the buffered hands and discard, gain 5 seconds and acknowledge with
            // CARDS_OK. Both sides then remove the dealt cards and the discard from the local
            // deck, stop the dealing timer and continue with doDeal.
            if(mMatch.iAmHost) {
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
                if(mCountDeals == 3) {
                    mWaitingCards = false;
                    LogUtil.i("Waiting: " + mWaitingCards);
                }

                LogUtil.i("Got cards!!");
                WebData object = JSONUtils.getObject(MessageType.CARDS_OK, "");
                // Bluetooth sends the acknowledgement at once; REDIS queues it.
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
            LogUtil.e(e);
            // A parse failure marks the match as not started; mUpdatingDealing stays set.
            mMatchCoulntStart = true;
        }
    }

    private Card getCardFromString(String val) {
        Card card = null;
        // Suit first, rank second, as <suit>_<rank>; a null or malformed value leaves the result
        // null.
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
        // 'user' marks the local player's hand under the sender's labelling.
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
        // Strips the brackets, a value: prefix and quotes from the JSON text, then splits on
        // commas into <suit>_<rank> items.
        String s = arrayCards.replace("[", "").replace("]", "").replace("value:", "").replace("\"", "").trim();
        LogUtil.i("parseArrayCards: " + s);
        String[] cards = s.split(",");
        ArrayList<Card> cardsFinal = new ArrayList<Card>();
        for (String cardStr : cards) {
            String[] values = cardStr.split("_");
            Card card = Deck.getInstance().findCard(CardSuit.valueOf(values[0]), CardRank.valueOf(values[1]), mMatch);
            cardsFinal.add(card);
        }
        return cardsFinal;
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // mStage stops acting, which stops its animations and the turn countdown, while the
        // disconnected or ingame modal shows; the HUD stage keeps acting so those modals animate.
        if(!mDisconnectedOppModal.isShowing() && !mIngameModal.isShowing()) {
            mStage.act(delta);
        }
        mHUDStage.act(delta);

        mStage.draw();
        mHUDStage.draw();

        // BACK with a shrunk chat enlarges it and drops the keyboard focus.
        if(ScreenManager.getPlatformUtils().isKeyBackPressed() && mChat.isShrinked()) {
            mChat.enlargeChat();
            mStage.setKeyboardFocus(null);
        }

        // Network work runs only in multiplayer: latency every 4 seconds, the dealing check and
        // the one-second message poll.
        if(Tools.isMultiplayer(mMatch.mode)) {
            updateLatency(delta);
            checkDealingCards(delta);
            checkGameplayMessages(delta);
        }
        updateTimerBars();
    }

    private void updateLatency(float delta) {
        // Runs once per four seconds of summed frame time.
        if (deltaSumLatency >= 4f) {
            Tools.updateLatency();
            deltaSumLatency = 0f;
        } else {
            deltaSumLatency += delta;
        }
    }

    private void updateTimerBars() {
        // With a negative countdown the bar keeps its last width and color.
        if(mRemainingTime >= 0) {
            float percentageTime = getPercentageTime();
            Color color = getColorBar();
            RectActor bar = mMatch.isUserTurn() ? mTimerBarUser : mTimerBarOpponent;
            // Width is the full width times the fraction, so 10 of 20 seconds halves it.
            bar.setWidth(bar.getInitialWidth() * percentageTime);
            bar.setColor(color);
        }
    }

    private float getPercentageTime() {
        float percentageTime;
        // The first two seconds of any countdown show a full bar: 20 and 19 both give 1.0 and 10
        // gives 0.5. In colado the total is the lay-off time chosen by isUserWinner, so with 5
        // seconds the counts 5 and 4 are full and 3 gives 0.6.
        if(mDoingColado) {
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
            if(20 == mRemainingTime || 19 == mRemainingTime) {
                percentageTime = 1;
            } else {
                percentageTime = (float) mRemainingTime / 20f;
            }
        }
        // Clamped for counts above the total.
        if (percentageTime > 1f) {
            percentageTime = 1f;
        }
        return percentageTime;
    }

    private Color getColorBar() {
        // Thresholds depend on the phase. Normal turns: red below 5, yellow below 10, so 7 is
        // yellow. Multiplayer colado: red below 4, yellow below 6. Single player colado: red below
        // 2 and yellow below 3 when the user won the round, otherwise red below 3 and yellow below
        // 5.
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
     * Opponent's lay-off time: 10 seconds in multiplayer, 5 against the CPU.
     */
    private int getOppLayOffTime() {
        return Tools.isMultiplayer(mMatch.mode) ? 10 : 5;
    }

    /**
     * The user always gets 10 seconds to lay off.
     */
    private int getUserLayOffTime() {
        return 10;
    }

    /**
     * With ads off the screen pops at once. Otherwise an interstitial is tried; if none shows, the
     * screen pops now, else resume pops it when the app returns with resumeFromInterAd set.
     */
    protected void closeScreen() {
        stopEffects();
        SoundsPlayer.getInstance().pauseGameplayMusic();

        if(!Tools.showAds()) {
            ScreenManager.getInstance().popScreen();
        } else {
            boolean showAd = ScreenManager.getInstance().showInterAds();
            if(!showAd) {
                ScreenManager.getInstance().resumeFromInterAd = false;
                ScreenManager.getInstance().popScreen();
            }
        }

    }

    /**
     * Stops both end-of-match sounds, fetched from the asset manager.
     */
    protected void stopEffects() {
        SoundsPlayer.getInstance().stopSound(AssetsHandler.getInstance().assetManager.get("sfx/match_win.mp3", Sound.class));
        SoundsPlayer.getInstance().stopSound(AssetsHandler.getInstance().assetManager.get("sfx/match_lose.mp3", Sound.class));
    }

    @Override
    public boolean keyDown(int keycode) {
        // BACK is always consumed. An ingame modal blocks it; Facebook views close first; while a
        // deal is pending nothing else happens; otherwise the first open one of chat, user info,
        // map info, opponent info and generic modal closes, and with none open the exit dialog
        // appears.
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
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    @Override
    public void resize(int width, int height) {}

    @Override
    public void show() {
        ScreenManager.getHandler().loadInterstitial();
        // The HUD stage comes first so its modals get input before the main stage; this screen
        // comes last and handles BACK.
        Gdx.input.setInputProcessor(new InputMultiplexer(mHUDStage, mStage, this));
        SoundsPlayer.getInstance().initGameplayMusic();
        SoundsPlayer.getInstance().playGameplayMusic();
        ScreenManager.getHandler().showAds(mWithAds);
        super.show();
    }

    @Override
    public void hide() {
        // Leaving the screen hides ads and switches to menu music.
        ScreenManager.getHandler().showAds(false);
        SoundsPlayer.getInstance().pauseGameplayMusic();
        SoundsPlayer.getInstance().playMenuMusic();
    }

    @Override
    public void pause() {
        LogUtil.i("pause gamplay");
        // Desktop and HTML5 pauses are ignored.
        if(!Tools.isDesktop() && !Tools.isHtml5()) {
            pauseGame();
        }
    }

    private void pauseGame() {
        ScreenManager.getHandler().showAds(false);
        switch (mMatch.mode) {
            case MULTIPLAYER:
                // REDIS pauses are counted for checkDisconnectedMessage.
                if(Tools.isRedis(mMatch.mode)) {
                    mTimesPaused++;
                }
                // A pending deal sends nothing.
                if(mWaitingCards) {
                    LogUtil.i("Dealing process is on. Dont send disconnected message.");
                    return;
                }
                LogUtil.i("mMatch.isMatchOver(): " + mMatch.isMatchOver());
                LogUtil.i("mIngameModal.isShowing(): " + mIngameModal.isShowing());
                // With the match over the opponent is told the rematch is off, except from iOS.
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
                // Mid-match the opponent is told DISCONNECTED at once, except from iOS.
                if(!mDisconnectedOppModal.isShowing()) {
                    if(!Tools.isIOS()) {
                        WebData json = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.DISCONNECTED.toString());
                        sendMessage(json);
                    }
                }
                break;
            case SINGLEPLAYER:
                // Single player: nothing happens when the round or match is over and no cut is
                // running.
                if((mMatch.isMatchOver() || mIngameModal.isEndOfMatch() || mMatch.userAbandoned || mMatch.ended)
                        && !mCutProcessing) {
                    LogUtil.i("MATCH is over. Don't do anything on Pause");
                } else {
                    if (!mCutProcessing) {
                        // A pause in mid-round saves the game.
                        doSaveGame();
                    } else {
                        // Paused during a cut: the loss is booked now and resumeGame undoes it. At
                        // level 5, 2 lost levels leave level 3; 6 lost levels give diff -1, so
                        // mLostLevels becomes 4 and the level 1; at level 1 nothing is lost.
                        mLostLevels = MapUtils.getLostLevels(mMatch.currentLevel);
                        if(mMatch.user.profile.singleLevel == 1) {
                            mLostLevels = 0;
                        }
                        int diff = mMatch.user.profile.singleLevel - mLostLevels;
                        if(diff <= 0) {
                            mLostLevels = mMatch.user.profile.singleLevel - 1;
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
        // Returning from an interstitial pops the screen, finishing what closeScreen started.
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
        // A deal that never completed keeps the screen idle.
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
                    // Multiplayer announces CONNECTED; REDIS then checks the pause count.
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
                    // Undoes the booking made in pauseGame.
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
        // Fourth pause: a warning appears 3 seconds later on the render thread. Fifth pause: the
        // user abandons, the opponent is told ABANDONED and the match ends with
        // reachedDisconnectedMax set.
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
