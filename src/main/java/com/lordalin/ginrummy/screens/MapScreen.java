/*
 * Shows the single-player progress map: seven map strips laid side by side in a horizontal scroll
 * pane, a challenge icon for each level that has one, and an avatar for the player and for any
 * Facebook friends on the level they have reached. mCantUsers records which profiles stand on each
 * level. addAvatar fills it, updateExtraAvatars turns it into count badges, and doUpdateData
 * rebuilds it when show() finds that a match has been played since the last visit. Starting a
 * match goes through showChallengeModal or the play button to doStartGame, which pushes the
 * gameplay screen. pause and resume apply a provisional loss, and then undo it, while the
 * challenge modal is spinning.
 */
package com.lordalin.ginrummy.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ObjectMap;
import com.lordalin.ginrummy.enums.Gender;
import com.lordalin.ginrummy.enums.MapIcon;
import com.lordalin.ginrummy.enums.Mode;
import com.lordalin.ginrummy.model.CPU;
import com.lordalin.ginrummy.model.GameState;
import com.lordalin.ginrummy.model.MapLevel;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.User;
import com.lordalin.ginrummy.screens.modals.HardcodedCardsModal;
import com.lordalin.ginrummy.screens.modals.IconModal;
import com.lordalin.ginrummy.screens.modals.UserInfoMapModal;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Cache;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.Configuration;
import com.lordalin.ginrummy.utils.LocalCache;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.MapUtils;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.SoundsPlayer;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Also acts as an InputProcessor behind the stage, so only key presses the stage leaves unhandled,
 * mainly BACK, reach keyDown.
 */
public class MapScreen extends BaseScreen implements InputProcessor {

    /**
     * Avatar drawables keyed by string, handed to the user info modal so it can reuse loaded
     * images.
     */
    private ObjectMap<String, TextureRegionDrawable> mImagesCache = new ObjectMap<String, TextureRegionDrawable>(100);
    private Stage mStage;
    /**
     * Sum of the widths of the seven map images, used by locateScroll to turn a level's x into a
     * scroll fraction.
     */
    private int mTotalWidth;
    /**
     * Level data keyed by level number; positions, icons and the randomly drawn icon are read and
     * written here.
     */
    private HashMap<Integer, MapLevel> mLevels;
    private Profile mProfile;
    private ScrollPane mScrollPane;
    private TextButton mPlayButton;
    private Group mMapsGroup;
    private Label mLabelPlayedDyn;
    private Label mLabelEfDyn;
    /**
     * Set to true when a map icon starts the challenge and to false when the play button does;
     * within this screen it is only logged.
     */
    protected boolean mClickedIcon;
    private IconModal mChallengeModal;
    private UserInfoMapModal mUserInfoMapModal;
    /**
     * Level of the pending or last started match; doStartGame needs it set, and updateData and
     * pause read it.
     */
    private MapLevel mSelectedLevel;
    /**
     * Profiles whose avatar stands on each level, keyed 1 to 80; list order decides which avatar
     * carries the count badge and how the info modal pages.
     */
    private HashMap<Integer, ArrayList<Profile>> mCantUsers;
    /**
     * True after the last avatar step scaled up on a milestone level, so the step leaving it
     * returns to scale 1 instead of 0.7.
     */
    private boolean mScaled;
    private float mBaseScale;
    /**
     * Levels removed by pause during a spin, kept so resume can add the same amount back.
     */
    private int mLostLevels;

