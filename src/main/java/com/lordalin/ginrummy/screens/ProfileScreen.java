/*
 * Builds and runs the profile screen: one scene2d stage holding an avatar picker, a name field and
 * a login button on top, and three tabs (settings, single-player stats, multiplayer stats) whose
 * content groups all live inside one body group. The constructor builds nearly every widget once.
 * After that, tab clicks only switch group visibility and refresh labels, which later methods find
 * again by actor name through the stage root; only the rank progress bar is rebuilt on demand. The
 * selected tab, the chat flag and the name lock are kept in the PREFS_GINRUMMY preferences.
 * Profile fields are written through Profile.saveLocal and, for logged-in users, saveInRedis.
 * Hiding or pausing the screen saves the typed name unless logout() has already set mLogout.
 */
package com.lordalin.ginrummy.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.ginrummy.enums.Gender;
import com.lordalin.ginrummy.enums.LoginMode;
import com.lordalin.ginrummy.interfaces.IFacebook;
import com.lordalin.ginrummy.model.Level;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.Rank;
import com.lordalin.ginrummy.screens.modals.DenounceInfoModal;
import com.lordalin.ginrummy.screens.modals.EmailModal;
import com.lordalin.ginrummy.screens.modals.GenericModal;
import com.lordalin.ginrummy.screens.modals.LanguageModal;
import com.lordalin.ginrummy.screens.modals.LoadingModal;
import com.lordalin.ginrummy.screens.modals.LoginModal;
import com.lordalin.ginrummy.screens.modals.NotificationsBar;
import com.lordalin.ginrummy.services.JedisService;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.Configuration;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.LoginUtils;
import com.lordalin.ginrummy.utils.RankUtils;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;

/**
 * The screen is also an InputProcessor so that show() can place it behind the stage in an
 * InputMultiplexer; of its input methods only keyDown handles anything, namely the BACK key.
 */
public class ProfileScreen extends BaseScreen implements InputProcessor{

	/**
	 * The stage is created with the shared viewport from Tools when the field is initialised, so
	 * it exists before the constructor body runs. Every widget and modal is attached to it, and
	 * every findActor lookup by name searches its root.
	 */
	private Stage mStage = new Stage(Tools.getViewport());
	/**
	 * Shared profile object. updateMultiplayerInformation fetches it again after a login, so the
	 * rest of the screen reads whatever Profile.getProfile() returns at that point.
	 */
	private Profile mProfile;
	/**
	 * Read only for the name-lock flag in addTopBar; the other methods fetch the same preferences
	 * file again into locals.
	 */
	private Preferences mPrefs;
	
	private LoadingModal mLoadingModal;

	
	/**
	 * Both styles are assigned in addSettingsTab and reused by updateSexToggle and
	 * updatePointsToggle, so those two methods depend on addSettingsTab having run first. Grey
	 * marks the unselected side of a toggle and white the selected side.
	 */
	private Label.LabelStyle labelStyleGrey;
	private Label.LabelStyle labelStyleWhite;
	private DenounceInfoModal mDenouncesInfoModal;
	private BitmapFont bmpFontBold;
	
	/**
	 * Currently shown tab: 1 is settings, 2 is single-player, 3 is multiplayer. Each tab's click
	 * handler does nothing when its number is already selected.
	 */
	private int tab;
	
	/**
	 * Parent of the avatar, the top bar and all three tab groups, centred on the stage. Most child
	 * positions are computed from its width and height.
	 */
	private Group GROUP_BODY;
	private Group GROUP_TABS;
	private Group GROUP_SETTINGS_DATA;
	
	/**
	 * Avatar region names for the profile's current gender. mAvatarIndex points into this list,
	 * and loadAvatars recomputes both whenever the gender changes.
	 */
	private ArrayList<String> mAvatars;
	private int mAvatarIndex;
	private Image mImageAvatar;
	/**
	 * Caps the number of characters the name field accepts, and is the length updateProfile cuts
	 * an accepted name to.
	 */
	private static final int MAX_LENGTH = 22;
	/**
	 * Set in logout's posted runnable just before the screen is popped, so that updateProfile
	 * skips saving the profile logout has just blanked.
	 */
	protected boolean mLogout;
	/**
	 * Multiplayer tab content. It also hosts the rank progress bar (groupLevel), so the bar hides
	 * together with the tab.
	 */
	private Group mDataGroup;
	private Group mDataGroupSingle;
	
	/**
	 * The login and email modals are created again on each createLoginModal call and stay null
	 * until the first one. keyDown therefore checks mLoginModal for null before using it.
	 */
	private LoginModal mLoginModal;
	private GenericModal mGenericModal;
	
	/**
	 * Receives the login result: a Long that is 0 on failure. It is set in createLoginModal and
	 * passed to LoginUtils.
	 */
	private Callback<Object> mEndLoginCallback;
	
	private LanguageModal mLanguageModal;
	private EmailModal mEmailModal;
	/**
	 * Rank progress bar built by updateLevel. It is null until the first build; updateLevel
	 * removes it and creates a fresh one on each call.
	 */
	private Group groupLevel;
	
