/*
 * Builds a profile card for a player once on a given Stage and then refills it for each profile
 * passed to show(). The constructor lays out a dimming overlay and a centred panel with a name
 * title, avatar, a level badge, a grid of multiplayer stats and up to two bottom buttons. It adds
 * the whole group to the stage hidden. Each show() overload funnels into the six-argument form,
 * which fills the labels, asks JedisService for the ranking position and reworks the button layout
 * before making the group visible. close() hides the group again, and any image modal opened from
 * the avatar frame is closed and disposed with it.
 */
package com.lordalin.ginrummy.screens.modals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ObjectMap;
import com.lordalin.ginrummy.model.Level;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.Rank;
import com.lordalin.ginrummy.services.JedisService;
import com.lordalin.ginrummy.ui.OverlayerActor;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.LocalCache;
import com.lordalin.ginrummy.utils.RankUtils;
import com.lordalin.ginrummy.utils.Tools;

public class UserInfoModal {
    /**
     * Stage that receives the group; its width and height set the overlay size and centre the
     * panel, and a new FbImageModal is built on it in each show() for a profile with Facebook.
     */
    private Stage mStage;
    private Image mBkgImage;
    /**
     * Panel holding every card widget; its own position is the centred origin that all children
     * are placed relative to.
     */
    private Group mModal;
    private Image mBkgButtonPosImage;
    private Image mBkgButtonNegImage;
    /**
     * Outer group of overlay plus panel; visibility of the whole card is toggled on this group,
     * not on the panel.
     */
    private Group mModalGroup;
    private Label mLabelTitle;
    private Label mLabelStrokeTitle;
    private TextButton mPositiveButton;
    private TextButton mNegativeButton;
    /**
     * Set true by show() and false by close() and setDenounceVisible(); read only through
     * isShowing().
     */
    private boolean mIsShowing;
    private Image mImageFrame;
    public Image mImageAvatar;
    /**
     * The six "Dyn" labels start as "-" and are rewritten on every show(); the position label is
     * the only one filled asynchronously.
     */
    private Label mLabelPtsDyn;
    private Label mLabelDeviationDyn;
    private Label mLabelPositionDyn;
    private Label mLabelWonDyn;
    private Label mLabelEfDyn;
    private Label mLabelAbandonedDyn;
    /**
     * Level badge added to the panel; a fresh one is made on each show() after the previous one is
     * removed.
     */
    private Level mLevel;
    /**
     * Image modal for the Facebook picture, or null when the last shown profile had no Facebook;
     * close() disposes it but leaves the reference set.
     */
    private FbImageModal mFbImageModal;
    // Listener opening the Facebook image, kept so the next show() can detach it
    private ClickListener mFrameListener;
    private ImageButton mDenounceButton;

    /**
     * The three callbacks are invoked with null from their button; when one is set, the modal is
     * not closed automatically, so the callback has to call close() itself.
     */
    public Callback<Object> positiveCallback;
    public Callback<Object> negativeCallback;

    public Callback<Object> denounceCallback;


    /**
     * Builds every widget once; show() only changes texts, drawables, visibility and button
     * placement afterwards.
     */
    public UserInfoModal(Stage pStage) {

        mStage = pStage;
        mBkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_generic_body"));
        // Centres the panel on the stage by the background size, e.g. a 1280-wide stage and an
        // 800-wide body give x = 640 - 400 = 240.
        float modalX = mStage.getWidth() / 2 - mBkgImage.getWidth() / 2;
        float modalY = mStage.getHeight() / 2 - mBkgImage.getHeight() / 2;
        mModal = new Group();
        mModal.setPosition(modalX, modalY);
        mModal.setWidth(mBkgImage.getWidth());
        mModal.setHeight(mBkgImage.getHeight());
        mModal.addActor(mBkgImage);

        mBkgButtonPosImage = new Image(AssetsHandler.getInstance().findRegion("modal_generic_base_button"));
        mModal.addActor(mBkgButtonPosImage);
        mBkgButtonNegImage = new Image(AssetsHandler.getInstance().findRegion("modal_generic_base_button"));
        mModal.addActor(mBkgButtonNegImage);

        mModalGroup = new Group();
        // Half-transparent black rectangle covering the whole stage behind the panel.
        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(),new Color(0,0,0,0.5f));
        Label.LabelStyle lblStyleTitle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_huge"), Color.WHITE);
        mLabelTitle = new Label("Title", lblStyleTitle);
        mLabelTitle.setAlignment(Align.top, Align.center);
        // Title spans the panel minus 110 screen pixels on each side, top-aligned and shifted 30
        // down; ellipsis cuts long names rather than overflowing.
        mLabelTitle.setBounds(Tools.getScreenPixels(110), -Tools.getScreenPixels(30), mModal.getWidth() - Tools.getScreenPixels(220), mModal.getHeight());
        mLabelTitle.setEllipsis(true);
        mLabelTitle.setTouchable(Touchable.disabled);

