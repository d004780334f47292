/*
 * Builds a full-screen scene2d dialog that reports a gin rummy round or match result. It draws a
 * dimmed overlay and a tinted panel holding a title, a score table with both players' avatars and
 * points, a text body for matches that ended early, and up to two buttons. The constructor creates
 * every actor once and adds the hidden group to the stage. show() then recolours, refills and lays
 * out those actors for one Match and Type and reveals the group, and close() hides it again.
 * Button clicks, and in multiplayer a countdown after a round, go to the public callbacks, falling
 * back to close() when a callback is null; the timer, the rank badges and the showing flag are
 * state shared by show(), the click handlers and close().
 */
package com.lordalin.ginrummy.screens.modals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.ginrummy.enums.Mode;
import com.lordalin.ginrummy.model.Match;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.ui.OverlayerActor;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.LocalCache;
import com.lordalin.ginrummy.utils.RankingUtils;
import com.lordalin.ginrummy.utils.SoundsPlayer;
import com.lordalin.ginrummy.utils.Tools;

/**
 * One instance is reused for every result on its stage, so each show() has to reset the
 * visibility, text, colour and position that an earlier show() changed.
 */
public class IngameModal {

	/**
	 * Seconds the multiplayer end-of-round dialog waits before pressing OK by itself; startTimer
	 * counts down from it once per second.
	 */
	private static final int END_OF_ROUND_MODAL_TIME = 5;

	/**
	 * Assigned by the caller; a null callback makes its button simply close the dialog, otherwise
	 * the callback alone decides what happens, including whether to close.
	 */
	public Callback<Object> positiveCallback, negativeCallback;

	/**
	 * True from show() until close(); doButtonPositiveClicked ignores clicks and timer ticks while
	 * it is false.
	 */
	private boolean mIsShowing;

	private Stage mStage;

	/**
	 * Kind of dialog last passed to show(); read by isEndOfMatch and by the button layout in
	 * show().
	 */
	public Type mType;
	
	private Image mBkgImage;
	private Image mBkgImageCorner;
	/**
	 * Panel group centred on the stage; every widget position below is relative to its lower-left
	 * corner.
	 */
	private Group mModal;
	private Image mBkgButtonPosImage;
	private Image mBkgButtonNegImage;
	private Image userTable;
	private Image mAvatarUser, mBaseAvatarUser;
	private Image mAvatarOpponent, mBaseAvatarOpponent;
	private Label mLabelTitle, mLabelStrokeTitle;
	private Label mLabelHeaderDeadwood, mLabelHeaderGin, mLabelHeaderRound, mLabelHeaderTotal;
	private Label mLabelNameUser, mLabelDeadwoodUser, mLabelGinUser, mLabelRoundUser, mLabelTotalUser;
	private Label mLabelNameOpponent, mLabelDeadwoodOpponent, mLabelGinOpponent, mLabelRoundOpponent, mLabelTotalOpponent;
	private TextButton mPositiveButton, mNegativeButton;
	private Label mLabelBody;
	/**
	 * Rank badges built by addRankUser and addRankOpponent, kept so the next show() can remove
	 * them before new ones are drawn.
	 */
	private Group mBubbleGroup, mBubbleGroupOpp;
	/**
	 * Stretchable badge backgrounds made once and shared by every badge drawn later.
	 */
	private NinePatch mNinePatchOrange;
	private NinePatch mNinePatchPurple;
	/**
	 * Top-level stage group holding the dimming overlay and the panel; toggling its visibility
	 * shows or hides the whole dialog.
	 */
	private Group mModalGroup;
	/**
	 * Countdown for the multiplayer end-of-round dialog; null until startTimer first runs, stopped
	 * by show(), by a positive click and by close().
	 */
	private Timer mTimer;
	/**
	 * Ticks left before the countdown presses OK; reset to END_OF_ROUND_MODAL_TIME by startTimer.
	 */
	private int mRemainingTime;

