/*
 * Shows the multiplayer ranking screen: a vertically scrolling table of players on the left, and a
 * box on the right with the local profile's avatar, name, rank and points. Each call to show()
 * runs loadData(), which starts two JedisService requests. The ranking-list callback posts
 * setupRows() to the render thread to rebuild the table, and the rank callback fills the box's two
 * labels. Each row group adds its FacebookData to facebookQueue once it has been on screen for 50
 * act frames, and render() drains that queue one item at a time through processFacebookImages. The
 * back key closes open modals in a fixed order before it pops the screen.
 */
package com.lordalin.ginrummy.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.ginrummy.model.FacebookData;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.User;
import com.lordalin.ginrummy.screens.modals.LoadingModal;
import com.lordalin.ginrummy.screens.modals.UserInfoModal;
import com.lordalin.ginrummy.services.JedisService;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.LocalCache;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class MultiplayerRankingScreen extends BaseScreen implements InputProcessor {

    /**
     * Rows whose Facebook avatar should be fetched, in FIFO order. Row groups add to it from
     * act(), processFacebookImages removes from it, and loadData clears it.
     */
    private Queue<FacebookData> facebookQueue;
    private Image mImageAvatar;
    private ArrayList<User> mPlayers;
    private Table mTable;
    private ImageButton mBackButton;
    private Group mGroupUserInfoBox;
    private Label mRankingLabel;
    private Label mEloLabelDyn;
    /**
     * Set to -1 by loadData until the rank callback stores the 1-based rank.
     */
    private Long mUserRank;
    /**
     * Score from the rank query; negative values are raised to 0 before display.
     */
    private double mPts;
    /**
     * Label style shared by every row's name label and Glicko label.
     */
    private Label.LabelStyle mLblStyleTable;
    /**
     * Replaced by a new modal on each row click; keyDown reads it to decide what the back key
     * closes.
     */
    private UserInfoModal mUserInfoModal;
    private LoadingModal mLoadingModal;

    private Profile mProfile = Profile.getProfile();
    private Stage mStage = new Stage(Tools.getViewport());

    /**
     * Builds only the static layout; the ranking rows are added later by setupRows once data
     * arrives.
     */
    public MultiplayerRankingScreen() {
        super();

        Tools.addMenuBackground(mStage);
        Group header = Tools.addHeader(mStage, Tools.getString("rankings"));
        BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("burbank");

        facebookQueue = new LinkedList<>();

        Image imageBox = new Image(AssetsHandler.getInstance().findRegion("ranking_base_user"));

        mGroupUserInfoBox = new Group();
        mGroupUserInfoBox.setWidth(imageBox.getWidth());
        mGroupUserInfoBox.setHeight(imageBox.getHeight());

        // Places the info box 100 scaled pixels from the right edge, centred vertically and raised
        // by 30; the header is then centred over the box.
        mGroupUserInfoBox.setPosition(mStage.getWidth() - mGroupUserInfoBox.getWidth()
                - Tools.getScreenPixels(100),
                mStage.getHeight() / 2 - mGroupUserInfoBox.getHeight() / 2
                        + Tools.getScreenPixels(30));

        header.setX(mGroupUserInfoBox.getX() + mGroupUserInfoBox.getWidth() / 2
                - header.getWidth() / 2
                - Tools.getScreenPixels(12));

        mImageAvatar = new Image(Tools.getAvatarRegion(mProfile));
        mImageAvatar.setHeight(Tools.getScreenPixels(320));
        mImageAvatar.setWidth(Tools.getScreenPixels(320));

        // Centres the 320-pixel avatar horizontally and puts its top 15 pixels below the top of
        // the box.
        mImageAvatar.setPosition(mGroupUserInfoBox.getWidth() / 2 - mImageAvatar.getWidth() / 2,
                mGroupUserInfoBox.getHeight() - mImageAvatar.getHeight() - Tools.getScreenPixels(15));

        // Starts from the default avatar region and replaces it with the Facebook picture only for
        // linked profiles.
        if (mProfile.hasFacebook()) {
            Tools.loadFixedSizeFacebookImage(mProfile, mImageAvatar, LocalCache.imagesCache);
        }

        Label.LabelStyle lblStyleDynamic = new Label.LabelStyle(bmpFont, Color.WHITE);
        BitmapFont bmpFontChat = AssetsHandler.getInstance().findBitmapFont(
                "burbank_chat");
        mLblStyleTable = new Label.LabelStyle(bmpFontChat, Color.WHITE);

        Label labelName = new Label(mProfile.name, lblStyleDynamic);
        labelName.setEllipsis(true);
        labelName.setAlignment(Align.center);
        labelName.setBounds(Tools.getScreenPixels(10), Tools.getScreenPixels(-37),
                mGroupUserInfoBox.getWidth() - Tools.getScreenPixels(20), mGroupUserInfoBox.getHeight());

        mRankingLabel = new Label("-", lblStyleDynamic);
        mRankingLabel.setWrap(true);
        mRankingLabel.setAlignment(Align.center);
        mRankingLabel.setBounds(0, -Tools.getScreenPixels(137), mGroupUserInfoBox.getWidth(),
                mGroupUserInfoBox.getHeight());

        mEloLabelDyn = new Label("-", lblStyleDynamic);
        mEloLabelDyn.setWrap(true);
        mEloLabelDyn.setAlignment(Align.bottom, Align.center);
        mEloLabelDyn.setBounds(0, Tools.getScreenPixels(85), mGroupUserInfoBox.getWidth(),
                mGroupUserInfoBox.getHeight());

        // The avatar is added before the frame image, so the frame draws over it.
        mGroupUserInfoBox.addActor(mImageAvatar);
        mGroupUserInfoBox.addActor(imageBox);
        mGroupUserInfoBox.addActor(labelName);

        mGroupUserInfoBox.addActor(mEloLabelDyn);
        mGroupUserInfoBox.addActor(mRankingLabel);
        mStage.addActor(mGroupUserInfoBox);
        mBackButton = Tools.addBackButton(mStage);

        mTable = new Table();

        // setScrollingDisabled(true, false) allows vertical scrolling only; the pane is half the
        // stage wide plus 320 pixels.
        ScrollPane scrollPane = new ScrollPane(mTable, Tools.getScrollPane());
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setBounds(0, 0, mStage.getWidth() / 2 + Tools.getScreenPixels(320),
                mStage.getHeight());

        // Without aspect-ratio keeping, the list takes the full width, and the box and header move
        // right to make room.
        if (!Tools.keepAspectRatio()) {
            scrollPane.setWidth(mStage.getWidth());
            mGroupUserInfoBox.setX(mGroupUserInfoBox.getX() + Tools.getScreenPixels(80));
            header.setX(header.getX() + Tools.getScreenPixels(140));
            header.setScale(0.8f);
        }

        mStage.addActor(scrollPane);
        // Created after every other actor, so the loading modal sits above them.
        mLoadingModal = new LoadingModal(mStage);
    }

    /**
     * Rebuilds the table from mPlayers. reset() first drops earlier rows and padding, so a second
     * load does not append a duplicate list.
     */
    private void setupRows() {
        mTable.reset();
        mTable.align(Align.topLeft);
        mTable.padLeft(Tools.getScreenPixels(80));
        mTable.padTop(Tools.getScreenPixels(30));

        BitmapFont bmpFontBold = AssetsHandler.getInstance().findBitmapFont(
                "burbank_bold");
        Label.LabelStyle styleBold = new Label.LabelStyle(bmpFontBold, Color.WHITE);

        // Display position, pre-incremented so the first player in list order shows 1.
        int i = 0;
        for (final User user : mPlayers) {
            try {
                String rowRegion;
                if (user.profile.isFemale()) {
                    rowRegion = "grid_base_main_pink";
                } else {
                    rowRegion = "grid_base_main_light_blue";
                }

                // Row background with a normal drawable and an "_over" drawable; the row button
                // also holds the click listener.
                ImageButton imageRow = new ImageButton(new TextureRegionDrawable(AssetsHandler
                        .getInstance().findRegion(rowRegion)), new TextureRegionDrawable(AssetsHandler
                        .getInstance().findRegion(rowRegion + "_over")));

                TextureRegion tr = Tools.getAvatarRegion(user.profile);
                Image image = new Image(tr);
                image.setSize(Tools.getScreenPixels(110), Tools.getScreenPixels(110));
                image.setPosition(Tools.getScreenPixels(132), imageRow.getHeight() / 2
                        - image.getHeight() / 2 + Tools.getScreenPixels(10));

                // Each click builds a new UserInfoModal on this stage for the row's profile.
                ClickListener listener = new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        LogUtil.i("Clicked user: " + user.profile.emailId);
                        mUserInfoModal = new UserInfoModal(MultiplayerRankingScreen.this.mStage);
                        mUserInfoModal.show(user.profile, Tools.getString("ok").toUpperCase());
                    }
                };

                imageRow.addListener(listener);

                Label labelName = new Label(user.profile.getName(), mLblStyleTable);
                labelName.setFontScale(1.2f);
                labelName.setAlignment(Align.left);
                labelName.setBounds(image.getX() + image.getWidth() + Tools.getScreenPixels(50),
                        Tools.getScreenPixels(5), imageRow.getWidth()
                        - Tools.getScreenPixels(250), imageRow.getHeight());
                labelName.setEllipsis(true);

                Label labelPosition = new Label(String.valueOf(++i), styleBold);
                labelPosition.setAlignment(Align.center, Align.center);
                labelPosition.setBounds(-imageRow.getWidth() / 2 + Tools.getScreenPixels(58),
                        Tools.getScreenPixels(15), imageRow.getWidth(), imageRow.getHeight());
                labelPosition.setWrap(true);
                labelPosition.setFontScale(1f);

                Label labelElo = new Label("" + user.profile.multiplayerGlicko, mLblStyleTable);
                labelElo.setAlignment(Align.right);
                labelElo.setBounds(imageRow.getX() - Tools.getScreenPixels(40),
                        Tools.getScreenPixels(2), imageRow.getWidth(), imageRow.getHeight());
                labelElo.setWrap(true);

                // The child actors ignore touches, so clicks anywhere on the row reach the
                // button's listener.
                image.setTouchable(Touchable.disabled);
                labelName.setTouchable(Touchable.disabled);
                labelElo.setTouchable(Touchable.disabled);
                labelPosition.setTouchable(Touchable.disabled);

                // The row container checks its own visibility every frame to time the Facebook
                // avatar request for its row.
                Group g = new Group() {

                    private int counter;
                    private boolean updated;
                    private boolean cached;

                    @Override
                    public void act(float delta) {
                        super.act(delta);
                        FacebookData data = (FacebookData) getUserObject();

                        // Tests the row's centre point against the camera frustum. The parent
                        // table's Y is added because scrolling moves the table, not the row.
                        float xPoint = getWidth() / 2;
                        float yPoint = this.getParent().getY() + this.getY() + getHeight() / 2;
                        boolean onScreen = this.getStage().getCamera().frustum.pointInFrustum(
                                xPoint, yPoint, 0);
                        try {
                            // Queue the Facebook image once the row has stayed visible for a while
                            if (onScreen && data != null && !updated) {
                                if (data.user.profile.hasFacebook()) {
                                    counter++;
                                    // act runs once per rendered frame, so at 60 fps a row must
                                    // stay visible for about 0.83 s before it is queued; updated
                                    // keeps it from being queued twice.
                                    if (counter >= 50) {
                                        facebookQueue.add(data);
                                        updated = true;
                                    }
                                }
                            }

                            // If the picture is already in the cache, it is applied straight away,
                            // once, without waiting in the queue.
                            if (LocalCache.imagesCache.containsKey(data.user.profile.facebookId)
                                    && !cached) {
                                Tools.loadFacebookImage(data.user.profile.facebookId, data.image,
                                        LocalCache.imagesCache);
                                cached = true;
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                };
                // Links the user to its avatar Image; act reads this back through getUserObject.
                FacebookData data = new FacebookData(user, image);
                g.setUserObject(data);

                g.setHeight(image.getHeight());
                // Draw order: avatar first, row background over it, then the position, name and
                // Glicko labels.
                g.addActor(image);
                g.addActor(imageRow);
                g.addActor(labelPosition);
                g.addActor(labelName);
                g.addActor(labelElo);

                g.setBounds(0, 0, imageRow.getWidth(), imageRow.getHeight());
                // Each player takes one cell; row() starts a new line, so the list forms a single
                // column.
                mTable.add(g).padBottom(Tools.getScreenPixels(20));
                mTable.padBottom(Tools.getScreenPixels(30));
                mTable.row();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        // Moves the back button to the end of the stage's children so the scroll pane, added after
        // it, does not cover it.
        mBackButton.toFront();
    }

    private float deltaSum;

    /**
     * Rate-limits avatar loading. Frame deltas add up, and once they reach 0.5 s the sum is reset
     * and one queued row is loaded. At 60 fps that is about one image every 31 frames. Exceptions
     * here are swallowed.
     */
    private void processFacebookImages(float delta) {
        if (deltaSum >= 0.5f) {
            deltaSum = 0;
            try {
                FacebookData data = facebookQueue.poll();
                if (data != null) {
                    Tools.loadFacebookImage(data.user.profile.facebookId, data.image,
                            LocalCache.imagesCache);
                }
            } catch (Exception e) {

            }
        } else {
            deltaSum += delta;
        }
    }

    /**
     * Resets the queue, the player list and the rank before each request, so rows from an earlier
     * load are not fetched.
     */
    private void loadData() {
        facebookQueue.clear();
        mPlayers = new ArrayList<>();
        mUserRank = -1L;

        try {
            mLoadingModal.show(Tools.getString("loading"));
            // The callback may run off the render thread, so building the actors and closing the
            // modal are posted with postRunnable.
            JedisService.getRanking(new Callback<Object>() {
                @Override
                public void onCallback(final Object pCallbackValue) {
                    mPlayers = (ArrayList<User>) pCallbackValue;
                    LogUtil.i("players:" + mPlayers);

                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            setupRows();
                            mLoadingModal.close();
                        }
                    });
                }
            });

            // Update your score and ranking
            JedisService.getRanks("ranking", mProfile.emailId, new Callback<Object>() {
                @Override
                public void onCallback(final Object pCallbackValue) {
                    // vals[0] is a zero-based rank as a Long and vals[1] a score as a Double. For
                    // example, 0 becomes "#1".
                    Object[] vals = (Object[]) pCallbackValue;
                    LogUtil.i(vals);
                    mUserRank = (Long) vals[0];
                    mUserRank++;
                    mPts = (Double) vals[1];

                    // The label shows "-" only when the incremented rank is negative.
                    if (mUserRank > -1) {
                        mRankingLabel.setText("#" + mUserRank);
                    } else {
                        mRankingLabel.setText("-");
                    }

                    if (mPts < 0) {
                        mPts = 0;
                    }
                    // The cast truncates the score, so 1520.7 is shown as "1520".
                    mEloLabelDyn.setText(String.valueOf((int) mPts));
                }
            });
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Returns 16 default-constructed users.
     */
    protected ArrayList<User> getMockPlayers() {
        ArrayList<User> users = new ArrayList<>();
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());

        users.add(new User());
        users.add(new User());
        users.add(new User());
        users.add(new User());
        return users;
    }

    /**
     * The stage acts before the queue is processed, so rows queued during this frame's act can be
     * loaded in the same frame.
     */
    @Override
    public void render(final float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        mStage.act(delta);
        mStage.draw();
        processFacebookImages(delta);
        super.render(delta);
    }

    @Override
    public void resize(final int width, final int height) {

    }

    @Override
    public void show() {
        // The stage comes first in the multiplexer, so its actors receive input before this
        // screen's keyDown.
        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));

        Tools.checkAchievement(mStage);

        // Runs on every show, so returning to this screen fetches the ranking again.
        loadData();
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
    }

    /**
     * Only the stage is released here; the atlas regions come from AssetsHandler.
     */
    @Override
    public void dispose() {
        mStage.dispose();
    }

    /**
     * On BACK, closes the first visible item in this order: the friend request modal found by
     * name, the user modal's Facebook view, then the user modal itself. If none is open, it pops
     * the screen. BACK is always reported as handled.
     */
    @Override
    public boolean keyDown(final int keycode) {
        boolean handled = false;
        if (keycode == Input.Keys.BACK) {
            Actor requestModal = mStage.getRoot().findActor("friend_request_modal");
            if ((requestModal != null) && (requestModal.isVisible())) {
                requestModal.setVisible(false);
            } else if (mUserInfoModal != null && mUserInfoModal.isFbShowing()) {
                mUserInfoModal.closeFb();
            } else if (mUserInfoModal != null && mUserInfoModal.isShowing()) {
                mUserInfoModal.close();
            } else {
                ScreenManager.getInstance().popScreen();
            }
            handled = true;
        }

        return handled;
    }

    /**
     * The remaining input callbacks return false, so the stage keeps handling these events.
     */
    @Override
    public boolean keyUp(final int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(final char character) {
        return false;
    }

    @Override
    public boolean touchDown(final int screenX, final int screenY, final int pointer,
                             final int button) {
        return false;
    }

    @Override
    public boolean touchUp(final int screenX, final int screenY, final int pointer, final int button) {
        return false;
    }

    @Override
    public boolean touchDragged(final int screenX, final int screenY, final int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(final int screenX, final int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    /**
     * Friend request display and cancellation are delegated to Tools on this screen's stage.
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
}
