/*
 * A libGDX screen that pairs two devices over Bluetooth and starts a multiplayer match between
 * them. The constructor builds the stage (header, message bubble, four buttons and modals),
 * registers callbacks on the platform Bluetooth interface and starts it if already on. While
 * rendering, every two seconds loadData takes at most one queued Bluetooth message for
 * processMessage and re-checks whether Play can be enabled. After both sides exchange CONNECTED
 * messages carrying their profiles, Play compares the two device addresses to pick the host, and
 * startGameplay pushes a GameplayScreen.
 */
package com.lordalin.ginrummy.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.ginrummy.enums.ConnectionMode;
import com.lordalin.ginrummy.enums.GameStatus;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.enums.Mode;
import com.lordalin.ginrummy.interfaces.IBluetooth;
import com.lordalin.ginrummy.model.CPU;
import com.lordalin.ginrummy.model.Match;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.User;
import com.lordalin.ginrummy.model.WebData;
import com.lordalin.ginrummy.screens.modals.BluetoothListModal;
import com.lordalin.ginrummy.screens.modals.LoadingModal;
import com.lordalin.ginrummy.screens.modals.NotificationsBar;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Cache;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.JSONUtils;
import com.lordalin.ginrummy.utils.LocalCache;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.SoundsPlayer;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Also acts as its own InputProcessor, placed after the stage in the multiplexer, so it mainly
 * sees the back key.
 */
public class BluetoothScreen extends BaseScreen implements InputProcessor {
	private Stage mStage = new Stage(Tools.getViewport());

	private TextButton mButtonPlayImage;
	private TextButton turnOnButton;
	private TextButton mButtonDiscoverImage;
	private TextButton mButtonConnectImage;
	private IBluetooth mBluetoothInterface;

	/**
	 * Set only when a CONNECTED message from the peer is processed; together with
	 * mBluetoothInterface.isConnected() it gates the Play button.
	 */
	private boolean mOpponentConnected;
	private CPU mOpponent;
	private User mUser;
	private Profile mProfile;
	private Profile mOpponentsProfile;

	private BitmapFont mBmpFont;
	/**
	 * Filled from the extra field of the peer's CONNECTED message; since sendMessage puts
	 * getOpponentAddress() in extra, this is this device's address as the peer sees it. It is null
	 * until that message arrives.
	 */
	private String mMacAddress;
	private NotificationsBar mNotificationsBar;
	private BluetoothListModal mBluetoothModal;
	private LoadingModal mLoadingModal;