        // The stroke copy uses a dark blue, sits 5 right and 5 down from the white title and is
        // added to the panel before it, so it shows as a shadow behind the title.
        Label.LabelStyle lblStyleTitleStroke = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_huge"), new Color(61f / 255f, 61f / 255f, 135f / 255f, 1f));
        mLabelStrokeTitle = new Label("Title", lblStyleTitleStroke);
        mLabelStrokeTitle.setAlignment(Align.top, Align.center);
        mLabelStrokeTitle.setBounds(mLabelTitle.getX() + Tools.getScreenPixels(5), mLabelTitle.getY() - Tools.getScreenPixels(5), mLabelTitle.getWidth(), mLabelTitle.getHeight());
        mLabelStrokeTitle.setEllipsis(true);
        mLabelStrokeTitle.setTouchable(Touchable.disabled);

        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_positive"));
        style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_positive_over"));
        style.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");
        mPositiveButton = new TextButton("", style);
        mPositiveButton.padBottom(Tools.getScreenPixels(15));
        // Without a positiveCallback the button simply closes the card.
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

        TextButton.TextButtonStyle styleNeg = new TextButton.TextButtonStyle();
        styleNeg.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_negative"));
        styleNeg.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_negative_over"));
        styleNeg.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");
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

        mImageFrame = new Image(AssetsHandler.getInstance().findRegion("user_light_blue_stroke"));
        // The avatar frame sits 110 in from the left edge, slightly below the panel's vertical
        // centre; the avatar and level badge are placed from it.
        mImageFrame.setPosition(Tools.getScreenPixels(110), mModal.getHeight() / 2 - Tools.getScreenPixels(40));
        mImageAvatar = new Image(AssetsHandler.getInstance().findRegion("avatar_m-1"));
        mImageAvatar.setSize(Tools.getScreenPixels(190), Tools.getScreenPixels(190));
        // Centres the 190x190 avatar inside the frame, then nudges it 5 left and 3 up.
        mImageAvatar.setPosition(mImageFrame.getX() + mImageFrame.getWidth() / 2 - mImageAvatar.getWidth() / 2 - Tools.getScreenPixels(5), mImageFrame.getY() + mImageFrame.getHeight() / 2 - mImageAvatar.getHeight() / 2 + Tools.getScreenPixels(3));
        Image userTable = new Image(AssetsHandler.getInstance().findRegion("user_data_table_reduced"));
        userTable.setPosition(mModal.getWidth() / 2 - Tools.getScreenPixels(170), mModal.getHeight() / 2 - userTable.getHeight() / 2 - Tools.getScreenPixels(50));
        Label.LabelStyle lblStyleTableContent = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_chat"), new Color(98f / 255f, 50f / 255f, 162f / 255f, 1f));
        // Static captions draw at 0.9 and their values at 0.8, each value placed just below its
        // caption with the caption's x.
        float scale = 0.9f;
        Label labelPtsStatic = new Label(Tools.getString("glicko"), lblStyleTableContent);
        labelPtsStatic.setFontScale(scale);
        labelPtsStatic.setAlignment(Align.top);
        labelPtsStatic.setWrap(true);
        // Captions form a two-column, three-row grid: left column at table x - 160, right column
        // at table x + 150, rows at table y - 30, + 20 and + 70.
        labelPtsStatic.setBounds(userTable.getX() - Tools.getScreenPixels(160), userTable.getY() - Tools.getScreenPixels(30), userTable.getWidth(), userTable.getHeight());
        mLabelPtsDyn = new Label("-", lblStyleTableContent);
        mLabelPtsDyn.setAlignment(Align.top);
        mLabelPtsDyn.setFontScale(scale - 0.1f);
        mLabelPtsDyn.setWrap(true);
        mLabelPtsDyn.setBounds(labelPtsStatic.getX(), labelPtsStatic.getY() - mLabelPtsDyn.getHeight() + Tools.getScreenPixels(5), userTable.getWidth(), userTable.getHeight());