	/**
	 * Builds every actor once against the given stage, whose size must already be final because
	 * the panel and overlay are placed from it; nothing shows until show().
	 */
	public IngameModal(Stage pStage) {
		mStage = pStage;
		AtlasRegion bkgImageReg = AssetsHandler.getInstance().findRegion("ingame_generic_body");
		AtlasRegion bkgImageCornerReg = AssetsHandler.getInstance().findRegion("ingame_generic_body_corner");
		mBkgImage = new Image(bkgImageReg);
		// Images are placed at their atlas regions' offsets, so art trimmed when packed lands
		// where it sat in the full-size layout.
		mBkgImage.setPosition(bkgImageReg.offsetX, bkgImageReg.offsetY);
		
		mBkgImageCorner = new Image(bkgImageCornerReg);
		mBkgImageCorner.setPosition(bkgImageCornerReg.offsetX, bkgImageCornerReg.offsetY);
		// Centres the panel: a 1920 by 1080 stage and a 1200 by 800 background put the panel at
		// (360, 140).
		float modalX = mStage.getWidth() / 2 - mBkgImage.getWidth() / 2;
		float modalY = mStage.getHeight() / 2 - mBkgImage.getHeight() / 2;
		mModal = new Group();
		mModal.setPosition(modalX, modalY);
		// The group takes the background's size, so later uses of mModal.getWidth() / 2 refer to
		// the panel's middle.
		mModal.setWidth(mBkgImage.getWidth());
		mModal.setHeight(mBkgImage.getHeight());
		
		mBkgButtonPosImage = new Image(AssetsHandler.getInstance().findRegion("ingame_button_base"));
		mBkgButtonNegImage = new Image(AssetsHandler.getInstance().findRegion("ingame_button_base"));
		mModal.addActor(mBkgButtonNegImage);
		
		AtlasRegion dataTableReg = AssetsHandler.getInstance().findRegion("user_data_table");
		userTable = new Image(dataTableReg);
		userTable.setPosition(dataTableReg.offsetX, dataTableReg.offsetY);
		
		mAvatarUser = new Image();
		mAvatarUser.setSize(Tools.getScreenPixels(200), Tools.getScreenPixels(200));
		// The user avatar hangs from the left side of the score table around its vertical middle;
		// the opponent avatar is stacked beneath it with a small overlap.
		mAvatarUser.setPosition(userTable.getX() + Tools.getScreenPixels(5), userTable.getY() + userTable.getHeight() / 2 - Tools.getScreenPixels(91));
		mBaseAvatarUser = new Image(AssetsHandler.getInstance().findRegion("avatar_base_name_user"));
		
		mAvatarOpponent = new Image();
		mAvatarOpponent.setSize(Tools.getScreenPixels(200), Tools.getScreenPixels(200));
		mAvatarOpponent.setPosition(mAvatarUser.getX() + Tools.getScreenPixels(2), mAvatarUser.getY() - mAvatarOpponent.getHeight() + Tools.getScreenPixels(27));
		mBaseAvatarOpponent = new Image(AssetsHandler.getInstance().findRegion("avatar_base_name_opponent"));
		
		// Name plates: the user's is pinned to the top of its avatar, the opponent's near the
		// bottom of its own.
		mBaseAvatarUser.setPosition(mAvatarUser.getX() + Tools.getScreenPixels(3), mAvatarUser.getY() + mAvatarUser.getHeight() - mBaseAvatarUser.getHeight());
		mBaseAvatarOpponent.setPosition(mAvatarOpponent.getX() + Tools.getScreenPixels(9), mAvatarOpponent.getY() + Tools.getScreenPixels(15));
		
		// Add order is draw order: background first, avatars and plates over it, then the corner
		// piece and button bases on top.
		mModal.addActor(mBkgImage);
		mModal.addActor(mAvatarUser);
		mModal.addActor(mAvatarOpponent);
		mModal.addActor(mBaseAvatarUser);
		mModal.addActor(mBaseAvatarOpponent);
		mModal.addActor(mBkgImageCorner);
		mModal.addActor(mBkgButtonPosImage);
		mModal.addActor(mBkgButtonNegImage);

		Label.LabelStyle lblStyleTitle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_huge"), Color.WHITE);
		mLabelTitle = new Label("Title", lblStyleTitle);
		mLabelTitle.setAlignment(Align.top, Align.center);
		// The title covers the whole panel, shifted down, and is aligned to the top, so its text
		// always starts at the panel's head however long it wraps.
		mLabelTitle.setBounds(0, -Tools.getScreenPixels(30), mModal.getWidth(), mModal.getHeight());
		mLabelTitle.setWrap(true);
		// Labels are untouchable so hit tests skip them and never take touches meant for the
		// buttons.
		mLabelTitle.setTouchable(Touchable.disabled);
		Label.LabelStyle lblStyleTitleStroke = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_huge"), Color.WHITE);
		mLabelStrokeTitle = new Label("Title", lblStyleTitleStroke);
		mLabelStrokeTitle.setAlignment(Align.top, Align.center);
		// A second copy of the title, offset 5 pixels right and down, is added first so it draws
		// behind the real title; show() tints it and copies the title text into it.
		mLabelStrokeTitle.setBounds(mLabelTitle.getX() + Tools.getScreenPixels(5), mLabelTitle.getY() - Tools.getScreenPixels(5), mLabelTitle.getWidth(), mLabelTitle.getHeight());
		mLabelStrokeTitle.setWrap(true);
		mLabelStrokeTitle.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelStrokeTitle);
		mModal.addActor(mLabelTitle);
		
		mModal.addActor(userTable);
		
