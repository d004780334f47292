/*
 * Builds a popup on a scene2d Stage that shows one player's profile: avatar in a coloured frame,
 * name title, a six-cell stats table, a multiplayer rank badge and one or two buttons. The
 * constructor builds every actor once, hides the whole group and attaches it to the stage. Each
 * show call then fills the labels from a Profile, lays out the buttons, swaps the frame texture,
 * and replaces the per-profile rank badge and optional Facebook image modal. close only hides the
 * group, so the modal can be shown again without rebuilding it. The public imagesCache field is
 * read by show and passed to the avatar image loader, but nothing here assigns it.
 */
package com.lordalin.ginrummy.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ObjectMap;
import com.lordalin.ginrummy.enums.Achievement;
import com.lordalin.ginrummy.model.Level;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.Rank;
import com.lordalin.ginrummy.ui.OverlayerActor;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.RankUtils;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;

public class UserInfoMapModal {

	/**
	 * Callbacks
	 */
	public Callback<Object> positiveCallback;
	/**
	 * When null, the negative button just closes the modal; otherwise the callback is invoked with
	 * null and the modal stays open unless the callback closes it. positiveCallback works the same
	 * way for the positive button.
	 */
	public Callback<Object> negativeCallback;
	public Callback<Object> denounceCallback;

	/**
	 * Stage for the GUI
	 */
	private Stage mStage;

	/**
	 * Current state of the modal
	 */
	private boolean mIsShowing;

	/**
	 * Image for the body of the modal
	 */
	private Image mBkgImage;

	/**
	 * ui group
	 */
	private Group mModal;

	/**
	 * Button Positive Base Actor
	 */
	private Image mBkgButtonPosImage;
	/**
	 * Button Negative Base Actor
	 */
	private Image mBkgButtonNegImage;

	/**
	 * Parent group of the overlay and the modal body.
	 */
	private Group mModalGroup;

	/**
	 * The title label of the dialog.
	 */
	private Label mLabelTitle;
	/**
	 * The title label of the dialog. * Stroke
	 */
	private Label mLabelStrokeTitle;

	/**
	 * Button Positive
	 */
	private TextButton mPositiveButton;
	/**
	 * Button Negative
	 */
	private TextButton mNegativeButton;

	/**
	 * The frame image
	 */
	private Image mImageFrame;
	/**
	 * The avatar image
	 */
	public Image mImageAvatar;

	/**
	 * Labels to display the stats values
	 */
	private Label mLabelLevelDyn;
	/**
	 * Each dynamic value label starts as "-" and is overwritten on every show call.
	 */
	private Label mLabelAchieveDyn;
	private Label mLabelPlayedDyn;
	private Label mLabelWonDyn;
	private Label mLabelLostDyn;
	private Label mLabelEfDyn;

	/**
	 * The stage must already have its final size, because the centring of the body and the
	 * full-stage overlay are computed once here and never recomputed.
	 */
	public UserInfoMapModal(final Stage pStage) {

		mStage = pStage;
		// Background Dialog
		mBkgImage = new Image(AssetsHandler.getInstance().findRegion(
				"modal_generic_body"));
		// Centres the body on the stage. For example, a 1280-wide stage and an 800-wide body give
		// modalX = 640 - 400 = 240.
		float modalX = (mStage.getWidth() / 2) - (mBkgImage.getWidth() / 2);
		float modalY = (mStage.getHeight() / 2) - (mBkgImage.getHeight() / 2);

		mModal = new Group();
		mModal.setPosition(modalX, modalY);
		mModal.setWidth(mBkgImage.getWidth());
		mModal.setHeight(mBkgImage.getHeight());

		mModal.addActor(mBkgImage);

		// Both button base images are left at the group origin here; show positions and rotates
		// them next to the buttons on every call.
		mBkgButtonPosImage = new Image(
				AssetsHandler.getInstance().findRegion(
						"modal_generic_base_button"));
		mModal.addActor(mBkgButtonPosImage);

		mBkgButtonNegImage = new Image(
				AssetsHandler.getInstance().findRegion(
						"modal_generic_base_button"));
		mModal.addActor(mBkgButtonNegImage);

		// outer group holding the overlay and the modal
		mModalGroup = new Group();

		// Half-transparent black layer covering the whole stage; as the first child of mModalGroup
		// it is drawn beneath the modal body.
		OverlayerActor overlayerActor = new OverlayerActor(0, 0,
				mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));

