package com.lordalin.ginrummy.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.ginrummy.enums.ConnectionType;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.enums.Mode;
import com.lordalin.ginrummy.enums.Order;
import com.lordalin.ginrummy.enums.PowerUp;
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
import com.lordalin.ginrummy.ui.RectActor;
import com.lordalin.ginrummy.ui.SingleTouchStage;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Cache;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.JSONUtils;
import com.lordalin.ginrummy.utils.ListenersUtil;
import com.lordalin.ginrummy.utils.LocalCache;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.SoundsPlayer;
import com.lordalin.ginrummy.utils.Tools;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Match screen: builds the table, both players' panels, the HUD, chat and modals, then deals. Most
 * buttons refuse input while a cut is being processed.
 */
public class GameplayScreen extends BaseScreen implements InputProcessor {

	/**
	 * Shared by every instance. Taken from the first deck card's region each time a screen is
	 * built, so all cards are taken to be that size.
	 */
	private static float CARDS_HEIGHT;
	private static float CARDS_WIDTH;

	/**
	 * Static and overwritten by every new screen. Empty string when the mode is not multiplayer.
	 */
	public static String opponentsEmail;
	public static boolean isPlayingMulti;
	
	private Preferences mPrefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
	
	private SingleTouchStage mHUDStage;
	
	private Color YELLOW_COLOR;
	private Color RED_COLOR;
	private Color GREEN_COLOR;
	
	private TextureRegionDrawable mChatAlertRegion;
	private TextureRegionDrawable mChatRegion;
	
	private Label.LabelStyle mLblStyle;
	
	private Group GROUP_TABLE;
	private Image mUserFrameImage;
	private UserInfoModal mUserInfoModal;
	private UserInfoMapModal mUserMapInfoModal;
	private Image mOpponentFrameImage;
	private UserInfoModal mOpponentInfoModal;
	/**
	 * Outgoing messages. Seeded with any messages left in LocalCache.cacheQueue by another screen.
	 * Friend requests are appended here rather than sent directly.
	 */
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
	private float mDiscardCardPosX;
	private float mDiscardCardPosY;
	private GenericModal mGenericModal;
	private IngameModal mIngameModal;
	private WaitingModal mDisconnectedOppModal;
	private LoadingModal mLoadingModal;
	private Order mOrder;
	private TextureAtlas.AtlasRegion mDorsoRegion;
	private int mAutomaticMoves;
	private Group mExtraBoxGroup;
	private int mUnreadAlerts;
	private RectActor mAdActor;
	
	/**
	 * While true, the info, reorder, Big Gin, deck, exit, present and opponent-info buttons show a
	 * notice or do nothing.
	 */
	private boolean mCutProcessing;
	
	private boolean mFriendRequestSent;
	
	/**
	 * Flipped on every reorder click, alongside mOrder moving to the next Order.
	 */
	private boolean mOrderdByStraights;
	
	private boolean mAreFriends;
	
	public Queue<String> mLocalCardsCache;
	
	private boolean mWithAds;
	private GameState mGameState;
	