        Label labelDeviationStatic = new Label(Tools.getString("deviation"), lblStyleTableContent);
        labelDeviationStatic.setFontScale(scale);
        labelDeviationStatic.setAlignment(Align.top);
        labelDeviationStatic.setWrap(true);
        labelDeviationStatic.setBounds(userTable.getX() + Tools.getScreenPixels(150), labelPtsStatic.getY(), userTable.getWidth(), userTable.getHeight());
        mLabelDeviationDyn = new Label("-", lblStyleTableContent);
        mLabelDeviationDyn.setAlignment(Align.top);
        mLabelDeviationDyn.setFontScale(scale - 0.1f);
        mLabelDeviationDyn.setWrap(true);
        mLabelDeviationDyn.setBounds(labelDeviationStatic.getX(), labelDeviationStatic.getY() - mLabelDeviationDyn.getHeight() + Tools.getScreenPixels(5), userTable.getWidth(), userTable.getHeight());


        Label labelPositionStatic = new Label(Tools.getString("position"), lblStyleTableContent);
        labelPositionStatic.setFontScale(scale);
        labelPositionStatic.setAlignment(Align.center);
        labelPositionStatic.setWrap(true);
        labelPositionStatic.setBounds(labelPtsStatic.getX(), userTable.getY() + Tools.getScreenPixels(20), userTable.getWidth(), userTable.getHeight());
        mLabelPositionDyn = new Label("-", lblStyleTableContent);
        mLabelPositionDyn.setAlignment(Align.center);
        mLabelPositionDyn.setFontScale(scale - 0.1f);
        mLabelPositionDyn.setWrap(true);
        mLabelPositionDyn.setBounds(labelPositionStatic.getX(), labelPositionStatic.getY() - mLabelPositionDyn.getHeight() + Tools.getScreenPixels(15), userTable.getWidth(), userTable.getHeight());


        Label labelWonStatic = new Label(Tools.getString("won"), lblStyleTableContent);
        labelWonStatic.setFontScale(scale);
        labelWonStatic.setAlignment(Align.center);
        labelWonStatic.setWrap(true);
        labelWonStatic.setBounds(labelDeviationStatic.getX(), userTable.getY() + Tools.getScreenPixels(20), userTable.getWidth(), userTable.getHeight());
        mLabelWonDyn = new Label("-", lblStyleTableContent);
        mLabelWonDyn.setAlignment(Align.center);
        mLabelWonDyn.setFontScale(scale - 0.1f);
        mLabelWonDyn.setWrap(true);
        mLabelWonDyn.setBounds(labelWonStatic.getX() + Tools.getScreenPixels(5), labelWonStatic.getY() - mLabelWonDyn.getHeight() + Tools.getScreenPixels(15), userTable.getWidth(), userTable.getHeight());


        Label labelEfStatic = new Label(Tools.getString("efficiency"), lblStyleTableContent);
        labelEfStatic.setFontScale(scale);
        labelEfStatic.setAlignment(Align.bottom);
        labelEfStatic.setWrap(true);
        labelEfStatic.setBounds(labelPositionStatic.getX(), userTable.getY() + Tools.getScreenPixels(70), userTable.getWidth(), userTable.getHeight());
        mLabelEfDyn = new Label("-", lblStyleTableContent);
        mLabelEfDyn.setAlignment(Align.bottom);
        mLabelEfDyn.setFontScale(scale - 0.1f);
        mLabelEfDyn.setWrap(true);
        mLabelEfDyn.setBounds(labelEfStatic.getX() + Tools.getScreenPixels(5), labelEfStatic.getY() - mLabelEfDyn.getHeight() + Tools.getScreenPixels(15), userTable.getWidth(), userTable.getHeight());