		float headerScale = 1f;
		Label.LabelStyle lblStyleTableHeader = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_bold"), Color.WHITE);
		Label.LabelStyle lblStyleTableBody = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_chat"), Color.WHITE);
		Label.LabelStyle lblStyleTableName = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank"), Color.WHITE);
		// Header texts come from Tools.getString and are upper-cased; all four headers share one
		// style and scale.
		mLabelHeaderDeadwood = new Label(Tools.getString("dead_wood_table").toUpperCase(), lblStyleTableHeader);
		mLabelHeaderDeadwood.setAlignment(Align.center);
		mLabelHeaderDeadwood.setFontScale(headerScale);
		// Header cells are chained left to right, each starting at the previous cell's right edge
		// minus a small overlap of 3, 7 or 33 pixels.
		mLabelHeaderDeadwood.setBounds(userTable.getX() + Tools.getScreenPixels(210), mAvatarUser.getY() + mAvatarUser.getHeight() + Tools.getScreenPixels(0), Tools.getScreenPixels(191), Tools.getScreenPixels(140));
		mLabelHeaderDeadwood.setWrap(true);
		mLabelHeaderDeadwood.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelHeaderDeadwood);
		mLabelHeaderGin = new Label(Tools.getString("undercut_table").toUpperCase(), lblStyleTableHeader);
		mLabelHeaderGin.setAlignment(Align.center);
		mLabelHeaderGin.setFontScale(headerScale);
		mLabelHeaderGin.setBounds(mLabelHeaderDeadwood.getX() + mLabelHeaderDeadwood.getWidth() - Tools.getScreenPixels(3), mLabelHeaderDeadwood.getY(), Tools.getScreenPixels(210), mLabelHeaderDeadwood.getHeight());
		mLabelHeaderGin.setWrap(true);
		mLabelHeaderGin.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelHeaderGin);
		mLabelHeaderRound = new Label(Tools.getString("round").toUpperCase(), lblStyleTableHeader);
		mLabelHeaderRound.setFontScale(headerScale);
		mLabelHeaderRound.setAlignment(Align.center);
		mLabelHeaderRound.setBounds(mLabelHeaderGin.getX() + mLabelHeaderGin.getWidth() - Tools.getScreenPixels(7), mLabelHeaderGin.getY(), Tools.getScreenPixels(210), mLabelHeaderDeadwood.getHeight());
		mLabelHeaderRound.setWrap(true);
		mLabelHeaderRound.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelHeaderRound);
		mLabelHeaderTotal = new Label(Tools.getString("total").toUpperCase(), lblStyleTableHeader);
		mLabelHeaderTotal.setFontScale(headerScale);
		mLabelHeaderTotal.setAlignment(Align.center);
		mLabelHeaderTotal.setBounds(mLabelHeaderRound.getX() + mLabelHeaderRound.getWidth() - Tools.getScreenPixels(33), mLabelHeaderRound.getY(), Tools.getScreenPixels(235), mLabelHeaderDeadwood.getHeight());
		mLabelHeaderTotal.setWrap(true);
		mLabelHeaderTotal.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelHeaderTotal);
		
		// Names and scores here are only initial contents; setCompleteData replaces them on every
		// finished result.
		mLabelNameUser = new Label("ALEX MORGAN", lblStyleTableName);
		mLabelNameUser.setAlignment(Align.center);
		mLabelNameUser.setFontScale(.8f);
		mLabelNameUser.setBounds(mBaseAvatarUser.getX(), mBaseAvatarUser.getY() + Tools.getScreenPixels(2), mBaseAvatarUser.getWidth(), mBaseAvatarUser.getHeight());
		// Names ellipsize instead of wrapping, so a long name stays on one plate line.
		mLabelNameUser.setEllipsis(true);
		mLabelNameUser.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelNameUser);
		
		float scaleBody = .8f;
		mLabelDeadwoodUser = new Label("+32", lblStyleTableBody);
		mLabelDeadwoodUser.setAlignment(Align.center, Align.center);
		mLabelDeadwoodUser.setFontScale(scaleBody);
		// The user's score cells form one row chained like the headers; the opponent row repeats
		// the pattern starting from the opponent's plate.
		mLabelDeadwoodUser.setBounds(mBaseAvatarUser.getX() + Tools.getScreenPixels(205), mAvatarUser.getY() + Tools.getScreenPixels(30), Tools.getScreenPixels(190), Tools.getScreenPixels(160));
		mLabelDeadwoodUser.setWrap(true);
		mLabelDeadwoodUser.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelDeadwoodUser);
		mLabelGinUser = new Label("+25", lblStyleTableBody);
		mLabelGinUser.setAlignment(Align.center, Align.center);
		mLabelGinUser.setFontScale(scaleBody);
		mLabelGinUser.setBounds(mLabelDeadwoodUser.getX() + mBaseAvatarUser.getWidth(), mLabelDeadwoodUser.getY(), Tools.getScreenPixels(190), Tools.getScreenPixels(160));
		mLabelGinUser.setWrap(true);
		mLabelGinUser.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelGinUser);
		mLabelRoundUser = new Label("32", lblStyleTableBody);
		mLabelRoundUser.setFontScale(scaleBody);
		mLabelRoundUser.setAlignment(Align.center, Align.center);
		// An extra 15-pixel gap separates the round column from the gin column before it.
		mLabelRoundUser.setBounds(mLabelGinUser.getX() + mLabelGinUser.getWidth() + Tools.getScreenPixels(15), mLabelGinUser.getY(), Tools.getScreenPixels(190), Tools.getScreenPixels(160));
		mLabelRoundUser.setEllipsis(true);
		mLabelRoundUser.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelRoundUser);
		mLabelTotalUser = new Label("32/100", lblStyleTableBody);
		mLabelTotalUser.setFontScale(scaleBody);
		mLabelTotalUser.setAlignment(Align.center, Align.center);
		mLabelTotalUser.setBounds(mLabelRoundUser.getX() + mLabelRoundUser.getWidth(), mLabelRoundUser.getY(), Tools.getScreenPixels(190), Tools.getScreenPixels(160));
		mLabelTotalUser.setEllipsis(true);
		mLabelTotalUser.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelTotalUser);
		
		mLabelNameOpponent = new Label("SAM", lblStyleTableName);
		mLabelNameOpponent.setAlignment(Align.center);
		mLabelNameOpponent.setFontScale(.8f);
		mLabelNameOpponent.setBounds(mBaseAvatarOpponent.getX(), mBaseAvatarOpponent.getY() + Tools.getScreenPixels(2), mBaseAvatarOpponent.getWidth(), mBaseAvatarOpponent.getHeight());
		mLabelNameOpponent.setEllipsis(true);
		mLabelNameOpponent.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelNameOpponent);
		mLabelDeadwoodOpponent = new Label("+32", lblStyleTableBody);
		mLabelDeadwoodOpponent.setFontScale(scaleBody);
		mLabelDeadwoodOpponent.setAlignment(Align.center, Align.center);
		mLabelDeadwoodOpponent.setBounds(mBaseAvatarOpponent.getX() + Tools.getScreenPixels(205), mBaseAvatarOpponent.getY(), Tools.getScreenPixels(190), Tools.getScreenPixels(160));
		mLabelDeadwoodOpponent.setWrap(true);
		mLabelDeadwoodOpponent.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelDeadwoodOpponent);
		mLabelGinOpponent = new Label("+25", lblStyleTableBody);
		mLabelGinOpponent.setFontScale(scaleBody);
		mLabelGinOpponent.setAlignment(Align.center, Align.center);
		mLabelGinOpponent.setBounds(mLabelDeadwoodOpponent.getX() + mBaseAvatarOpponent.getWidth(), mLabelDeadwoodOpponent.getY(), Tools.getScreenPixels(190), Tools.getScreenPixels(160));
		mLabelGinOpponent.setEllipsis(true);
		mLabelGinOpponent.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelGinOpponent);
		mLabelRoundOpponent = new Label("32", lblStyleTableBody);
		mLabelRoundOpponent.setFontScale(scaleBody);
		mLabelRoundOpponent.setAlignment(Align.center, Align.center);
		mLabelRoundOpponent.setBounds(mLabelGinOpponent.getX() + mLabelGinOpponent.getWidth() + Tools.getScreenPixels(15), mLabelGinOpponent.getY(), Tools.getScreenPixels(190), Tools.getScreenPixels(160));
		mLabelRoundOpponent.setEllipsis(true);
		mLabelRoundOpponent.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelRoundOpponent);
		mLabelTotalOpponent = new Label("32/100", lblStyleTableBody);
		mLabelTotalOpponent.setFontScale(scaleBody);
		mLabelTotalOpponent.setAlignment(Align.center, Align.center);
		mLabelTotalOpponent.setBounds(mLabelRoundOpponent.getX() + mLabelRoundOpponent.getWidth(), mLabelRoundOpponent.getY(), Tools.getScreenPixels(190), Tools.getScreenPixels(160));
		mLabelTotalOpponent.setEllipsis(true);
		mLabelTotalOpponent.setTouchable(Touchable.disabled);
		mModal.addActor(mLabelTotalOpponent);

		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
		style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_positive"));
		style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_positive_over"));
		style.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");
		// The OK button gets no position here; show() places it for each layout.
		mPositiveButton = new TextButton(Tools.getString("ok").toUpperCase(), style);
		mPositiveButton.padBottom(Tools.getScreenPixels(15));
		// Clicks go through doButtonPositiveClicked, the same path the countdown takes, so both
		// respect mIsShowing and stop the timer.
		mPositiveButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				doButtonPositiveClicked();
			}
		});
		mModal.addActor(mPositiveButton);
		TextButton.TextButtonStyle styleNeg = new TextButton.TextButtonStyle();
		styleNeg.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_neutral"));
		styleNeg.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_neutral_over"));
		styleNeg.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");
		mNegativeButton = new TextButton(Tools.getString("cancel").toUpperCase(), styleNeg);
		mNegativeButton.padBottom(Tools.getScreenPixels(15));
		// Unlike OK, this handler neither checks mIsShowing nor stops the timer; with no callback
		// it closes the dialog itself.
		mNegativeButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (negativeCallback == null) {
					close();
				} else {
					negativeCallback.onCallback(null);
				}
			}
		});
		// Starts hidden, centred 50 pixels below the panel; show() moves and reveals it when a
		// layout needs it.
		mNegativeButton.setPosition(mModal.getWidth() / 2 - mNegativeButton.getWidth() / 2, -Tools.getScreenPixels(50));
		mNegativeButton.setVisible(false);
		mModal.addActor(mNegativeButton);

		Label.LabelStyle lblStyle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_bold"), Color.WHITE);
		mLabelBody = new Label("", lblStyle);
		mLabelBody.setFontScale(1.2f);
		mLabelBody.setAlignment(Align.center);
		mLabelBody.setWrap(true);
		mLabelBody.setTouchable(Touchable.disabled);
		// The body text used for unfinished matches spans the panel less 100 pixels on each side,
		// shifted down 50 to clear the title.
		mLabelBody.setBounds(Tools.getScreenPixels(100), -Tools.getScreenPixels(50), mModal.getWidth() - Tools.getScreenPixels(200), mModal.getHeight());
		mModal.addActor(mLabelBody);
		// Both badges stretch circle art with insets of 40, 35, 25 and 35, given to NinePatch as
		// left, right, top and bottom.
		mNinePatchOrange = new NinePatch(AssetsHandler.getInstance().findRegion("circle_rank_orange"), (int) Tools.getScreenPixels(40), (int)Tools.getScreenPixels(35), (int)Tools.getScreenPixels(25), (int)Tools.getScreenPixels(35));
		mNinePatchPurple = new NinePatch(AssetsHandler.getInstance().findRegion("circle_rank_purple"), (int) Tools.getScreenPixels(40), (int)Tools.getScreenPixels(35), (int)Tools.getScreenPixels(25), (int)Tools.getScreenPixels(35));
		
		// Half-transparent black layer covering the whole stage behind the panel.
		OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0f, 0f, 0f, .5f));
		// The listener only hands clicks to the base class, so clicking the dimmed area triggers
		// nothing else.
		overlayerActor.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				super.clicked(event, x, y);
			}
		});
		mModalGroup = new Group();
		mModalGroup.addActor(overlayerActor);
		mModalGroup.addActor(mModal);
		mModalGroup.setVisible(false);
		// The name lets the group be found through Group.findActor on the stage root.
		mModalGroup.setName("ingame_modal");
		mStage.addActor(mModalGroup);
	}

	/**
	 * Configures and reveals the dialog for one match: posText labels OK and negText labels the
	 * second button, or null for none. Colours and sound follow the type and the table or body
	 * follows pMatch.isIncomplete(); the button layout comes last because it depends on both.
	 */
	public void show(final Match pMatch, Type type, String posText, String negText) {
		mType = type;
		// A countdown left by the round dialog that this one replaces must not press its buttons.
		if (mTimer != null) {
			mTimer.stop();
		}
		// Each case tints the panel and the title shadow, picks body text colours and plays a
		// sound.
		switch (type) {
			case WINNER:
				mBkgImage.setColor(new Color(0.3372549f, 0.76862746f, 0.68235296f, 1f));
				mLabelStrokeTitle.setColor(new Color(0.1254902f, 0.5529412f, 0.47843137f, 1f));
				Color fontColorHeader = Color.WHITE;
				Color fontColorBody = new Color(0.72156864f, 0.49803922f, 0.64705884f, 1f);
				
				mLabelTitle.setText(Tools.getString("you_won").toUpperCase());
				mLabelGinOpponent.setColor(fontColorBody);
				mLabelDeadwoodOpponent.setColor(fontColorBody);
				mLabelHeaderTotal.setColor(fontColorHeader);
				mLabelHeaderRound.setColor(fontColorHeader);
				mLabelHeaderDeadwood.setColor(fontColorHeader);
				mLabelDeadwoodUser.setColor(fontColorBody);
				mLabelGinUser.setColor(fontColorBody);
				mLabelRoundUser.setColor(fontColorBody);
				mLabelTotalUser.setColor(Color.WHITE);
				mLabelRoundOpponent.setColor(fontColorBody);
				mLabelTotalOpponent.setColor(Color.WHITE);
				SoundsPlayer.getInstance().playSound("match_win");
				break;
				
			case LOSER:
				mBkgImage.setColor(new Color(0.50980395f, 0.10980392f, 0.30588236f, 1f));
				mLabelStrokeTitle.setColor(new Color(0.5686275f, 0.007843138f, 0.21176471f, 1f));
				fontColorHeader = Color.WHITE;
				fontColorBody = new Color(0.2784314f, 0.2784314f, 0.6313726f, 1f);
				
				mLabelHeaderTotal.setColor(fontColorHeader);
				mLabelHeaderRound.setColor(fontColorHeader);
				mLabelHeaderDeadwood.setColor(fontColorHeader);
				
				mLabelTitle.setText(Tools.getString("you_lost").toUpperCase());
				mLabelGinOpponent.setColor(fontColorBody);
				mLabelDeadwoodOpponent.setColor(fontColorBody);
				mLabelRoundUser.setColor(fontColorBody);
				mLabelDeadwoodUser.setColor(fontColorBody);
				mLabelGinUser.setColor(fontColorBody);
				mLabelTotalUser.setColor(Color.WHITE);
				mLabelRoundOpponent.setColor(fontColorBody);
				mLabelTotalOpponent.setColor(Color.WHITE);
				SoundsPlayer.getInstance().playSound("match_lose");
				break;
			case END_OF_ROUND:
				mBkgImage.setColor(new Color(0.38431373f, 0.38431373f, 0.78039217f, 1f));
				mLabelStrokeTitle.setColor(new Color(0.23921569f, 0.23921569f, 0.5294118f, 1f));
				
				mLabelTitle.setText(Tools.getString("end_of_round"));
				fontColorHeader = Color.WHITE;
				fontColorBody = new Color(0.6117647f, 0.10980392f, 0.34901962f, 1f);
				mLabelHeaderTotal.setColor(fontColorHeader);
				mLabelHeaderRound.setColor(fontColorHeader);
				mLabelHeaderDeadwood.setColor(fontColorHeader);
				
				// Round title priority is big gin, then gin, then undercut, checking both players;
				// with none of those flags set the title reads as a knock.
				if (pMatch.opponent.bigGin || pMatch.user.bigGin) {
					mLabelTitle.setText(Tools.getString("big_gin").toUpperCase() + "!");
				} else if (pMatch.opponent.gin || pMatch.user.gin) {
					mLabelTitle.setText(Tools.getString("gin").toUpperCase() + "!");
				} else if (pMatch.opponent.undercut || pMatch.user.undercut) {
					mLabelTitle.setText(Tools.getString("undercut").toUpperCase() + "!");
				} else {
					mLabelTitle.setText(Tools.getString("knocked").toUpperCase());
				}
				
				mLabelRoundUser.setColor(fontColorBody);
				mLabelDeadwoodUser.setColor(fontColorBody);
				mLabelGinOpponent.setColor(fontColorBody);
				mLabelDeadwoodOpponent.setColor(fontColorBody);
				mLabelGinUser.setColor(fontColorBody);
				mLabelTotalUser.setColor(Color.WHITE);
				mLabelRoundOpponent.setColor(fontColorBody);
				mLabelTotalOpponent.setColor(Color.WHITE);
				
				// Only multiplayer rounds count down; other modes wait for a click.
				if (Mode.MULTIPLAYER.equals(pMatch.mode)) {
					startTimer();
				}
				
				SoundsPlayer.getInstance().playSound("dialog");
				break;
			default:
				break;
		}
		// The corner piece, button bases and name plates all copy the panel tint, so they match
		// whichever case ran.
		mBkgImageCorner.setColor(mBkgImage.getColor());
		
		// The third header names the bonus column: big gin first, then undercut, otherwise gin,
		// which is a different order from the title check above.
		if (pMatch.opponent.bigGin || pMatch.user.bigGin) {
			mLabelHeaderGin.setText(Tools.getString("big_gin_table").toUpperCase());
		} else if (pMatch.opponent.undercut || pMatch.user.undercut) {
			mLabelHeaderGin.setText(Tools.getString("undercut_table").toUpperCase());
		} else {
			mLabelHeaderGin.setText(Tools.getString("gin").toUpperCase());
		}
		
		// Badges from an earlier show() are removed, so a losing or round result never keeps them.
		if (mBubbleGroup != null) {
			mBubbleGroup.remove();
		}
		if (mBubbleGroupOpp != null) {
			mBubbleGroupOpp.remove();
		}
		
		// Unfinished matches swap the score table for a message; finished ones fill the table.
		if (pMatch.isIncomplete()) {
			setIncompleteData(pMatch);
		} else {
			// When a single-player match finishes, its saved game is removed from preferences and
			// flushed to storage at once.
			if (Tools.isSingleplayer(pMatch.mode)) {
				Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
				prefs.remove("prefs_saved_game");
				prefs.flush();
			}
			// Rank badges are added only for a win in a mode that Tools.isRedis accepts.
			if (Type.WINNER.equals(type) && Tools.isRedis(pMatch.mode)) {
				updateRankings(pMatch);
			}
			setCompleteData(pMatch);
		}
		
		mBkgButtonPosImage.setColor(mBkgImage.getColor());
		mBkgButtonNegImage.setColor(mBkgImage.getColor());
		
		mBaseAvatarUser.setColor(mBkgImage.getColor());
		mBaseAvatarOpponent.setColor(mBkgImage.getColor());

		// Runs after every title change above, so the shadow always repeats the final title.
		mLabelStrokeTitle.setText(mLabelTitle.getText());
		
		mIsShowing = true;
		mPositiveButton.setText(posText);
		// An unfinished match shows only the second button, centred; a finished one shows OK
		// alone, or OK beside the second button when negText is given.
		if (pMatch.isIncomplete()) {
			mPositiveButton.setVisible(false);
			mBkgButtonPosImage.setVisible(false);
			
			mNegativeButton.setText(negText);
			mNegativeButton.setVisible(true);
			mBkgButtonNegImage.setVisible(true);
			mNegativeButton.setPosition(mModal.getWidth() / 2 - mPositiveButton.getWidth() / 2, -Tools.getScreenPixels(9));
			mBkgButtonNegImage.setPosition(mNegativeButton.getX() - Tools.getScreenPixels(33), mNegativeButton.getY() - Tools.getScreenPixels(33.3f));
			mBkgButtonNegImage.setRotation(0);
		} else {
			// An earlier unfinished-match or single-button result hid the OK button and its base.
			mPositiveButton.setVisible(true);
			mBkgButtonPosImage.setVisible(true);
			if (negText != null) {
				mNegativeButton.setText(negText);
				mNegativeButton.setVisible(true);
				mBkgButtonNegImage.setVisible(true);
				// Side-by-side layout: with a 1200-wide panel, a 300-wide OK button and a gap of
				// 50, OK starts at 250 and the second button at 650, both 20 below the panel's
				// bottom edge.
				mPositiveButton.setPosition(
						mModal.getWidth() / 2 - mPositiveButton.getWidth() - Tools.getScreenPixels(50),
						-Tools.getScreenPixels(20));
				mNegativeButton.setPosition(mModal.getWidth() / 2 + Tools.getScreenPixels(50), mPositiveButton.getY());
				// The two bases are tilted slightly in opposite directions and offset beneath
				// their buttons.
				mBkgButtonNegImage.setRotation(.8f);
				mBkgButtonNegImage.setPosition(mNegativeButton.getX() - Tools.getScreenPixels(33), mNegativeButton.getY() - Tools.getScreenPixels(24.2f));
				mBkgButtonPosImage.setRotation(-1f);
				mBkgButtonPosImage.setPosition(mPositiveButton.getX() - Tools.getScreenPixels(33), mPositiveButton.getY() - Tools.getScreenPixels(15));
			} else {
				mNegativeButton.setVisible(false);
				mPositiveButton.setPosition(mModal.getWidth() / 2 - mPositiveButton.getWidth() / 2, -Tools.getScreenPixels(20));
				mBkgButtonNegImage.setVisible(false);
				mBkgButtonPosImage.setRotation(0);
				mBkgButtonPosImage.setPosition(mPositiveButton.getX() - Tools.getScreenPixels(33), mPositiveButton.getY() - Tools.getScreenPixels(22));
			}
			
			// Single-player and Bluetooth match results replace whichever layout was chosen with
			// the second button alone, centred and labelled negText; round results keep OK.
			if ((Tools.isSingleplayer(pMatch.mode) || Tools.isBluetooth(pMatch.mode)) && !Type.END_OF_ROUND.equals(mType)) {
				mNegativeButton.setText(negText);
				mNegativeButton.setVisible(true);
				mBkgButtonNegImage.setVisible(true);
				mBkgButtonPosImage.setVisible(false);
				mPositiveButton.setVisible(false);
				mNegativeButton.setPosition(mModal.getWidth() / 2 - mPositiveButton.getWidth() / 2, -Tools.getScreenPixels(20));
				mBkgButtonNegImage.setPosition(mNegativeButton.getX() - Tools.getScreenPixels(33), mNegativeButton.getY() - Tools.getScreenPixels(22.3f));
				mBkgButtonNegImage.setRotation(0);
			}
		}
		
		// Raised above anything added to the stage since the dialog was built.
		mModalGroup.setVisible(true);
		mModalGroup.toFront();
	}

	/**
	 * Both ratings come from the multiplayer values stored in RankingUtils rather than from the
	 * match.
	 */
	private void updateRankings(Match pMatch) {
		double userRank = RankingUtils.userMultiRating;
		double opponentRank = RankingUtils.opponentMultiRating;
		addRankUser(userRank);
		addRankOpponent(opponentRank);
	}

	/**
	 * Builds the user's rank badge: a positive rating is truncated, so 1523.7 shows as 1523, and
	 * zero or a negative value shows three dashes.
	 */
	private void addRankUser(final double rank) {
		String str = "---";
		if (rank > 0) {
			str = String.valueOf((int) rank);
		}
		final String finalRank = str;
		// The actors are built in a runnable posted to the application thread, so the badge
		// appears on a later frame and mBubbleGroup is assigned only then.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("burbank");
				Image imageBubble = new Image(new NinePatchDrawable(mNinePatchOrange));
				GlyphLayout tBounds = new GlyphLayout();
				// Measures the text wrapped to half the panel width; the label takes that size and
				// the badge adds 30 pixels to each dimension, leaving the text inset 22 from the
				// left and 18 from the bottom.
				tBounds.setText(bmpFont, finalRank, Color.WHITE, mModal.getWidth() / 2, Align.center, true);
				Label.LabelStyle style = new Label.LabelStyle(bmpFont, Color.WHITE);
				Label contentLabel = new Label(finalRank, style);
				contentLabel.setAlignment(Align.center, Align.left);
				contentLabel.setWrap(true);
				contentLabel.setFontScale(0.8f);
				contentLabel.setSize(tBounds.width, tBounds.height);
				imageBubble.setSize(tBounds.width + Tools.getScreenPixels(30), tBounds.height + Tools.getScreenPixels(30));
				contentLabel.setPosition(imageBubble.getX() + Tools.getScreenPixels(22), Tools.getScreenPixels(18));
				mBubbleGroup = new Group();
				mBubbleGroup.setSize(imageBubble.getWidth(), imageBubble.getHeight());
				mBubbleGroup.addActor(imageBubble);
				mBubbleGroup.addActor(contentLabel);
				// Anchored at the top-right corner of the user avatar, overlapping it by 20 pixels
				// across and 50 down.
				mBubbleGroup.setPosition(mAvatarUser.getX() + mAvatarUser.getWidth() - Tools.getScreenPixels(20), mAvatarUser.getY() + mAvatarUser.getHeight() - Tools.getScreenPixels(50));
				mModal.addActor(mBubbleGroup);
			}
		});
	}

	/**
	 * Mirrors addRankUser with the purple badge, the opponent avatar and mBubbleGroupOpp; this
	 * badge sits 40 rather than 50 pixels below the avatar's top.
	 */
	private void addRankOpponent(final double rank) {
		String str = "---";
		if (rank > 0) {
			str = String.valueOf((int) rank);
		}
		final String finalRank = str;
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("burbank");
				Image imageBubble = new Image(new NinePatchDrawable(mNinePatchPurple));
				GlyphLayout tBounds = new GlyphLayout();
				tBounds.setText(bmpFont, finalRank, Color.WHITE, mModal.getWidth() / 2, Align.center, true);
				Label.LabelStyle style = new Label.LabelStyle(bmpFont, Color.WHITE);
				Label contentLabel = new Label(finalRank, style);
				contentLabel.setAlignment(Align.center, Align.left);
				contentLabel.setWrap(true);
				contentLabel.setFontScale(0.8f);
				contentLabel.setSize(tBounds.width, tBounds.height);
				imageBubble.setSize(tBounds.width + Tools.getScreenPixels(30), tBounds.height + Tools.getScreenPixels(30));
				contentLabel.setPosition(imageBubble.getX() + Tools.getScreenPixels(22), Tools.getScreenPixels(18));
				mBubbleGroupOpp = new Group();
				mBubbleGroupOpp.setSize(imageBubble.getWidth(), imageBubble.getHeight());
				mBubbleGroupOpp.addActor(imageBubble);
				mBubbleGroupOpp.addActor(contentLabel);
				mBubbleGroupOpp.setPosition(mAvatarOpponent.getX() + mAvatarOpponent.getWidth() - Tools.getScreenPixels(20), mAvatarOpponent.getY() + mAvatarOpponent.getHeight() - Tools.getScreenPixels(40));
				mModal.addActor(mBubbleGroupOpp);
			}
		});
	}

	/**
	 * Fills the score table from a finished match and makes every table actor visible, undoing
	 * setIncompleteData.
	 */
	private void setCompleteData(Match pMatch) {
		mAvatarUser.setDrawable(
				new TextureRegionDrawable(Tools.getAvatarRegion(pMatch.user.profile)));
		mAvatarOpponent.setDrawable(
				new TextureRegionDrawable(Tools.getAvatarRegion(pMatch.opponent.profile)));

		// The atlas avatar set above shows first; each profile, the target image and the shared
		// image cache are then passed to Tools.loadFixedSizeFacebookImage.
		Tools.loadFixedSizeFacebookImage(pMatch.user.profile, mAvatarUser, LocalCache.imagesCache);
		Tools.loadFixedSizeFacebookImage(pMatch.opponent.profile, mAvatarOpponent, LocalCache.imagesCache);
		
		mLabelNameUser.setText(pMatch.user.profile.getName());
		mLabelNameOpponent.setText(pMatch.opponent.profile.getName());
		mLabelRoundUser.setText(pMatch.user.currentPoints + "");
		mLabelTotalUser.setText(pMatch.user.totalPoints + "");
		mLabelRoundOpponent.setText(pMatch.opponent.currentPoints + "");
		mLabelTotalOpponent.setText(pMatch.opponent.totalPoints + "");
		int deadwoodUser = pMatch.user.getDeadwood();
		int deadwoodOpponent = pMatch.opponent.getDeadwood();
		// The winner's deadwood cell also shows the gap between both players' deadwood. User 4 and
		// opponent 19 give diff 15, so a winning user reads 4, a run of spaces, then (+15), while
		// the opponent reads 19.
		int diff = Math.abs(deadwoodOpponent - deadwoodUser);
		if (pMatch.userWinner) {
			mLabelDeadwoodUser.setText(
					pMatch.user.getDeadwood() + "                      (+" + diff + ")");
			mLabelDeadwoodOpponent.setText(pMatch.opponent.getDeadwood() + "");
		} else {
			mLabelDeadwoodUser.setText(pMatch.user.getDeadwood() + "");
			mLabelDeadwoodOpponent.setText(
					pMatch.opponent.getDeadwood() + "                      (+" + diff + ")");
		}
		// The user's bonus comes from the match's gin or big gin points, or 25 for an undercut.
		// The first set flag in the order gin, big gin, undercut wins, and with none set the cell
		// shows a dash.
		if (pMatch.user.gin) {
			mLabelGinUser.setText("+" + pMatch.getGinPoints());
		} else if (pMatch.user.bigGin) {
			mLabelGinUser.setText("+" + pMatch.getBigGinPoints());
		} else if (pMatch.user.undercut) {
			mLabelGinUser.setText("+25");
		} else {
			mLabelGinUser.setText("-");
		}
		// The opponent's bonus cell uses fixed figures, 25 for gin or undercut and 31 for big gin,
		// checked in the same flag order.
		if (pMatch.opponent.gin) {
			mLabelGinOpponent.setText("+25");
		} else if (pMatch.opponent.bigGin) {
			mLabelGinOpponent.setText("+31");
		} else if (pMatch.opponent.undercut) {
			mLabelGinOpponent.setText("+25");
		} else {
			mLabelGinOpponent.setText("-");
		}
		
		mLabelBody.setVisible(false);
		mLabelHeaderTotal.setVisible(true);
		mLabelHeaderRound.setVisible(true);
		mLabelHeaderGin.setVisible(true);
		mLabelHeaderDeadwood.setVisible(true);
		mLabelNameUser.setVisible(true);
		mLabelRoundUser.setVisible(true);
		mLabelTotalUser.setVisible(true);
		mLabelNameOpponent.setVisible(true);
		mLabelRoundOpponent.setVisible(true);
		mLabelTotalOpponent.setVisible(true);
		mLabelDeadwoodUser.setVisible(true);
		mLabelGinUser.setVisible(true);
		mLabelDeadwoodOpponent.setVisible(true);
		mLabelGinOpponent.setVisible(true);
		
		userTable.setVisible(true);
		mAvatarUser.setVisible(true);
		mAvatarOpponent.setVisible(true);
	}

	/**
	 * For a match that ended early, hides every table actor, shows only the body text and then
	 * picks that text.
	 */
	private void setIncompleteData(Match pMatch) {
		mLabelBody.setVisible(true);
		mLabelHeaderTotal.setVisible(false);
		mLabelHeaderRound.setVisible(false);
		mLabelHeaderGin.setVisible(false);
		mLabelHeaderDeadwood.setVisible(false);
		mLabelNameUser.setVisible(false);
		mLabelRoundUser.setVisible(false);
		mLabelTotalUser.setVisible(false);
		mLabelNameOpponent.setVisible(false);
		mLabelRoundOpponent.setVisible(false);
		mLabelTotalOpponent.setVisible(false);
		mLabelTotalOpponent.setVisible(false);
		mLabelDeadwoodUser.setVisible(false);
		mLabelGinUser.setVisible(false);
		mLabelDeadwoodOpponent.setVisible(false);
		mLabelGinOpponent.setVisible(false);
		
		userTable.setVisible(false);
		mAvatarUser.setVisible(false);
		mAvatarOpponent.setVisible(false);
		
		setContentText(pMatch);
	}

	/**
	 * Chooses the body text for an unfinished match. A too-short match reports only whether the
	 * opponent left. Otherwise the first set flag among the disconnect limit, a user disconnect, a
	 * user abandon and an opponent abandon decides. With none set, the body keeps its earlier
	 * text.
	 */
	private void setContentText(Match pMatch) {
		mNegativeButton.setText(Tools.getString("exit").toUpperCase());
		if (pMatch.isMatchTooShort()) {
			if (pMatch.opponentAbandoned) {
				mLabelBody.setText(Tools.getString("modal_end_of_match_body_7", pMatch.opponent.profile.getFirstName()));
			} else {
				mLabelBody.setText(Tools.getString("modal_end_of_match_body_8"));
			}
		} else {
			Profile profile = Profile.getProfile();
			// Used only by the online opponent-abandoned message, which is formatted with the
			// opponent's first name and this player's multiplayer rating.
			int ranking = profile.multiplayerGlicko;
			if (pMatch.reachedDisconnectedMax) {
				mLabelBody.setText(Tools.getString("modal_end_of_match_body_12"));
			} else if (pMatch.userDisconnected) {
				mLabelBody.setText(Tools.getString("modal_end_of_match_body_11"));
			} else if (pMatch.userAbandoned) {
				mLabelBody.setText(Tools.getString("modal_end_of_match_body_6"));
			} else if (pMatch.opponentAbandoned) {
				// A Bluetooth opponent leaving gets its own message, formatted with the first name
				// only.
				if (Tools.isBluetooth(pMatch.mode)) {
					mLabelBody.setText(Tools.getString("modal_end_of_match_body_9", pMatch.opponent.profile.getFirstName()));
				} else {
					mLabelBody.setText(Tools.getString("modal_end_of_match_body_2", pMatch.opponent.profile.getFirstName(), ranking));
				}
			}
		}
	}

	/**
	 * Starts a fresh countdown; show() has already stopped any earlier one.
	 */
	private void startTimer() {
		mRemainingTime = END_OF_ROUND_MODAL_TIME;
		mTimer = new Timer();
		// Runs at once and then every second. With 5 ticks the runs at 0 to 4 seconds count down
		// to 0, and the run at 5 seconds presses OK, which stops the timer.
		mTimer.scheduleTask(new Timer.Task(){
            @Override
            public void run() {
                if (mRemainingTime == 0) {
                	doButtonPositiveClicked();
                }
                mRemainingTime--;
            }
        }, 0, 1);
	}

	/**
	 * Shared by the OK button and the countdown; it does nothing unless the dialog is showing, so
	 * a late tick or repeated click after close() is ignored.
	 */
	protected void doButtonPositiveClicked() {
		if (mIsShowing) {
			// The countdown stops first, so a callback that leaves the dialog open is not pressed
			// again a second later.
			if (mTimer != null) {
				mTimer.stop();
			}
			if (positiveCallback == null) {
				close();
			} else {
				positiveCallback.onCallback(null);
			}
		}
	}

	/**
	 * Hides the dialog and stops any countdown; callbacks, type and badges stay set until the next
	 * show().
	 */
	public void close() {
		mIsShowing = false;
		mModalGroup.setVisible(false);
		if (mTimer != null) {
			mTimer.stop();
		}
	}

	public void dispose() {

	}

	public boolean isShowing() {
		return mIsShowing;
	}

	/**
	 * Lets the caller lift the dialog back above actors added after it was shown.
	 */
	public void toFront() {
		mModalGroup.toFront();
	}

	/**
	 * True only while a WINNER or LOSER dialog is open; a round dialog or a closed dialog gives
	 * false.
	 */
	public boolean isEndOfMatch() {
		return mIsShowing && !Type.END_OF_ROUND.equals(mType);
	}

	/**
	 * WINNER and LOSER report a finished match, END_OF_ROUND a single round.
	 */
	public enum Type {
		WINNER, LOSER, END_OF_ROUND;
	}
}