		// Title label (shadowed)
		LabelStyle lblStyleTitle = new LabelStyle(AssetsHandler.getInstance()
				.findBitmapFont("burbank_huge"), Color.WHITE);
		mLabelTitle = new Label("Title", lblStyleTitle);
		mLabelTitle.setAlignment(Align.top, Align.center);
		// The title is inset 110 scaled pixels on each side (width minus 220) and shifted 30 down;
		// with ellipsis on, long names are cut short instead of overflowing.
		mLabelTitle.setBounds(Tools.getScreenPixels(110),
				-Tools.getScreenPixels(30), mModal.getWidth()
						- Tools.getScreenPixels(220), mModal.getHeight());
		mLabelTitle.setEllipsis(true);
		mLabelTitle.setTouchable(Touchable.disabled);

		// Title label (stroke)
		LabelStyle lblStyleTitleStroke = new LabelStyle(AssetsHandler
				.getInstance().findBitmapFont("burbank_huge"), new Color(
				0.23921569f, 0.23921569f, 0.5294118f, 1));
		mLabelStrokeTitle = new Label("Title", lblStyleTitleStroke);
		mLabelStrokeTitle.setAlignment(Align.top, Align.center);
		// The stroke copy sits 5 scaled pixels right of and below the title. It is added to mModal
		// before the title, so it draws underneath and gives a shadow effect.
		mLabelStrokeTitle.setBounds(
				mLabelTitle.getX() + Tools.getScreenPixels(5),
				mLabelTitle.getY() - Tools.getScreenPixels(5),
				mLabelTitle.getWidth(), mLabelTitle.getHeight());
		mLabelStrokeTitle.setEllipsis(true);
		mLabelStrokeTitle.setTouchable(Touchable.disabled);

		TextButtonStyle style = new TextButtonStyle();
		style.up = new TextureRegionDrawable(AssetsHandler.getInstance()
				.findRegion("modal_button_positive"));
		style.down = new TextureRegionDrawable(AssetsHandler.getInstance()
				.findRegion("modal_button_positive_over"));
		style.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");

