/*
 * Runs the friends list screen on a libGDX Stage. The constructor builds the header, the search
 * bar, a scrolling table and the modals, then loadFriends fetches the server friend list and, for
 * Facebook profiles, chains Facebook friends and invitable friends before updateView rebuilds the
 * rows on the render thread. Each frame render draws the stage; every 2 seconds it polls the
 * player's message queue and recolours online-state frames, and every 0.5 seconds it loads one
 * queued Facebook picture. Clicking a connected friend pushes a FRIEND_REQUEST to their queue and
 * shows a waiting modal, and the reply comes back through checkMessages and processMessage.
 * Search, add and remove all reload the whole list, and mSelectedUser must be set by the challenge
 * flow before the waiting modal's callbacks run.
 */
package com.lordalin.ginrummy.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldListener;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonReader;
import com.lordalin.ginrummy.enums.GameStatus;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.model.FacebookData;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.User;
import com.lordalin.ginrummy.model.WebData;
import com.lordalin.ginrummy.screens.modals.GenericModal;
import com.lordalin.ginrummy.screens.modals.LoadingModal;
import com.lordalin.ginrummy.screens.modals.NotificationsBar;
import com.lordalin.ginrummy.screens.modals.UserInfoModal;
import com.lordalin.ginrummy.screens.modals.WaitingModal;
import com.lordalin.ginrummy.services.JedisService;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.JSONUtils;
import com.lordalin.ginrummy.utils.LocalCache;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Friends screen: lists friends and invitable Facebook friends.
 * 
 */
public class FriendsScreen extends BaseScreen implements InputProcessor {

	/**
	 * deltaSumMessages accumulates frame time toward the 2-second poll in render; deltaSum
	 * accumulates toward the 0.5-second picture step in processFacebookImages.
	 */
	private float deltaSumMessages, deltaSum;

	/**
	 * Holds the server friends, followed by Facebook friends flagged facebookFriend when the
	 * profile has Facebook. loadFriends clears and refills it, updateView sorts it by status, and
	 * updateStates and validateActualFriends read it.
	 */
	protected ArrayList<User> mUsers;

	/**
	 * Invitable Facebook friends, drawn below the divisor as invite rows. On HTML5 it stays as it
	 * was, because loadNonInvitedFacebookFriends skips loading there.
	 */
	private ArrayList<User> mFacebookFriends;

	private LabelStyle mLblStyleTable;

	private BitmapFont mBmpBurbank, bmpFontBold;

	private Stage mStage;

	private Group mHeader;

	private Profile mProfile;

	private Table mTable;

	/**
	 * mSearchedUser holds the profile found by doSearch until addFriend uses it. mSelectedUser is
	 * the challenged friend; it is set in doClickRow's confirm callback and read by
	 * sendMatchRequest, closeWaitingModal and the timeout notice.
	 */
	private User mSearchedUser, mSelectedUser;

	private TextField mTextFieldSearch;

	private TextButton searchButton;

	private GenericModal mGenericModal;

	private NotificationsBar mNotificationsBar;

	private LoadingModal mLoadingModal;

	private UserInfoModal mUserInfoModal;

	private ImageButton mBackButton;

	private WaitingModal mWaitingModal;

	/**
	 * Rows append their FacebookData after staying visible long enough, and processFacebookImages
	 * polls one entry per half second, so pictures load gradually rather than all at once.
	 */
	private Queue<FacebookData> facebookQueue;

	/**
	 * Placeholder text drawn over the search field. It is hidden when the field is clicked and
	 * shown again wherever the field is cleared.
	 */
	private Label mHintLabel;