	/**
	 * The build order matters. The tab groups (settings, single-player, multiplayer) must exist
	 * before addTabs, because addTabs immediately hides and shows them for the stored tab.
	 * GROUP_BODY is already on the stage at that point, so showSingleTab and showMultiplayerTab
	 * can find their labels by name.
	 */
	public ProfileScreen() {
		super();
		
		Tools.addMenuBackground(mStage);
		
		mProfile = Profile.getProfile();
		mPrefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		bmpFontBold = AssetsHandler.getInstance().findBitmapFont("burbank_bold");
		
		GROUP_BODY = new Group();
		Image body = new Image(AssetsHandler.getInstance().findRegion("prof_base_body"));
		Image bodyData = new Image( AssetsHandler.getInstance().findRegion("prof_base_data") );
		
		GROUP_BODY.setSize(body.getWidth(), body.getHeight());
		GROUP_BODY.setPosition(mStage.getWidth() / 2 - GROUP_BODY.getWidth() / 2, mStage.getHeight() / 2  - GROUP_BODY.getHeight() / 2);
		// The avatar is added to GROUP_BODY before the body image. scene2d draws children in the
		// order they were added, so the body art is drawn over the avatar.
		mImageAvatar = new Image( Tools.getAvatarRegion(mProfile) );
		mImageAvatar.setSize(Tools.getScreenPixels(173), Tools.getScreenPixels(173));
		mImageAvatar.setPosition(Tools.getScreenPixels(110), GROUP_BODY.getHeight() - mImageAvatar.getHeight() - Tools.getScreenPixels(34));
		GROUP_BODY.addActor(mImageAvatar);
		
		GROUP_BODY.addActor(body);
		
		
		GROUP_BODY.addActor(bodyData);
		// The data panel is placed after it has been added, relative to the body's width. Its
		// 25-pixel bottom offset is converted by Tools.getScreenPixels like all the other offsets.
		bodyData.setPosition(GROUP_BODY.getWidth() / 2 - bodyData.getWidth() / 2, Tools.getScreenPixels(25));
		
		mStage.addActor(GROUP_BODY);
		
		// Top: avatar selection, name and login
		addTopBar();	
		
		// Settings
		addSettingsTab();
		
		//Singleplayer
		addSingleplayerTab();
		
		// Multiplayer
		addMultiplayerTab();
		
		// Tabs
		addTabs();
		
		mLoadingModal = new LoadingModal(mStage);
		Tools.addBackButton(mStage);
		
		// Generic modal to show restore default map
		mGenericModal = new GenericModal(mStage);
		
		mDenouncesInfoModal = new DenounceInfoModal(mStage);
		mLanguageModal = new LanguageModal(mStage);
		// Callback for the language modal: the chosen value is cast to a String language code,
		// stored and saved locally, and then the language manager is refreshed. The settings tab's
		// own language button does the same switch without this modal.
		Callback<Object> posCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				String lang = (String) pCallbackValue;
				Profile p = Profile.getProfile();
				p.lang = lang;
				p.saveLocal();
				ScreenManager.getLanguagesManager().update();
			}
		};
		mLanguageModal.positiveCallback = posCallback;
	}
	
	/**
	 * Called only from the restart confirmation. It resets single-player progress to level 1 with
	 * no games or achievements, saves both locally and remotely, redraws the single-player labels
	 * and deletes any saved game.
	 */
	private void doReinitMapData() {
		mProfile.singleTotalPlayed = 0;
		mProfile.singleTotalWon = 0;
		mProfile.singleLevel = 1;
		mProfile.singleAchievements = "";
		mProfile.saveLocal();
		mProfile.saveInRedis();
		showSingleTab();
		Tools.removeSavedGame();
	}

	/**
	 * Builds the three tab buttons and their labels and applies the stored selection. For example,
	 * a stored value of 3 styles the multiplayer tab as active, hides the other two groups and
	 * calls showMultiplayerTab, which also starts the ranking request.
	 */
	private void addTabs() {
		// TABS
		final Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		GROUP_TABS = new Group();
		// This local shadows the labelStyleWhite field, so the tab labels use their own styles.
		// White marks the active tab's label and blue the inactive ones.
		final Label.LabelStyle labelStyleWhite = new Label.LabelStyle(bmpFontBold, Color.WHITE);
		final Label.LabelStyle labelStyleBlue = new Label.LabelStyle(bmpFontBold, 
				new Color(57f / 255f, 57f / 255f, 143f / 255f, 1));
		
		GROUP_TABS.setPosition(GROUP_BODY.getX() + Tools.getScreenPixels(40), 
				mImageAvatar.getY() - Tools.getScreenPixels(85));
		// The whole tab strip is drawn at 95% size; positions inside the group are unaffected.
		GROUP_TABS.setScale(0.95f);
		
		// Selected tab
		int selectedTab = prefs.getInteger("prefs_selected_tab", 1);
		tab = selectedTab;
		
		// Settings
		final ImageButton tabSettings = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tab_off")), 
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tab_off_over")));;
		final Label settingsLabel = new Label(Tools.getString("settings") , labelStyleWhite);
		settingsLabel.setWrap(true);
		settingsLabel.setFontScale(1.2f);
		settingsLabel.setAlignment(Align.center);
		// Each label covers its button, raised by 8 pixels. Touch is disabled so that clicks fall
		// through to the button underneath.
		settingsLabel.setBounds(tabSettings.getX(), tabSettings.getY() + Tools.getScreenPixels(8), tabSettings.getWidth(), tabSettings.getHeight());
		settingsLabel.setTouchable(Touchable.disabled);
		// The settings label is wrapped in a group so that toFront on the group raises it above
		// the tabs. The single-player label is not wrapped and is raised directly.
		final Group grSettings = new Group();
		grSettings.addActor(settingsLabel);
		
		// Singleplayer
		final ImageButton  tabSingle = new ImageButton(
						new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tab_off")), 
						new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tab_off_over")));
		// Tabs are laid out left to right, each placed 20 pixels past the previous tab's right
		// edge.
		tabSingle.setPosition(tabSettings.getX() + tabSettings.getWidth() + Tools.getScreenPixels(20), 
				tabSettings.getY());
		final Label singleLabel = new Label(Tools.getString("map"), labelStyleWhite);
		singleLabel.setWrap(true);
		singleLabel.setFontScale(1.2f);
		singleLabel.setAlignment(Align.center);
		singleLabel.setBounds(tabSingle.getX(), tabSingle.getY() + Tools.getScreenPixels(8), tabSingle.getWidth(), tabSingle.getHeight());
		singleLabel.setTouchable(Touchable.disabled);
		
		// Multiplayer
		final ImageButton tabMulti = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tab_off")), 
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tab_off_over")));
		tabMulti.setPosition(tabSingle.getX() + tabSingle.getWidth() + Tools.getScreenPixels(20), 
				tabSingle.getY());
		final Label multiLabel = new Label(Tools.getString("multiplayer"), labelStyleWhite);
		multiLabel.setWrap(true);
		multiLabel.setFontScale(1.2f);
		multiLabel.setAlignment(Align.center);
		multiLabel.setBounds(tabMulti.getX(), tabMulti.getY() + Tools.getScreenPixels(8), tabMulti.getWidth(), tabMulti.getHeight());
		multiLabel.setTouchable(Touchable.disabled);
		final Group grMulti = new Group();
		grMulti.addActor(multiLabel);
		
		// Events
		final Drawable tabOn = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tab_on"));
		final Drawable tabOff = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tab_off"));
		final Drawable drawDown = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tab_off_over"));
		// Switches to the single-player tab: the clicked tab and its label are raised above the
		// others, the other two groups are hidden, the single-player labels are refreshed and the
		// choice is stored so the next visit opens here.
		tabSingle.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(tab != 2) {
					tab = 2;
					Tools.playGenericClick();
					tabSingle.toFront();
					singleLabel.setStyle(labelStyleWhite);
					settingsLabel.setStyle(labelStyleBlue);
					multiLabel.setStyle(labelStyleBlue);
					singleLabel.toFront();
					hideMultiplayerTab();
					hideSettingsTab();
					showSingleTab();
					// The tab art goes into the imageUp and imageDown slots of ImageButtonStyle,
					// and the button background drawables stay null. tabOn marks the selected tab
					// and tabOff the others; all three share the same pressed art.
					tabSingle.setStyle(new ImageButton.ImageButtonStyle(
							null, null, null, tabOn, drawDown, null));
					tabSettings.setStyle(new ImageButton.ImageButtonStyle(
							null, null, null, tabOff, drawDown, null));
					tabMulti.setStyle(new ImageButton.ImageButtonStyle(
							null, null, null, tabOff, drawDown, null));
					
					prefs.putInteger("prefs_selected_tab", tab);
					prefs.flush();
				}
			}
		});
		
		// The multiplayer tab needs a login. When the user is not logged in, the click only opens
		// the login flow, and this handler neither changes tab nor plays the click sound. When
		// logged in, it switches just as the single-player handler does.
		tabMulti.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
			if(tab != 3) {
				boolean loggedIn = Tools.isLoggedIn();
				
				if(!loggedIn) {
					createLoginModal();
					// LoginUtils takes its stage from a static field, so that field is pointed at
					// this screen's stage before the login modal is shown.
					LoginUtils.stage = mStage;
					LoginUtils.showLoginModal(mLoadingModal, mLoginModal, mEmailModal, mEndLoginCallback);
				} else {
					
					tab = 3;
					Tools.playGenericClick();
					tabMulti.toFront();
					multiLabel.setStyle(labelStyleWhite);
					singleLabel.setStyle(labelStyleBlue);
					settingsLabel.setStyle(labelStyleBlue);
					grMulti.toFront();
					hideSingleTab();
					hideSettingsTab();
					showMultiplayerTab();
					tabSingle.setStyle(new ImageButton.ImageButtonStyle(
							null, null, null, tabOff, drawDown, null));
					tabSettings.setStyle(new ImageButton.ImageButtonStyle(
							null, null, null, tabOff, drawDown, null));
					tabMulti.setStyle(new ImageButton.ImageButtonStyle(
							null, null, null, tabOn, drawDown, null));
					
					prefs.putInteger("prefs_selected_tab", tab);
					prefs.flush();
				}
			}
			}
		});
		
		// Switches to settings. The settings group is made visible directly, since its toggles
		// keep their own state and need no refresh.
		tabSettings.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(tab != 1) {
					tab = 1;
					Tools.playGenericClick();
					tabSettings.toFront();
					singleLabel.setStyle(labelStyleBlue);
					settingsLabel.setStyle(labelStyleWhite);
					multiLabel.setStyle(labelStyleBlue);
					grSettings.toFront();
					hideSingleTab();
					hideMultiplayerTab();
					GROUP_SETTINGS_DATA.setVisible(true);
					tabSingle.setStyle(new ImageButton.ImageButtonStyle(
							null, null, null, tabOff, drawDown, null));
					tabSettings.setStyle(new ImageButton.ImageButtonStyle(
							null, null, null, tabOn, drawDown, null));
					tabMulti.setStyle(new ImageButton.ImageButtonStyle(
							null, null, null, tabOff, drawDown, null));
					
					prefs.putInteger("prefs_selected_tab", tab);
					prefs.flush();
				}
			}
		});
		
		// Buttons are added before labels, so the labels are drawn over the buttons.
		GROUP_TABS.addActor(tabSettings);
		GROUP_TABS.addActor(tabSingle);
		GROUP_TABS.addActor(tabMulti);
		GROUP_TABS.addActor(singleLabel);
		GROUP_TABS.addActor(grSettings);
		GROUP_TABS.addActor(grMulti);
		
		// Applies the stored tab in the same way as the click handlers, but without the sound and
		// without writing the preference. A stored value other than 1, 2 or 3 matches no case, so
		// no tab is styled as active and no group is hidden.
		switch (selectedTab) {
		case 1:
			tabSettings.setStyle(new ImageButton.ImageButtonStyle(
					null, null, null, tabOn, drawDown, null));
			singleLabel.setStyle(labelStyleBlue);
			settingsLabel.setStyle(labelStyleWhite);
			multiLabel.setStyle(labelStyleBlue);
			tabSettings.toFront();
			grSettings.toFront();
			hideMultiplayerTab();
			hideSingleTab();
			GROUP_SETTINGS_DATA.setVisible(true);
			break;
			
		case 2:
			tabSingle.setStyle(new ImageButton.ImageButtonStyle(
					null, null, null, tabOn, drawDown, null));
			singleLabel.setStyle(labelStyleWhite);
			settingsLabel.setStyle(labelStyleBlue);
			multiLabel.setStyle(labelStyleBlue);
			tabSingle.toFront();
			singleLabel.toFront();
			hideSettingsTab();
			hideMultiplayerTab();
			showSingleTab();
			break;
			
		case 3:
			tabMulti.setStyle(new ImageButton.ImageButtonStyle(
					null, null, null, tabOn, drawDown, null));
			singleLabel.setStyle(labelStyleBlue);
			settingsLabel.setStyle(labelStyleBlue);
			multiLabel.setStyle(labelStyleWhite);
			tabMulti.toFront();
			grMulti.toFront();
			hideSingleTab();
			hideSettingsTab();
			showMultiplayerTab();
			break;
		}
		
		mStage.addActor(GROUP_TABS);
	}

	/**
	 * Rebuilds the rank progress bar from mProfile.multiplayerGlicko. The old group is removed
	 * first, so repeated calls do not stack bars. The new group starts with alpha 0, and every
	 * caller fades it in.
	 */
	private void updateLevel() {
		if(groupLevel != null) {
			groupLevel.remove();
		}
		Image levelBaseImage = new Image(AssetsHandler.getInstance().findRegion("level_base_data"));
		Image levelBase  = new Image(AssetsHandler.getInstance().findRegion("level_base"));
		Image levelBkgImage = new Image(AssetsHandler.getInstance().findRegion("level_background"));
		groupLevel = new Group();
		groupLevel.setName("level_group");
		groupLevel.setWidth(levelBkgImage.getWidth());
		
		groupLevel.setPosition(GROUP_BODY.getWidth() / 2 - levelBkgImage.getWidth() / 2, Tools.getScreenPixels(43));
		groupLevel.setColor(new Color(1,1,1,0));
		
		// groupLevel's height is never set, so it is 0 here. The base image is therefore centred
		// on the group's 43-pixel Y offset and then raised by 28 pixels.
		levelBase.setPosition(groupLevel.getWidth() / 2 - levelBase.getWidth() / 2, groupLevel.getY() + groupLevel.getHeight() / 2 - levelBase.getHeight() / 2 + Tools.getScreenPixels(28));
		
		Label.LabelStyle lblStyleStatic = new Label.LabelStyle(bmpFontBold, Color.WHITE);
		
		// The current rank comes from the rating points, and the next rank from the current one.
		// When getNextRank returns null, nextRankGroup stays empty but is still added to the bar.
		final Rank actualRank = RankUtils.getRankByPoints(mProfile.multiplayerGlicko);
		final Rank nextRank = RankUtils.getNextRank(actualRank);
		
		float scaleRank = 0.65f;
		
		Group actualRankGroup = new Group();
		Level actualLevel = new Level(actualRankGroup, actualRank);
		// Scaling a Group does not change the width it reports, so the width is set to the scaled
		// size by hand; the later positions read that scaled width.
		actualRankGroup.setScale(scaleRank);
		actualRankGroup.setWidth(actualLevel.getWidth() * scaleRank);
		actualRankGroup.setX(Tools.getScreenPixels(-14));
		actualRankGroup.setY(Tools.getScreenPixels(-15));
		levelBaseImage.setPosition(actualRankGroup.getX() + actualRankGroup.getWidth() + Tools.getScreenPixels(25), actualRankGroup.getY() + Tools.getScreenPixels(37));
		
		Group nextRankGroup = new Group();
		if(nextRank != null ) {
			Level nextLevel = new Level(nextRankGroup, nextRank);
			// The next-rank badge is right-aligned: its scaled width is subtracted from the
			// background's right edge, and then 17 pixels are added.
			nextRankGroup.setPosition(levelBkgImage.getX() + levelBkgImage.getWidth() - nextLevel.getWidth() * scaleRank + Tools.getScreenPixels(17), actualRankGroup.getY());
			nextRankGroup.setScale(scaleRank);
			nextRankGroup.setWidth(nextLevel.getWidth() * scaleRank);
		}
		
		
		// The completion percentage is used twice: as the horizontal scale of the fill image, and
		// to find where the fill ends so the text can be placed there. With 60% and a 300-pixel
		// fill, scaleX is 0.6 and widthPx is 180.
		int percentage = RankUtils.getCompletedeRankPercentage(mProfile.multiplayerGlicko);
		float fraction = (float) percentage / 100f;
		Image levelUsedBkgImage = new Image(AssetsHandler.getInstance().findRegion("level_base_data"));
		levelUsedBkgImage.setPosition(levelBkgImage.getX() + Tools.getScreenPixels(73), levelBase.getY() + Tools.getScreenPixels(10));
		levelUsedBkgImage.setScaleX(fraction);
		float widthPx = levelUsedBkgImage.getWidth();
		widthPx = percentage * widthPx / 100;
		Label percentageLabel = new Label(percentage + "%", lblStyleStatic);
		percentageLabel.setFontScale(0.8f);
		float dec = percentageLabel.getWidth() + Tools.getScreenPixels(5);
		
		// Normally the label sits inside the fill: it ends 5 pixels before the fill's right end
		// (dec = label width + 5). Below 15% the fill is too short for that, so dec becomes -10
		// and the label starts 10 pixels past the fill's end. For example, 10% of 300 pixels puts
		// it at fill X + 40.
		if(percentage < 15) {
			dec = -Tools.getScreenPixels(10);
		}
		
		percentageLabel.setPosition(levelUsedBkgImage.getX() + widthPx - dec, 
				levelUsedBkgImage.getY() + levelUsedBkgImage.getHeight() / 2 -  percentageLabel.getHeight() / 2);
		
		// Draw order: base, then the fill, then the background frame over the fill, then both rank
		// badges, with the percentage text last so it stays on top.
		groupLevel.addActor(levelBase);
		groupLevel.addActor(levelUsedBkgImage);
		groupLevel.addActor(levelBkgImage);
		groupLevel.addActor(actualRankGroup);
		groupLevel.addActor(nextRankGroup);
		groupLevel.addActor(percentageLabel);
		
		
		// The bar lives inside the multiplayer group, so hiding that tab also hides the bar.
		mDataGroup.addActor(groupLevel);
	}
	
	// ******** SETTINGS ****************************************************************************
	private void addSettingsTab() {
		
		// Builds the settings tab: a language button and three two-sided toggles (gender, points
		// and chat). Each toggle is one image button with left and right art, plus two labels over
		// its halves; the white label marks the chosen side.
		final Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		
		GROUP_SETTINGS_DATA = new Group();
		
		// Language button
		String def = "lang_toggle_" + mProfile.lang;
		// The button art is named after the current language, so for "es" the regions are
		// lang_toggle_es and lang_toggle_es_over.
		final ImageButton btnLang = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(def)), 
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(def + "_over")));
		btnLang.setPosition(GROUP_BODY.getWidth() - btnLang.getWidth() - Tools.getScreenPixels(40), 
				Tools.getScreenPixels(40));
		btnLang.addListener(new ClickListener() {
			// True while the language is Spanish. Each click flips between "en" and "es"; any
			// other stored language counts as not Spanish, so the first click sets "es".
			private boolean toggleOn = mProfile.lang.equals("es");
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				if(toggleOn) {
					btnLang.setStyle(new ImageButton.ImageButtonStyle(
							null, null, null,
							new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("lang_toggle_en")),
							new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("lang_toggle_en_over")), null));
					mProfile.lang = "en";
				} else {
					btnLang.setStyle(new ImageButton.ImageButtonStyle(
							null, null, null,
							new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("lang_toggle_es")),
							new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("lang_toggle_es_over")), null));
					mProfile.lang = "es";
				}
				
				mProfile.saveLocal();
				ScreenManager.getLanguagesManager().update();
				toggleOn = mProfile.lang.equals("es");
				// The screen replaces itself with a new ProfileScreen, so every label is rebuilt
				// with strings in the new language.
				ScreenManager.getInstance().changeScreen(new ProfileScreen());
			}
		});
		GROUP_SETTINGS_DATA.addActor(btnLang);
		
		// GENDER
		labelStyleWhite = new Label.LabelStyle(bmpFontBold, Color.WHITE);
		// These field styles are shared with updateSexToggle and updatePointsToggle, which restyle
		// the same labels after a login.
		labelStyleGrey = new Label.LabelStyle(bmpFontBold, 
				new Color(27f / 255f, 141f / 255f, 174f / 255f, 1));
		final Gender gender;
		final ImageButton sexToggle = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left")),
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left_over")));
		// The toggle and both gender labels are named so that updateSexToggle can find them later
		// with findActor.
		sexToggle.setName("sex_toggle");
			
		Label labelSex = new Label(Tools.getString("sex").toUpperCase(), labelStyleWhite);
		labelSex.setPosition( Tools.getScreenPixels(151), GROUP_BODY.getHeight() / 2 - Tools.getScreenPixels(80));
		labelSex.setTouchable(Touchable.disabled);
		sexToggle.setPosition(GROUP_BODY.getWidth() / 2 - Tools.getScreenPixels(190), labelSex.getY() - sexToggle.getHeight() / 2 + Tools.getScreenPixels(20));
				
		// Labels
		final Label labelMan = new Label(Tools.getString("man"), labelStyleWhite);
		labelMan.setName("label_man");
		labelMan.setWrap(true);
		labelMan.setAlignment(Align.center);
		// Each label takes half of the toggle's width. The man label is shifted 35 pixels left of
		// the toggle, and the woman label starts at the toggle's middle minus 45 pixels.
		labelMan.setBounds(sexToggle.getX() - Tools.getScreenPixels(35), sexToggle.getY() + Tools.getScreenPixels(7), sexToggle.getWidth() / 2, sexToggle.getHeight() );
		labelMan.setTouchable(Touchable.disabled);
		
		final Label labelWoman = new Label(Tools.getString("woman"), labelStyleWhite);
		labelWoman.setName("label_woman");
		labelWoman.setWrap(true);
		labelWoman.setAlignment(Align.center);
		labelWoman.setBounds(sexToggle.getX() + sexToggle.getWidth() / 2 - Tools.getScreenPixels(45), sexToggle.getY() + Tools.getScreenPixels(7), sexToggle.getWidth() / 2, sexToggle.getHeight());
		labelWoman.setTouchable(Touchable.disabled);
				
		// Enum.valueOf throws IllegalArgumentException unless the stored string is exactly the
		// name of a Gender constant.
		gender = Gender.valueOf(mProfile.gender);
				
		if(Gender.FEMALE.equals(gender)) {
			labelMan.setStyle(labelStyleGrey);
			labelWoman.setStyle(labelStyleWhite);
			sexToggle.setStyle(new ImageButton.ImageButtonStyle(
					null, null, null,
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right")),
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right_over")), null ));
		} else {
			sexToggle.setStyle(new ImageButton.ImageButtonStyle(
					null, null, null,
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left")),
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left_over")), null));
			labelMan.setStyle(labelStyleWhite);
			labelWoman.setStyle(labelStyleGrey);
		}
		sexToggle.addListener(new ClickListener() {
			// Click state for this toggle, starting from the gender saved in the profile; it is
			// updated after every successful flip.
			private boolean toggleOn = Gender.FEMALE.equals(gender);
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// A profile linked to Facebook cannot change gender. The click only shows a
				// notification, and nothing is changed or saved.
				if(mProfile.hasFacebook()) {
					new NotificationsBar(mStage).show(Tools.getString("sex_denied_fb"), true);
				} else {
					Tools.playGenericClick();
					
					Gender gender;
					if(toggleOn) {
						sexToggle.setStyle(new ImageButton.ImageButtonStyle(
								null, null, null,
								new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left")),
								new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left_over")), null ));
						gender = Gender.MALE;
						labelWoman.setStyle(labelStyleGrey);
						labelMan.setStyle(labelStyleWhite);
					} else {
						sexToggle.setStyle(new ImageButton.ImageButtonStyle(
								null, null, null,
								new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right")),
								new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right_over")),
								null ));
						gender = Gender.FEMALE;
						labelMan.setStyle(labelStyleGrey);
						labelWoman.setStyle(labelStyleWhite);
					}
					
					
					toggleOn = Gender.FEMALE.equals(gender);
					
					// Changing gender also resets the avatar to that gender's default. loadAvatars
					// then reloads the list for the new gender, so the arrow buttons cycle through
					// the matching avatars.
					mProfile.gender = gender.toString();
					mProfile.avatar = Tools.getStringAvatar(gender);
					
					mProfile.saveLocal();
					mImageAvatar.setDrawable( 	new TextureRegionDrawable(Tools.getAvatarRegion(mProfile)) );
					loadAvatars();
				}
			}
		});
		
		Group groupSex = new Group();
		groupSex.addActor(sexToggle);
		groupSex.addActor(labelMan);
		groupSex.addActor(labelWoman);
		groupSex.addActor(labelSex);
		GROUP_SETTINGS_DATA.addActor(groupSex);
		
		
		// To 100/200 
		final ImageButton pointsToggle = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left_over")));
		// Named for updatePointsToggle, as are label_100 and label_200 below.
		pointsToggle.setName("points_toggle");
		Label labelPoints = new Label(Tools.getString("points").toUpperCase(), labelStyleWhite);
		labelPoints.setTouchable(Touchable.disabled);
		
		pointsToggle.setPosition(sexToggle.getX(),  
				sexToggle.getY() - pointsToggle.getHeight() - Tools.getScreenPixels(20));
		labelPoints.setPosition(labelSex.getX(), pointsToggle.getY() + Tools.getScreenPixels(30));
		
		final Label label100 = new Label("100", labelStyleWhite);
		label100.setName("label_100");
		label100.setWrap(true);
		label100.setAlignment(Align.center);
		label100.setBounds(
				pointsToggle.getX() - Tools.getScreenPixels(30), pointsToggle.getY() + Tools.getScreenPixels(7), 
				pointsToggle.getWidth() / 2, pointsToggle.getHeight() );
		label100.setTouchable(Touchable.disabled);
		
		final Label label200 = new Label("200", labelStyleWhite);
		label200.setName("label_200");
		label200.setWrap(true);
		label200.setAlignment(Align.center);
		label200.setBounds(pointsToggle.getX() + pointsToggle.getWidth() / 2 - Tools.getScreenPixels(40), pointsToggle.getY() + Tools.getScreenPixels(7), 
				pointsToggle.getWidth() / 2, pointsToggle.getHeight());
		label200.setTouchable(Touchable.disabled);
		
		// When toHundred is true the left art is used and "100" is white; when false the right art
		// is used and "200" is white.
		if(mProfile.toHundred) {
			pointsToggle.setStyle(new ImageButton.ImageButtonStyle(
					null, null, null,
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left")),
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left_over")), null));
			label100.setStyle(labelStyleWhite);
			label200.setStyle(labelStyleGrey);
		} else {
			label100.setStyle(labelStyleGrey);
			label200.setStyle(labelStyleWhite);
			pointsToggle.setStyle(new ImageButton.ImageButtonStyle(
					null, null, null,
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right")),
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right_over")), null));
		}
		
		pointsToggle.addListener(new ClickListener() {
			// The points choice lives in the profile and is only saved locally here; flipping it
			// changes the art, the label colours and the stored value together.
			private boolean toggleOn = mProfile.toHundred;
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				
				boolean toHundred;
				
				if(toggleOn) {
					pointsToggle.setStyle(new ImageButton.ImageButtonStyle(
							null, null, null,
							new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right")),
							new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right_over")),
							null ));
					toHundred = false;
					label200.setStyle(labelStyleWhite);
					label100.setStyle(labelStyleGrey);
				} else {
					pointsToggle.setStyle(new ImageButton.ImageButtonStyle(
							null, null, null,
							new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left")),
							new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left_over")),
							null ));
					toHundred = true;
					label100.setStyle(labelStyleWhite);
					label200.setStyle(labelStyleGrey);
				}
				
				mProfile.toHundred = toHundred;
				toggleOn = mProfile.toHundred;
				mProfile.saveLocal();
			}
		});
		
		Group groupPoints = new Group();
		groupPoints.addActor(pointsToggle);
		groupPoints.addActor(labelPoints);
		groupPoints.addActor(label100);
		groupPoints.addActor(label200);
		GROUP_SETTINGS_DATA.addActor(groupPoints);
		
		// CHAT
		final ImageButton chatToggle = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left_over")));

		Label labelChat = new Label(Tools.getString("chat").toUpperCase(), labelStyleWhite);
		labelChat.setTouchable(Touchable.disabled);
		
		chatToggle.setPosition(pointsToggle.getX(), 
				pointsToggle.getY() - chatToggle.getHeight() - Tools.getScreenPixels(20));
		labelChat.setPosition(labelSex.getX(), chatToggle.getY() + Tools.getScreenPixels(30));
		
		final Label labelYes = new Label(Tools.getString("yes"), labelStyleWhite);
		labelYes.setWrap(true);
		labelYes.setAlignment(Align.center);
		labelYes.setBounds(
				chatToggle.getX() - Tools.getScreenPixels(30), chatToggle.getY() + Tools.getScreenPixels(7), 
				chatToggle.getWidth() / 2 , chatToggle.getHeight() );
		labelYes.setTouchable(Touchable.disabled);
		
		final Label labelNo = new Label(Tools.getString("no"), labelStyleWhite);
		labelNo.setWrap(true);
		labelNo.setAlignment(Align.center);
		// The "no" label takes its X from pointsToggle, which is the same X as chatToggle because
		// the chat toggle was placed at pointsToggle's X.
		labelNo.setBounds(pointsToggle.getX() + chatToggle.getWidth() / 2 - Tools.getScreenPixels(40), chatToggle.getY() + Tools.getScreenPixels(7), 
				chatToggle.getWidth() / 2, chatToggle.getHeight());
		labelNo.setTouchable(Touchable.disabled);
		
		// The chat setting is kept only in the preferences file, not in the profile, and defaults
		// to on.
		final boolean withChat = prefs.getBoolean("prefs_chat", true);
		if(withChat) {
			chatToggle.setStyle(new ImageButton.ImageButtonStyle(
					null, null, null,
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left")),
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left_over")), null));
			labelYes.setStyle(labelStyleWhite);
			labelNo.setStyle(labelStyleGrey);
		} else {
			labelYes.setStyle(labelStyleGrey);
			labelNo.setStyle(labelStyleWhite);
			chatToggle.setStyle(new ImageButton.ImageButtonStyle(
					null, null, null,
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right")),
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right_over")), null));
		}
		
		chatToggle.addListener(new ClickListener() {
			private boolean toggleOn = withChat;
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				boolean on;
				
				if(toggleOn) {
					chatToggle.setStyle(new ImageButton.ImageButtonStyle(
							null, null, null,
							new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right")),
							new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right_over")),
							null ));
					on = false;
					labelYes.setStyle(labelStyleGrey);
					labelNo.setStyle(labelStyleWhite);
				} else {
					chatToggle.setStyle(new ImageButton.ImageButtonStyle(
							null, null, null,
							new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left")),
							new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left_over")),
							null ));
					on = true;
					labelNo.setStyle(labelStyleGrey);
					labelYes.setStyle(labelStyleWhite);
				}
				
				toggleOn = on;
				LogUtil.i("chat: " + on);
				// flush writes the flag at once, so it survives even if the app is closed before
				// the screen is left.
				prefs.putBoolean("prefs_chat", on);
				prefs.flush();
			}
		});
		
		Group groupChat = new Group();
		groupChat.addActor(chatToggle);
		groupChat.addActor(labelChat);
		groupChat.addActor(labelNo);
		groupChat.addActor(labelYes);
		GROUP_SETTINGS_DATA.addActor(groupChat);
		
		// Added last, so the settings controls are drawn above the body art.
		GROUP_BODY.addActor(GROUP_SETTINGS_DATA);
	}
	
	private void hideSettingsTab() {
		GROUP_SETTINGS_DATA.setVisible(false);
	}
	
	// ***************************** SINGLEPLAYER ************************************************
	
	private void addSingleplayerTab() {
		// Builds the single-player tab: static captions, value labels filled later by
		// updateSingleplayerData, and the restart and achievements buttons.
		mDataGroupSingle = new Group();
		
		BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("burbank_chat"); 
		Label.LabelStyle labelStyle = new Label.LabelStyle(bmpFont, 
				new Color(57f / 255f, 57f / 255f, 143f / 255f, 1));
		
		Image imageBaseData = new Image(AssetsHandler.getInstance().findRegion("single_base_data"));
		imageBaseData.setPosition(GROUP_BODY.getWidth() / 2 - imageBaseData.getWidth() / 2, GROUP_BODY.getY() + Tools.getScreenPixels(135));
		mDataGroupSingle.addActor(imageBaseData);
		
		// Level
		Label levelStatic = new Label( Tools.getString("level"), labelStyle);
		levelStatic.setWrap(true);
		levelStatic.setAlignment(Align.top);
		levelStatic.setBounds(imageBaseData.getX() - Tools.getScreenPixels(220), imageBaseData.getY() - Tools.getScreenPixels(40),  
				imageBaseData.getWidth(), imageBaseData.getHeight());
		mDataGroupSingle.addActor(levelStatic);
		
		// Played
		Label playedStatic = new Label( Tools.getString("won"), labelStyle);
		playedStatic.setWrap(true);
		playedStatic.setAlignment(Align.center);
		playedStatic.setBounds(imageBaseData.getX() - Tools.getScreenPixels(220), imageBaseData.getY() - Tools.getScreenPixels(0),
				imageBaseData.getWidth(), imageBaseData.getHeight());
		mDataGroupSingle.addActor(playedStatic);
		
		// Efficiency
		Label efStatic = new Label(Tools.getString("efficiency"), labelStyle);
		efStatic.setWrap(true);
		efStatic.setAlignment(Align.bottom);
		efStatic.setBounds(imageBaseData.getX() - Tools.getScreenPixels(220), imageBaseData.getY() + Tools.getScreenPixels(40),  
				imageBaseData.getWidth(), imageBaseData.getHeight());
		mDataGroupSingle.addActor(efStatic);
		
		// Level
		Label levelDyn = new Label("-", labelStyle);
		// The "-" placeholder stays until updateSingleplayerData finds this label by name and
		// writes the value.
		levelDyn.setName("label_single_level");
		levelDyn.setWrap(true);
		levelDyn.setAlignment(Align.top);
		levelDyn.setBounds(imageBaseData.getX() + Tools.getScreenPixels(250), levelStatic.getY(),  
				imageBaseData.getWidth(), imageBaseData.getHeight());
		mDataGroupSingle.addActor(levelDyn);
		
		// Played
		Label playedDyn = new Label("-", labelStyle);
		playedDyn.setName("label_single_played");
		playedDyn.setWrap(true);
		playedDyn.setAlignment(Align.center);
		playedDyn.setBounds(imageBaseData.getX() + Tools.getScreenPixels(250),playedStatic.getY(),
				 imageBaseData.getWidth(), imageBaseData.getHeight());
		mDataGroupSingle.addActor(playedDyn);
		
		// Efficiency
		Label efDyn = new Label("-", labelStyle);
		efDyn.setName("label_single_ef");
		efDyn.setWrap(true);
		efDyn.setAlignment(Align.bottom);
		efDyn.setBounds(imageBaseData.getX() + Tools.getScreenPixels(260), efStatic.getY(),  
				imageBaseData.getWidth(), imageBaseData.getHeight());
		mDataGroupSingle.addActor(efDyn);
		
		// Restart
		ImageButton restartButton = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_restart")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_restart_over")));
		// Asks for confirmation before resetting progress. The positive callback of the shared
		// GenericModal is replaced on each click, and it closes the modal before resetting.
		restartButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				
				Callback<Object> posCallback = new Callback<Object>() {
					@Override
					public void onCallback(Object pCallbackValue) {
						mGenericModal.close();
						doReinitMapData();
					}
				};
				
				mGenericModal.positiveCallback = posCallback;
				mGenericModal.setBodyBold();
				mGenericModal.alignCenter();
				mGenericModal.show(Tools.getString("modal_restart_title"), 
						Tools.getString("modal_restart_body"), 
						Tools.getString("ok").toUpperCase(), 
						Tools.getString("cancel").toUpperCase());
			}
		});
		restartButton.setPosition(GROUP_BODY.getWidth() / 2 + Tools.getScreenPixels(50), Tools.getScreenPixels(55)); 
		mDataGroupSingle.addActor(restartButton);
		
		// Achievements 
		ImageButton achievementsButton = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_achiev")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_achiev_over")));
		achievementsButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				// pushScreen keeps this screen underneath, so closing the achievements screen
				// comes back here.
				ScreenManager.getInstance().pushScreen(new AchievementsScreen());
			}
		});
		achievementsButton.setPosition(GROUP_BODY.getWidth() / 2 - 
				achievementsButton.getWidth() - Tools.getScreenPixels(50), restartButton.getY());
		mDataGroupSingle.addActor(achievementsButton);
		
		
		GROUP_BODY.addActor(mDataGroupSingle);
		
	}
	
	// ***************************** MULTIPLAYER *************************************************
	
	private void addMultiplayerTab() {
		
		// Builds the multiplayer tab: a left panel (won, abandoned, efficiency) and a right panel
		// (rating, deviation, ranking), help buttons, and a denounces button. The two panels are
		// mirrored 50 pixels either side of the body's centre.
		Image imageBaseDataLeft = new Image(AssetsHandler.getInstance().findRegion("multi_base_data"));
		Image imageBaseDataRight = new Image(AssetsHandler.getInstance().findRegion("multi_base_data"));
		imageBaseDataLeft.setPosition(GROUP_BODY.getWidth() / 2 - imageBaseDataLeft.getWidth() - Tools.getScreenPixels(50), 
				GROUP_BODY.getY() + Tools.getScreenPixels(135));
		imageBaseDataRight.setPosition(GROUP_BODY.getWidth() / 2 + Tools.getScreenPixels(50), imageBaseDataLeft.getY());

		BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("burbank_chat"); 
		Label.LabelStyle labelStyle = new Label.LabelStyle(bmpFont, 
				new Color(57f / 255f, 57f / 255f, 143f / 255f, 1));
		
		// Glicko
		mDataGroup = new Group();
		Group dataGroupLeft = new Group();
		dataGroupLeft.addActor(imageBaseDataLeft);
		Group dataGroupRight = new Group();
		dataGroupRight.addActor(imageBaseDataRight);
		mDataGroup.addActor(dataGroupLeft);
		mDataGroup.addActor(dataGroupRight);
		GROUP_BODY.addActor(mDataGroup);
		
		// Value labels are drawn at 80% of the caption font size.
		final float scale = 0.8f;
		
		
		// Played
		Label playedStatic = new Label(Tools.getString("won"), labelStyle);
		playedStatic.setWrap(true);
		playedStatic.setAlignment(Align.center);
		// Caption rows sit at +160, +25 and -110 pixels from the panel's Y, and each value label
		// is placed 50 to 55 pixels below its caption.
		playedStatic.setBounds(imageBaseDataLeft.getX(), imageBaseDataLeft.getY() + Tools.getScreenPixels(160), imageBaseDataLeft.getWidth(), imageBaseDataLeft.getHeight());
		dataGroupLeft.addActor(playedStatic);
		
		
		Label playedDyn = new Label("-", labelStyle);
		// The names label_played, label_abandoned, label_ef, label_glicko, label_deviation and
		// label_position are the keys updateMultiplayerData uses with findActor.
		playedDyn.setName("label_played");
		playedDyn.setWrap(true);
		playedDyn.setAlignment(Align.center);
		playedDyn.setBounds(playedStatic.getX(), playedStatic.getY() - Tools.getScreenPixels(55), playedStatic.getWidth(), playedStatic.getHeight());
		playedDyn.setFontScale(scale);
		dataGroupLeft.addActor(playedDyn);
		
		// Abandoned
		Label abandonedStatic = new Label(Tools.getString("abandoned"), labelStyle);
		abandonedStatic.setWrap(true);
		abandonedStatic.setAlignment(Align.center);
		abandonedStatic.setBounds(imageBaseDataLeft.getX(), imageBaseDataLeft.getY() + Tools.getScreenPixels(25), imageBaseDataLeft.getWidth(), imageBaseDataLeft.getHeight());
		dataGroupLeft.addActor(abandonedStatic);
		
		Label abandonedDyn = new Label("-", labelStyle);
		abandonedDyn.setName("label_abandoned");
		abandonedDyn.setWrap(true);
		abandonedDyn.setAlignment(Align.center);
		abandonedDyn.setBounds(abandonedStatic.getX(), abandonedStatic.getY() - Tools.getScreenPixels(50), abandonedStatic.getWidth(), abandonedStatic.getHeight());
		abandonedDyn.setFontScale(scale);
		dataGroupLeft.addActor(abandonedDyn);
		
		// Efficiency
		Label efStatic = new Label(Tools.getString("efficiency"), labelStyle);
		efStatic.setWrap(true);
		efStatic.setAlignment(Align.center);
		efStatic.setBounds(imageBaseDataLeft.getX() - Tools.getScreenPixels(5), imageBaseDataLeft.getY() - Tools.getScreenPixels(110), imageBaseDataLeft.getWidth(), imageBaseDataLeft.getHeight());
		dataGroupLeft.addActor(efStatic);
		
		Label efDyn = new Label("-", labelStyle);
		efDyn.setName("label_ef");
		efDyn.setWrap(true);
		efDyn.setAlignment(Align.center);
		efDyn.setBounds(efStatic.getX() + Tools.getScreenPixels(10), efStatic.getY() - Tools.getScreenPixels(50), efStatic.getWidth(), efStatic.getHeight());
		efDyn.setFontScale(scale);
		dataGroupLeft.addActor(efDyn);
		
		
		// Glicko
		Label glickoStatic = new Label(Tools.getString("glicko"), labelStyle);
		glickoStatic.setWrap(true);
		glickoStatic.setAlignment(Align.center);
		glickoStatic.setBounds(imageBaseDataRight.getX(), imageBaseDataRight.getY() + Tools.getScreenPixels(160), imageBaseDataRight.getWidth(), imageBaseDataRight.getHeight());
		dataGroupRight.addActor(glickoStatic);
		
		Label glickoDyn = new Label("-", labelStyle);
		glickoDyn.setName("label_glicko");
		glickoDyn.setWrap(true);
		glickoDyn.setAlignment(Align.center);
		glickoDyn.setBounds(glickoStatic.getX(), glickoStatic.getY() - Tools.getScreenPixels(55), glickoStatic.getWidth(), glickoStatic.getHeight());
		glickoDyn.setFontScale(scale);
		dataGroupRight.addActor(glickoDyn);
		
		// Deviation
		Label deviationStatic = new Label(Tools.getString("deviation"), labelStyle);
		deviationStatic.setWrap(true);
		deviationStatic.setAlignment(Align.center);
		deviationStatic.setBounds(imageBaseDataRight.getX(), imageBaseDataRight.getY() + Tools.getScreenPixels(25), imageBaseDataRight.getWidth(), imageBaseDataRight.getHeight());
		dataGroupRight.addActor(deviationStatic);
		
		Label deviationDyn = new Label("-", labelStyle);
		deviationDyn.setName("label_deviation");
		deviationDyn.setWrap(true);
		deviationDyn.setAlignment(Align.center);
		deviationDyn.setBounds(deviationStatic.getX(), deviationStatic.getY() - Tools.getScreenPixels(50), deviationStatic.getWidth(), deviationStatic.getHeight());
		deviationDyn.setFontScale(scale);
		dataGroupRight.addActor(deviationDyn);
		
		// Ranking position
		Label positionStatic = new Label(Tools.getString("ranking"), labelStyle);
		positionStatic.setWrap(true);
		positionStatic.setAlignment(Align.center);
		positionStatic.setBounds(imageBaseDataRight.getX(), imageBaseDataRight.getY() - Tools.getScreenPixels(110), imageBaseDataRight.getWidth(), imageBaseDataRight.getHeight());
		dataGroupRight.addActor(positionStatic);
		
		Label positionDyn = new Label("-", labelStyle);
		positionDyn.setName("label_position");
		positionDyn.setWrap(true);
		positionDyn.setAlignment(Align.center);
		positionDyn.setBounds(positionStatic.getX() + Tools.getScreenPixels(5), positionStatic.getY() - Tools.getScreenPixels(50), positionStatic.getWidth(), positionStatic.getHeight());
		positionDyn.setFontScale(scale);
		dataGroupRight.addActor(positionDyn);
		
		
		// HELP: glicko
		ImageButton btnHelpGlicko = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_help")), 
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_help_over")));
		btnHelpGlicko.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				// Help text uses a regular, left-aligned body with a single OK button, which is
				// the three-argument form of show.
				mGenericModal.setBodyRegular();
				mGenericModal.alignLeft();
				mGenericModal.setBodyRegular();
				mGenericModal.show(Tools.getString("glicko"), 
						Tools.getString("glicko_content"), 

						Tools.getString("ok").toUpperCase());
			}
		});
		btnHelpGlicko.setPosition(
				imageBaseDataRight.getX() + imageBaseDataRight.getWidth() + Tools.getScreenPixels(20), 
				imageBaseDataRight.getY() + imageBaseDataRight.getHeight() - btnHelpGlicko.getHeight() - Tools.getScreenPixels(40));
		
		// HELP: deviation
		ImageButton btnHelpDeviation = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_help")), 
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_help_over")));
		btnHelpDeviation.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				mGenericModal.alignLeft();
				mGenericModal.setBodyRegular();
				mGenericModal.show(Tools.getString("deviation_title"),
						Tools.getString("deviation_content"), 
						Tools.getString("ok").toUpperCase());
			}
		});
		// The deviation help button is stacked below the rating help button, with a 30-pixel gap.
		btnHelpDeviation.setPosition(btnHelpGlicko.getX(), btnHelpGlicko.getY() - 
				btnHelpGlicko.getHeight() - Tools.getScreenPixels(30));
		
		mDataGroup.addActor(btnHelpGlicko);
		mDataGroup.addActor(btnHelpDeviation);
		
		
		// Denounces
		ImageButton denounceButton = new ImageButton(
						new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_denounces")),
						new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_denounces_over")));
		denounceButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				// Opens the denounce info modal for the current profile.
				mDenouncesInfoModal.show(mProfile);
			}
		});
		denounceButton.setPosition(Tools.getScreenPixels(60), btnHelpGlicko.getY());
		mDataGroup.addActor(denounceButton);
	}
	
	private void hideSingleTab() {
		mDataGroupSingle.setVisible(false);
	}
	
	/**
	 * Shows the tab and rewrites its labels from the profile, so values changed elsewhere, for
	 * example by a restart, are visible.
	 */
	private void showSingleTab() {
		mDataGroupSingle.setVisible(true);
		updateSingleplayerData();
	}
	
	/**
	 * Fills the three value labels. Won and played are shown as a pair, for example "3 / 10", and
	 * efficiency comes from the profile with a percent sign appended.
	 */
	private void updateSingleplayerData() {
		((Label)mStage.getRoot().findActor("label_single_level")).setText(mProfile.singleLevel + "");
		((Label)mStage.getRoot().findActor("label_single_played")).setText(mProfile.singleTotalWon + " / " + mProfile.singleTotalPlayed);
		((Label)mStage.getRoot().findActor("label_single_ef")).setText(mProfile.getLocalEficciency() + "%");
	}
	
	private void showMultiplayerTab() {
		mDataGroup.setVisible(true);		
		updateMultiplayerData();
	}
	
	/**
	 * When Android reports no internet connection, the rank bar is drawn at once from the locally
	 * stored rating. In every other case the bar appears only when the ranking reply arrives.
	 * Labels not shown in the reply are filled from the profile straight away.
	 */
	private void updateMultiplayerData() {
		if(!Tools.hasInternetConnection() && Tools.isAndroid()) {
			updateLevel();
			groupLevel.addAction(Actions.fadeIn(0.5f));
		}
		
		final Label rankLabel = (Label)mStage.getRoot().findActor("label_glicko");
		rankLabel.setText( mProfile.multiplayerGlicko + "" );
		final Label positionLabel = (Label)mStage.getRoot().findActor("label_position");
		// The reply is an array of two values: the position and the score. The position is shown
		// with 1 added, so a reply of {4, 1530.0} shows "#5" and a rating of 1530. A null reply,
		// or a negative score, leaves the labels as they were.
		JedisService.getRanks("ranking", mProfile.emailId, new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				if(pCallbackValue != null) {
					Object vals[] = (Object[]) pCallbackValue;
					
					LogUtil.i(vals[1]);
					double pts = (Double) vals[1];
					final long rank = (Long) vals[0] + 1;
					
					if(!(pts < 0)) {
						// Fixing player ranking
						mProfile.multiplayerGlicko = (int) pts;
						// The reply comes on the network thread; the bar and labels change on the
						// render thread, which lays them out.
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								updateLevel();
								groupLevel.addAction(Actions.fadeIn(0.5f));
								
								rankLabel.setText( mProfile.multiplayerGlicko + "" );
								positionLabel.setText("" + "#" + rank);
							}
						});
					}
				}
			}
		});
		
		Label played = (Label)mStage.getRoot().findActor("label_played");
		Label abandoned = (Label)mStage.getRoot().findActor("label_abandoned");
		Label ef = (Label)mStage.getRoot().findActor("label_ef");
		Label deviation = (Label)mStage.getRoot().findActor("label_deviation");
		
		// Counts are shown only for logged-in users; everyone else sees dashes.
		if(Tools.isLoggedIn()) {
			played.setText( mProfile.multiplayerTotalWon  + " / " + mProfile.multiplayerTotalPlayed);
			abandoned.setText("" + mProfile.multiplayerAbandoned);
			ef.setText(mProfile.getMultiplayerEficciency() + "%");
			deviation.setText(mProfile.multiplayerDeviation + "");	
		} else {
			played.setText("-");
			abandoned.setText("-");
			ef.setText("-");
			deviation.setText("-");
		}
	}
	
	/**
	 * fadeOut(0) drops the bar's alpha to zero on the next act. Showing the tab again builds a new
	 * bar that starts transparent and fades in.
	 */
	private void hideMultiplayerTab() {
		mDataGroup.setVisible(false);
		if(groupLevel != null) {
			groupLevel.addAction(Actions.fadeOut(0));
		}
	}
	
	/**
	 * Builds the top bar: avatar arrows, name field and login button, placed to the right of the
	 * avatar. Facebook-linked profiles get the Facebook picture, a locked name field and no
	 * arrows.
	 */
	private void addTopBar() {
		
		// Arrow left
		final ImageButton arrowLeft = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("avatar_select_left")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("avatar_select_left_over")));
		arrowLeft.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				doAvatarClick(false);
			}
			
		});
			
		// Named so that updateMultiplayerInformation can hide both arrows after a Facebook login.
		arrowLeft.setName("arrow_left_fb");
			
		// Arrow right
		final ImageButton arrowRight = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("avatar_select_right")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("avatar_select_right_over")));	
		arrowRight.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				doAvatarClick(true);	
			}
		});
		arrowRight.setName("arrow_right_fb");
		
		arrowRight.setPosition(mImageAvatar.getX() + mImageAvatar.getWidth() + Tools.getScreenPixels(15), 
				mImageAvatar.getY() - Tools.getScreenPixels(8));
		arrowLeft.setPosition(mImageAvatar.getX() - arrowLeft.getWidth() - Tools.getScreenPixels(15), arrowRight.getY());
			
		// Avatars
		loadAvatars();
		
		// The Facebook picture replaces the built-in avatar image loaded in the constructor.
		if(mProfile.hasFacebook()) {
			Tools.loadFacebookImage(mProfile.facebookId, mImageAvatar, null);
		}
				
		
		BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("burbank_chat"); 
		TextureAtlas.AtlasRegion region = AssetsHandler.getInstance().findRegion("prof_input");
		Image inputImage = new Image(region);
		inputImage.setPosition(arrowRight.getX() + arrowRight.getWidth() + Tools.getScreenPixels(43), 
				mImageAvatar.getY() + mImageAvatar.getHeight() / 2 - inputImage.getHeight() / 2); 
		
		// TEXT FIELD
		TextField.TextFieldStyle styleTextField = new TextField.TextFieldStyle();
		styleTextField.font = bmpFont;
		styleTextField.fontColor = new Color(33f / 255f, 177f / 255f, 150f / 255f, 1f);
		styleTextField.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor_green"));
		
		
		// render() calls the same init() after it detects a back press, and then clears keyboard
		// focus.
		ScreenManager.getPlatformUtils().init();
		
		float width = region.getRegionWidth();
		float height = region.getRegionHeight();
		final TextField textFieldName = new TextField(mProfile.name, styleTextField);
		textFieldName.setName("name");
		textFieldName.setWidth(width - Tools.getScreenPixels(70));
		textFieldName.setHeight(height);
		textFieldName.setMaxLength(MAX_LENGTH);
		// The name-lock flag is read once, when the screen is built; together with a Facebook link
		// it disables editing of the name.
		final boolean blocked = mPrefs.getBoolean("prefs_name_blocked", false);
		textFieldName.setDisabled(mProfile.hasFacebook() || blocked);
		// The field is disabled for editing but still reports clicks, and this listener uses them
		// to explain why the name cannot be changed.
		textFieldName.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(blocked) {
					new NotificationsBar(mStage).show(ScreenManager.getLanguagesManager().getString("name_blocked"), 6, true, false);
				} else if(mProfile.hasFacebook()) {
					new NotificationsBar(mStage).show(Tools.getString("name_denied_fb"), true);
				}
			}
		});
		
		// These checks only show warnings while typing; whether a name is kept is decided in
		// updateProfile when the screen is left.
		textFieldName.setTextFieldListener(new TextField.TextFieldListener() {
			@Override
			public void keyTyped(TextField textField, char key) {
				if("".equals(textField.getText().trim())) {
					new NotificationsBar(mStage).show(Tools.getString("name_validation_blank"), true);
				}  else if(textField.getText().trim().length() == 4) {
					new NotificationsBar(mStage).show(Tools.getString("name_validation_length"), true);
				}
			}
		});
		
		
		GROUP_BODY.addActor(arrowRight);
		GROUP_BODY.addActor(arrowLeft);
		GROUP_BODY.addActor(inputImage);
		GROUP_BODY.addActor(textFieldName);
		
		// Login button
		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
		style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_login"));
		style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_login_over"));
		style.font = bmpFontBold;
		style.disabled = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_black"));
		
		// A single button serves both login and logout: its label switches to "logout" when logged
		// in, and either way a click opens the login modal, which carries the logout callback.
		TextButton loginButton = new TextButton(Tools.getString("login").toUpperCase(), style);
		loginButton.padBottom(Tools.getScreenPixels(15));
		loginButton.setName("login_button");
		
		loginButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				LoginUtils.stage = mStage;
				createLoginModal();
				Tools.playMenuClick();
				LoginUtils.showLoginModal(mLoadingModal, mLoginModal, mEmailModal, mEndLoginCallback);
			}
		});
		
		GROUP_BODY.addActor(loginButton);
		boolean loggedIn = Tools.isLoggedIn();
		if(loggedIn) {
			loginButton.setText(Tools.getString("logout").toUpperCase());
		}
		
		// When Configuration.embedFacebook is set, the button is greyed out and ignores touches.
		if(Configuration.embedFacebook) {
			loginButton.setDisabled(true);
			loginButton.setTouchable(Touchable.disabled);
		}
		
		
		loginButton.setPosition(inputImage.getX() + inputImage.getWidth() + Tools.getScreenPixels(20),
				inputImage.getY() + inputImage.getHeight() / 2 - 
				loginButton.getHeight() / 2 - Tools.getScreenPixels(6));
		
		// With Facebook the arrows are hidden and the input box moves 40 pixels left. The text
		// field is positioned after this shift, so it stays inside the box.
		if(mProfile.hasFacebook()) {
			arrowRight.setVisible(false);
			arrowLeft.setVisible(false);
			inputImage.setX(inputImage.getX() - Tools.getScreenPixels(40));
		}
		
		textFieldName.setPosition(inputImage.getX() + Tools.getScreenPixels(35), inputImage.getY());
	}
	
	/**
	 * Finds the profile's current avatar in the gender list. If no entry matches, mAvatarIndex
	 * keeps its previous value, which is 0 on the first load.
	 */
	private void loadAvatars() {
		mAvatars = Tools.getAvatars(mProfile.gender.toString());
		int i = 0;
		for(String avatar : mAvatars) {
			// Avatar matches => Index to cycle being used
			if(avatar.equals(mProfile.getAvatar())) {
				mAvatarIndex = i;
			}
			i++;
		}
	}

	/**
	 * Cycles through the avatars with wraparound. With 5 avatars, going right from index 4 gives 0
	 * and going left from index 0 gives 4.
	 */
	protected void doAvatarClick(boolean right) {
		if(mProfile.hasFacebook()) {
			new NotificationsBar(mStage).show(Tools.getString("facebook_avatar_blocked"), true);
		} else {
			Tools.playGenericClick();
			if(right) {
				if(mAvatarIndex == mAvatars.size() - 1) {
					mAvatarIndex = 0;
				} else {
					mAvatarIndex++;
				}
			} else {
				if(mAvatarIndex == 0) {
					mAvatarIndex = mAvatars.size() - 1;
				} else {
					mAvatarIndex--;
				}	
			}
			
			updateAvatar(mAvatars.get(mAvatarIndex));
		}
	}

	/**
	 * Shows the avatar region, stores its name in the profile and saves locally. Remote saving is
	 * left to updateProfile.
	 */
	private void updateAvatar(String avatar) {
		mImageAvatar.setDrawable(new TextureRegionDrawable(new TextureRegion(
				AssetsHandler.getInstance().findRegion(avatar))));
		mProfile.avatar = avatar;
		mProfile.saveLocal();
	}
	
	/**
	 * Creates fresh login and email modals each time and wires their callbacks. The shared
	 * Facebook object's callback is replaced too, so its results are delivered to this screen.
	 */
	protected void createLoginModal() {
		mEmailModal = new EmailModal(mStage);
		mLoginModal = new LoginModal(mStage);
		
		mLoginModal.logoutCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mLoginModal.close();
				Tools.playGenericClick();
				logout();
			}
		};
		
		mEndLoginCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				// The cast requires a Long value. A result of 0 is treated as a failed login: the
				// loading modal closes and an error is shown. Any other value refreshes the whole
				// screen.
				if((Long) pCallbackValue == 0) {
					mLoadingModal.close();
					new NotificationsBar(mStage).show(Tools.getString("generic_error"), true);
				} else {
					updateMultiplayerInformation();
				}
			}
		};
		
		mLoginModal.noConnectionCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mLoginModal.close();
				new NotificationsBar(mStage).show(Tools.getString("no_internet_connection"), true);
			}
		};
		
		Callback<Object> fbCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				int result = (Integer) pCallbackValue;
				// The Facebook callback reports login, logout or error as integers compared with
				// IFacebook constants. A successful login continues through LoginUtils.doResume in
				// Facebook mode.
				if(result == IFacebook.LOGGED_IN.intValue()) {
					LoginUtils.loginMode = LoginMode.FACEBOOK;
					LoginUtils.doResume(mLoadingModal, mEndLoginCallback);
				} else if(result == IFacebook.LOGGED_OUT.intValue()) {
					LogUtil.i("Got to logout callback..");
					new NotificationsBar(mStage).show(Tools.getString("logout_successful"), true);
				} else if(result == IFacebook.ERROR.intValue()) {
					new NotificationsBar(mStage).show(Tools.getString("generic_error"), true);
				}
				
			}
		};
		ScreenManager.getFacebook().setCallback(fbCallback);
	}
	
	/**
	 * Called after a successful login. It closes the loading modal, takes the profile that the
	 * login loaded, and rewrites every widget that depends on it: avatar, arrows, button text,
	 * name, toggles and both stat tabs.
	 */
	protected void updateMultiplayerInformation() {
		mLoadingModal.close();
		mProfile = Profile.getProfile();
		
		if(mProfile.hasFacebook()) {
			Tools.loadFacebookImage(mProfile.facebookId, mImageAvatar, null);
			ImageButton leftImage = ((ImageButton)mStage.getRoot().findActor("arrow_left_fb"));
			leftImage.setVisible(false);
			ImageButton rightImage = ((ImageButton)mStage.getRoot().findActor("arrow_right_fb"));
			rightImage.setVisible(false);
		}
		
		TextButton loginButton= (TextButton)mStage.getRoot().findActor("login_button");
		// Every login mode except GUEST relabels the button as logout.
		if(!LoginMode.GUEST.equals(Tools.getLoginMode())) {
			loginButton.setText(Tools.getString("logout").toUpperCase());
		}
		
		TextField nameField = (TextField)mStage.getRoot().findActor("name");
		nameField.setText(mProfile.name);
		updateSexToggle();
		updatePointsToggle();
		updateAvatar(mProfile.getAvatar());
		updateSingleplayerData();
		updateMultiplayerData();
	}
	
	/**
	 * Repeats the initial points styling from addSettingsTab for a profile loaded after login. It
	 * relies on the label styles created there.
	 */
	private void updatePointsToggle() {
		ImageButton pointsToggle = (ImageButton)mStage.getRoot().findActor("points_toggle");
		Label label200 = (Label)mStage.getRoot().findActor("label_200");
		Label label100 = (Label)mStage.getRoot().findActor("label_100");
		
		if(mProfile.toHundred) {
			pointsToggle.setStyle(new ImageButton.ImageButtonStyle(
					null, null, null,
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left")),
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left_over")), null));
			label200.setStyle(labelStyleGrey);
			label100.setStyle(labelStyleWhite);
		} else {
			label200.setStyle(labelStyleWhite);
			label100.setStyle(labelStyleGrey);
			pointsToggle.setStyle(new ImageButton.ImageButtonStyle(
					null, null, null,
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right")),
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right_over")), null));
		}
	}

	/**
	 * Repeats the initial gender styling for the newly loaded profile. As in the constructor, the
	 * stored gender must be an exact Gender constant name.
	 */
	private void updateSexToggle() {
		ImageButton sexToggle = (ImageButton)mStage.getRoot().findActor("sex_toggle");
		Label labelMan = (Label)mStage.getRoot().findActor("label_man");
		Label labelWoman = (Label)mStage.getRoot().findActor("label_woman");
		
		Gender gender = Gender.valueOf(mProfile.gender);
		
		if(Gender.FEMALE.equals(gender)) {
			labelMan.setStyle(labelStyleGrey);
			labelWoman.setStyle(labelStyleWhite);
			sexToggle.setStyle(new ImageButton.ImageButtonStyle(
					null, null, null,
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right")),
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_right_over")), null ));
		} else {
			sexToggle.setStyle(new ImageButton.ImageButtonStyle(
					null, null, null,
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left")),
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("prof_toggle_left_over")), null));
			labelMan.setStyle(labelStyleWhite);
			labelWoman.setStyle(labelStyleGrey);
		}
	}

	/**
	 * Resets the profile to a blank local state, clears the login preferences and pops the screen
	 * on the render thread. mLogout is set before popScreen, so the hide() call that follows does
	 * not save the blanked profile again or push it remotely.
	 */
	protected void logout() {
		mLoadingModal.show(Tools.getString("logging_out"));
		Tools.leaveConnectedList();
		
		mProfile.multiplayerAbandoned = 0;
		mProfile.multiplayerTotalPlayed = 0;
		mProfile.multiplayerGlicko = 0;
		mProfile.multiplayerTotalWon = 0;
		mProfile.multiplayerDeviation = 0;
		
		mProfile.denouncesAvatar = 0;
		mProfile.denouncesCheat = 0;
		mProfile.denouncesLanguage = 0;
		mProfile.denouncesName = 0;
		
		mProfile.singleTotalPlayed = 0;
		mProfile.singleTotalWon = 0;
		mProfile.singleLevel = 1;
		mProfile.singleAchievements = "";
		
		mProfile.name = Tools.getNoName();
		mProfile.emailId = "default@app.example";
		
		// For a Facebook login, the entry for the current facebookId is deleted from the remote
		// hash. This must happen before facebookId is cleared further down.
		if( LoginMode.FACEBOOK.equals(Tools.getLoginMode())) {
			final IFacebook fb = ScreenManager.getFacebook();
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					fb.logout();
				}
			});
			
			// Erase entry in redis
			JedisService.hdel("facebook_ids", mProfile.facebookId, null);
			Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
			prefs.putBoolean("prefs_fb_friends_imported", false);
			prefs.flush();
		}
			
		mProfile.facebookId = "";
		mProfile.saveLocal();
		
		Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		// The stored tab goes back to settings, since the multiplayer tab needs a login. The saved
		// game is removed along with the login flags.
		prefs.putInteger("prefs_selected_tab", 1);
		prefs.putBoolean("prefs_logged_in", false);
		prefs.putBoolean("prefs_guest_login_warning", false);
		prefs.putString("prefs_login_mode", "");
		// Erase information on current game
		prefs.remove("prefs_saved_game");
		prefs.flush();
		
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				mLoadingModal.close();
				mLogout = true;
				ScreenManager.getInstance().popScreen();
			}
		});
		
	}
	
	/**
	 * Saves the profile when leaving or pausing, unless a logout just happened. The typed name is
	 * accepted only if its trimmed length is over 4, it has no digits and it passes the language
	 * check after symbols are removed; it is then cut to MAX_LENGTH characters. Otherwise the old
	 * name stays.
	 */
	private void updateProfile() {
		// Skipped after a logout, so the blank profile written by logout() is not saved twice or
		// sent remotely.
		if(!mLogout) {
			TextField nameField = (TextField)mStage.getRoot().findActor("name");
			
			String name = mProfile.name;

			// If the field cannot be found, the existing profile name is used unchanged.
			if(nameField != null) {
				name = nameField.getText().trim();
			}
			
			if(!"".equals(name) && name != null && name.length() > 4) {
				String nameNoSymbols = Tools.removeSymbols(name);
				if(Tools.isValidLanguage(nameNoSymbols) && Tools.isValidNameNumber(name)) {
					if(nameNoSymbols.length() > MAX_LENGTH) {
						name = name.substring(0, MAX_LENGTH);
					}
					mProfile.name = name;
				}
			}
			
			mProfile.saveLocal();
			// Remote saving is skipped while logged out, or while the email id is still the
			// default that logout() writes.
			if(LoginMode.LOGGED_OUT.equals(Tools.getLoginMode()) || 
					"default@app.example".equals(mProfile.emailId) ) {
				LogUtil.i("User is not logged in. Avoid redis.");
			} else {
				mProfile.saveInRedis();
			}
		}
	}
	
	/**
	 * BACK closes the generic modal if it is open, otherwise the login modal if it is open, and
	 * otherwise pops the screen. Any other key returns false, so it is reported as not handled.
	 */
	@Override
	public boolean keyDown(int keycode) {
		boolean handled = true;
		if(keycode == Keys.BACK) {
			if(mGenericModal != null && mGenericModal.isShowing()) {
				mGenericModal.close();
			} else if(mLoginModal != null && mLoginModal.isShowing()) {
				mLoginModal.close();
			} else {
				ScreenManager.getInstance().popScreen();
			}
		} else {
			handled = false;
		}
		return handled;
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

	/**
	 * The stage is updated and drawn every frame. A back press reported by the platform utilities
	 * is acknowledged and clears keyboard focus, which removes focus from the name field.
	 */
	@Override
	public void render(float delta) {
		super.render(delta);
		
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        mStage.act(delta);
        mStage.draw();
        
		if (ScreenManager.getPlatformUtils().isKeyBackPressed()) {
			LogUtil.i("Back clicked");
			ScreenManager.getPlatformUtils().init();
			mStage.setKeyboardFocus(null);
		}
	}

	@Override
	public void resize(int width, int height) {
		
	}

	/**
	 * The stage comes first in the multiplexer, so widgets and modals see input before keyDown
	 * does.
	 */
	@Override
	public void show() {
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
		Tools.checkAchievement(mStage);
		
		super.show();
	}

	/**
	 * Saves the typed name and profile whenever the screen is hidden, for example when another
	 * screen replaces it.
	 */
	@Override
	public void hide() {
		updateProfile();
	}

	/**
	 * Pausing the app saves the profile too, so a name typed before the app is paused is not lost.
	 */
	@Override
	public void pause() {
		super.pause();
		LogUtil.i("Profile pause");
		updateProfile();
	}

	/**
	 * When the app returns while the login mode is GOOGLE_PLAY_SERVICES, that login is continued
	 * with the same end-of-login callback.
	 */
	@Override
	public void resume() {
		super.resume();
		if(LoginMode.GOOGLE_PLAY_SERVICES.equals(LoginUtils.loginMode)) {
			LoginUtils.doResume(mLoadingModal, mEndLoginCallback);
		}
	}

	@Override
	public void dispose() {
		// Only the stage is disposed here; atlas regions and fonts are taken from AssetsHandler
		// and are not disposed by this screen.
		mStage.dispose();
	}

	@Override
	public void processNewScreen() {}

	@Override
	public void showFriendRequest(Profile oppProfile) {
		// Friend requests are shown as modals on this screen's stage by Tools.
		Tools.showFriendRequestModal(this, mStage, oppProfile);
	}
	
	@Override
	public void cancelFriendRequest(Profile profile) {
		Tools.cancelFriendRequest(mStage, profile);
	}

}