		mPositiveButton = new TextButton("", style);
		mPositiveButton.padBottom(Tools.getScreenPixels(15));
		// If no positive callback is set, a click closes the modal; otherwise only the callback
		// runs with a null argument.
		mPositiveButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (positiveCallback == null) {
					close();
				} else {
					positiveCallback.onCallback(null);
				}
			}
		});

		TextButtonStyle styleNeg = new TextButtonStyle();
		styleNeg.up = new TextureRegionDrawable(AssetsHandler.getInstance()
				.findRegion("modal_button_negative"));
		styleNeg.down = new TextureRegionDrawable(AssetsHandler.getInstance()
				.findRegion("modal_button_negative_over"));
		styleNeg.font = AssetsHandler.getInstance()
				.findBitmapFont("burbank_bold");

		mNegativeButton = new TextButton("", styleNeg);
		mNegativeButton.padBottom(Tools.getScreenPixels(15));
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

		mImageFrame = new Image(AssetsHandler.getInstance().findRegion(
				"user_light_blue_stroke"));
		// The frame sits 110 scaled pixels from the left edge and 40 below the vertical middle of
		// the body; the avatar, badge and multiplayer header are all placed relative to it.
		mImageFrame.setPosition(Tools.getScreenPixels(110), mModal.getHeight()
				/ 2 - Tools.getScreenPixels(40));

		mImageAvatar = new Image(AssetsHandler.getInstance().findRegion(
				"avatar_m-1"));
		mImageAvatar.setSize(Tools.getScreenPixels(190),
				Tools.getScreenPixels(190));
		// Centres the 190x190 avatar inside the frame, then nudges it 5 left and 3 up. The avatar
		// is added before the frame, so the frame draws over its edges.
		mImageAvatar.setPosition(
				mImageFrame.getX() + mImageFrame.getWidth() / 2
						- mImageAvatar.getWidth() / 2
						- Tools.getScreenPixels(5),
				mImageFrame.getY() + mImageFrame.getHeight() / 2
						- mImageAvatar.getHeight() / 2
						+ Tools.getScreenPixels(3));

		// RECORD TABLE
		Image userTable = new Image(AssetsHandler.getInstance().findRegion(
				"user_data_table_reduced"));
		// The stats table is placed 170 scaled pixels left of the body's horizontal centre and 55
		// below its vertical centre; every stats label is laid out relative to it.
		userTable.setPosition(mModal.getWidth() / 2
				- Tools.getScreenPixels(170), mModal.getHeight() / 2
				- userTable.getHeight() / 2 - Tools.getScreenPixels(55));

		// Achievements label
		LabelStyle lblStyleTableContent = new LabelStyle(AssetsHandler
				.getInstance().findBitmapFont("burbank_chat"), new Color(
				0.38431373f, 0.19607843f, 0.63529414f, 1));
		// Static captions use scale 0.9 and dynamic values use 0.8 (scale - 0.1f).
		float scale = 0.9f;
		Label labelAchieveStatic = new Label(Tools.getString("achievements"),
				lblStyleTableContent);
		labelAchieveStatic.setFontScale(scale);
		labelAchieveStatic.setAlignment(Align.top);
		labelAchieveStatic.setWrap(true);
		// Achievements, played and lost share this left column x; level, won and efficiency use a
		// column 150 scaled pixels right of the table x. Every label gets the table's full height,
		// so the alignment (top, center or bottom) chooses its row.
		labelAchieveStatic.setBounds(userTable.getX() - Tools.getScreenPixels(160),
				userTable.getY() - Tools.getScreenPixels(20),
				userTable.getWidth(), userTable.getHeight());
		mLabelAchieveDyn = new Label("-", lblStyleTableContent);
		mLabelAchieveDyn.setAlignment(Align.top);
		mLabelAchieveDyn.setFontScale(scale - 0.1f);
		mLabelAchieveDyn.setWrap(true);
		// getHeight here is the label's preferred height from construction with "-" as text, since
		// setBounds has not run yet. Subtracting it, then adding 5 back, drops the value just
		// below its caption.
		mLabelAchieveDyn.setBounds(labelAchieveStatic.getX(), labelAchieveStatic.getY()
				- mLabelAchieveDyn.getHeight() + Tools.getScreenPixels(5),
				userTable.getWidth(), userTable.getHeight());

		// Level label
		Label labelLevelStatic = new Label(Tools.getString("level"),
				lblStyleTableContent);
		labelLevelStatic.setFontScale(scale);
		labelLevelStatic.setAlignment(Align.top);
		labelLevelStatic.setWrap(true);
		labelLevelStatic.setBounds(userTable.getX()
				+ Tools.getScreenPixels(150),
				userTable.getY() - Tools.getScreenPixels(20),
				userTable.getWidth(), userTable.getHeight());
		// Same caption-then-value pattern as achievements, in the right-hand column and top row.
		mLabelLevelDyn = new Label("-", lblStyleTableContent);
		mLabelLevelDyn.setAlignment(Align.top);
		mLabelLevelDyn.setFontScale(scale - 0.1f);
		mLabelLevelDyn.setWrap(true);
		mLabelLevelDyn.setBounds(labelLevelStatic.getX(), labelLevelStatic.getY()
				- mLabelLevelDyn.getHeight() + Tools.getScreenPixels(5),
				userTable.getWidth(), userTable.getHeight());

		// Played label
		Label labelPlayedStatic = new Label(Tools.getString("played"),
				lblStyleTableContent);
		labelPlayedStatic.setFontScale(scale);
		labelPlayedStatic.setAlignment(Align.center);
		labelPlayedStatic.setWrap(true);
		// Middle row: center alignment, raised 20 scaled pixels from the table bottom, with the
		// value pulled 15 up from one label height below.
		labelPlayedStatic.setBounds(labelAchieveStatic.getX(), userTable.getY()
				+ Tools.getScreenPixels(20), userTable.getWidth(),
				userTable.getHeight());
		mLabelPlayedDyn = new Label("-", lblStyleTableContent);
		mLabelPlayedDyn.setAlignment(Align.center);
		mLabelPlayedDyn.setFontScale(scale - 0.1f);
		mLabelPlayedDyn.setWrap(true);
		mLabelPlayedDyn.setBounds(labelPlayedStatic.getX(),
				labelPlayedStatic.getY() - mLabelPlayedDyn.getHeight()
						+ Tools.getScreenPixels(15), userTable.getWidth(),
				userTable.getHeight());

		// won label
		Label labelWonStatic = new Label(Tools.getString("won"),
				lblStyleTableContent);
		labelWonStatic.setFontScale(scale);
		labelWonStatic.setAlignment(Align.center);
		labelWonStatic.setWrap(true);
		labelWonStatic.setBounds(labelLevelStatic.getX(), userTable.getY()
				+ Tools.getScreenPixels(20), userTable.getWidth(),
				userTable.getHeight());
		mLabelWonDyn = new Label("-", lblStyleTableContent);
		mLabelWonDyn.setAlignment(Align.center);
		mLabelWonDyn.setFontScale(scale - 0.1f);
		mLabelWonDyn.setWrap(true);
		// The right-hand column values in the middle and bottom rows are shifted 5 scaled pixels
		// further right than their captions.
		mLabelWonDyn.setBounds(labelWonStatic.getX()
				+ Tools.getScreenPixels(5), labelWonStatic.getY()
				- mLabelWonDyn.getHeight() + Tools.getScreenPixels(15),
				userTable.getWidth(), userTable.getHeight());

		// lost label
		Label labelLostStatic = new Label(Tools.getString("lost"),
				lblStyleTableContent);
		labelLostStatic.setFontScale(scale);
		labelLostStatic.setAlignment(Align.bottom);
		labelLostStatic.setWrap(true);
		// Bottom row: bottom alignment and 70 scaled pixels above the table y.
		labelLostStatic.setBounds(labelPlayedStatic.getX(), userTable.getY()
				+ Tools.getScreenPixels(70), userTable.getWidth(),
				userTable.getHeight());
		mLabelLostDyn = new Label("-", lblStyleTableContent);
		mLabelLostDyn.setAlignment(Align.bottom);
		mLabelLostDyn.setFontScale(scale - 0.1f);
		mLabelLostDyn.setWrap(true);
		mLabelLostDyn.setBounds(labelLostStatic.getX()
				+ Tools.getScreenPixels(5), labelLostStatic.getY()
				- mLabelLostDyn.getHeight() + Tools.getScreenPixels(15),
				userTable.getWidth(), userTable.getHeight());

		// Efficiency label
		Label labelEfStatic = new Label(
				Tools.getString("efficiency"), lblStyleTableContent);
		labelEfStatic.setFontScale(scale);
		labelEfStatic.setAlignment(Align.bottom);
		labelEfStatic.setWrap(true);
		labelEfStatic.setBounds(
				labelWonStatic.getX() + Tools.getScreenPixels(5),
				userTable.getY() + Tools.getScreenPixels(70),
				userTable.getWidth(), userTable.getHeight());
		mLabelEfDyn = new Label("-", lblStyleTableContent);
		mLabelEfDyn.setAlignment(Align.bottom);
		mLabelEfDyn.setFontScale(scale - 0.1f);
		mLabelEfDyn.setWrap(true);
		mLabelEfDyn.setBounds(
				labelEfStatic.getX() + Tools.getScreenPixels(5),
				labelEfStatic.getY() - mLabelEfDyn.getHeight()
						+ Tools.getScreenPixels(15), userTable.getWidth(),
				userTable.getHeight());

		// Multiplayer header below the avatar frame
		LabelStyle lblStyle = new LabelStyle(AssetsHandler.getInstance()
				.findBitmapFont("burbank"), Color.WHITE);
		Label multiplayerHeader = new Label(
				Tools.getString("multiplayer"), lblStyle);
		float scaleFont = 0.7f;
		multiplayerHeader.setFontScale(scaleFont);
		// Font scaling does not resize the label actor, so its width and height are multiplied by
		// scaleFont to centre the scaled text under the frame and 35 below it.
		multiplayerHeader.setPosition(mImageFrame.getX()
				+ (mImageFrame.getWidth() / 2)
				- ((multiplayerHeader.getWidth() * scaleFont) / 2),
				mImageFrame.getY() - (multiplayerHeader.getHeight() * scaleFont)
						- Tools.getScreenPixels(35));

		// The order of addActor is the draw order: stroke under title, avatar under frame, table
		// under its labels, and buttons on top.
		mModal.addActor(mLabelStrokeTitle);
		mModal.addActor(mLabelTitle);
		mModal.addActor(mImageAvatar);
		mModal.addActor(mImageFrame);
		mModal.addActor(multiplayerHeader);
		mModal.addActor(userTable);
		mModal.addActor(labelAchieveStatic);
		mModal.addActor(mLabelAchieveDyn);
		mModal.addActor(labelLevelStatic);
		mModal.addActor(mLabelLevelDyn);
		mModal.addActor(labelPlayedStatic);
		mModal.addActor(mLabelPlayedDyn);
		mModal.addActor(labelWonStatic);
		mModal.addActor(mLabelWonDyn);
		mModal.addActor(labelLostStatic);
		mModal.addActor(mLabelLostDyn);
		mModal.addActor(labelEfStatic);
		mModal.addActor(mLabelEfDyn);
		mModal.addActor(mPositiveButton);
		mModal.addActor(mNegativeButton);

		// add actors
		mModalGroup.addActor(overlayerActor);
		mModalGroup.addActor(mModal);
		// Starts hidden; only show makes the group visible.
		mModalGroup.setVisible(false);
		mModalGroup.setName("user_map_info_modal");
		mStage.addActor(mModalGroup);
		// scene2d's setZIndex is an index among siblings, and a value past the child count moves
		// the group to the end. So 200 effectively draws it above the stage's other top-level
		// actors added so far.
		mModalGroup.setZIndex(200);
	}

	/**
	 * index -1 means no position counter in the title. Any other index needs a positive total,
	 * because the counter uses total as a modulus and a total of 0 throws ArithmeticException.
	 * pProfile must be non-null, since its fields are read straight away.
	 */
	public void show(final Profile pProfile, String pPositiveButton,
			String pNegativeButton, int index, int total) {
		String imageFrameStr = "user_light_blue_stroke";
		// Female profiles get the pink frame; all others keep the light-blue frame used at
		// construction.
		if (pProfile.isFemale()) {
			imageFrameStr = "user_pink_stroke";
		}

		// Modify the avatar
		mImageFrame.setDrawable(new TextureRegionDrawable(AssetsHandler
				.getInstance().findRegion(imageFrameStr)));

		// A new listener is created on each call so that it captures this call's profile and its
		// Facebook id.
		ClickListener listener = new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				mFbImageModal.show(pProfile.facebookId);
				mFbImageModal.toFront();
			}
		};

		// The previous profile's listener is removed, and its modal is closed and removed. Without
		// this, repeated show calls would stack click handlers and image modals.
		if (mFbImageModal != null) {
			mImageFrame.removeListener(mFbImageListener);
			mFbImageModal.close();
			mFbImageModal.remove();
		}

		// Only profiles with Facebook make the frame clickable. Otherwise the frame ignores
		// touches and mFbImageModal is null, which closeFb and isFbShowing both allow for.
		if (pProfile.hasFacebook()) {
			mImageFrame.setTouchable(Touchable.enabled);
			mFbImageModal = new FbImageModal(mStage);
			mImageFrame.addListener(listener);
			mFbImageListener = listener;
		} else {
			mImageFrame.setTouchable(Touchable.disabled);
			mFbImageModal = null;
		}

		ArrayList<Achievement> achs = pProfile.getAchievements();
		// Shows the count of earned achievements against the number of Achievement constants. For
		// example, 7 earned out of 20 constants gives "7 / 20".
		int tot = Achievement.values().length;
		mLabelAchieveDyn.setText(achs.size() + " / " + tot);
		mLabelLevelDyn.setText("" + pProfile.singleLevel);
		mLabelWonDyn.setText("" + pProfile.singleTotalWon);
		mLabelEfDyn.setText(pProfile.getLocalEficciency() + "%");
		// Lost is derived, not stored: 30 played and 12 won give 18 lost.
		int lost = pProfile.singleTotalPlayed - pProfile.singleTotalWon;
		mLabelLostDyn.setText("" + lost);
		mLabelPlayedDyn.setText("" + pProfile.singleTotalPlayed);

		mIsShowing = true;
		mLabelTitle.setText(pProfile.getName().toUpperCase());
		if (index > -1) {
			// Counts down rather than up. With total 5, index 0 gives (4 - 0) % 5 + 1 = 5 and
			// index 4 gives 0 % 5 + 1 = 1, producing titles like "NAME -  5/5".
			int i = (total - 1 - index) % total;
			i++;
			mLabelTitle.setText(mLabelTitle.getText().toString() + " -  " + i
					+ "/" + total);
		}
		// The stroke label must always mirror the title text, or the shadow would no longer match.
		mLabelStrokeTitle.setText(mLabelTitle.getText());
		mPositiveButton.setText(pPositiveButton);
		// A non-null negative text selects the two-button layout. The positive button ends 50
		// scaled pixels left of the centre and the negative button starts 50 right of it, at the
		// same y.
		if (pNegativeButton != null) {
			mNegativeButton.setText(pNegativeButton.toUpperCase());
			mNegativeButton.setVisible(true);
			mBkgButtonNegImage.setVisible(true);

			mPositiveButton.setPosition(mModal.getWidth() / 2
					- mPositiveButton.getWidth() - Tools.getScreenPixels(50),
					-Tools.getScreenPixels(15));
			mNegativeButton.setPosition(
					mModal.getWidth() / 2 + Tools.getScreenPixels(50),
					mPositiveButton.getY());
			// The base images are offset 33 scaled pixels left of their buttons, with slightly
			// different vertical offsets and rotations per layout. Every branch sets rotation and
			// position again so nothing is left over from a previous call.
			mBkgButtonNegImage.setRotation(2);
			mBkgButtonNegImage.setPosition(
					mNegativeButton.getX() - Tools.getScreenPixels(33),
					mNegativeButton.getY() - Tools.getScreenPixels(41));
			mBkgButtonPosImage.setPosition(
					mPositiveButton.getX() - Tools.getScreenPixels(33),
					mPositiveButton.getY() - Tools.getScreenPixels(32));
			mBkgButtonPosImage.setRotation(0);
		} else {
			// Single-button layout: the positive button is centred horizontally and the negative
			// button and its base image are hidden.
			mNegativeButton.setVisible(false);
			mPositiveButton
					.setPosition(mModal.getWidth() / 2
							- mPositiveButton.getWidth() / 2,
							-Tools.getScreenPixels(20));
			mBkgButtonNegImage.setVisible(false);

			mBkgButtonPosImage.setRotation(1);
			mBkgButtonPosImage.setPosition(
					mPositiveButton.getX() - Tools.getScreenPixels(33),
					mPositiveButton.getY() - Tools.getScreenPixels(33.3f));
		}
		// Multiplayer rank badge
		Rank r = RankUtils.getRankByPoints(pProfile.multiplayerGlicko);

		// The badge from the previous show call is detached from its parent before a new one is
		// built for this profile's multiplayer rank.
		if (mLevel != null) {
			mLevel.remove();
		}
		float scale = 0.7f;
		mLevel = new Level(mModal, r);
		mLevel.setScale(scale);
		// Centres the 0.7-scaled badge under the frame, 75 scaled pixels below it, using the
		// scaled width and height.
		mLevel.setPosition(mImageFrame.getX()
				+ (mImageFrame.getWidth() / 2)
				- ((mLevel.getWidth() * scale) / 2), mImageFrame.getY()
				- (mLevel.getHeight() * scale) - Tools.getScreenPixels(75));
		// Update avatar
		mImageAvatar
				.setDrawable(new TextureRegionDrawable(new TextureRegion(Tools
						.getAvatarRegion(pProfile))));
		// Load the Facebook image, if any
		Tools.loadFixedSizeFacebookImage(pProfile, mImageAvatar, imagesCache);

		// Made visible only after all labels, buttons and the badge are set, so a stale profile is
		// never shown for a frame.
		mModalGroup.setVisible(true);
	}

	/**
	 * Hides the overlay and body together; the Facebook image modal is not closed here, so closeFb
	 * exists for that.
	 */
	public void close() {
		mIsShowing = false;
		mModalGroup.setVisible(false);
	}

	/**
	 * Detaches the whole group from the stage; the instance is not meant to be shown again after
	 * this.
	 */
	public void dispose() {
		mModalGroup.remove();
	}

	public void setZIndex(int zIndex) {
		mModalGroup.setZIndex(200);
	}

	public boolean isShowing() {
		return mIsShowing;
	}

	/**
	 * getY and setY move only the body; the overlay stays fixed over the stage.
	 */
	public float getY() {
		return mModal.getY();
	}

	public void setY(float y) {
		mModal.setY(y);
	}

	/**
	 * Reapplies z-index 200 so that the group moves after actors added to the stage since
	 * construction.
	 */
	public void updateZIndex() {
		mModalGroup.setZIndex(200);
	}

	public Image getAvatarImage() {
		return mImageAvatar;
	}

	public void toFront() {
		mModalGroup.toFront();
	}

	/**
	 * Does nothing when the current profile has no Facebook image modal.
	 */
	public void closeFb() {
		if (mFbImageModal != null)
			mFbImageModal.close();
	}

	/**
	 * Reports false when no Facebook image modal exists for the current profile.
	 */
	public boolean isFbShowing() {
		return mFbImageModal == null ? false : mFbImageModal.isShowing();
	}

	/**
	 * Public and never assigned in this class; show passes it to Tools.loadFixedSizeFacebookImage.
	 */
	public ObjectMap<String, TextureRegionDrawable> imagesCache;
	private FbImageModal mFbImageModal;
	/**
	 * Listener on the frame that opens the Facebook image modal
	 */
	private ClickListener mFbImageListener;
	/**
	 * Null until the first show call; replaced on every show call after that.
	 */
	private Level mLevel;
}