	public FriendsScreen() {

		// Empties the shared queue that processMessage fills with game messages, so messages
		// buffered before this screen opened are dropped.
		LocalCache.cacheQueue.clear();

		mStage = new Stage(Tools.getViewport());

		mProfile = Profile.getProfile();

		mUsers = new ArrayList<User>();

		facebookQueue = new LinkedList<FacebookData>();

		mFacebookFriends = new ArrayList<User>();

		bmpFontBold = AssetsHandler.getInstance().findBitmapFont("burbank_bold");

		Tools.addMenuBackground(mStage);

		mHeader = Tools.addHeader(mStage, Tools.getString("friends"));

		mBmpBurbank = AssetsHandler.getInstance().findBitmapFont("burbank");

		BitmapFont bmpFontChat = AssetsHandler.getInstance().findBitmapFont("burbank_chat");

		mLblStyleTable = new LabelStyle(bmpFontChat, Color.WHITE);

		// Add Top Bar
		addTopBar();

		// addTopBar must run first, because the pane height comes from searchButton's y. The pane
		// therefore spans from the screen bottom up to 50 scaled pixels below the search button.
		float finalPaneY = searchButton.getY() - Tools.getScreenPixels(50);

		mTable = new Table();

		ScrollPane panel;

		// Low-density devices use the default pane style; all others use the style from
		// Tools.getScrollPane.
		if (Tools.isLowDensity()) {
			panel = new ScrollPane(mTable);
		} else {
			panel = new ScrollPane(mTable, Tools.getScrollPane());
		}

		// Only horizontal scrolling is disabled, so the list scrolls vertically.
		panel.setScrollingDisabled(true, false);

		panel.setBounds(0, 0, mStage.getWidth(), finalPaneY);

		mStage.addActor(panel);

		ScreenManager.getPlatformUtils().init();

		// The modals and the back button are added after the pane, so the stage draws them above
		// the list.
		mGenericModal = new GenericModal(mStage);
		mNotificationsBar = new NotificationsBar(mStage);
		mLoadingModal = new LoadingModal(mStage);
		mUserInfoModal = new UserInfoModal(mStage);
		mBackButton = Tools.addBackButton(mStage);
		mWaitingModal = new WaitingModal(mStage);

		// Closing the waiting modal by hand goes through closeWaitingModal(), which also pushes
		// FRIEND_CANCELLED to the selected friend's queue.
		mWaitingModal.closeCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object pCallbackValue) {

				closeWaitingModal();
			}
		};

		// When the waiting timer completes, the challenge is cancelled the same way and a notice
		// names the friend who did not answer; this reads mSelectedUser, which the challenge flow
		// sets.
		mWaitingModal.completeCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object pCallbackValue) {

				closeWaitingModal();
				LogUtil.i("TIME IS OVER FOR WAITING");
				mNotificationsBar.show(Tools.getString("opponent_no_answer_in_time", mSelectedUser.profile.getFirstName()));
			}
		};

		// Loading starts during construction, so the table stays empty under the loading modal
		// until the asynchronous callbacks reach updateView.
		loadFriends();
	}

	/**
	 * Builds the search input background, hint label, text field and search button, placing each
	 * one relative to the header and the input image.
	 */
	private void addTopBar() {

		BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("burbank_chat");

		TextureAtlas.AtlasRegion region = AssetsHandler.getInstance().findRegion("prof_input");

		// Scale factor
		float scale = 1.10f;

		Image inputImage = new Image(region);

		inputImage.setScaleX(scale);

		// Centres the horizontally scaled input image, then moves it 155 scaled pixels left to
		// leave room for the button and 45 scaled pixels below the header.
		inputImage.setPosition(mStage.getWidth() / 2 - inputImage.getWidth() * scale / 2 - Tools.getScreenPixels(155), mHeader.getY() - inputImage.getHeight() - Tools.getScreenPixels(45));

		// Style text field
		TextFieldStyle styleTextField = new TextFieldStyle();
		styleTextField.font = bmpFont;
		styleTextField.fontColor = new Color(0.12941176471f, 0.69411764705f, 0.58823529411f, 1);
		styleTextField.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor_green"));

		ScreenManager.getPlatformUtils().init();

		// Only X is scaled, so the width uses the scale and the height uses the raw region height.
		float width = region.getRegionWidth() * scale;

		float height = region.getRegionHeight();

		Label.LabelStyle lblStyle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_bold"), new Color(0.67843137254f, 0.86274509803f, 0.81960784313f, 1));

		mHintLabel = new Label(Tools.getString("type_email"), lblStyle);

		mHintLabel.setAlignment(Align.left, Align.left);

		// The hint covers the scaled box starting 30 scaled pixels in, and ellipsis trims text
		// that does not fit.
		mHintLabel.setBounds(inputImage.getX() + Tools.getScreenPixels(30), inputImage.getY(), inputImage.getWidth() * scale - Tools.getScreenPixels(30), inputImage.getHeight());

		mHintLabel.setEllipsis(true);

		mTextFieldSearch = new TextField("", styleTextField);
		mTextFieldSearch.setName("search");
		// The field is 70 scaled pixels narrower than the scaled box and starts 35 scaled pixels
		// in, which keeps typed text inside the drawn input.
		mTextFieldSearch.setWidth(width - Tools.getScreenPixels(70));
		mTextFieldSearch.setHeight(height);
		mTextFieldSearch.setMaxLength(100);
		mTextFieldSearch.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {

				mHintLabel.setVisible(false);
			}
		});
		mTextFieldSearch.setPosition(inputImage.getX() + Tools.getScreenPixels(35), inputImage.getY());
		mTextFieldSearch.setTextFieldListener(new TextFieldListener() {

			@Override
			public void keyTyped(TextField textField, char key) {

				// Enter arrives as a carriage return (13) or a newline from the on-screen
				// keyboard. The flag is stored in platform utils; on Android or iOS it triggers a
				// search and then init.
				boolean KeyEnterPressed = (key == 13 || key == '\n');
				ScreenManager.getPlatformUtils().setKeyEnterPressed(KeyEnterPressed);

				if (ScreenManager.getPlatformUtils().isKeyEnterPressed()) {

					if (Tools.isAndroid() || Tools.isIOS()) {
						doSearch(textField.getText());
						ScreenManager.getPlatformUtils().init();
					}
				}

				// A physically held Enter key also triggers a search with the current text.
				if (Gdx.input.isKeyPressed(Input.Keys.ENTER)) {
					doSearch(textField.getText());
				}
			}
		});

		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
		style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_login"));
		style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_login_over"));
		style.font = bmpFontBold;

		searchButton = new TextButton(Tools.getString("search").toUpperCase(), style);
		searchButton.padBottom(Tools.getScreenPixels(15));

		// A click takes the same path as Enter and searches with the field's current text.
		searchButton.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {

				Tools.playMenuClick();
				String email = mTextFieldSearch.getText();
				doSearch(email);
			}
		});

		// Places the button 20 scaled pixels right of the scaled input image, vertically centred
		// on it and lowered by 6 scaled pixels.
		searchButton.setPosition(inputImage.getX() + inputImage.getWidth() * scale + Tools.getScreenPixels(20), inputImage.getY() + inputImage.getHeight() / 2 - searchButton.getHeight() / 2 - Tools.getScreenPixels(6));

		// Add objects to stage
		mStage.addActor(inputImage);
		mStage.addActor(mHintLabel);
		mStage.addActor(mTextFieldSearch);
		mStage.addActor(searchButton);
	}

	/**
	 * Shows the loading modal, refills mUsers from the server, and for Facebook profiles chains
	 * two more asynchronous loads before updateView closes the modal.
	 */
	protected void loadFriends() {

		mLoadingModal.show(Tools.getString("loading"));
		mUsers.clear();

		LogUtil.i("Loading friends...");

		// The server key is "friends_" plus the player's email, and the callback receives an
		// ArrayList of User.
		JedisService.getOrderedFriends("friends_" + mProfile.emailId, new Callback<Object>() {

			@Override
			public void onCallback(Object pCallbackValue) {

				ArrayList<User> array = (ArrayList<User>) pCallbackValue;
				mUsers.addAll(array);

				// Without Facebook the view updates at once. With Facebook the order is Facebook
				// friends, then invitable friends, then updateView.
				if (!mProfile.hasFacebook()) {

					updateView();
				} else {

					Callback<Object> finalCallback = new Callback<Object>() {

						@Override
						public void onCallback(Object pCallbackValue) {

							// A null result adds no Facebook friends, but the chain still
							// continues so the view is rebuilt.
							if (pCallbackValue != null) {

								ArrayList<User> allFbFriends = (ArrayList<User>) pCallbackValue;

								// This flag hides the delete button for these rows in addMatchRow.
								for (User friend : allFbFriends) {
									friend.facebookFriend = true;
								}

								// Sorted by User's natural order before being appended; updateView
								// later re-sorts the whole list by status.
								Collections.sort(allFbFriends);
								mUsers.addAll(allFbFriends);
							}

							loadNonInvitedFacebookFriends(new Callback<Object>() {

								@Override
								public void onCallback(Object pCallbackValue) {

									updateView();
								}
							});
						}
					};

					Tools.getFacebookFriends(finalCallback);
				}
			}
		});
	}

	/**
	 * Called every 2 seconds from render. It asks the server to refresh the users' connected and
	 * playing flags, then recolours each row's frame.
	 */
	private void updateStates() {

		if (!mUsers.isEmpty()) {
			// The first request has no callback, so the frame refresh waits only on the "playing"
			// request.
			JedisService.updateUsersState(mUsers, "new_connected", null);

			JedisService.updateUsersState(mUsers, "playing", new Callback<Object>() {

				@Override
				public void onCallback(Object pCallbackValue) {

					// The frames are changed inside postRunnable so that the actor updates run on
					// the render thread.
					Gdx.app.postRunnable(new Runnable() {

						@Override
						public void run() {

							for (User user : mUsers) {
								// Rows are found by the "row_" plus email name that addMatchRow
								// sets; invite rows have no name and are never matched.
								Group row = (Group) mTable.findActor("row_" + user.profile.emailId);
								// The row may not be built yet while the list is reloading
								if (row == null) {
									continue;
								}
								Image image = (Image) row.findActor("image_frame");
								String frameName;

								// Playing takes precedence over connected, the same order
								// addMatchRow uses.
								if (user.playing) {
									frameName = "f_playing";
								} else if (user.connected) {
									frameName = "f_connected";
								} else {
									frameName = "f_disconnected";
								}

								image.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(frameName)));
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Sorts mUsers by status, then rebuilds the table and closes the loading modal on the render
	 * thread.
	 */
	protected void updateView() {

		// A failing comparison is swallowed, and the view is rebuilt either way.
		Comparator<User> cp = User.getComparator(User.SortParameter.STATUS);
		try {
			Collections.sort(mUsers, cp);
		} catch (Exception e) {

		}

		Gdx.app.postRunnable(new Runnable() {

			@Override
			public void run() {

				LogUtil.i("Done! Updating view now...");
				doUpdateView();

				mLoadingModal.close();
			}

		});
	}

	/**
	 * Rebuilds the table from scratch: friend rows first, then, if the profile has Facebook and
	 * there are invitable friends, a divisor with an "all" invite button followed by invite rows.
	 */
	protected void doUpdateView() {

		// reset removes every cell, so the named rows that updateStates looks for exist only after
		// this loop has added them again.
		mTable.reset();
		mTable.align(Align.top);

		for (User user : mUsers) {

			addMatchRow(user, false);
		}

		if (mProfile.hasFacebook() && !mFacebookFriends.isEmpty()) {

			Group divisorGroup = new Group();

			Image image = new Image(AssetsHandler.getInstance().findRegion("friends_divisor"));

			TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
			style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tiny_oil_btn"));
			style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tiny_oil_btn_over"));
			style.font = mBmpBurbank;
			style.disabled = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_black"));

			TextButton inviteButton = new TextButton(Tools.getString("all"), style);
			inviteButton.padBottom(Tools.getScreenPixels(15));

			inviteButton.addListener(new ClickListener() {

				@Override
				public void clicked(InputEvent event, float x, float y) {

					Tools.playMenuClick();
					sendMultipleRequests();
				}
			});

			// Shifts the divisor image 35 scaled pixels left and centres the invite button on the
			// image's right edge and vertical middle.
			image.setX(-Tools.getScreenPixels(35));
			inviteButton.setPosition(image.getX() + image.getWidth() - inviteButton.getWidth() / 2, image.getHeight() / 2 - inviteButton.getHeight() / 2);

			divisorGroup.setSize(image.getWidth(), image.getHeight());

			Label label = new Label(Tools.getString("invite"), mLblStyleTable);
			label.setAlignment(Align.center);
			label.setWrap(true);
			label.setBounds(-Tools.getScreenPixels(40), Tools.getScreenPixels(3), image.getWidth(), image.getHeight());

			// The label sits on top of the button, so making it untouchable lets clicks over the
			// overlap reach the invite button.
			label.setTouchable(Touchable.disabled);

			divisorGroup.addActor(image);
			divisorGroup.addActor(inviteButton);
			divisorGroup.addActor(label);

			mTable.add(divisorGroup).padBottom(Tools.getScreenPixels(40)).padTop(Tools.getScreenPixels(40));
			mTable.row();

			for (User user : mFacebookFriends) {

				addMatchRow(user, true);
			}

			mBackButton.toFront();
		} else {
			mBackButton.toFront();
		}
	}

	/**
	 * Tools builds an id string from a random selection of the invitable friends, and one app
	 * request is sent to all of them.
	 */
	protected void sendMultipleRequests() {

		String nonLfIds = Tools.getRandomFriendsAsString(mFacebookFriends);

		ScreenManager.getFacebook().sendAppRequest(nonLfIds);
	}

	/**
	 * Builds one row group and appends it to the table. The layers, bottom to top, are avatar,
	 * background button, delete button, frame and name.
	 */
	private void addMatchRow(User user, boolean invite) {
		try {

			String backgroundBar;

			// Invite rows are always blue; friend rows are pink for female profiles and blue
			// otherwise, and the "_over" region is the pressed look.
			if (invite) {
				backgroundBar = "friends_blue_row";
			} else {

				if (user.profile.isFemale()) {
					backgroundBar = "friends_pink_row";
				} else {
					backgroundBar = "friends_blue_row";
				}
			}

			ImageButton imageRow = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(backgroundBar)), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(backgroundBar + "_over")));

			TextureRegion tr;

			// Invite rows start with a default avatar, which the queued Facebook picture replaces
			// later.
			if (invite) {
				tr = AssetsHandler.getInstance().findRegion("avatar_m-1");
			} else {
				tr = Tools.getAvatarRegion(user.profile);
			}

			Image image = new Image(tr);
			image.setSize(Tools.getScreenPixels(110), Tools.getScreenPixels(110));

			// The avatar is 110 scaled pixels square, at x 132, vertically centred on the row and
			// raised 10 scaled pixels.
			image.setPosition(Tools.getScreenPixels(132), imageRow.getHeight() / 2 - image.getHeight() / 2 + Tools.getScreenPixels(10));

			String frameName;

			if (invite) {
				frameName = "f_facebook";
			} else {
				if (user.playing) {
					frameName = "f_playing";
				} else if (user.connected) {
					frameName = "f_connected";
				} else {
					frameName = "f_disconnected";
				}
			}

			Image imageFrame = new Image(AssetsHandler.getInstance().findRegion(frameName));
			// Offsets the frame by 1 and 2 scaled pixels so it surrounds the avatar.
			imageFrame.setPosition(image.getX() - Tools.getScreenPixels(1), image.getY() - Tools.getScreenPixels(2));
			imageFrame.setName("image_frame");

			// Only the background button has this listener. The avatar, frame and label are made
			// untouchable below, so clicks on them fall through to it, while the delete button,
			// added later, keeps its own clicks.
			ClickListener listener = new ClickListener() {

				@Override
				public void clicked(InputEvent event, float x, float y) {

					LogUtil.i("Clicked user: " + user);
					doClickRow(user, invite);
				}
			};

			imageRow.addListener(listener);

			String name;

			// Invite rows use user.name; friend rows use the profile name.
			if (invite) {
				name = user.name;
			} else {
				name = user.profile.getName();
			}

			Label labelName = new Label(name, mLblStyleTable);
			labelName.setFontScale(1.2f);
			labelName.setAlignment(Align.left);
			// The name starts 30 scaled pixels right of the avatar and its width is the row width
			// minus 370 scaled pixels, leaving room for the delete button; longer names get an
			// ellipsis.
			labelName.setBounds(image.getX() + image.getWidth() + Tools.getScreenPixels(30), Tools.getScreenPixels(5), imageRow.getWidth() - Tools.getScreenPixels(370), imageRow.getHeight());

			labelName.setEllipsis(true);

			image.setTouchable(Touchable.disabled);
			imageFrame.setTouchable(Touchable.disabled);
			labelName.setTouchable(Touchable.disabled);

			ImageButton deleteImage = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_delete")), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_delete_over")));
			// Opens a confirmation modal whose positive callback closes it and removes this
			// friend.
			deleteImage.addListener(new ClickListener() {

				@Override
				public void clicked(InputEvent event, float x, float y) {

					Tools.playGenericClick();

					mGenericModal.positiveCallback = new Callback<Object>() {

						@Override
						public void onCallback(Object pCallbackValue) {

							mGenericModal.close();
							removeFriend(user);
						}
					};

					mGenericModal.show(Tools.getString("modal_remove_friend_title"), Tools.getString("modal_remove_friend_body", user.profile.getFirstName()), Tools.getString("ok"), Tools.getString("cancel"));
				}
			});

			// Placed 24 scaled pixels in from the row's right edge.
			deleteImage.setPosition(imageRow.getX() + imageRow.getWidth() - deleteImage.getWidth() - Tools.getScreenPixels(24), imageRow.getHeight() / 2 - deleteImage.getWidth() / 2);

			// Hidden for invite rows and Facebook friends, so only entries from the server friend
			// list can be removed here.
			if (invite || user.facebookFriend) {
				deleteImage.setVisible(false);
			}

			// Queues the Facebook picture once the row has been on screen for a while
			Group g = new Group() {

				private boolean updated;

				private int counter;

				@Override
				public void act(float delta) {
					super.act(delta);

					FacebookData data = (FacebookData) this.getUserObject();

					float xPoint = this.getWidth() / 2;

					// The test point's y adds the parent's y to the row's own y and half its
					// height; its x is half the row width.
					float yPoint = this.getParent().getY() + this.getY() + this.getHeight() / 2;

					boolean onScreen = this.getStage().getCamera().frustum.pointInFrustum(xPoint, yPoint, 0);

					if ((invite || data.user.profile.hasFacebook()) && onScreen) {
						try {

							if (data != null) {

								if (data.user != null && !updated) {
									counter++;
									// The counter does not reset while the row is off screen, so
									// visible frames add up across scrolls, and updated stops a
									// second enqueue. Rebuilt rows start over, so pictures are
									// queued again after each reload.
									if (counter >= 50) {
										updated = true;
										facebookQueue.add(data);
									}
								}
							}
						} catch (Exception e) {
							LogUtil.e(e);
							LogUtil.e("List: " + facebookQueue);
						}
					}
				};
			};

			// Pairs the user with the avatar image, so the loaded picture is drawn into this row's
			// avatar.
			FacebookData data = new FacebookData(user, image);
			g.setUserObject(data);
			g.setHeight(image.getHeight());

			g.addActor(image);
			g.addActor(imageRow);
			g.addActor(deleteImage);
			g.addActor(imageFrame);
			g.addActor(labelName);

			// Overrides the earlier height with the full background size.
			g.setBounds(0, 0, imageRow.getWidth(), imageRow.getHeight());

			// Only friend rows are named, which is what updateStates looks up.
			if (!invite) {
				g.setName("row_" + user.profile.emailId);
			}

			mTable.add(g).padBottom(Tools.getScreenPixels(20));
			mTable.padBottom(Tools.getScreenPixels(30));
			mTable.row();
		} catch (Exception e) {

			LogUtil.e(e);
		}
	}

	/**
	 * Uses user.pictureUrl with user.facebookId when the URL is a valid string, otherwise loads by
	 * the profile's facebookId. Both paths go through LocalCache.imagesCache.
	 */
	private void loadFacebookImage(User user, Image pImage) {

		if (Tools.isValidString(user.pictureUrl)) {
			Tools.loadFacebookImageFromURL(user.facebookId, user.pictureUrl, pImage, LocalCache.imagesCache);
		} else {
			Tools.loadFacebookImage(user.profile.facebookId, pImage, LocalCache.imagesCache);
		}
	}

	/**
	 * An invite row sends one app request. A friend row shows a notice if the friend is playing or
	 * disconnected; otherwise it opens the info modal with a challenge button.
	 */
	protected void doClickRow(User user, boolean invite) {

		if (invite) {

			ScreenManager.getFacebook().sendAppRequest(user.facebookId);
		} else {

			if (user.playing) {
				mNotificationsBar.show(Tools.getString("friend_playing", user.profile.getFirstName()));
			} else if (!user.connected) {
				// For female profiles the key becomes "friend_disconnected_female".
				String mge = "friend_disconnected";

				if (user.profile.isFemale()) {
					mge += "_female";
				}

				mNotificationsBar.show(Tools.getString(mge, user.profile.getFirstName()));
			} else {

				mUserInfoModal.positiveCallback = new Callback<Object>() {

					@Override
					public void onCallback(Object pCallbackValue) {

						mUserInfoModal.close();
						// mSelectedUser is set only on confirm, which gives the waiting modal's
						// callbacks and closeWaitingModal the challenged friend.
						mSelectedUser = user;
						sendMatchRequest();
					}
				};

				mUserInfoModal.show(user.profile, Tools.getString("challenge").toUpperCase(), Tools.getString("cancel"), true, false);
			}
		}
	}

	/**
	 * Shows the waiting modal, then pushes a FRIEND_REQUEST carrying the player's profile JSON
	 * onto the friend's queue; the push result is only logged. The answer arrives as a FRIENDS
	 * message through checkMessages.
	 */
	protected void sendMatchRequest() {
		mWaitingModal.show(mSelectedUser.profile);

		WebData web = JSONUtils.getObject(MessageType.FRIEND_REQUEST, mProfile.getJson());
		JedisService.rpush("queue_" + mSelectedUser.profile.emailId, web.toString(), new Callback<String>() {

			@Override
			public void onCallback(String pCallbackValue) {

				LogUtil.i("Rpush for request friend match is: " + pCallbackValue);
			}
		});
	}

	private void loadNonInvitedFacebookFriends(final Callback<Object> callback) {

		// On HTML5 it continues the chain at once, without loading invitable friends.
		if (Tools.isHtml5()) {

			callback.onCallback(null);
		} else {

			final Callback<Object> pCallback = new Callback<Object>() {

				@Override
				public void onCallback(Object pCallbackValue) {

					// Replaces mFacebookFriends with the loaded list and sorts it by User's
					// natural order before continuing the chain.
					mFacebookFriends = (ArrayList<User>) pCallbackValue;
					Collections.sort(mFacebookFriends);

					LogUtil.i("Found " + mFacebookFriends.size() + " non invited friends!");
					callback.onCallback(null);
				}
			};

			ScreenManager.getFacebook().loadInvitableFriends(pCallback);
		}
	}

	protected void doSearch(String searchString) {

		// Only an exactly empty string is rejected; whitespace-only text still goes to the server
		// lookup.
		if ("".equals(searchString)) {

			mNotificationsBar.show(Tools.getString("field_validation_blank"));
		} else {

			// Hides the keyboard and drops focus before searching.
			ScreenManager.getPlatformUtils().init();
			Gdx.input.setOnscreenKeyboardVisible(false);
			mStage.setKeyboardFocus(null);

			// Existing friends are matched by exact email before any server call, and their name
			// is shown in an "already friend" notice.
			User u = validateActualFriends(searchString);

			if (u != null) {

				mNotificationsBar.show(Tools.getString("user_is_already_friend", u.profile.getFirstName()));
				mTextFieldSearch.setText("");
				mHintLabel.setVisible(true);
			} else {

				mLoadingModal.show(Tools.getString("searching"));

				// The server returns the profile as a string; an empty or invalid string means no
				// user was found.
				JedisService.getProfile(searchString, new Callback<String>() {

					@Override
					public void onCallback(String pCallbackValue) {

						String value = pCallbackValue;

						if (Tools.isValidString(value)) {

							mSearchedUser = new User();
							mSearchedUser.profile = Profile.toProfile(value);

							if (mSearchedUser.profile.hasFacebook()) {
								// The searched user's Facebook picture is requested into the
								// modal's avatar before the modal opens.
								Tools.loadFacebookImage(mSearchedUser.profile.facebookId, mUserInfoModal.mImageAvatar, LocalCache.imagesCache);
							}

							Gdx.app.postRunnable(new Runnable() {

								@Override
								public void run() {

									mLoadingModal.close();

									// The self-search check happens only after the lookup returns.
									if (mSearchedUser.profile.emailId.equals(mProfile.emailId)) {
										mNotificationsBar.show(Tools.getString("cannot_add_yourself"));
									} else {
										mUserInfoModal.positiveCallback = new Callback<Object>() {

											@Override
											public void onCallback(Object pCallbackValue) {

												mUserInfoModal.close();
												mTextFieldSearch.setText("");
												mHintLabel.setVisible(true);
												addFriend();
											}
										};

										mUserInfoModal.negativeCallback = new Callback<Object>() {

											@Override
											public void onCallback(Object pCallbackValue) {

												mUserInfoModal.close();
												mTextFieldSearch.setText("");
												mHintLabel.setVisible(true);
											}
										};

										// On "add" the field is cleared and addFriend runs; on
										// cancel the field is only cleared.
										mUserInfoModal.show(mSearchedUser.profile, Tools.getString("add"), Tools.getString("cancel"), false);
									}
								}
							});

						} else {

							mLoadingModal.close();
							mNotificationsBar.show(Tools.getString("no_user_found"));
						}
					}
				});
			}
		}
	}

	/**
	 * Linear scan returning the first friend whose email equals the given text exactly, or null
	 * when there is none or the list is empty.
	 */
	private User validateActualFriends(String email) {

		User user = null;

		for (User u : mUsers) {

			if (email.equals(u.profile.emailId)) {

				user = u;
				break;
			}
		}

		return user;
	}

	/**
	 * Adds mSearchedUser on the server, then reloads the whole list on the render thread;
	 * loadFriends shows the loading modal again.
	 */
	protected void addFriend() {

		mLoadingModal.show(Tools.getString("loading"));

		JedisService.addFriend(mProfile.emailId, mSearchedUser.profile.emailId, new Callback<Object>() {

			@Override
			public void onCallback(Object pCallbackValue) {

				Gdx.app.postRunnable(new Runnable() {

					@Override
					public void run() {

						loadFriends();
					}
				});
			}
		});
	}

	/**
	 * Removes the friend on the server, then reloads the whole list the same way addFriend does.
	 */
	protected void removeFriend(User user) {

		mLoadingModal.show(Tools.getString("loading"));

		JedisService.removeFriend(mProfile.emailId, user.profile.emailId, new Callback<Object>() {

			@Override
			public void onCallback(Object pCallbackValue) {

				Gdx.app.postRunnable(new Runnable() {

					@Override
					public void run() {

						loadFriends();
					}
				});
			}
		});
	}

	/**
	 * Parses the message envelope, reads the sender profile from its data, and switches on its
	 * type. An unknown type makes valueOf throw, and the exception is caught and logged below.
	 */
	private void processMessage(String value) {
		try {

			WebData wData = WebData.toWebData(value);
			LogUtil.i("processMessage: " + value);
			Profile profile = Profile.toProfile(wData.data);

			MessageType type = MessageType.valueOf(wData.type);

			switch (type) {

			case UPDATE_LOCAL_PROFILE:

				Tools.updateLocalInfo(wData.value);

				break;

			case DISCARDED_CARD:
			case CARDS:
			case CARDS_OK:
			case GAME:

				// Game-related messages are not handled here; they are buffered in
				// LocalCache.cacheQueue.
				LocalCache.cacheQueue.add(wData);
				break;

			// Incoming friend requests and cancellations are delegated to Tools.
			case FRIEND_REQUEST:

				Tools.processFriendRequest(wData.value);
				break;

			case FRIEND_CANCELLED:

				Tools.processFriendCancelled(wData.value);
				break;

			case FRIENDS:

				// A FRIENDS message carries a GameStatus in its value. REJECT_GAME closes the
				// waiting modal and names the sender; START_GAME closes it and starts gameplay
				// against the sender's profile. Neither sends a cancel.
				GameStatus gameStatus = GameStatus.valueOf(wData.value);
				LogUtil.i("RECEIVED ************ " + gameStatus + " ************** RECEIVED");
				switch (gameStatus) {

				case REJECT_GAME:
					LogUtil.i("Opponent rejected the match.");
					closeWaitingModal(false);
					mNotificationsBar.show(Tools.getString("match_rejected", profile.getFirstName()));
					break;

				case START_GAME:

					closeWaitingModal(false);
					Tools.startGameplay(profile, true);

					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {

			LogUtil.e(e);
		}
	}

	/**
	 * Pushes FRIEND_CANCELLED to the challenged friend's queue, then closes the modal. Used for
	 * both a manual close and a timeout.
	 */
	protected void closeWaitingModal() {

		WebData web = JSONUtils.getObject(MessageType.FRIEND_CANCELLED, mProfile.getJson());
		JedisService.rpush("queue_" + mSelectedUser.profile.emailId, web.toString(), new Callback<String>() {

			@Override
			public void onCallback(String pCallbackValue) {

				LogUtil.i("Rpush for cancel friend match is: " + pCallbackValue);
			}
		});

		closeWaitingModal(true);
	}

	/**
	 * Stops the modal's progress action before closing it, and sends nothing.
	 */
	private void closeWaitingModal(boolean b) {

		mWaitingModal.cancelProgressAction();
		mWaitingModal.close();
	}

	/**
	 * Sends one pipelined request per poll and handles at most one incoming message from it.
	 */
	protected void checkMessages() {

		// Two commands: lpop takes one message from the player's queue, and setex sets
		// "new_connected_" plus email to 1 with a 5-second expiry. Polled every 2 seconds, the key
		// is renewed before it expires while this screen is open.
		String pipe = "q[]=lpop/queue_" + mProfile.emailId + "&";
		pipe += "q[]=setex/new_connected_" + mProfile.emailId + "/5/1";

		JedisService.pipe(pipe, new Callback<String>() {

			@Override
			public void onCallback(String pCallbackValue) {

				// The reply is a JSON array whose index 0 holds the lpop result, so a burst of
				// messages drains at one per poll.
				String message = new JsonReader().parse(pCallbackValue).getString(0);

				if (Tools.isValidString(message)) {

					LogUtil.i("GOT MESSAGE IN FRIENDS SCREEN: " + message);
					processMessage(message);
				}
			}
		});
	}

	/**
	 * Once deltaSum reaches 0.5 it resets and loads one queued picture; otherwise it adds this
	 * frame's delta. At 60 fps, 30 frames reach 0.5 and the next frame loads, so about two
	 * pictures per second.
	 */
	private void processFacebookImages(float pDelta) {

		if (deltaSum >= 0.5f) {
			deltaSum = 0f;

			try {

				FacebookData data = facebookQueue.poll();
				if (data != null) {

					loadFacebookImage(data.user, data.image);
				}

			} catch (Exception e) {
				LogUtil.e(e);
			}
		} else {
			deltaSum += pDelta;
		}
	}

	/**
	 * Renders the screen
	 */
	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		mStage.act(delta);
		mStage.draw();

		// The firing frame does not add its own delta, so each polling interval is slightly over 2
		// seconds.
		if (deltaSumMessages >= 2.f) {

			checkMessages();
			updateStates();
			deltaSumMessages = 0;
		} else {
			deltaSumMessages += delta;
		}

		processFacebookImages(delta);

		// When platform utils reports a back press, init is called, focus is dropped, and the
		// search field is emptied with its hint shown again.
		if (ScreenManager.getPlatformUtils().isKeyBackPressed()) {
			ScreenManager.getPlatformUtils().init();
			mStage.setKeyboardFocus(null);
			mHintLabel.setVisible(true);
			mTextFieldSearch.setText("");
		}
	}

	/**
	 * The stage sees keys first through the multiplexer; BACK pops this screen and is consumed.
	 */
	@Override
	public boolean keyDown(int keycode) {
		boolean val = false;

		if (keycode == Keys.BACK) {

			ScreenManager.getInstance().popScreen();
			val = true;
		}

		return val;
	}

	/**
	 * The remaining input callbacks return false, so they consume nothing.
	 */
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
	 * Shows the incoming friend request through Tools on this screen's stage.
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

	/**
	 * Called when this screen become the current screen for a Game.
	 */
	@Override
	public void show() {

		// The stage is placed before this screen, so UI actors handle input first.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));

		Tools.checkAchievement(mStage);
		super.show();
	}

	/**
	 * Called when this screen is no longer the current screen for a Game.
	 */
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
	}

	/**
	 * Called when this screen should release all resources.
	 */
	@Override
	public void dispose() {
		// Only the stage is disposed here; fonts and regions come from AssetsHandler.
		mStage.dispose();
	}

}
