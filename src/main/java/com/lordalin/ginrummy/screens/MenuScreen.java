package com.lordalin.ginrummy.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.ginrummy.enums.InApp;
import com.lordalin.ginrummy.enums.LoginMode;
import com.lordalin.ginrummy.enums.Mode;
import com.lordalin.ginrummy.enums.Provider;
import com.lordalin.ginrummy.interfaces.IFacebook;
import com.lordalin.ginrummy.model.CPU;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.User;
import com.lordalin.ginrummy.screens.modals.EmailModal;
import com.lordalin.ginrummy.screens.modals.GenericModal;
import com.lordalin.ginrummy.screens.modals.HardcodedCardsModal;
import com.lordalin.ginrummy.screens.modals.IOSInappModal;
import com.lordalin.ginrummy.screens.modals.LanguageModal;
import com.lordalin.ginrummy.screens.modals.LoadingModal;
import com.lordalin.ginrummy.screens.modals.LoginModal;
import com.lordalin.ginrummy.screens.modals.NotificationsBar;
import com.lordalin.ginrummy.services.JedisService;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Cache;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.Configuration;
import com.lordalin.ginrummy.utils.ListenersUtil;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.LoginUtils;
import com.lordalin.ginrummy.utils.NotificationService;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.SoundsPlayer;
import com.lordalin.ginrummy.utils.Tools;

/**
 * Implements InputProcessor only to catch the back key; every other event handler returns false so
 * the stage keeps handling touches.
 */
public class MenuScreen extends BaseScreen implements InputProcessor {

	/**
	 * Every actor of the menu lives on this stage; dispose() releases it.
	 */
	private Stage mStage = new Stage(Tools.getViewport());
	private TextButton mExhibitionButton;
	private ImageButton mBtnSound;
	private ImageButton mBackButton;
	/**
	 * Set to 1 in the constructor and used as a multiplier in the layout and slide targets, so
	 * changing it scales both button rows and their offsets together.
	 */
	private float mScale;
	private Group mMainButtonsGroup;
	private Group mPlayButtonsGroup;
	/**
	 * True while the play row is on screen; the back button and back key use it to slide back
	 * instead of asking to exit.
	 */
	private boolean mShowingPlay;
	private NotificationsBar	mNotificationsBar;
	private GenericModal	mGenericModal;
	private IOSInappModal	mIOSInappModal;
	private LoadingModal	mLoadingModal;
	private GenericModal	mInappModal;
	private EmailModal	mEmailModal;
	private LoginModal	mLoginModal;
	/**
	 * Stays null until showLoginModal runs, yet resume() passes it to LoginUtils.doResume either
	 * way.
	 */
	private Callback<Object> mEndLoginCallback;
	private NotificationService mNotifService;
	private Group mAdGroup;
	