	/**
	 * Statics, modals, the deck and mOrder are all set up before deal() runs at the end. Keep
	 * deal() last. The opponent must be non-null in every mode, since its profile is read
	 * unconditionally.
	 */
	public GameplayScreen(User user, User opponent, Mode mode, boolean iAmHost, 
			MapLevel mapLevel) {
		
		// LOAD ADS
		ScreenManager.getInstance().loadAds();
		
		// Set first so code run later in construction sees the mode of this match, not the
		// previous one.
		if (Tools.isMultiplayer(mode)) {
			isPlayingMulti = true;
			opponentsEmail = opponent.profile.emailId;
		} else {
			isPlayingMulti = false;
			opponentsEmail = "";
		}
		
		// Second stage for the in-game and disconnected-opponent modals, kept apart from mStage.
		mHUDStage = new SingleTouchStage(Tools.getViewport());
		
		// Components are 0..1 fractions of 255, e.g. 0.835294118 = 213/255 and 0.141176471 =
		// 36/255.
		YELLOW_COLOR = new Color(1f, 0.835294118f, 0, 1f);
		RED_COLOR = new Color(1, 0.141176471f, 0, 1);
		GREEN_COLOR = new Color(43f / 255f, 212f / 255f, 0, 1f);
		
		mChatAlertRegion = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("bt_chat_incoming"));
		mChatRegion = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("bt_chat"));
		
		BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("burbank");
		mLblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
		
		mWithAds = Tools.showAds();
		LogUtil.i("PLAYING WITH ADS: " + mWithAds);
		
		// Added before anything else so it draws behind every other actor.
		Tools.addGameplayBackground(mStage);
		
		// ----------------------------- TABLE ------------------------------
		
		GROUP_TABLE = new Group();
		Image table = new Image(AssetsHandler.getInstance().findRegion("table"));
		GROUP_TABLE.addActor(table);
		
		mStage.addActor(GROUP_TABLE);
		
		GROUP_TABLE.setHeight(table.getHeight());
		GROUP_TABLE.setWidth(table.getWidth());
		// Centred on the stage, then raised by 75 scaled pixels.
		GROUP_TABLE.setPosition(
				mStage.getWidth() / 2.0f - table.getWidth() / 2.0f,
				mStage.getHeight() / 2.0f - table.getHeight() / 2.0f
				+ Tools.getScreenPixels(75f));
		
		// ----------------------------- USER CONTROLS ----------------------
		Image baseUserOne = new Image(AssetsHandler.getInstance().findRegion("base_user-1"));
		Image baseUserTwo = new Image(AssetsHandler.getInstance().findRegion("base_user-2"));
		
		mStage.addActor(baseUserOne); mStage.addActor(baseUserTwo);
		
		// The two halves meet at the horizontal centre of the stage.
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
				// Multiplayer shows the live profile. Singleplayer shows the map modal. Any other
				// mode returns before the toFront call.
				if (!mCutProcessing) {
					if (Tools.isMultiplayer(mMatch.mode)) {
						mUserInfoModal.show(Profile.getProfile(), Tools.getString("ok").toUpperCase());
					} else if (Tools.isSingleplayer(mMatch.mode)) {
						mUserMapInfoModal.show(user.profile, Tools.getString("ok").toUpperCase(), null, -1, -1);
					} else {
						return;
					}
					mUserInfoModal.toFront();
				}
			}
		});
		// X is half the table's left edge, centring the panel in the left margin.
		baseUserInfo.setPosition(
				GROUP_TABLE.getX() / 2.0f - baseUserInfo.getWidth() / 2.0f, 
				GROUP_TABLE.getY() + Tools.getScreenPixels(20f));
		avatarUser.setPosition(
				baseUserInfo.getX() + baseUserInfo.getWidth() / 2.0f - avatarUser.getWidth() / 2.0f,
				baseUserInfo.getY() + baseUserInfo.getHeight() - avatarUser.getHeight() - Tools.getScreenPixels(17f));
		
		mUserFrameImage = new Image(AssetsHandler.getInstance().findRegion("avatar_border_green"));
		mUserFrameImage.setPosition(baseUserInfo.getX() + baseUserInfo.getWidth() / 2.0f - mUserFrameImage.getWidth() / 2.0f
				- Tools.getScreenPixels(5f),
				baseUserInfo.getY() + baseUserInfo.getHeight() - mUserFrameImage.getHeight() - Tools.getScreenPixels(26.5f));
		
		mUserFrameImage.setTouchable(Touchable.disabled);
		avatarUser.setTouchable(Touchable.disabled);
		
		mStage.addActor(avatarUser);
		
		// Called between adding the avatar and the base image, so the bars draw above the avatar
		// and below the base and frame.
		createUserTimeBars();
		
		mStage.addActor(baseUserInfo);
		mStage.addActor(mUserFrameImage);
		
		mUserInfoModal = new UserInfoModal(mStage);
		mUserMapInfoModal = new UserInfoMapModal(mStage);
		
		// Frame starts fully transparent.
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
		
		mOrderdByStraights = true;
		
		buttonReorder.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (mCutProcessing) {
					mNotificationsBar.show(Tools.getString("process_cut_on_going"), false, false);
				} else {
					Tools.playGenericClick();
					// Inverts the flag.
					mOrderdByStraights = !mOrderdByStraights ? true : false;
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
		
		baseOpponentOne.setPosition(mStage.getWidth() / 2.0f - baseOpponentOne.getWidth(), 
				mStage.getHeight() - baseOpponentOne.getHeight());
		baseOpponentTwo.setPosition(baseOpponentOne.getRight(), mStage.getHeight() - baseOpponentTwo.getHeight());
		
		LogUtil.i("Avatar opponent: " + opponent.profile.avatar);
		
		Image avatarOpponent = new Image(Tools.getAvatarRegion(opponent.profile));
		avatarOpponent.setSize(Tools.getScreenPixels(145f), Tools.getScreenPixels(145f));
		
		ImageButton baseInfoOpp = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("base_opp_info")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("base_opp_info_over")));
		// Centred in the margin between the table's right edge and the stage's right edge.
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
		
		createOpponentTimeBars();
		
		mStage.addActor(baseInfoOpp);
		mStage.addActor(mOpponentFrameImage);
		mOpponentFrameImage.setColor(new Color(1, 1, 1, 0));
		
		// Opponent name and points boxes are drawn at 78%. getWidth/getHeight ignore setScale, so
		// every size used for placement is multiplied by scale.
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
		// A saved game is only restored in singleplayer; in multiplayer mGameState stays null. No
		// saved key gives null.
		String json = mPrefs.getString("prefs_saved_game", null);
		if (json != null && Tools.isSingleplayer(mode)) {
			mGameState = GameState.parse(json);
		}
		
		LogUtil.i("------- GAME STATE: " + json);
		
		mLocalCardsCache = new LinkedList<String>();
		mSendMessagesQueue = new LinkedList<WebData>();
		
		// Moved, then cleared, so the same messages are not queued twice.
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
		// Defaults for a new match. A restored game overrides the user flags just below.
		mMatch.withColado = true;
		mMatch.withEights = true;
		mMatch.withJoker = false;
		Cache.WITH_EIGHTS = true;
		Cache.WITH_JOKER = false;
		mMatch.user.onlyStraightsFigures = true;
		mMatch.user.onlyStraights = true;
		mMatch.user.onlySetsFigures = true;
		mMatch.user.onlySets = true;
		mMatch.user.onlyFourCards = true;
		mMatch.user.onlyDeckCards = true;
		mMatch.user.onlyDiscardedCards = true;
		mMatch.user.royalStraightSpades = false;
		mMatch.user.fullStraight = false;
		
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

		// The deck must be loaded before card 0 is read here and before deal().
		Deck.getInstance().loadDeck();
		CARDS_WIDTH = Deck.getInstance().cards.get(0).region.getRegionWidth();
		CARDS_HEIGHT = Deck.getInstance().cards.get(0).region.getRegionHeight();
		
		// A multiplayer guest uses the host's target, so both sides agree on 100 or 200. A
		// restored game's target overrides either.
		if (Mode.MULTIPLAYER.equals(mode) && !iAmHost) {
			mMatch.totalPoints = mMatch.opponent.profile.toHundred ? 100 : 200;
		} else {
			mMatch.totalPoints = mMatch.user.profile.toHundred ? 100 : 200;
		}
		
		if (mGameState != null) {
			mMatch.totalPoints = mGameState.totalPoints;
		}
		
		createListeners();
		
		// Shown as "points / target", e.g. "0 / 100".
		mUserPointsLabel = new Label(user.currentPoints + " / " + mMatch.totalPoints, mLblStyle);
		mUserPointsLabel.setTouchable(Touchable.disabled);
		mUserPointsLabel.setWrap(true);
		mUserPointsLabel.setFontScale(0.75f);
		mUserPointsLabel.setAlignment(Align.center);
		mUserPointsLabel.setBounds(basePoints.getX(), basePoints.getY(), basePoints.getWidth(), basePoints.getHeight());

		mStage.addActor(mUserPointsLabel);
		
		Label userNameLabel = new Label(user.profile.getFirstName(), mLblStyle);
		// Same 0.75 scale as the points label.
		userNameLabel.setFontScale(mUserPointsLabel.getScaleX());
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
		// Table-local coordinates: 120 scaled pixels in from the table's right edge, vertically
		// centred.
		mCutImage.setPosition(GROUP_TABLE.getWidth() - mCutImage.getWidth() - Tools.getScreenPixels(120f),
				GROUP_TABLE.getHeight() / 2.0f - mCutImage.getHeight() / 2.0f);
		
		// mCutRect is in stage coordinates (table origin + local position), shrunk by m = minus.
		// Left +m, bottom +2m, width -4m, height -2m. That leaves a right inset of 3m and a top
		// inset of 0.
		float minus = Tools.getScreenPixels(20f);
		mCutRect = new Rectangle(
				GROUP_TABLE.getX() + mCutImage.getX() + minus, 
				GROUP_TABLE.getY() + mCutImage.getY() + 2 * minus, 
				mCutImage.getWidth() - 4 * minus, 
				mCutImage.getHeight() - 2 * minus);
		
		// Both rects share a left inset of d = minusTable and a bottom inset of 2d, and lose 2d of
		// height, so their top edge matches the table's. mTableRect covers only the left half: its
		// right edge sits at width/2 - d. mHoleTableRect reaches width - d.
		float minusTable = Tools.getScreenPixels(100f);
		mTableRect = new Rectangle(
				GROUP_TABLE.getX() + minusTable, 
				GROUP_TABLE.getY() + 2 * minusTable, 
				GROUP_TABLE.getWidth() / 2.0f - 2 * minusTable, 
				GROUP_TABLE.getHeight() - 2 * minusTable);
		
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
		// Hidden until something makes Big Gin available.
		mButtonBigGin.setVisible(false);
		
		mButtonBigGin.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (mCutProcessing) {
					mNotificationsBar.show(Tools.getString("process_cut_on_going"), false, false);
				} else {
					Tools.playGenericClick();
					// ended and userWinner are set before doCutAction runs.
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
				// Ignored outside the user's turn. A manual pick resets the automatic-move count
				// to 0.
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
		Image tableMessage = new Image(AssetsHandler.getInstance().findRegion("table_message"));
		groupMessage.setPosition(0, GROUP_TABLE.getHeight() / 2.0f - tableMessage.getHeight() / 2.0f);
		
		BitmapFont bmpFontShadow = AssetsHandler.getInstance().findBitmapFont("burbank_shadow");
		Label.LabelStyle lblStyleShadow = new Label.LabelStyle(bmpFontShadow, Color.WHITE);
		
		Label tableText = new Label(Tools.getString("no_games_to_show"), lblStyleShadow);
		tableText.setName("table_message_text");
		tableText.setAlignment(Align.center);
		tableText.setWrap(true);
		tableText.setBounds(0, Tools.getScreenPixels(10f), tableMessage.getWidth(), tableMessage.getHeight());
		
		// Named so it can be looked up from the table later. Starts invisible with alpha 0.
		groupMessage.setName("group_message");
		groupMessage.addActor(tableMessage);
		groupMessage.addActor(tableText);
		groupMessage.setColor(1, 1, 1, 0);
		
		GROUP_TABLE.addActor(groupMessage);
		// Added after the message so the deck draws over it.
		GROUP_TABLE.addActor(mDeck);
		
		// ------------------------ HUD ----------------------------
		GROUP_HUD = new Group();
		
		Group groupBaseButtons = new Group();
		ImageButton exitButton = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("bt_abandon")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("bt_abandon_over")));
		
		// Column at the stage's right edge, bottom aligned with the table. Chat is stacked above
		// exit, and sound above chat.
		groupBaseButtons.setPosition(mStage.getWidth() - exitButton.getWidth(), GROUP_TABLE.getY());
		exitButton.setPosition(0, 0);
		exitButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (mCutProcessing) {
					mNotificationsBar.show(Tools.getString("process_cut_on_going"), false, false);
				} else {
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
				if (!mIngameModal.isShowing()) {
					Tools.playGenericClick();
					// Opening the chat clears the unread count before the icon is refreshed.
					mUnreadAlerts = 0;
					updateChatIcon();
					mChat.show();
				}
			}
		});
		
		SoundsPlayer.SoundsState soundsState = SoundsPlayer.getInstance().getState();
		// Region name comes from the lower-cased sound state; the pressed image adds "_over".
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
					presentGroup.clearActions();
					// Stops the pulse and snaps back to the resting 1.5 scale if caught mid-pulse.
					if (presentGroup.getScaleX() > 1.5f) {
						presentGroup.setScale(1.5f);
					}
					
					// The info dialog only appears when the level has a power-up.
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
		
	    // Origin at the button centre so pulses grow around it. The X above halves the width times
	    // 1.5 to match the resting scale.
	    presentGroup.setOrigin(presentButton.getWidth() / 2.0f, presentButton.getHeight() / 2.0f);
	    presentGroup.setVisible(false);
	    
	    // Brings the table above everything added so far. Cards, HUD, chat and later actors still
	    // draw over it.
	    GROUP_TABLE.toFront();
	    
	    // The present only shows when the map icon's name contains "PRESENT". A restored game
	    // keeps its power-up by enum name; otherwise one is drawn at random.
	    if (mapLevel != null && mapLevel.mapIconRandom.toString().contains("PRESENT")) {
	    	if (mGameState != null) {
	    		mMatch.currentLevel.powerUp = PowerUp.valueOf(mGameState.powerUp);
	    	} else {
	    		mMatch.currentLevel.powerUp = PowerUp.getRandom();
	    	}
		    
		    LogUtil.i("Power up is: " + mMatch.currentLevel.powerUp);
		    
		    presentGroup.setVisible(true);
		    // Each cycle is 0.3 s up to 2.0, 0.3 s back to 1.5, then a 0.5 s pause: 1.1 s times 7
		    // = 7.7 s in total.
		    Action scaleUp = Actions.scaleTo(2.0f, 2.0f, 0.3f, Interpolation.bounceOut);
		    Action scaleDown = Actions.scaleTo(1.5f, 1.5f, 0.3f, Interpolation.bounceOut);
			Action seq = Actions.sequence(scaleUp, scaleDown, Actions.delay(0.5f));
		    presentGroup.addAction(Actions.repeat(7, seq));
		    
		    if (mMatch.isPowerUp(PowerUp.PENALIZED_POINTS)) {
		    	// Starts the user at 25% of the target using integer maths: 100 gives 25, 200
		    	// gives 50. A restored game replaces this just below.
		    	mMatch.user.totalPoints = mMatch.totalPoints * 25 / 100;
		    	mUserPointsLabel.setText(mMatch.user.totalPoints + " / " + mMatch.totalPoints);
		    }
	    }
		
		// Saved totals win over any power-up starting value.
		if (mGameState != null) {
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

		// Draw order from back to front: opponent cards, HUD, user cards, chat.
		mStage.addActor(GROUP_OPPONENT_CARDS);
		mStage.addActor(GROUP_HUD);
		mStage.addActor(GROUP_CARDS);
		mStage.addActor(GROUP_CHAT);
		
		// --------------------------------------------------------------------------
		
		mDiscardCardPosX = mDeck.getX() + mDeck.getWidth() + Tools.getScreenPixels(70f);
		mDiscardCardPosY = GROUP_TABLE.getHeight() / 2.0f - CARDS_HEIGHT * 0.67f / 2.0f 
				- Tools.getScreenPixels(10f);
		
		// ------------------ MODALS ---------------------
		mGenericModal = new GenericModal(mStage);
		// These two live on the HUD stage.
		mIngameModal = new IngameModal(mHUDStage);
		mDisconnectedOppModal = new WaitingModal(mHUDStage);
		mDisconnectedOppModal.discOppCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				LogUtil.i("DISCONNECTED TIME IS OVER");
				disconnectedTimeIsOver();
			}
		};
		mDisconnectedOppModal.setCompleteProgressOppBarCallback();
		mLoadingModal = new LoadingModal(mStage);

		// Raised after the modals are added so notifications stay above them.
		mNotificationsBar.toFront();
		// mOrder and the card-back region must be set before deal().
		mOrder = Order.RANKSUIT;
		mDorsoRegion = AssetsHandler.getInstance().findRegion("dorso");
		deal();
		
		Tools.loadFixedSizeFacebookImage(user.profile, avatarUser, LocalCache.imagesCache);
		Tools.loadFixedSizeFacebookImage(opponent.profile, avatarOpponent, LocalCache.imagesCache);
		
		
		// Only a human opponent's panel is clickable. The friend button is offered unless already
		// friends, a request was already sent this match, or the opponent is a guest.
		if (opponent.isHuman()) {
			baseInfoOpp.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					if (!mCutProcessing) {
						if (mAreFriends || mFriendRequestSent || mMatch.opponent.profile.isGuest()) {
							mOpponentInfoModal.show(mMatch.opponent.profile, Tools.getString("ok").toUpperCase());
						} else {
							mOpponentInfoModal.negativeCallback = new Callback<Object>() {
								@Override
								public void onCallback(Object pCallbackValue) {
									mOpponentInfoModal.close();
									// Setting the flag stops the friend button being offered
									// again.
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
		// repeat(-1) spins the clock forever. The origin set next makes it turn about its centre.
		clock.addAction(Actions.repeat(-1, Actions.rotateBy(-360, 2, Interpolation.exp10In)));
		clock.setOrigin(clock.getWidth() / 2.0f, clock.getHeight() / 2.0f);
		
		// Raises the user's avatar 5 scaled pixels after the frame and base were placed from its
		// old spot.
		avatarUser.setY(avatarUser.getY() + Tools.getScreenPixels(5f));
		
		mExtraBoxGroup.addActor(container);
		mExtraBoxGroup.addActor(clock);
		mExtraBoxGroup.addActor(labelExtra);
		mExtraBoxGroup.setVisible(false);
		// Scales around the group's default origin at its bottom-left corner.
		mExtraBoxGroup.setScale(0.8f);
		mStage.addActor(mExtraBoxGroup);
		
		mWithAds = true;
		if (mWithAds) {
			float extra = 80f;
			// Black bar across the top of the stage, 110 + 80 = 190 scaled pixels high.
			mAdActor = new RectActor(mStage.getWidth(), Tools.getScreenPixels(110f + extra));
			mAdActor.setColor(new Color(0, 0, 0, 1));
			mAdActor.setPosition(0, mStage.getHeight() - mAdActor.getHeight());
			mStage.addActor(mAdActor);
		}
		
		// The friendship check only applies in multiplayer.
		if (Tools.isMultiplayer(mMatch.mode)) {
			checkIfUsersAreFriends();
		}
	}

}