    public MapScreen() {
        mStage = new Stage(Tools.getViewport());

        // Background
        Image bkg = new Image(AssetsHandler.getInstance().findRegion("map_bkg_right"));
        mStage.addActor(bkg);
        // Right background is flush with the stage's right edge and vertically centred.
        bkg.setPosition(mStage.getWidth() - bkg.getWidth(), (mStage.getHeight() / 2) - (bkg.getHeight() / 2));

        Image bkgLeft = new Image(AssetsHandler.getInstance().findRegion("map_bkg_left"));
        mStage.addActor(bkgLeft);
        bkgLeft.setPosition(0, (mStage.getHeight() / 2) - (bkg.getHeight() / 2));

        mMapsGroup = new Group();
        // Reset before the strip loop, which uses it as the running x offset.
        mTotalWidth = 0;

        mCantUsers = new HashMap<Integer, ArrayList<Profile>>();
        int i;
        // Pre-creates an empty list for each level 1 to 80, so addAvatar finds a list for any
        // level in that range and skips any level outside it.
        for (i = 1; i <= 80; i++) {
            mCantUsers.put(i, new ArrayList<Profile>());
        }

        // Only its height is used, to centre the scroll pane vertically.
        TextureAtlas.AtlasRegion reg = AssetsHandler.getInstance().findRegion("map-1");
        // Each strip is placed at the running offset, so strip n starts where strip n-1 ends and
        // mTotalWidth ends as the full map width.
        for (i = 1; i <= 7; i++) {
            Image map = new Image(AssetsHandler.getInstance().findRegion("map-" + i));
            map.setPosition(mTotalWidth, 0);
            mTotalWidth += map.getWidth();
            mMapsGroup.addActor(map);
        }

        LogUtil.i("Width: " + mTotalWidth);
        // Sets the group width explicitly so the scroll pane knows how far it can scroll.
        mMapsGroup.setWidth(mTotalWidth);

        mLevels = Tools.getMapLevels();
        mProfile = Profile.getProfile();
        // A new profile starts on level 1 and is saved at once, so avatar placement and scrolling
        // always have a valid level.
        if (mProfile.singleLevel == 0) {
            mProfile.singleLevel = 1;
            mProfile.saveLocal();
        }

        // Only levels with an icon get a clickable marker; the others stay bare positions on the
        // map.
        for (Integer key : mLevels.keySet()) {
            MapLevel level = mLevels.get(key);
            if (level.mapIcon != null) {
                addIcon(mMapsGroup, level, key);
            }
        }

        mScrollPane = new ScrollPane(mMapsGroup, Tools.getScrollPane());
        // Horizontal scrolling only; vertical scrolling is disabled.
        mScrollPane.setScrollingDisabled(false, true);
        mScrollPane.setBounds(0, (mStage.getHeight() / 2) - (reg.getRegionHeight() / 2), mStage.getWidth(), mStage.getHeight());
        mStage.addActor(mScrollPane);
        // Opens the map scrolled to the player's current level.
        locateScroll(mProfile.singleLevel);

        Tools.addBackButton(mStage);

        // Play button
        BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("burbank_bold_54");

        TextButtonStyle style = new TextButton.TextButtonStyle();
        style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_map_play"));
        style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_map_play_over"));
        style.disabled = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_grey"));

        style.disabledFontColor = Color.GRAY;
        style.fontColor = Color.WHITE;
        style.font = bmpFont;

        mPlayButton = new TextButton("", style);
        mPlayButton.padBottom(Tools.getScreenPixels(15));
        // A restorable saved game is resumed straight away with the icons it was saved with;
        // otherwise, and always on HTML5, the challenge modal opens for the profile's current
        // level.
        mPlayButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                mClickedIcon = false;

                GameState game = GameState.obtain();
                if (game != null && !Tools.isHtml5()) {
                    MapLevel mapLevel = mLevels.get(game.level);
                    // Restores both icons on the shared level object before doStartGame reads
                    // mapIconRandom from it.
                    mapLevel.mapIcon = MapIcon.valueOf(game.mapIcon);
                    mapLevel.mapIconRandom = MapIcon.valueOf(game.mapIconRandom);
                    mSelectedLevel = mapLevel;
                    doStartGame(mapLevel.mapIconRandom);
                } else {
                    MapLevel mapLevel = mLevels.get(mProfile.singleLevel);
                    showChallengeModal(mapLevel);
                }

            }
        });
        // Called once here for the first title; show() calls it again each time the screen becomes
        // visible.
        setPlayButtonTitle();
        mPlayButton.setPosition(Tools.getScreenPixels(10), Tools.getScreenPixels(10));
        mStage.addActor(mPlayButton);

        // The info panel is drawn at 75%; its size is set to the scaled size so children can be
        // laid out against the visible bounds.
        float scaleBase = 0.75f;
        // Base info
        Group baseDataGroup = new Group();
        Image baseData = new Image(AssetsHandler.getInstance().findRegion("map_base_data"));
        baseDataGroup.setPosition(Tools.getScreenPixels(10), mStage
                .getHeight() - (baseData.getHeight() * scaleBase) - Tools.getScreenPixels(10));
        baseDataGroup.setSize(baseData.getWidth() * scaleBase, baseData.getHeight() * scaleBase);
        baseDataGroup.addActor(baseData);
        baseDataGroup.setScale(scaleBase);

        BitmapFont bmpFontAch = AssetsHandler.getInstance().findBitmapFont("burbank_bold");
        TextButtonStyle styleAch = new TextButton.TextButtonStyle();
        styleAch.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("map_button_achievements"));
        styleAch.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("map_button_achievements_over"));
        styleAch.font = bmpFontAch;
        TextButton achievementsButton = new TextButton(Tools
                .getString("see_achievements"), styleAch);
        achievementsButton.padBottom(Tools.getScreenPixels(15));
        achievementsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                ScreenManager.getInstance().pushScreen(new AchievementsScreen());
            }
        });
        // The button is centred using its scaled width, since it sits inside the scaled group.
        achievementsButton.setPosition(
                (baseDataGroup.getWidth() / 2) - ((achievementsButton.getWidth() * scaleBase) / 2),
                Tools.getScreenPixels(35));
        baseDataGroup.addActor(achievementsButton);

        // Hardcoded modal
        TextButton hardcodedButton = new TextButton("Harcodear", styleAch);
        hardcodedButton.padBottom(Tools.getScreenPixels(10));
        // Test-only entry point: the string the modal returns is stored in Cache.cards, which
        // show() clears again.
        hardcodedButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                final HardcodedCardsModal modal = new HardcodedCardsModal(mStage);
                modal.positiveCallback = new Callback<Object>() {
                    @Override
                    public void onCallback(Object pCallbackValue) {
                        modal.close();
                        String value = (String) pCallbackValue;
                        Cache.cards = value;
                    }
                };
                modal.show();
            }
        });
        hardcodedButton.setPosition(10, mStage.getHeight() / 2);
        mStage.addActor(hardcodedButton);
        // Hidden unless Configuration.testMode is on.
        hardcodedButton.setVisible(false);
        if (Configuration.testMode) {
            hardcodedButton.setVisible(true);
        }

        LabelStyle lblStyle = new LabelStyle(
                AssetsHandler.getInstance().findBitmapFont("burbank_chat"), Color.WHITE);
        LabelStyle labelStyleDyn = new LabelStyle(
                AssetsHandler.getInstance().findBitmapFont("burbank_chat"), Color.WHITE);
        float scale = 1.0f;
        Label labelPlayedStatic = new Label(Tools.getString("won"), lblStyle);
        labelPlayedStatic.setFontScale(scale + 0.15f);
        labelPlayedStatic.setWrap(true);
        labelPlayedStatic.setAlignment(Align.top, Align.center);
        labelPlayedStatic.setBounds(Tools.getScreenPixels(50),
                Tools.getScreenPixels(115), baseDataGroup.getWidth(),
                baseDataGroup.getHeight());

        Label labelEfStatic = new Label(Tools.getString("efficiency"), lblStyle);
        labelEfStatic.setWrap(true);
        labelEfStatic.setFontScale(scale + 0.15f);
        labelEfStatic.setAlignment(Align.top);
        labelEfStatic.setBounds(Tools.getScreenPixels(50),
                -Tools.getScreenPixels(65), baseDataGroup.getWidth(), baseDataGroup.getHeight());

        labelPlayedStatic.setTouchable(Touchable.disabled);
        labelEfStatic.setTouchable(Touchable.disabled);

        // Shows "won/played" until updateData replaces it with the spaced "won / played" form.
        mLabelPlayedDyn = new Label(
                mProfile.singleTotalWon + "/" + mProfile.singleTotalPlayed, labelStyleDyn);
        mLabelPlayedDyn.setFontScale(scale);
        mLabelPlayedDyn.setWrap(true);
        mLabelPlayedDyn.setAlignment(Align.top);
        // Each value label sits 69 scaled pixels below its caption and shares its width and
        // height.
        mLabelPlayedDyn.setBounds(
                labelPlayedStatic.getX(),
                labelPlayedStatic.getY() - Tools.getScreenPixels(69),
                labelPlayedStatic.getWidth(), labelPlayedStatic.getHeight());
        mLabelPlayedDyn.setTouchable(Touchable.disabled);

        mLabelEfDyn = new Label(
                mProfile.getLocalEficciency() + "%", labelStyleDyn);
        mLabelEfDyn.setFontScale(scale);
        mLabelEfDyn.setWrap(true);
        mLabelEfDyn.setAlignment(Align.top);
        mLabelEfDyn.setBounds(
                labelEfStatic.getX() + Tools.getScreenPixels(7),
                labelEfStatic.getY() - Tools.getScreenPixels(69), labelEfStatic.getWidth(),
                labelEfStatic.getHeight());
        mLabelEfDyn.setTouchable(Touchable.disabled);

        baseDataGroup.addActor(labelPlayedStatic);
        baseDataGroup.addActor(labelEfStatic);
        baseDataGroup.addActor(mLabelPlayedDyn);
        baseDataGroup.addActor(mLabelEfDyn);

        mStage.addActor(baseDataGroup);

        mChallengeModal = new IconModal(mStage);
        mUserInfoMapModal = new UserInfoMapModal(mStage);
        // Shares the image cache with the info modal before any avatar can be clicked.
        mUserInfoMapModal.imagesCache = mImagesCache;

        // Add the user avatar
        addAvatar(mProfile);
        // Load the friends frames and images
        loadFriends();

        LabelStyle lblStyleBold = new LabelStyle(
                AssetsHandler.getInstance().findBitmapFont("burbank_bold"), Color.WHITE);

        Label labelStart = new Label(Tools.getString("start_map"), lblStyleBold);

        // Added to mMapsGroup rather than the stage, so the rotated start label scrolls with the
        // map.
        Group groupStart = new Group();
        groupStart.setPosition(Tools.getScreenPixels(724), Tools.getScreenPixels(133));
        groupStart.setRotation(70);
        groupStart.addActor(labelStart);
        mMapsGroup.addActor(groupStart);

    }

    /**
     * Picks the play button label: "restart_match" when a saved game exists in preferences and the
     * platform is not HTML5, "play" otherwise, and always upper case.
     */
    private void setPlayButtonTitle() {
        String title = Tools.getString("play");
        String json = Gdx.app.getPreferences("PREFS_GINRUMMY").getString("prefs_saved_game", null);
        if (json != null && !Tools.isHtml5()) {
            title = Tools.getString("restart_match");
        }
        mPlayButton.setText(title.toUpperCase());
    }

    /**
     * Opens the icon modal for a level; a null level does nothing. When the modal confirms, it
     * closes and starts the game with the icon it returned.
     */
    protected void showChallengeModal(final MapLevel mapLevel) {
        if (mapLevel != null) {
            mChallengeModal.positiveCallback = new Callback<Object>() {
                @Override
                public void onCallback(Object pCallbackValue) {
                    mChallengeModal.close();
                    MapIcon icon = (MapIcon) pCallbackValue;
                    mSelectedLevel = mapLevel;
                    doStartGame(icon);
                }
            };
            mChallengeModal.show(mapLevel);
            // Selected while its icon spins too, so a pause then costs this level's loss, by the
            // icon shown until another is drawn.
            mSelectedLevel = mapLevel;
            mapLevel.mapIconRandom = mapLevel.mapIcon;
        }
    }

    /**
     * Scrolls so a level is in view: levels numbered 15 or lower, or a missing level, keep the
     * pane at its start; otherwise the fraction is x / mTotalWidth. For example, a level at x 3000
     * on a 10000-wide map scrolls to 0.3.
     */
    private void locateScroll(int level) {
        MapLevel currentMapLevel = mLevels.get(level);
        float percent = 0.0f;
        if (currentMapLevel != null) {
            if (currentMapLevel.number <= 15) {
                percent = 0.0f;
            } else {
                percent = (currentMapLevel.x * 100f / mTotalWidth) / 100f;
            }
        }
        // validate() lays the pane out first so the new percentage applies to up-to-date sizes.
        mScrollPane.validate();
        mScrollPane.setScrollPercentX(percent);
    }

    /**
     * Starts a single-player match against the CPU on mSelectedLevel, which must already be set,
     * with the given icon stored as the level's drawn icon.
     */
    protected void doStartGame(MapIcon icon) {
        User user = new User();
        user.profile = Profile.getProfile();
        mSelectedLevel.mapIconRandom = icon;
        LogUtil.i("Map icon: " + mSelectedLevel.mapIcon);
        LogUtil.i("Map icon random: " + mSelectedLevel.mapIconRandom);
        User opp = CPU.getInstance();
        SoundsPlayer.getInstance().pauseMenuMusic();
        ScreenManager.getInstance().pushScreen(new GameplayScreen(user, opp, Mode.SINGLEPLAYER, true, mSelectedLevel));
    }

    /**
     * Only runs for profiles linked to Facebook. The callback adds one avatar for each friend,
     * then refreshes the count badges, even when the list is null.
     */
    private void loadFriends() {
        if (mProfile.hasFacebook()) {
            // Load all the friends
            Callback<Object> finalCallback = new Callback<Object>() {
                @Override
                public void onCallback(Object pCallbackValue) {
                    ArrayList<User> allFbFriends = (ArrayList<User>) pCallbackValue;
                    LogUtil.i("Final friends found: " + allFbFriends);
                    if (allFbFriends != null) {
                        for (User user : allFbFriends) {
                            addAvatar(user.profile);
                        }
                    }
                    // Update the avatars
                    updateExtraAvatars();
                }
            };
            Tools.getFacebookFriends(finalCallback);
        }
    }

    /**
     * Builds five users on fixed levels with fixed avatars, for trying out the map with several
     * avatars; nothing in this screen calls it.
     */
    protected ArrayList<User> addMockFriends() {
        ArrayList<User> friends = new ArrayList<User>();

        Profile prof = Profile.getProfile();
        prof.singleLevel = 3;
        prof.avatar = "avatar_m-9";
        prof.emailId = "alex@mail.example";
        prof.name = "Alex";
        prof.gender = Gender.MALE.toString();
        Profile prof2 = Profile.getProfile();
        prof2.avatar = "avatar_m-1";
        prof2.singleLevel = 15;
        prof2.emailId = "sam@mail.example";
        prof2.name = "Sam";
        prof2.gender = Gender.MALE.toString();
        Profile prof3 = Profile.getProfile();
        prof3.singleLevel = 15;
        prof3.avatar = "avatar_m-5";
        prof3.name = "robin";
        prof3.emailId = "robin@mail.example";
        prof3.gender = Gender.MALE.toString();
        Profile prof4 = Profile.getProfile();
        prof4.singleLevel = 15;
        prof4.avatar = "avatar_w-6";
        prof4.name = "Dana";
        prof4.emailId = "dana@mail.example";
        prof4.gender = Gender.FEMALE.toString();
        Profile prof5 = Profile.getProfile();
        prof5.singleLevel = 15;
        prof5.avatar = "avatar_w-7";
        prof5.name = "Kim";
        prof5.emailId = "kim@mail.example";
        prof5.gender = Gender.FEMALE.toString();

        friends.add(new User(prof));
        friends.add(new User(prof2));
        friends.add(new User(prof3));
        friends.add(new User(prof4));
        friends.add(new User(prof5));
        return friends;
    }

    /**
     * Places a profile's avatar, a coloured frame with the picture inside, centred on its level,
     * and records the profile in mCantUsers. A level of 0 is bumped to 1 first. Levels 20, 40, 60
     * and 80 draw it at 1.5 times the 0.75 base, so at 1.125.
     */
    private void addAvatar(Profile profile) {
        mBaseScale = 0.75f;
        if (profile.singleLevel == 0) {
            profile.singleLevel = profile.singleLevel + 1;
        }

        int level = profile.singleLevel;
        float scale = mBaseScale;
        if (isScalableLevel(level)) {
            scale = 1.5f * mBaseScale;
        }

        String imageFrameStr = null;
        if (profile.isFemale()) {
            imageFrameStr = "pink_stroke";
        } else {
            imageFrameStr = "light_blue_stroke";
        }

        // Image frame
        Image imageFrame = new Image(AssetsHandler.getInstance().findRegion(imageFrameStr));

        Group avatarGroup = new Group();
        // The group is named by email so later code can find this avatar with findActor.
        avatarGroup.setName("avatar_group_" + profile.emailId);
        avatarGroup.setSize(imageFrame.getWidth() * scale, imageFrame.getHeight() * scale);

        MapLevel currentMapLevel = mLevels.get(level);
        LogUtil.i("addAvatar(): level, " + level);
        ArrayList<Profile> users = mCantUsers.get(level);
        // Only levels 1 to 80 have a list; for any other level nothing is drawn.
        if (users != null) {
            users.add(profile);
            mCantUsers.put(level, users);
            imageFrame.setScale(scale);

            // cant is the number of profiles on the level once this one is added, and index starts
            // at this profile's position.
            final int cant = users.size();
            imageFrame.addListener(new ClickListener() {
                int index = cant - 1;

                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // With several avatars on a level that the player is not on, the modal pages
                    // backwards with wraparound: with cant 3, index goes 2, 1, 0, 2.
                    if (cant > 1 && !users.contains(mProfile)) {
                        mUserInfoMapModal.negativeCallback = new Callback<Object>() {
                            public void onCallback(Object pCallbackValue) {
                                mUserInfoMapModal.close();
                                index--;
                                if (index < 0) {
                                    index = cant - 1;
                                }
                                mUserInfoMapModal.show(users.get(index),
                                        Tools.getString("ok").toUpperCase(),
                                        Tools.getString("next").toUpperCase(),
                                        index,
                                        cant);

                            }
                        };
                        mUserInfoMapModal.positiveCallback = new Callback<Object>() {
                            public void onCallback(Object pCallbackValue) {
                                // OK resets paging, so the next click starts again from this
                                // avatar's own entry.
                                index = cant - 1;
                                mUserInfoMapModal.close();
                            }
                        };
                        Profile p = users.get(index);
                        // An entry for the player is swapped for a fresh Profile.getProfile() so
                        // the modal shows the latest stored data.
                        if (p.emailId.equals(mProfile.emailId)) {
                            p = Profile.getProfile();
                        }
                        mUserInfoMapModal.show(p,
                                Tools.getString("ok").toUpperCase(),
                                Tools.getString("next").toUpperCase(), index, cant);
                    } else {
                        Profile p = users.get(index);
                        if (p.emailId.equals(mProfile.emailId)) {
                            p = Profile.getProfile();
                        }
                        mUserInfoMapModal.show(p,
                                Tools.getString("ok").toUpperCase(),
                                null, -1, -1);
                    }
                }
            });

            TextureRegion tr = Tools.getAvatarRegion(profile);
            Image image = new Image(tr);
            image.setSize(Tools.getScreenPixels(96) * scale, Tools.getScreenPixels(90) * scale);
            // Centres the picture inside the scaled frame and nudges it one scaled pixel right and
            // up.
            image.setPosition(imageFrame.getX() + (imageFrame.getWidth() * scale / 2) - (image.getWidth() / 2)
                            + Tools.getScreenPixels(1),
                    imageFrame.getY() + (imageFrame.getHeight() * scale / 2) - (image.getHeight() / 2)
                            + Tools.getScreenPixels(1));

            avatarGroup.setPosition(currentMapLevel.x - (avatarGroup.getWidth() / 2),
                    currentMapLevel.y - (avatarGroup.getHeight() / 2));
            avatarGroup.addActor(image);
            avatarGroup.addActor(imageFrame);

            // Setup the image cache
            Tools.loadFixedSizeFacebookImage(profile, image, LocalCache.imagesCache);

            Image circle = new Image(AssetsHandler.getInstance().findRegion("multiple_avatars"));
            LabelStyle lblStyle = new LabelStyle(
                    AssetsHandler.getInstance().findBitmapFont("burbank"), Color.WHITE);

            Label labelCant = new Label("-", lblStyle);
            labelCant.setAlignment(Align.center);
            labelCant.setName("label_cant_players");
            labelCant.setFontScale(0.8f);
            labelCant.setWrap(true);
            // The badge sits over the avatar's top-right corner.
            circle.setPosition(avatarGroup.getWidth() - Tools.getScreenPixels(5),
                    avatarGroup.getHeight() - Tools.getScreenPixels(10));

            labelCant.setBounds(
                    circle.getX() + Tools.getScreenPixels(10),
                    circle.getY() + Tools.getScreenPixels(5), circle.getWidth(), circle.getHeight());

            Group circleGroup = new Group();
            circleGroup.setName("circle_group_" + profile.emailId);
            circleGroup.addActor(circle);
            circleGroup.addActor(labelCant);
            // The badge starts transparent; updateExtraAvatars fades it in only when others share
            // the level.
            circleGroup.setColor(1, 1, 1, 0);
            avatarGroup.addActor(circleGroup);

            // The whole avatar starts transparent and fades in over half a second.
            avatarGroup.setColor(1, 1, 1, 0);
            mMapsGroup.addActor(avatarGroup);

            avatarGroup.addAction(Actions.fadeIn(0.5f));
        }
    }

    /**
     * Brings the player's avatar to the front and updates each level's badge, which belongs to the
     * first profile in its list. A lone profile fades its badge out; with three profiles the badge
     * shows 2, the number of others.
     */
    public void updateExtraAvatars() {
        try {
            // Always bring the user avatar to the front
            Group gc = ((Group) mStage.getRoot().findActor("avatar_group_" + mProfile.emailId));
            if (gc != null) {
                gc.toFront();
            }

            Set<Integer> keySet = mLevels.keySet();
            for (Integer level : keySet) {
                ArrayList<Profile> users = mCantUsers.get(level);
                int cant = users.size();
                if (cant == 1) {
                    Group circleGroup = ((Group) mStage.getRoot().findActor(
                            "circle_group_" + users.get(0).emailId));
                    circleGroup.addAction(Actions.fadeOut(0.5f));
                } else if (cant > 1) {
                    int c = cant - 1;
                    Group circleGroup = ((Group) mStage.getRoot().findActor(
                            "circle_group_" + users.get(0).emailId));
                    Label labelCant = (Label) circleGroup.findActor("label_cant_players");
                    labelCant.setText("" + c);
                    circleGroup.addAction(Actions.fadeIn(0.5f));
                }
            }
        } catch (Exception e) {
            // Do nothing
        }

    }

    /**
     * Adds a level's icon centred on the level's position, with groups named after the icon so
     * they can be looked up. value is not used.
     */
    private void addIcon(Group group, final MapLevel level, int value) {
        float scale = 1;

        String iconName = "icon_" + level.mapIcon.toString().toLowerCase();
        String iconNameOver = iconName;
        ImageButton icon = new ImageButton(new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion(iconName)), new TextureRegionDrawable(
                AssetsHandler.getInstance().findRegion(iconNameOver)));
        icon.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                mClickedIcon = true;
                showChallengeModal(level);
            }
        });
        // The icon is created untouchable, so stage input does not reach its listener in this
        // state.
        icon.setTouchable(Touchable.disabled);
        icon.setName(level.mapIcon.toString());
        Group iconGroup = new Group();
        iconGroup.setName("group_" + level.mapIcon.toString());
        iconGroup.setScale(scale);
        iconGroup.setPosition(level.x - (icon.getWidth() * scale / 2), level.y
                - (icon.getHeight() * scale / 2));
        iconGroup.addActor(icon);
        iconGroup.setSize(icon.getWidth() * scale, icon.getHeight() * scale);
        group.addActor(iconGroup);
    }

    /**
     * Animates the player's avatar one level at a time from mProfile.singleLevel to toLevel. For
     * example, 10 to 13 gives diff -3 and three half-second steps to 11, 12 and 13. More than two
     * steps use 0.5 seconds each instead of 1. The play button stays disabled until the run action
     * at the end of the sequence fires.
     */
    public void moveAvatar(int toLevel) {
        int diff = mProfile.singleLevel - toLevel;
        if (diff != 0) {
            mPlayButton.setTouchable(Touchable.disabled);
            mPlayButton.setDisabled(true);

            int val = Math.abs(diff);
            int level = mProfile.singleLevel;
            SequenceAction sequence = Actions.sequence();

            float speed = 1.0f;
            if (val > 2) {
                speed = 0.5f;
            }

            for (int i = 0; i < val; i++) {
                if (diff < 0) {
                    level++;
                } else {
                    level--;
                }
                // A step that cannot be built comes back as null and is left out, so the remaining
                // steps still play.
                Action action = getActionMoveAvatar(speed, level, mProfile.emailId);
                if (action != null) {
                    sequence.addAction(action);
                }
            }
            if (sequence.getActions().size > 0) {
                Group avatarGroup = ((Group) mStage.getRoot().findActor("avatar_group_" + mProfile.emailId));
                avatarGroup.addAction(sequence);
            }
            Action endAction = Actions.run(new Runnable() {
                @Override
                public void run() {
                    mPlayButton.setDisabled(false);
                    mPlayButton.setTouchable(Touchable.enabled);
                }
            });
            // Appended after the sequence is attached; a SequenceAction reads its list as it
            // advances, so this still runs last.
            sequence.addAction(endAction);
        }
    }

    /**
     * Builds one step of the avatar walk, ending with a scroll to the level reached. It returns
     * null past level 80, for a step back to level 1 from level 1, for an unknown level, or on an
     * exception. currentLevel is the profile's stored level, not the step's starting level.
     */
    public Action getActionMoveAvatar(float speed, final int toLevel, String emailId) {
        SequenceAction action = null;
        try {
            int currentLevel = mProfile.singleLevel;
            if (toLevel > 80) {
                // You are in the final position. Do not go forward.
                LogUtil.i("I am in the final position. Do not go forward.");
            } else if (toLevel == 1 && mProfile.singleLevel == 1) {
                LogUtil.i("I am in the first position. Do not go back.");
                // You are in the initial point. Do not go back.
            } else {
                MapLevel toMapLevel = mLevels.get(toLevel);
                Group avatarGroup = ((Group) mStage.getRoot().findActor("avatar_group_" + emailId));
                if (toMapLevel == null) {
                    // Something went wrong
                    LogUtil.i("Something went wrong...level to move is: " + toLevel);
                } else {
                    LogUtil.i("Moving avatar to level: ");
                    LogUtil.i(toMapLevel);

                    float scale = 1.5f;
                    Action endAction = Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            locateScroll(toLevel);
                        }
                    });

                    // On a milestone level the avatar grows to 1.5 while moving, with the target
                    // shifted by half the scaled size so it stays centred.
                    if (isScalableLevel(toLevel)) {
                        // Go and scale up the avatar
                        Action moveTo = Actions.moveTo(toMapLevel.x
                                - (avatarGroup.getWidth() * scale / 2), toMapLevel.y
                                - (avatarGroup.getHeight() * scale / 2), speed);
                        mScaled = true;
                        Action parallel = Actions.parallel(moveTo,
                                Actions.scaleTo(scale, scale, speed));
                        action = Actions.sequence(parallel, endAction);

                    } else if (isNextScalableLevel(toLevel, currentLevel)) {
                        // Go to the next level and scale down the avatar
                        // Has just been scaled? If that is the case, try to go
                        // to the default scale
                        scale = 0.7f;
                        if (mScaled) {
                            scale = 1f;
                        }
                        Action moveTo = Actions.moveTo(toMapLevel.x
                                - (avatarGroup.getWidth() * scale / 2), toMapLevel.y
                                - (avatarGroup.getHeight() * scale / 2), speed);
                        Action parallel = Actions.parallel(moveTo,
                                Actions.scaleTo(scale, scale, speed));
                        mScaled = false;
                        action = Actions.sequence(parallel, endAction);
                    } else {
                        mScaled = false;
                        // Different levels...moving by default
                        float x = toMapLevel.x - (avatarGroup.getWidth() / 2);
                        float y = toMapLevel.y - (avatarGroup.getHeight() / 2);
                        Action moveTo = Actions.moveTo(x, y, speed);
                        action = Actions.sequence(moveTo, endAction);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.i("Could not move avatar.");
            LogUtil.e(e);
            action = null;
        }
        return action;
    }

    /**
     * Milestone levels, where avatars are drawn larger and the walk scales up.
     */
    private boolean isScalableLevel(int toLevel) {
        return toLevel == 20 || toLevel == 40 || toLevel == 60 || toLevel == 80;
    }

    /**
     * True when toLevel is next to the milestone held in currentLevel; level 80 only has a lower
     * neighbour, as 81 is beyond the map.
     */
    private boolean isNextScalableLevel(int toLevel, int currentLevel) {
        return ((toLevel == 19 || toLevel == 21) && currentLevel == 20)
                || ((toLevel == 39 || toLevel == 41) && currentLevel == 40)
                || ((toLevel == 59 || toLevel == 61) && currentLevel == 60) || (toLevel == 79 && currentLevel == 80);
    }

    @Override
    public void render(float delta) {
        super.render(delta);
        // The colour buffer is cleared before the stage draws, so each frame starts empty.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        mStage.act(delta);
        mStage.draw();
    }

    /**
     * BACK closes the topmost overlay in this order: achievement modal, challenge modal unless it
     * is spinning, the Facebook part of the info modal, the info modal, and otherwise it leaves
     * the screen. Other keys are left unhandled.
     */
    @Override
    public boolean keyDown(int keycode) {
        boolean handled = true;
        if (keycode == Keys.BACK) {
            Group achGroup = (Group) mStage.getRoot().findActor("achievement_modal");
            if (achGroup != null && achGroup.isVisible()) {
                achGroup.setVisible(false);
            } else {
                if (mChallengeModal.isShowing() && !mChallengeModal.isSpinning()) {
                    mChallengeModal.close();
                } else if (mChallengeModal.isShowing() && mChallengeModal.isSpinning()) {
                    // Ignore back while the challenge is spinning
                } else if (mUserInfoMapModal != null && mUserInfoMapModal.isFbShowing()) {
                    mUserInfoMapModal.closeFb();
                } else if (mUserInfoMapModal.isShowing()) {
                    mUserInfoMapModal.close();
                } else {
                    ScreenManager.getInstance().popScreen();
                }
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
     * Delegates to Tools with this screen and its stage.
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
        // Do nothing
    }

    /**
     * The stage comes first in the multiplexer, so actors get input before keyDown. The test card
     * overrides are cleared, then the labels and map are refreshed from the stored profile.
     */
    @Override
    public void show() {
        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
        Cache.cards = null;
        Cache.deckCard = null;
        setPlayButtonTitle();
        updateData();
        Tools.checkAchievement(mStage);
        super.show();
    }

    /**
     * Refreshes the won/played and efficiency labels from the stored profile. The map is only
     * moved when the played count differs from mProfile's and a level with a drawn icon was
     * selected, meaning a match was played from this map.
     */
    private void updateData() {
        Profile currentProfile = Profile.getProfile();
        mLabelPlayedDyn.setText(currentProfile.singleTotalWon + " / "
                + currentProfile.singleTotalPlayed);
        mLabelEfDyn.setText(currentProfile.getLocalEficciency() + "%");

        if (currentProfile.singleTotalPlayed == mProfile.singleTotalPlayed) {
            LogUtil.i("Single played matches are the same.");
        } else if (mSelectedLevel != null && mSelectedLevel.mapIconRandom != null) {
            // youWin and mClickedIcon are only logged; the new position comes from the profile's
            // stored level.
            boolean youWin = currentProfile.singleTotalWon > mProfile.singleTotalWon;
            LogUtil.i("You won: " + youWin);
            LogUtil.i("mClickedIcon: " + mClickedIcon);
            doUpdateData(currentProfile);
        }
    }

    /**
     * Takes the player's old profile out of every level list and rebuilds each list, walks the
     * avatar to the new level and adds the new profile there. mProfile is replaced only after
     * moveAvatar, which measures the distance from the old mProfile.singleLevel.
     */
    protected void doUpdateData(Profile currentProfile) {
        // Remove my avatar from all the maps
        Set<Integer> keys = mCantUsers.keySet();
        for (Integer key : keys) {
            ArrayList<Profile> newProfs = new ArrayList<Profile>();
            ArrayList<Profile> profs = mCantUsers.get(key);
            for (Profile profile : profs) {
                if (!profile.equals(mProfile)) {
                    newProfs.add(profile);
                }
            }
            mCantUsers.put(key, newProfs);
        }

        moveAvatar(currentProfile.singleLevel);
        ArrayList<Profile> profiles = mCantUsers.get(currentProfile.singleLevel);
        profiles.add(currentProfile);
        mCantUsers.put(currentProfile.singleLevel, profiles);
        updateExtraAvatars();

        MapLevel level = mLevels.get(currentProfile.singleLevel);
        // If the new level is not on the map, mProfile keeps the old profile and the scroll is
        // left as it is.
        if (level != null) {
            mProfile = currentProfile;
            locateScroll(mProfile.singleLevel);
        }
    }

    @Override
    public void hide() {
        // Do nothing

    }

    /**
     * Leaving the app while the challenge spins counts as an abandoned match: played goes up by
     * one and the level drops by MapUtils.getLostLevels, except on level 1, which never loses. For
     * example, level 5 losing 2 is saved as level 3.
     */
    @Override
    public void pause() {
        super.pause();
        if (mChallengeModal.isSpinning()) {
            mLostLevels = MapUtils.getLostLevels(mSelectedLevel);
            if (mProfile.singleLevel == 1) {
                mLostLevels = 0;
            }
            LogUtil.i("Lost levels: " + mLostLevels);
            mProfile.singleTotalPlayed++;
            mProfile.singleLevel = mProfile.singleLevel - mLostLevels;
            mProfile.saveLocal();
            LogUtil.i("Local profile updated with abandoned data. Single played: "
                    + mProfile.singleTotalPlayed + ", Level: " + mProfile.singleLevel);
        }
    }

    /**
     * Undoes pause with the stored mLostLevels if the modal is still spinning, so an app that
     * returns mid-spin is not penalised.
     */
    @Override
    public void resume() {
        super.resume();
        if (mChallengeModal.isSpinning()) {
            mProfile.singleTotalPlayed--;
            mProfile.singleLevel = mProfile.singleLevel + mLostLevels;
            mProfile.saveLocal();
            LogUtil.i("Local profile recovered. Single played: " + mProfile.singleTotalPlayed
                    + ", levels recovered: " + mLostLevels);
        }
    }

    /**
     * Only the stage is disposed; shared assets and the modals are not released here.
     */
    @Override
    public void dispose() {
        mStage.dispose();
    }

}