	public MenuScreen() {
		//setupStage
		Image logoImage = new Image(AssetsHandler.getInstance().findRegion("logo"));
		// Centres the logo horizontally and puts it 115 scaled pixels below the top; Android and
		// desktop raise it another 30 below.
		logoImage.setPosition(
				(mStage.getWidth()  - logoImage.getWidth()) / 2,
						mStage.getHeight() - logoImage.getHeight() - Tools.getScreenPixels(115));

		Tools.addMenuBackground(mStage);

		//setup buttons
		BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("burbank_bold_54");
		TextButton.TextButtonStyle stylePink =  new TextButton.TextButtonStyle();
		stylePink.up = new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("button_purple"));
		stylePink.down = new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("button_purple_over"));
		stylePink.font	= bmpFont;
		
		// Sits at local (0,0) of the main row, and the profile and help buttons are placed
		// relative to it.
		TextButton mainPlayButton =  new TextButton(Tools.getString("play").toUpperCase(), stylePink);
		mainPlayButton.padBottom(Tools.getScreenPixels(25));
		mainPlayButton.setPosition(0, 0);
		mainPlayButton.getLabel().setFontScale(1.2f);
		mainPlayButton.setName("button_play");
		mainPlayButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				showPlayGroup();
			}
		});

		TextButton.TextButtonStyle style =  new TextButton.TextButtonStyle();
		style.up = new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("button_oil"));
		style.down = new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("button_oil_over"));
		style.font	= bmpFont;
		
		TextButton profileButton =  new TextButton(Tools.getString("profile").toUpperCase(),  style);
		profileButton.padBottom(Tools.getScreenPixels(25));
		profileButton.setName("button_profile");
		// Profile goes to the left of play: its own width plus a 60-pixel gap.
		profileButton.setPosition(
				mainPlayButton.getX() - profileButton.getWidth() - Tools.getScreenPixels(60), 
				mainPlayButton.getY());
		profileButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				ScreenManager.getInstance().pushScreen(new ProfileScreen());
			}
		});

		TextButton helpButton =  new TextButton(Tools.getString("help").toUpperCase(),  style);
		helpButton.padBottom(Tools.getScreenPixels(25));
		helpButton.setName("button_help");
		// Help mirrors the profile placement on the right, using the profile button's width plus
		// the same 60-pixel gap as the offset.
		helpButton.setPosition(
				mainPlayButton.getX() + profileButton.getWidth() + Tools.getScreenPixels(60), 
				mainPlayButton.getY());
		helpButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				ScreenManager.getInstance().pushScreen(new HelpScreen());
			}
		});

		//SINGLEPLAYER
		TextButton singleplayerButton =  new TextButton(Tools.getString("map").toUpperCase(),  style);
		singleplayerButton.padBottom(Tools.getScreenPixels(25));
		singleplayerButton.setName("button_map");
		singleplayerButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				ScreenManager.getInstance().pushScreen(new MapScreen());
			}
		});

		//EXHIBITION
		mExhibitionButton =  new TextButton(Tools.getString("fast_match").toUpperCase(),  stylePink);
		mExhibitionButton.padBottom(Tools.getScreenPixels(25));
		mExhibitionButton.setName("button_exhibition");
		mExhibitionButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				// In test mode a modal first collects a card string into Cache.cards before the
				// match starts; show() clears Cache.cards again when the menu returns.
				if(Configuration.testMode){
					final HardcodedCardsModal modal = new HardcodedCardsModal(mStage);
					modal.positiveCallback = new Callback<Object>() {
						@Override
						public void onCallback(Object pCallbackValue) {
							modal.close();
							String value = (String) pCallbackValue;
							Cache.cards = value;
							Mode mode = Mode.EXHIBITION;
							doStartGame(mode);
						}
					};
					modal.show();
				}
				else{
					doStartGame(Mode.EXHIBITION);
				}
			}
		});
		// singleplayerButton is still at (0,0) at this point, so exhibition ends up at minus its
		// width minus 60.
		mExhibitionButton.setPosition(
				singleplayerButton.getX() - mExhibitionButton.getWidth() - Tools.getScreenPixels(60), 
				singleplayerButton.getY());

		//MULTIPLAYER
		TextButton multiplayerButton =  new TextButton(Tools.getString("multiplayer").toUpperCase(),  style);
		multiplayerButton.padBottom(Tools.getScreenPixels(25));
		multiplayerButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				doMultiplayerClick();
			}
		});
		multiplayerButton.setPosition(
				singleplayerButton.getX() + multiplayerButton.getWidth() + Tools.getScreenPixels(60), 
				singleplayerButton.getY());
		
		//BLUETOOTH
		TextButton bluetoothButton =  new TextButton(Tools.getString("bluetooth").toUpperCase(),  style);
		bluetoothButton.padBottom(Tools.getScreenPixels(25));
		bluetoothButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				ScreenManager.getInstance().pushScreen(new BluetoothScreen());
			}
		});
		// Hidden by default; only the Android and desktop branch below makes it visible.
		bluetoothButton.setVisible(false);

		final SoundsPlayer.SoundsState soundsState = SoundsPlayer.getInstance().getState();

		// The region name comes from the current sound state in lower case, with an "_over"
		// variant for the pressed look.
		final String soundsStateRegion = "bt_sound_"+soundsState.toString().toLowerCase();
		mBtnSound = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(soundsStateRegion)),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(soundsStateRegion+"_over")));
		// The listener gets the same prefix; show() rebuilds the style from the current state
		// whenever the menu returns.
		mBtnSound.addListener(ListenersUtil.getMenuSoundsListener("bt_sound_"));

		float scale = 1f;
		
		Group sndGroup = new Group();
		sndGroup.addActor(mBtnSound);
		sndGroup.setScale(1.15f);
		// The group is scaled by 1.15, so the x offset uses the width times 1.15 to keep the
		// enlarged button flush with the right edge.
		sndGroup.setPosition(mStage.getWidth() - mBtnSound.getWidth() * 1.15f, 
				logoImage.getY() + logoImage.getHeight() - mBtnSound.getHeight() -Tools.getScreenPixels(130));

		ImageButton btnFacebook = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_facebook")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_facebook_over")));
		btnFacebook.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				// Opens the game's social page in the system browser.
				Gdx.net.openURI("https://social.example/pages/card-game-page");
			}
		});
		
		Group fbGroup = new Group();
		fbGroup.addActor(btnFacebook);
		// Stacked under the sound group: its height plus a 25-pixel gap.
		fbGroup.setPosition(mStage.getWidth() - btnFacebook.getWidth(),
				sndGroup.getY() - btnFacebook.getHeight() * scale - Tools.getScreenPixels(25));
		
		ImageButton btnCopyright = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_copyright")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_copyright_over")));
		btnCopyright.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				mGenericModal.setBodyRegular();
				mGenericModal.positiveCallback = new Callback<Object>() {
					@Override
					public void onCallback(Object pCallbackValue) {
						mGenericModal.close();
						mGenericModal.setBodyBold();
					}
				};
				// Sharing the positive callback means dismissing either way restores the bold
				// body.
				mGenericModal.negativeCallback = mGenericModal.positiveCallback;
				mGenericModal.show(Tools.getString("modal_copyright_title"), 
					Tools.getString("modal_copyright_body"), 
					Tools.getString("ok").toUpperCase());
			}
		});

		Group copyrightGroup = new Group();
		copyrightGroup.addActor(btnCopyright);
		copyrightGroup.setScale(scale);
		copyrightGroup.setPosition(mStage.getWidth() - btnCopyright.getWidth(),
				fbGroup.getY() - btnFacebook.getHeight() * scale - Tools.getScreenPixels(25));
		
		//BACK BUTTON
		mBackButton =  new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("back_button")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("back_button_over")));
		mBackButton.padBottom(Tools.getScreenPixels(15));
		mBackButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playMenuClick();
				// Same toggle as the back key: leave the play row if it is open, otherwise ask to
				// exit.
				if(mShowingPlay) {
					hidePlayGroup();
				}
				else {
					showExitModal();
				}
			}
		});

		//define the scale
		mScale = 1;

		//add the buttons
		mMainButtonsGroup = new Group();
		// x is the stage centre minus half a button width, so a button of that width at local x 0
		// is centred; for example, with a stage 1920 wide and a button 400 wide, x is 760.
		mMainButtonsGroup.setPosition(
				(mStage.getWidth() / 2) - ((mExhibitionButton.getWidth() * mScale) / 2),
				Tools.getScreenPixels(160));
		// Three button widths plus 120 (two 60-pixel gaps); showPlayGroup slides the row left by
		// this width to take it fully off screen.
		mMainButtonsGroup.setWidth(mExhibitionButton.getWidth() * mScale * 3 + Tools.getScreenPixels(120));

		mMainButtonsGroup.addActor(profileButton);
		mMainButtonsGroup.addActor(mainPlayButton);
		mMainButtonsGroup.addActor(helpButton);

		mPlayButtonsGroup = new Group();
		mPlayButtonsGroup.setWidth(mMainButtonsGroup.getWidth() * mScale);
		// Starts past the right edge (stage width plus its own width), so it is hidden until
		// showPlayGroup.
		mPlayButtonsGroup.setPosition(mStage.getWidth()+mPlayButtonsGroup.getWidth() *  mScale, mMainButtonsGroup.getY());
		// On Android and desktop the play buttons become a 2x2 grid. With a 400 width and a 60
		// gap, exhibition moves from -460 to -260 and multiplayer from 460 to 260, and
		// singleplayer and bluetooth take those x values one row lower (height plus 20).
		if(Tools.isAndroid() || Tools.isDesktop()) {
			logoImage.setY(logoImage.getY() + Tools.getScreenPixels(30));
			mPlayButtonsGroup.setY(mPlayButtonsGroup.getY() + Tools.getScreenPixels(80));
			mExhibitionButton.setX(mExhibitionButton.getX() + mExhibitionButton.getWidth() / 2);
			multiplayerButton.setX(multiplayerButton.getX() - multiplayerButton.getWidth() / 2);
			bluetoothButton.setVisible(true);
			singleplayerButton.setPosition(mExhibitionButton.getX(), 
					mExhibitionButton.getY() - singleplayerButton.getHeight() - Tools.getScreenPixels(20));
			bluetoothButton.setPosition(multiplayerButton.getX(), 
					singleplayerButton.getY());
		}
		mPlayButtonsGroup.addActor(mExhibitionButton);
		mPlayButtonsGroup.addActor(singleplayerButton);
		mPlayButtonsGroup.addActor(multiplayerButton);
		mPlayButtonsGroup.addActor(bluetoothButton);
		
		mMainButtonsGroup.setScale(mScale);
		mPlayButtonsGroup.setScale(mScale);
		mBackButton.setPosition(
				mStage.getWidth() - mBackButton.getWidth() - Tools.getScreenPixels(20), 
				Tools.getScreenPixels(10));
		
		mStage.addActor(mMainButtonsGroup);
		mStage.addActor(mPlayButtonsGroup);
		mStage.addActor(mBackButton);
		mStage.addActor(logoImage);
		mStage.addActor(sndGroup);
		mStage.addActor(fbGroup);
		mStage.addActor(copyrightGroup);
		
		//REMOVE ADVERTISING
		mAdGroup = new Group();
		ImageButton removeAdsImage = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("remove_ads")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("remove_ads_over")));
		removeAdsImage.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				doInApp();
			}
		});
		// Pins the remove-ads button to the top-left corner.
		mAdGroup.setPosition(0, mStage.getHeight() - removeAdsImage.getHeight());
		
		BitmapFont bmpFontLabel = AssetsHandler.getInstance().findBitmapFont("burbank");
		
		Label.LabelStyle mLblStyle = new Label.LabelStyle(bmpFontLabel, Color.WHITE);
		Label adsLabel = new Label(Tools.getString("ads"), mLblStyle);
		adsLabel.setName("ads_label");
		adsLabel.setWrap(true);
		adsLabel.setAlignment(1);
		adsLabel.setWidth(removeAdsImage.getWidth());
		Group adsTextGroup = new Group();
		adsTextGroup.addActor(adsLabel);
		// The text is rotated 42 degrees across the ad image and made untouchable so clicks fall
		// through to the button beneath.
		adsTextGroup.setRotation(42);
		adsTextGroup.setTouchable(Touchable.disabled);
		adsTextGroup.setBounds(
				removeAdsImage.getX() + Tools.getScreenPixels(2),
				removeAdsImage.getY() + Tools.getScreenPixels(60),
				removeAdsImage.getWidth(), 
				removeAdsImage.getHeight());
		
		mAdGroup.addActor(removeAdsImage);
		mAdGroup.addActor(adsTextGroup);
		
		mStage.addActor(mAdGroup);

		// Needs mAdGroup to exist already, because it may hide it straight away.
		setupInApp();

		// The modals are created before checkRateMessage, which reads mGenericModal; the
		// setupInApp callback uses mLoadingModal only when it fires later.
		mNotificationsBar = new NotificationsBar(mStage);
		mGenericModal = new GenericModal(mStage);
		mLoadingModal = new LoadingModal(mStage);
		mInappModal = new GenericModal(mStage);
		mNotifService = NotificationService.getInstance(mStage);
		if(!Tools.isDesktop()) {
			// Pending notification messages are handled only off desktop.
			mNotifService.proccessNotificationMessage();
		}
		SoundsPlayer.getInstance().playMenuMusic();
		
		checkRateMessage();
		
		Profile profile = Profile.getProfile();
		
		LogUtil.i("AOTH TOKEN SET: " + Tools.isValidString(Configuration.aouthToken));
		LogUtil.i("EMBED FACEBOOK: " + Configuration.embedFacebook);
		// Embedded social login runs only on HTML5, and only when embedding is configured or the
		// saved login mode is that provider; otherwise a missing local profile gets a new one, and
		// an existing one is synced with the server.
		if((
				(Configuration.embedFacebook || LoginMode.FACEBOOK.equals(Tools.getLoginMode()))
				&&
				Tools.isHtml5()
			) 
		){
			//Facebook embedded Login
			LogUtil.i("doFacebookLogin");
			doFacebookLogin();
		}
		else{
			//Log in user
			if(profile == null) {
				Tools.createNewProfile();
			}
			else {
				//sync profile with server
				updateProfile();
			}
		}
		
		checkFacebook();
		cacheBannedList();
		
		if(Tools.isIOS()){
			// The language picker is offered only on iOS.
			showLanguageModal();
		}
		
		Tools.addToConnectedList();
	}
	
	/**
	 * Runs at most once: "prefs_lang" is written and flushed before the modal opens, so it is not
	 * offered again even if the user never picks. The chosen language is saved to the local
	 * profile, the language manager is updated and the menu labels are refreshed.
	 */
	private void showLanguageModal() {
		Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		boolean langChanged = prefs.getBoolean("prefs_lang", false);
		if(!langChanged){
			prefs.putBoolean("prefs_lang", true);
			prefs.flush();
			final LanguageModal languageModal = new LanguageModal(mStage);
			Callback<Object> posCallback = new Callback<Object>(){
				@Override
				public void onCallback(Object pCallbackValue) {
					String lang = (String)pCallbackValue;
					Profile p = Profile.getProfile();
					p.lang = lang;
					p.saveLocal();
					ScreenManager.getLanguagesManager().update();
					updateLanguageMenu();
					languageModal.close();
				}
			};
			languageModal.positiveCallback = posCallback;
			languageModal.show();
		}
	}
	
	protected void updateLanguageMenu() {
		mExhibitionButton.setText(Tools.getString("fast_match").toUpperCase());
		// Looks actors up by the names set in the constructor; the multiplayer and bluetooth
		// buttons have no name and keep their text. Renaming any of these actors breaks the
		// lookup.
		TextButton prof = (TextButton) mMainButtonsGroup.findActor("button_profile");
		prof.setText(Tools.getString("profile").toUpperCase());
		TextButton play = (TextButton) mMainButtonsGroup.findActor("button_play");
		play.setText(Tools.getString("play").toUpperCase());
		TextButton help = (TextButton) mMainButtonsGroup.findActor("button_help");
		help.setText(Tools.getString("help").toUpperCase());
		
		TextButton map = (TextButton) mPlayButtonsGroup.findActor("button_map");
		map.setText(Tools.getString("map").toUpperCase());
		
		Label ad = (Label) mAdGroup.findActor("ads_label");
		ad.setText(Tools.getString("ads").toUpperCase());
	}
	
	private void cacheBannedList(){
		// Reads the whole sorted set (0 to -1) from highest to lowest score. A comma-separated
		// reply is split and appended to Cache.BANNED_USERS, and an empty or invalid reply adds
		// nothing; the cache is never cleared here.
		JedisService.zrevrange("banned_users", 0, -1, new Callback<String>(){
			@Override
			public void onCallback(String pCallbackValue) {
				if(Tools.isValidString( pCallbackValue )){
					String[] v = pCallbackValue.split(",");
					Cache.BANNED_USERS.addAll(v, 0, v.length);
					LogUtil.i("Banned users" + Cache.BANNED_USERS);
				}
			}
		});
	}
	
	private void checkFacebook(){
		Profile prof  = Profile.getProfile();
		// Tries a silent login only when the profile is linked to the social account and the
		// current session is invalid.
		if(prof != null && prof.hasFacebook()){
			if(!ScreenManager.getFacebook().isSessionValid()){
				LogUtil.i("Fb session is not valid. Opening it...");
				ScreenManager.getFacebook().silentLogin();
			}
		}
	}
	
	private void doFacebookLogin(){
		// The callback is registered before the login starts so the reply reaches it. A null reply
		// clears the token. LOGGED_IN resumes the server login, and any reply other than 1 from
		// that clears the token. Any other result creates a local profile and turns embedding off.
		mLoadingModal.show(Tools.getString("loading"));
		Callback<Object> callback = new Callback<Object>(){
			@Override
			public void onCallback(Object pCallbackValue) {
				LogUtil.i("GOT TO FACEBOOK CALLBACK: " + pCallbackValue);
				mLoadingModal.close();
				if(pCallbackValue == null){
					Configuration.aouthToken = null;
				}
				else {
					int result = ((Integer) pCallbackValue).intValue();
					if(result == IFacebook.LOGGED_IN.intValue()) {
						LoginUtils.loginMode = LoginMode.FACEBOOK;
						LoginUtils.doResume(null, new Callback<Object>(){
							@Override
							public void onCallback(Object pCallbackValue) {
								Long v = (Long) pCallbackValue;
								if(v.longValue() != 1){
									Configuration.aouthToken = null;
								}
								mLoadingModal.close();
							}
						});
					} 
					else {
						Tools.createNewProfile();
						mLoadingModal.close();
						Configuration.aouthToken = null;
						Configuration.embedFacebook = false;
					}
				}
			}
		};
		ScreenManager.getFacebook().setCallback(callback);
		// Uses the stored token when there is one; otherwise it starts the interactive login.
		if(Tools.isValidString(Configuration.aouthToken)){
			LogUtil.i("Doing facebook login now...");
			ScreenManager.getFacebook().doLogin(Configuration.aouthToken);
		}
		else{
			LogUtil.i("Token not found. Logging in to Facebook...");
			ScreenManager.getFacebook().login();
		}
	}

	private void setupInApp(){
		// Full version, Amazon, HTML5 and desktop hide the ad button and register no purchase
		// callback; elsewhere the callback is registered even when a purchase is already recorded.
		if(Configuration.isFullVersion || Tools.isAmazon() || Tools.isHtml5() || Tools.isDesktop()){
			mAdGroup.setVisible(false);
		}
		else{
			if(Tools.hasPurchased()) {
				mAdGroup.setVisible(false);
			}

			Callback<Object> inAppCallback = new Callback<Object>(){
				@Override
				public void onCallback(Object pCallbackValue) {
					mLoadingModal.close();

					LogUtil.i("IN APP CALLBACK: " + pCallbackValue);

					InApp inAppEnum = (InApp) pCallbackValue;

					// PURCHASE shows the thank-you modal through updateToPremium and then writes
					// the same marker again; ALREADY_PURCHASED and RESTORE write it silently;
					// CANCEL and ERROR show a failure notice.
					switch (inAppEnum) {
						case ALREADY_PURCHASED:
						case RESTORE:
							restorePremium();
							break;
						case PURCHASE:
							updateToPremium();
							restorePremium();
							break;
						case CANCEL:
						case ERROR:
							new NotificationsBar(mStage).show(Tools.getString("transaction_failed"), true);
							break;
						default:
							break;
					}
				}
			};
			ScreenManager.getPlatformUtils().setInAppCallback(inAppCallback);
		}
	}

	private void checkRateMessage(){
		// Skipped while mGenericModal is already open. The prompt shows when the games-played
		// counter is a positive multiple of 3 (3, 6, 9, but not 0 or 4) on Android, iOS or
		// desktop, unless the provider is Amazon, the user already accepted, or it was declined
		// twice.
		if(!mGenericModal.isShowing()) {
			Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
			int counter = prefs.getInteger("prefs_counter_played", 0);
			boolean showRate = prefs.getBoolean("prefs_show_rate_message", true);
			int cantAppeared = prefs.getInteger("prefs_show_rate_message_limit", 0);

			boolean maxAppearancesReached = false;
			// Exactly two declines reach the limit, since the cancel callback counts up one at a
			// time.
			if(cantAppeared == 2){
				maxAppearancesReached = true;
			}

			LogUtil.i("Rate modal appearances: " + cantAppeared);

			boolean done = (Provider.AMAZON_APPSTORE.equals(Configuration.provider) || maxAppearancesReached || !showRate);

			if(!done && counter > 0 && counter % 3 == 0 && (Tools.isAndroid() || Tools.isIOS() || Tools.isDesktop())) {

				mGenericModal.positiveCallback = new Callback<Object>() {
					@Override
					public void onCallback(Object pCallbackValue) {
						// Close is enabled again first, because disableClose below blocks closing.
						// OK opens the store page and turns the prompt off for good.
						mGenericModal.enableClose();
						Gdx.net.openURI(Configuration.provider.uriFree);
						Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
						prefs.putBoolean("prefs_show_rate_message", false);
						prefs.flush();
						mGenericModal.close();
					}
				};

				// Forces a choice of one of the two buttons instead of a plain dismiss.
				mGenericModal.disableClose();
				mGenericModal.negativeCallback = new Callback<Object>() {
					@Override
					public void onCallback(Object pCallbackValue) {
						mGenericModal.enableClose();
						Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
						// Each cancel adds one to the stored decline count.
						int cant = prefs.getInteger("prefs_show_rate_message_limit", 0);
						cant += 1;
						prefs.putInteger("prefs_show_rate_message_limit", cant);
						prefs.flush();
						LogUtil.i("Rate modal counter updated to: " + cant);
						mGenericModal.close();
					}
				};

				mGenericModal.show(Tools.getString("modal_rate_title"),
						Tools.getString("modal_rate_body", Configuration.provider.name),
						Tools.getString("ok"),
						Tools.getString("cancel"));
			}
		}
	}

	/**
	 * Stores the MD5 of a fixed literal (or the literal itself if hashing returns null) under
	 * "prefs_purchased", shows a confirmation and hides the ad button.
	 */
	protected void updateToPremium() {
		String hash = Tools.MD5("1912");
		if(hash == null) {
			hash = "1912";
		}
		Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		prefs.putString("prefs_purchased", hash);
		prefs.flush();
		mInappModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mInappModal.close();
			}
		};
		mInappModal.show(Tools.getString("modal_purchase_exit_title"),
				Tools.getString("modal_purchase_exit_body"),
				Tools.getString("ok"));
		mAdGroup.setVisible(false);
	}

	/**
	 * Writes the same purchase marker as updateToPremium but shows no modal.
	 */
	protected void restorePremium() {
		String hash = Tools.MD5("1912");
		if(hash == null) {
			hash = "1912";
		}
		Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
		prefs.putString("prefs_purchased", hash);
		prefs.flush();
		mAdGroup.setVisible(false);
	}
	
	protected void doInApp() {
		// The connection check is skipped on iOS, and billing support is checked next. iOS without
		// the full version gets a three-button modal with restore; everything else gets the
		// two-button dialog.
		if(Tools.isIOS() || ScreenManager.getPlatformUtils().hasInternetConnection()) {
			if(ScreenManager.getPlatformUtils().isBillingSupported()) {

				if(Tools.isIOS() && !Configuration.isFullVersion){
					showIOSInappModal();
				}
				else{
					showAndroidInappModal();
				}
				
			} else {
				new NotificationsBar(mStage).show(Tools.getString("billing_error"), true);
			}
		}
		else {
			new NotificationsBar(mStage).show(Tools.getString("modal_no_conection_title"), true);
		}
	}
	
	private void showIOSInappModal() {
		
		// A new modal is built on each call. Purchase and restore errors are shown on the shared
		// notification bar, and only purchase errors are logged.
		mIOSInappModal = new IOSInappModal(mStage);
		mIOSInappModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mIOSInappModal.close();
				try{
					ScreenManager.getPlatformUtils().requestPurchase();
				}catch(Exception e) {
					LogUtil.e(e);
					mNotificationsBar.show(Tools.getString("billing_error"));
				}
			}
		};
		mIOSInappModal.middleCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mIOSInappModal.close();
				//restore button
				try{
					ScreenManager.getPlatformUtils().restorePurchase();
				}catch(Exception e) {
					mNotificationsBar.show(Tools.getString("billing_error"));
				}
			}
		};
		mIOSInappModal.negativeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mIOSInappModal.close();
			}
		};
		mIOSInappModal.show();
	}
	
	/**
	 * Dims the like button to 0.5 while the dialog is open and sets it back to 1 on cancel or
	 * after a purchase request that does not throw. On an exception the loading modal is closed
	 * through postRunnable on the render thread.
	 */
	private void showAndroidInappModal() {
		Callback<Object> dialogCallback = new Callback<Object>(){
			@Override
			public void onCallback(Object pCallbackValue) {
				mInappModal.close();
				try{
					ScreenManager.getPlatformUtils().requestPurchase();
				}catch(Exception e) {
					LogUtil.e(e);
					new NotificationsBar(mStage).show(Tools.getString("billing_error"));
					Gdx.app.postRunnable(new Runnable(){
						@Override
						public void run() {
							mLoadingModal.close();
						}
					});
					return;
				}
				ScreenManager.getHandler().alphaLikeButton(1);
			}
		};
		Callback<Object> negCallback = new Callback<Object>(){
			@Override
			public void onCallback(Object pCallbackValue) {
				mInappModal.close();
				ScreenManager.getHandler().alphaLikeButton(1);
			}
		};
		mInappModal.positiveCallback = dialogCallback;
		mInappModal.negativeCallback = negCallback;
		String title = Tools.getString("modal_purchase_title");
		String body = Tools.getString("modal_purchase_body");
		ScreenManager.getHandler().alphaLikeButton(0.5f);
		mInappModal.show(title, body, Tools.getString("ok"), Tools.getString("cancel"));
	}

	protected void showPlayGroup() {
		// The main row slides left by its full scaled width while the play row moves to the
		// centred x the main row used, both over 0.5 s with exp10Out. The flag is set at once, not
		// when the animation ends.
		mMainButtonsGroup.addAction(Actions.moveTo(-mMainButtonsGroup.getWidth() * mScale, mMainButtonsGroup.getY(), 0.5f, Interpolation.exp10Out));
		mPlayButtonsGroup.addAction(Actions.moveTo(
				(mStage.getWidth() / 2) - ((mExhibitionButton.getWidth() * mScale) / 2), 
				mPlayButtonsGroup.getY(), 
				0.5f, Interpolation.exp10Out));
		mShowingPlay = true;
	}

	protected void hidePlayGroup() {
		mMainButtonsGroup.addAction(Actions.moveTo(
				(mStage.getWidth() / 2) - ((mExhibitionButton.getWidth() * mScale) / 2), 
				mMainButtonsGroup.getY(), 
				0.5f, Interpolation.exp10Out));
		// Sends the play row back past the right edge, the same start position as in the
		// constructor while mScale is 1.
		mPlayButtonsGroup.addAction(Actions.moveTo(mStage.getWidth() + mPlayButtonsGroup.getWidth(), mPlayButtonsGroup.getY(), 0.5f, Interpolation.exp10Out));
		mShowingPlay = false;
	}

	protected void doMultiplayerClick() {
		// A logged-out user gets the login modal; the connectivity check runs only on Android.
		boolean loggedOut = LoginMode.LOGGED_OUT.equals(Tools.getLoginMode());
		if(loggedOut) {
			showLoginModal();
		} else {
			if(Tools.isAndroid() && !Tools.hasInternetConnection()) {
				mNotificationsBar.show(Tools.getString("multiplayer_no_connection"));
			} else {
				ScreenManager.getInstance().pushScreen(new MultiplayerMenuScreen());	
			}
		}
	}

	private void showLoginModal() {

		// New login and email modals are built on each call and kept in fields so keyDown can
		// close them.
		mEmailModal	= new EmailModal(mStage);
		mLoginModal	= new LoginModal(mStage);

		mEndLoginCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				Long v = (Long) pCallbackValue;
				// A reply of 0 means failure and shows an error; any non-zero reply opens the
				// multiplayer menu.
				if(v.longValue() == 0) {
					mLoadingModal.close();
					mNotificationsBar.show(Tools.getString("generic_error"), true);
				} else {
					ScreenManager.getInstance().pushScreen(new MultiplayerMenuScreen());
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

		Callback<Object> fbCallback = new Callback<Object>(){
			@Override
			public void onCallback(Object pCallbackValue) {
				int result = ((Integer) pCallbackValue).intValue();
				if(result == IFacebook.LOGGED_IN.intValue()) {
					LoginUtils.loginMode = LoginMode.FACEBOOK;
					LoginUtils.doResume(mLoadingModal, mEndLoginCallback);
				} else if(result == IFacebook.LOGGED_OUT.intValue()) {
					new NotificationsBar(mStage).show(Tools.getString("logout_successful"), true);
				} else if(result == IFacebook.ERROR.intValue()) {
					new NotificationsBar(mStage).show(Tools.getString("generic_error"), true);
				}
			}
		};

		// Replaces any social-login callback set earlier, such as the one from doFacebookLogin.
		ScreenManager.getFacebook().setCallback(fbCallback);
		
		// LoginUtils.stage must be set before showLoginModal so its modals draw on this stage.
		LoginUtils.stage = mStage;
		LoginUtils.showLoginModal(mLoadingModal, mLoginModal, mEmailModal, mEndLoginCallback);
	}
	
	protected void doStartGame(Mode mode) {
		// Pits the local profile against the CPU singleton, with this side always the host, and
		// pauses the menu music before the gameplay screen is pushed.
		User user = new User();
		user.profile = Profile.getProfile();
		
		User opp = CPU.getInstance();
		boolean iAmHost = true;
		
		SoundsPlayer.getInstance().pauseMenuMusic();
		ScreenManager.getInstance().pushScreen(new GameplayScreen(user, opp, mode, iAmHost, null));
	}

	private void updateProfile(){
		final Profile actualProfile = Profile.getProfile();

		// Skips the placeholder default account. The server copy wins only if it has more games
		// played: with 12 on the server and 10 locally, the server copy is saved and the last
		// login updated; with 10 and 10, the local copy stays.
		if(actualProfile == null || !actualProfile.emailId.equals("default@app.example")) {
			LogUtil.i("***** Update profile *****");
			Callback<String> callback = new Callback<String>(){
				@Override
				public void onCallback(String redisValue) {
					if(Tools.isValidString(redisValue)) {
						Profile redisProfile = Profile.toProfile(redisValue);
						if(redisProfile != null && redisProfile.getTotalPlayed() > actualProfile.getTotalPlayed()){
							LogUtil.i("Redis profile is newer than actual profile. Update it.");
							redisProfile.saveLocal();
							updateLastLogin();
						}
						else{
							LogUtil.i("Actual profile is newer or the same than redis profile. Use it.");
						}
					
						Profile prof = Profile.getProfile();
						// Runs only for a valid reply: a zero singleLevel is raised to 1, the
						// version code is stamped and the profile is saved both locally and to the
						// server.
						if(prof.singleLevel == 0) {
							prof.singleLevel = 1;
						}
						prof.version = ScreenManager.getPlatformUtils().getVersionCode();
						prof.saveLocal();
						prof.saveInRedis();
					}
				}
			};
			JedisService.getProfile(actualProfile.emailId, callback);
		}
	}
	
	private void updateLastLogin(){
		LogUtil.i("*********** updateLastLogin *************");
		Profile profile = Profile.getProfile();
		// The login time is always saved locally, but the server save is skipped for the default
		// account.
		profile.lastLogin = Tools.getCurrentTime();
		profile.saveLocal();
		if(!profile.emailId.equals("default@app.example")) {
			profile.saveInRedis();			
		}
	}
	
	protected void doClickExitButton() {
		if(mShowingPlay) {
			hidePlayGroup();
		} else {
			showExitModal();	
		}
	}
	
	private void showExitModal() {
		mGenericModal.positiveCallback = new Callback<Object>(){
			@Override
			public void onCallback(Object pCallbackValue) {
				mGenericModal.close();
				exitGame();
			}
		};
		mGenericModal.negativeCallback = new Callback<Object>(){
			@Override
			public void onCallback(Object pCallbackValue) {
				mGenericModal.close();
			}
		};
		mGenericModal.show(Tools.getString("exit"), 
			Tools.getString("modal_exit_body"), 
			Tools.getString("ok"), 
			Tools.getString("cancel"));
	}
	
	protected void exitGame() {
		// Music is stopped before the platform exit is requested.
		SoundsPlayer.getInstance().stopMenuMusic();
		ScreenManager.getPlatformUtils().exitGame();
	}
	
	//---------------------------
	//LISTENER
	//---------------------------
	@Override
	public boolean keyDown(int keycode) {
		boolean ret = false;
		
		// The back key is handled in priority order: visible achievement modal, notification modal
		// (a non-cancelable one just swallows the key), generic, in-app, login and email modals,
		// and finally slide back or the exit prompt. All branches return true, so the platform
		// default never runs; other keys return false.
		if(keycode == Input.Keys.BACK) {
			
			Group achGroup = (Group) mStage.getRoot().findActor("achievement_modal");
			if(achGroup != null && achGroup.isVisible()) {
				achGroup.setVisible(false);
			}
			else if(mNotifService != null && mNotifService.getModal() != null && mNotifService.getModal().isShowing() && !mNotifService.getModal().isCancelable()){
				// a non-cancelable notification modal swallows the back key
			}
			else if(mNotifService != null && mNotifService.getModal() != null && mNotifService.getModal().isShowing()){

				mNotifService.getModal().close();
			}
			else if(mGenericModal.isShowing()){
				mGenericModal.setBodyBold();
				mGenericModal.close();
			}
			else if(mInappModal.isShowing()){
				mInappModal.close();
			}
			else if(mLoginModal != null && mLoginModal.isShowing()) {
				mLoginModal.close();
			}
			else if(mEmailModal != null && mEmailModal.isShowing()) {
				mEmailModal.close();
			}
			else{
				doClickExitButton();
			}
			
			ret = true;
		}

		return ret;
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

	//---------------------------
	//END LISTENER
	//---------------------------

	@Override
	public void render(float delta) {
		super.render(delta);

		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		// act advances the slide actions before the stage draws.
		mStage.act(delta);
		mStage.draw();
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void show() {
		// The stage comes first in the multiplexer, so UI touches are handled before this screen
		// sees them.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));

		final SoundsPlayer.SoundsState soundsState = SoundsPlayer.getInstance().getState();
		final String soundsStateRegion = "bt_sound_"+soundsState.toString().toLowerCase();
		Drawable drawUp = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(soundsStateRegion));
		Drawable drawDown = new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion(soundsStateRegion+"_over"));
		
		// The sound button style is rebuilt because another screen may have changed the sound
		// state.
		mBtnSound.setStyle(new ImageButton.ImageButtonStyle(null, null, null, drawUp, drawDown, null));
		// Clears cached card data so the next match does not reuse cards from the test modal.
		Cache.cards = null;
		Cache.deckCard = null;
		Tools.checkAchievement(mStage);
		// Labels are refreshed in case the language was changed on another screen.
		updateLanguageMenu();
		super.show();
	}

	@Override
	public void hide() {
	}

	@Override
	public void pause() {
		super.pause();
	}

	@Override
	public void resume() {
		super.resume();
		// Reruns the login resume with the shared callback, which is still null if the login modal
		// has never been shown.
		LoginUtils.doResume(mLoadingModal, mEndLoginCallback);
	}

	@Override
	public void dispose() {
		mStage.dispose();
	}

	@Override
	public void processNewScreen() {
	}

	@Override
	public void showFriendRequest(Profile oppProfile) {
		// Friend request handling is delegated to Tools, which draws on this screen's stage.
		Tools.showFriendRequestModal(this, mStage, oppProfile);
	}

	@Override
	public void cancelFriendRequest(Profile profile) {
		Tools.cancelFriendRequest(mStage, profile);
	}
}