	public BluetoothScreen() {
		Tools.addMenuBackground(mStage);
		
		mBluetoothInterface = ScreenManager.getBluetooth();

		mProfile = Profile.getProfile();
		
		// Emptying both shared queues keeps messages from an earlier session from being handled by
		// checkMessages.
		Cache.multiplayerBluetoothQueue.clear();
		Cache.multiplayerGameplayQueue.clear();

		// title
		Tools.addHeader(mStage, Tools.getString("bluetooth"));
		mBmpFont = AssetsHandler.getInstance().findBitmapFont("burbank_bold_54");

		// information label
		Label.LabelStyle styleLbl = new Label.LabelStyle(mBmpFont, Color.WHITE);
		Label lbl = new Label(Tools.getString("bluetooth_message"), styleLbl);
		lbl.setFontScale(0.9f);
		lbl.setAlignment(Align.center);
		lbl.setWrap(true);
		lbl.setBounds(Tools.getScreenPixels(100), Tools.getScreenPixels(250), mStage.getWidth() - Tools.getScreenPixels(200), mStage.getHeight());

		// The four insets (left, right, top, bottom) fix the unstretched borders; getBubbleGroup
		// offsets its label by 115 and 70 scaled pixels so the text sits inside them.
		NinePatch patch = new NinePatch(AssetsHandler.getInstance().findRegion("base_spades"), (int) Tools.getScreenPixels(117), (int) Tools.getScreenPixels(50),
				(int) Tools.getScreenPixels(120), (int) Tools.getScreenPixels(80));
		Group group1 = getBubbleGroup(Tools.getString("bluetooth_message"), patch);
		mStage.addActor(group1);

		// buttons
		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
		style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_oil"));
		style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_oil_over"));
		style.font = mBmpFont;
		style.disabled = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_grey"));
		style.disabledFontColor = Color.GRAY;
		style.fontColor = Color.WHITE;
		// Applied to the whole button group, so without a kept aspect ratio every button shrinks
		// to 85%.
		float scale = Tools.keepAspectRatio() == true ? 1f : 0.85f;

		turnOnButton = new TextButton(Tools.getString("turn_on").toUpperCase(), style);
		turnOnButton.padBottom(Tools.getScreenPixels(15));
		turnOnButton.setName("turn_on");
		turnOnButton.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				// ClickListener still fires on disabled buttons, so each listener checks the state
				// itself.
				if (turnOnButton.isDisabled() == false) {					
					Tools.playGenericClick();
					
					enableBluetooth();							
				}
			};
		});
		

		mButtonConnectImage = new TextButton(Tools.getString("connect").toUpperCase(), style);
		mButtonConnectImage.padBottom(Tools.getScreenPixels(15));
		mButtonConnectImage.setName("connect");
		mButtonConnectImage.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				if (mButtonConnectImage.isDisabled() == false) {					
					Tools.playGenericClick();
					
					mBluetoothModal.show();							
				}
			};
		});

		mButtonDiscoverImage = new TextButton(Tools.getString("make_visible").toUpperCase(), style);
		mButtonDiscoverImage.padBottom(Tools.getScreenPixels(15));
		mButtonDiscoverImage.setName("make_visible");
		mButtonDiscoverImage.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				if (mButtonDiscoverImage.isDisabled() == false) {
					Tools.playGenericClick();
					doDiscoverable();
				}
			};
		});

		TextButton.TextButtonStyle styleOrange = new TextButton.TextButtonStyle();
		styleOrange.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_purple"));
		styleOrange.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_purple_over"));
		styleOrange.font = mBmpFont;
		styleOrange.disabled = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_grey"));
		styleOrange.disabledFontColor = Color.GRAY;
		styleOrange.fontColor = Color.WHITE;

		mButtonPlayImage = new TextButton(Tools.getString("play").toUpperCase(), styleOrange);
		mButtonPlayImage.padBottom(Tools.getScreenPixels(15));
		mButtonPlayImage.setName("play");
		mButtonPlayImage.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Unlike the other buttons, the click sound plays here even while Play is
				// disabled.
				Tools.playGenericClick();
				
				if(!mButtonPlayImage.isDisabled()) {
					doPlayClick();
				}
			}
		});
		// Connect sits at the group origin, Turn On one button width plus 60 to its left, Discover
		// the same distance to its right, and Play above Connect; with a 300-wide button and a
		// 60-pixel gap that gives x = -360 and x = 360.
		mButtonConnectImage.setPosition(0, 0);
		turnOnButton.setPosition(mButtonConnectImage.getX() - mButtonConnectImage.getWidth() - Tools.getScreenPixels(60), mButtonConnectImage.getY());
		mButtonDiscoverImage.setPosition(mButtonConnectImage.getX() + mButtonConnectImage.getWidth() + Tools.getScreenPixels(60), mButtonConnectImage.getY());
		mButtonPlayImage.setPosition(mButtonConnectImage.getX(), turnOnButton.getY() + turnOnButton.getHeight() + Tools.getScreenPixels(60));

		Group buttonsGroup = new Group();
		buttonsGroup.addActor(mButtonConnectImage);
		buttonsGroup.addActor(turnOnButton);
		buttonsGroup.addActor(mButtonDiscoverImage);
		buttonsGroup.addActor(mButtonPlayImage);
		buttonsGroup.setWidth(mButtonConnectImage.getWidth() + Tools.getScreenPixels(80));
		buttonsGroup.setScale(scale);
		// The group width counts only Connect plus 80, so centring it this way centres Connect and
		// lets the side buttons extend beyond the group bounds.
		buttonsGroup.setPosition((mStage.getWidth() / 2 - buttonsGroup.getWidth() / 2) + Tools.getScreenPixels(40), Tools.getScreenPixels(160));
		if (Tools.keepAspectRatio() == false) {
			buttonsGroup.setX(buttonsGroup.getX() + Tools.getScreenPixels(22));
		}
		mStage.addActor(buttonsGroup);
		Tools.addBackButton(mStage);

		// Starting state: only Turn On can be pressed; callbackEnabled and checkPlayButton enable
		// the others later.
		mButtonDiscoverImage.setDisabled(true);
		mButtonConnectImage.setDisabled(true);
		mButtonPlayImage.setDisabled(true);

		// The callbacks read mNotificationsBar, mLoadingModal and mBluetoothModal when they run,
		// not when they are created, so the modals built below are the ones used.
		Callback<Object> callbackMessage = new Callback<Object>() {
			@Override
			public void onCallback(Object pValue) {
				mNotificationsBar.show(pValue.toString(), 2f);
			}
		};

		Callback<Object> callbackEnabled = new Callback<Object>() {
			@Override
			public void onCallback(Object pValue) {
				LogUtil.i("CALLBACK: " + pValue);
				// The interface is expected to pass a Boolean; only a true value updates the
				// buttons, while false just closes the loading modal.
				Boolean enabled = (Boolean) pValue;
				mLoadingModal.close();
				if (enabled == true) {
					mBluetoothModal.addPanelList();
					// Discover is enabled only if the interface reports Bluetooth on and the
					// device is not already discoverable.
					mButtonDiscoverImage.setDisabled(!mBluetoothInterface.isEnabled());
					if (mBluetoothInterface.alreadyDiscoverable() == true) {
						mButtonDiscoverImage.setDisabled(true);
					}
					mButtonConnectImage.setDisabled(false);
					turnOnButton.setDisabled(true);

				}
			}
		};

		Callback<Object> callbackConnected = new Callback<Object>() {
			@Override
			public void onCallback(Object pValue) {
				// On link-up each device sends its own profile as CONNECTED; the peer's copy is
				// handled in processMessage.
				sendMessage(GameStatus.CONNECTED);
			}
		};
		mBluetoothInterface.setCallbackMessage(callbackMessage);
		mBluetoothInterface.setCallbackConnected(callbackConnected);
		mBluetoothInterface.setCallbackEnabled(callbackEnabled);

		mNotificationsBar = new NotificationsBar(mStage);

		mBluetoothModal = new BluetoothListModal(mStage);

		Callback<Object> closeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pValue) {
				mBluetoothModal.close();
			}
		};
		mBluetoothModal.closeCallback = closeCallback;

		mLoadingModal = new LoadingModal(mStage);

		// When Bluetooth is already on the interface is started at once; otherwise start is called
		// later through enableBluetooth from the Turn On button.
		if (mBluetoothInterface.isEnabled() == true) {
			mBluetoothInterface.start();
		}
	}

	protected void checkPlayButton() {
		// Posting the check runs it on the render thread at the start of the next frame.
		Gdx.app.postRunnable(new Runnable() {

			@Override
			public void run() {
				// Play needs both a live link and the peer's CONNECTED message, because
				// doPlayClick uses mMacAddress and mOpponentsProfile that only that message sets.
				if (mBluetoothInterface.isConnected() == true && mOpponentConnected == true) {
					mButtonPlayImage.setDisabled(false);
					mButtonConnectImage.setDisabled(true);
					mButtonDiscoverImage.setDisabled(true);
				}				
			}
		});
	}

	@Override
	public void processNewScreen() {
		
	}
	
	private Group getBubbleGroup(String message, NinePatch ninePatch) {
		Image imageBubble = new Image(new NinePatchDrawable(ninePatch));

		GlyphLayout tBounds = new GlyphLayout();
		// Measures the message wrapped to the stage width minus 400 scaled pixels, giving the
		// width and height that size the label and bubble.
		tBounds.setText(mBmpFont, message, Color.WHITE, mStage.getWidth() - Tools.getScreenPixels(400), Align.center, true);

		Label.LabelStyle style = new Label.LabelStyle(mBmpFont, Color.WHITE);
		Label contentLabel = new Label(message, style);
		contentLabel.setAlignment(Align.center, Align.left);
		contentLabel.setWrap(true);
		contentLabel.setSize(tBounds.width - Tools.getScreenPixels(70), tBounds.height);

		// The bubble adds 100 in width and 160 in height to the text; text measuring 800 by 120
		// gives a 900 by 280 bubble.
		imageBubble.setSize(tBounds.width + Tools.getScreenPixels(100), tBounds.height + Tools.getScreenPixels(160));
		contentLabel.setPosition(imageBubble.getX() + Tools.getScreenPixels(115), Tools.getScreenPixels(70));

		Group bubbleGroup = new Group();
		bubbleGroup.setSize(imageBubble.getWidth(), imageBubble.getHeight());

		bubbleGroup.addActor(imageBubble);
		bubbleGroup.addActor(contentLabel);

		// Centred on the stage, then raised 210 scaled pixels above the middle.
		bubbleGroup.setPosition(mStage.getWidth() / 2 - bubbleGroup.getWidth() / 2, mStage.getHeight() / 2 - bubbleGroup.getHeight() / 2 + Tools.getScreenPixels(210));

		return bubbleGroup;
	}

	protected void doDiscoverable() {
		// Does nothing if already discoverable; the loading modal shown here is closed in resume
		// once the app returns to the foreground.
		if (mBluetoothInterface.alreadyDiscoverable() == false) {
			mLoadingModal.show(Tools.getString("making_visible"));
			mBluetoothInterface.makeDiscoverable();
		}
	}

	protected void doPlayClick() {
		Tools.playMenuClick();

		// the device with the lowest address hosts the match
		ArrayList<String> macAddresses = new ArrayList<String>();
		macAddresses.add(mMacAddress);
		macAddresses.add(mBluetoothInterface.getOpponentAddress());
		Collections.sort(macAddresses);
		if (macAddresses.get(0).equals(mMacAddress) == true) {
			startGameplay(mOpponentsProfile, true);
		} else {
			startGameplay(mOpponentsProfile, false);
		}

	}

	private void startGameplay(Profile opponentsProfile, boolean pIamHost) {
		LocalCache.connectionMode = ConnectionMode.BLUETOOTH;
		mUser = new User();
		mUser.profile = mProfile;
		// mUser.profile is the same object as mProfile, so this also sets mProfile's emailId to
		// the device address, which later identifies the player in the match.
		mUser.profile.emailId = mMacAddress;

		mOpponent = new CPU();
		mOpponent.profile = opponentsProfile;
		mOpponent.profile.emailId = ScreenManager.getBluetooth().getOpponentAddress();

		LogUtil.i("User name: " + mUser.profile.name);
		LogUtil.i("User email: " + mUser.profile.emailId);
		LogUtil.i("Opponent name: " + mOpponent.profile.name);
		LogUtil.i("Opponent email: " + mOpponent.profile.emailId);

		// Match state for Bluetooth games is keyed by the local device address.
		Match.emailBluetoothPrefsKey = mUser.profile.emailId;
		SoundsPlayer.getInstance().pauseMenuMusic();
		Gdx.app.postRunnable(new Runnable() {

			@Override
			public void run() {
				// pIamHost is captured by the runnable; pushing the screen on the render thread
				// keeps screen changes out of Bluetooth callback threads.
				ScreenManager.getInstance().pushScreen(new GameplayScreen(mUser, mOpponent, Mode.MULTIPLAYER, pIamHost, null));		
			}
		});
	}

	protected void enableBluetooth() {
		// Only starts the interface when Bluetooth is off; callbackEnabled later closes the
		// loading modal and updates the buttons.
		if(mBluetoothInterface.isEnabled() == false) {
			mLoadingModal.show(Tools.getString("enabling_bluetooth"));
			mBluetoothInterface.start();			
		}
	}

	private void processMessage(String value) {
		try {
			// Any parse failure, such as an unknown status name for valueOf or bad JSON, is logged
			// by the catch below and the message is dropped.
			WebData wData = WebData.toWebData(value);
			GameStatus gameStatus = GameStatus.valueOf(wData.value);
			LogUtil.i("processMessage: " + value);
			Profile profile = Profile.toProfile(wData.data);
			LogUtil.i("RECEIVED ************ " + gameStatus + " ************** RECEIVED");
			switch (gameStatus) {
			case CONNECTED:
				// Stores the peer's profile and this device's own address; checkPlayButton can
				// then enable Play.
				mOpponentsProfile = profile;
				mOpponentConnected = true;
				mMacAddress = wData.extra;
				break;
			case CONFIRM_GAME:
				mLoadingModal.show(Tools.getString("starting_match"));
				// The side receiving CONFIRM_GAME plays as guest.
				startGameplay(profile, false);
				break;
			case START_GAME:
				// The confirmation is sent before switching screens, so the peer starts as guest
				// while this side becomes host.
				sendMessage(GameStatus.CONFIRM_GAME);
				startGameplay(profile, true);
				break;
			default:
				break;
			}

		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	private void sendMessage(GameStatus gameStatus) {
		try {
			// Payload format: the status name as value, this player's profile JSON as data and the
			// peer's address as extra.
			WebData webData = JSONUtils.getObject(MessageType.BLUETOOTH, gameStatus.toString());
			LogUtil.i("SENDING ************ " + gameStatus + " ************** SENDING");
			webData.data = mProfile.getJson();
			webData.extra = mBluetoothInterface.getOpponentAddress();
			Long val = mBluetoothInterface.sendMessage(webData.toString());
			LogUtil.i("Message sent: " + val);

		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	protected void checkMessages() {
		// Only one message is taken per call, so with the two-second polling in render a backlog
		// drains at about one message every two seconds.
		if (Cache.multiplayerBluetoothQueue.isEmpty() == false) {
			final String value = Cache.multiplayerBluetoothQueue.poll();

			Gdx.app.postRunnable(new Runnable() {

				@Override
				public void run() {
					processMessage(value);
				}
			});

		}
	}

	private void loadData() {
		checkMessages();
		checkPlayButton();
	}

	/**
	 * Seconds of render time since the last loadData call.
	 */
	private float deltaSum;

	@Override
	public void show() {
		// The stage gets input first; this screen receives what the stage leaves unhandled, mainly
		// the back key.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
	    Tools.checkAchievement(mStage);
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
		// Returning from the system discoverability prompt lands here, so the Discover button and
		// loading modal are updated.
		if (mBluetoothInterface.alreadyDiscoverable() == true) {
			mButtonDiscoverImage.setDisabled(true);
		}
		if (mLoadingModal.isShowing() == true) {
			mLoadingModal.close();
		}
	}

	@Override
	public boolean keyDown(int keycode) {
		boolean handled = true;
		// Back closes the achievement popup first, then the device list, and only then leaves the
		// screen; other keys are reported as unhandled.
		if (keycode == Keys.BACK) {
			Group achGroup = mStage.getRoot().findActor("achievement_modal");
			if (achGroup != null && achGroup.isVisible()) {
				achGroup.setVisible(false);
			} else if (mBluetoothModal.isShowing() == true) {
				mBluetoothModal.close();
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
	public void render(float delta) {
		super.render(delta);

		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		mStage.act(delta);
		mStage.draw();

		// At 60 fps each frame adds about 0.0167, so loadData runs roughly every 120 frames; the
		// frame that triggers it does not add its own delta.
		if (deltaSum >= 2f) {
			loadData();
			deltaSum = 0f;
		} else {
			deltaSum += delta;
		}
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
		// Only the stage is disposed; the shared font and regions come from AssetsHandler.
		mStage.dispose();
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}

	@Override
	public void showFriendRequest(Profile oppProfile) {
		// Friend requests are shown over this screen's stage.
		Tools.showFriendRequestModal(this, mStage, oppProfile);
	}

	@Override
	public void cancelFriendRequest(Profile oppProfile) {
		Tools.cancelFriendRequest(mStage, oppProfile);
	}
}