        Label labelAbandonedStatic = new Label(Tools.getString("abandoned"), lblStyleTableContent);
        labelAbandonedStatic.setFontScale(scale);
        labelAbandonedStatic.setAlignment(Align.bottom);
        labelAbandonedStatic.setWrap(true);
        labelAbandonedStatic.setBounds(labelWonStatic.getX() + Tools.getScreenPixels(5), userTable.getY() + Tools.getScreenPixels(70), userTable.getWidth(), userTable.getHeight());
        mLabelAbandonedDyn = new Label("-", lblStyleTableContent);
        mLabelAbandonedDyn.setAlignment(Align.bottom);
        mLabelAbandonedDyn.setFontScale(scale - 0.1f);
        mLabelAbandonedDyn.setWrap(true);
        mLabelAbandonedDyn.setBounds(labelAbandonedStatic.getX() + Tools.getScreenPixels(5), labelAbandonedStatic.getY() - mLabelAbandonedDyn.getHeight() + Tools.getScreenPixels(15), userTable.getWidth(), userTable.getHeight());


        // Second drawable is the pressed state of the image button.
        mDenounceButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_denounce")),
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_denounce_over")));
        mDenounceButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (denounceCallback == null) {
                    close();
                } else {
                    denounceCallback.onCallback(null);
                }
            }
        });
        // Top-right corner of the panel, 50 in from the right and 20 down from the top.
        mDenounceButton.setPosition(mModal.getWidth() - mDenounceButton.getWidth() - Tools.getScreenPixels(50), mModal.getHeight() - mDenounceButton.getHeight() - Tools.getScreenPixels(20));

        mModal.addActor(mDenounceButton);

        // Starts hidden; only setDenounceVisible() shows it, and show() hides it again unless
        // withoutDenounce is true.
        mDenounceButton.setVisible(false);

        mModal.addActor(mLabelStrokeTitle);
        mModal.addActor(mLabelTitle);
        // Avatar is added before the frame so the frame draws over its edges.
        mModal.addActor(mImageAvatar);
        mModal.addActor(mImageFrame);
        mModal.addActor(userTable);

        mModal.addActor(labelPtsStatic);
        mModal.addActor(mLabelPtsDyn);
        mModal.addActor(labelDeviationStatic);
        mModal.addActor(mLabelDeviationDyn);
        mModal.addActor(labelPositionStatic);
        mModal.addActor(mLabelPositionDyn);
        mModal.addActor(labelWonStatic);
        mModal.addActor(mLabelWonDyn);
        mModal.addActor(labelEfStatic);
        mModal.addActor(mLabelEfDyn);
        mModal.addActor(labelAbandonedStatic);
        mModal.addActor(mLabelAbandonedDyn);

        // Buttons are added last so they draw above the table and labels.
        mModal.addActor(mPositiveButton);
        mModal.addActor(mNegativeButton);

        mModalGroup.addActor(overlayerActor);
        mModalGroup.addActor(mModal);
        mModalGroup.setVisible(false);
        mModalGroup.setName("user_info_modal");
        mStage.addActor(mModalGroup);
        // An index past the child count places the group last among the stage's actors, drawing it
        // above those added earlier; actors added later still go above it, which updateZIndex()
        // and toFront() are for.
        mModalGroup.setZIndex(200);
    }

    /**
     * Positive button only, no remote load, denounce button hidden, default image cache.
     */
    public void show(final Profile pUser, String pPositiveButton) {
        show(pUser, pPositiveButton, null, false, false);
    }


    public void show(final Profile pUser, String pPositiveButton, boolean pRemoteLoad) {
        show(pUser, pPositiveButton, null, pRemoteLoad, false);
    }

    public void show(final Profile pProfile, String pPositiveButton, String pNegativeButton, boolean pRemoteLoad) {
        show(pProfile, pPositiveButton, pNegativeButton, pRemoteLoad, false);
    }

    public void show(final Profile pProfile, String pPositiveButton, String pNegativeButton) {
        show(pProfile, pPositiveButton, pNegativeButton, false, false);
    }

    /**
     * Uses the shared LocalCache.imagesCache for the Facebook avatar lookup.
     */
    public void show(final Profile pProfile, String pPositiveButton, String pNegativeButton, boolean pRemoteLoad, boolean withoutDenounce) {
        show(pProfile, pPositiveButton, pNegativeButton, pRemoteLoad, withoutDenounce, LocalCache.imagesCache);
    }


    /**
     * pProfile must be non-null and pPositiveButton non-null, since name and button text are
     * uppercased directly.
     */
    public void show(final Profile pProfile, String pPositiveButton, String pNegativeButton, boolean pRemoteLoad, boolean withoutDenounce, ObjectMap<String, TextureRegionDrawable> imagesCache) {
        String imageFrameStr;
        // Frame colour follows the profile: pink stroke for female, light blue otherwise.
        if (pProfile.isFemale()) {
            imageFrameStr = "user_pink_stroke";
        } else {
            imageFrameStr = "user_light_blue_stroke";
        }
        mImageFrame.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(imageFrameStr)));
        // Built on every call but attached to the frame only when the profile has Facebook; it
        // captures this call's pProfile.
        ClickListener listener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                mFbImageModal.show(pProfile.facebookId);
                mFbImageModal.toFront();
            }
        };
        // Detaches the previous listener and disposes the previous image modal, so a click on the
        // frame never opens more than one.
        if (mFbImageModal != null) {
            if (mFrameListener != null) {
                mImageFrame.removeListener(mFrameListener);
            }
            mFbImageModal.close();
            mFbImageModal.dispose();
        }
        // The frame is touchable only when there is a Facebook image to open; otherwise clicks
        // pass through and the modal reference is cleared.
        if (pProfile.hasFacebook()) {
            mImageFrame.setTouchable(Touchable.enabled);
            mFbImageModal = new FbImageModal(mStage);
            mImageFrame.addListener(listener);
            mFrameListener = listener;
        } else {
            mImageFrame.setTouchable(Touchable.disabled);
            mFbImageModal = null;

        }

        mLabelPtsDyn.setText("" + pProfile.multiplayerGlicko);
        mLabelDeviationDyn.setText("" + pProfile.multiplayerDeviation);
        // Won over played, e.g. 12 wins of 30 games show as "12 / 30".
        mLabelWonDyn.setText(pProfile.multiplayerTotalWon + " / " + pProfile.multiplayerTotalPlayed);
        mLabelEfDyn.setText(pProfile.getMultiplayerEficciency() + "%");
        mLabelAbandonedDyn.setText("" + pProfile.multiplayerAbandoned);

        // Asynchronous lookup of the profile's position under the key "ranking"; the other stats
        // are already set when it is sent.
        JedisService.getRanks("ranking", pProfile.emailId, new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                // With a null reply nothing is posted, so the position label keeps whatever text
                // it already had.
                if (pCallbackValue != null) {
                    Long rank = (Long) ((Object[]) pCallbackValue)[0];

                    // Ranking index is zero-based; -1, a player not in the ranking, becomes 0
                    final Long shown = rank + 1;

                    // The reply comes on the network thread; the label changes on the render
                    // thread, which lays it out.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // For example a reply of 0 shows "#1" and 4 shows "#5"; a value of 0
                            // or less after the shift shows "-".
                            if (shown > 0) {
                                mLabelPositionDyn.setText("#" + shown);
                            } else {
                                mLabelPositionDyn.setText("-");

                            }
                        }
                    });
                }

            }
        });

        mIsShowing = true;
        mLabelTitle.setText(pProfile.getName().toUpperCase());
        mLabelStrokeTitle.setText(mLabelTitle.getText());
        mPositiveButton.setText(pPositiveButton.toUpperCase());
        // Two-button layout: positive ends 50 left of centre, negative starts 50 right of centre,
        // both 15 below the panel bottom, each with a base image offset 33 left and a little
        // below.
        if (pNegativeButton != null) {
            mNegativeButton.setText(pNegativeButton.toUpperCase());
            mNegativeButton.setVisible(true);
            mBkgButtonNegImage.setVisible(true);
            mPositiveButton.setPosition(mModal.getWidth() / 2 - mPositiveButton.getWidth() - Tools.getScreenPixels(50), -Tools.getScreenPixels(15));
            mNegativeButton.setPosition(mModal.getWidth() / 2 + Tools.getScreenPixels(50), mPositiveButton.getY());

            // The negative base image is tilted 2 degrees; the positive one is reset to 0 because
            // the single-button branch tilts it by 1.
            mBkgButtonNegImage.setRotation(2);
            mBkgButtonNegImage.setPosition(mNegativeButton.getX() - Tools.getScreenPixels(33), mNegativeButton.getY() - Tools.getScreenPixels(41));
            mBkgButtonPosImage.setPosition(mPositiveButton.getX() - Tools.getScreenPixels(33), mPositiveButton.getY() - Tools.getScreenPixels(32));
            mBkgButtonPosImage.setRotation(0);
        } else {
            mNegativeButton.setVisible(false);
            // Single-button layout centres the positive button 20 below the panel bottom and hides
            // the negative button and its base.
            mPositiveButton.setPosition(mModal.getWidth() / 2 - mPositiveButton.getWidth() / 2, -Tools.getScreenPixels(20));
            mBkgButtonNegImage.setVisible(false);
            mBkgButtonPosImage.setRotation(1);
            mBkgButtonPosImage.setPosition(mPositiveButton.getX() - Tools.getScreenPixels(33), mPositiveButton.getY() - Tools.getScreenPixels(33.3f));
        }



        // Badge rank is derived from the same glicko value shown in the points label.
        Rank r = RankUtils.getRankByPoints(pProfile.multiplayerGlicko);


        if (mLevel != null) {
            mLevel.remove();
        }

        float scale = 0.9f;

        mLevel = new Level(mModal, r);
        mLevel.setScale(scale);
        // Width and height are multiplied by scale so the scaled badge is centred under the frame
        // with a 30-pixel gap.
        mLevel.setPosition(mImageFrame.getX() + mImageFrame.getWidth() / 2 - mLevel.getWidth() * scale / 2, mImageFrame.getY() - mLevel.getHeight() * scale - Tools.getScreenPixels(30));


        // The avatar image is given its local avatar region first; the next call then receives the
        // profile, the same Image and the cache.
        mImageAvatar.setDrawable(new TextureRegionDrawable(new TextureRegion(Tools.getAvatarRegion(pProfile))));
        Tools.loadFixedSizeFacebookImage(pProfile, mImageAvatar, imagesCache);
        // With withoutDenounce true the denounce button keeps its current visibility; with false
        // it is always hidden.
        if (!withoutDenounce) {
            mDenounceButton.setVisible(false);
        }
        // Made visible last, after all texts and positions for this profile are set.
        mModalGroup.setVisible(true);

    }

    /**
     * Shows the denounce button on the card and also clears the showing flag.
     */
    public void setDenounceVisible() {
        mIsShowing = false;
        mDenounceButton.setVisible(true);
    }

    /**
     * Also closes and disposes the image modal but keeps the reference, so isFbShowing still
     * reports its state.
     */
    public void close() {
        mIsShowing = false;
        if (mFbImageModal != null) {
            mFbImageModal.close();
            mFbImageModal.dispose();
        }
        mModalGroup.setVisible(false);
    }

    /**
     * Removes the whole group from the stage; the image modal is not closed or disposed here.
     */
    public void dispose() {
        mModalGroup.remove();
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public boolean isFbShowing() {
        // Null-guarded: a profile without Facebook reports false.
        return mFbImageModal == null ? false : mFbImageModal.isShowing();
    }

    public void setZIndex(int zIndex) {
        mModalGroup.setZIndex(zIndex);
    }

    public float getY() {
        return mModal.getY();
    }

    /**
     * Moves only the panel; the overlay stays full-stage.
     */
    public void setY(float y) {
        mModal.setY(y);
    }


    /**
     * Re-applies the constructor's z-index so the card goes back above actors added since.
     */
    public void updateZIndex() {
        mModalGroup.setZIndex(200);
    }

    public Image getAvatarImage() {
        return mImageAvatar;
    }

    /**
     * The image modal is brought forward after the group so it stays above the card.
     */
    public void toFront(){
        mModalGroup.toFront();
        if(mFbImageModal != null){
            mFbImageModal.toFront();
        }
    }

    /**
     * Closes the image modal without disposing it, unlike close().
     */
    public void closeFb(){
        if(mFbImageModal != null){
            mFbImageModal.close();
        }
    }
}
