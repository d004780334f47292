/*
 * Builds a hidden level-start modal on the stage and fills it per level. The constructor lays out
 * every actor once and adds the group to the stage invisible. show(mapLevel) must run before any
 * tap, because it sets the level, icon and name that the start button and updateData read. Tapping
 * start either closes the modal, passes the level's MapIcon to positiveCallback, or, for a
 * "question" icon, runs doRandomIcon. doRandomIcon picks an icon on a timer, and close() stays
 * blocked until it hands that icon to the callback.
 */
package com.lordalin.ginrummy.screens.modals;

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
import com.badlogic.gdx.utils.Timer;
import com.lordalin.ginrummy.enums.MapIcon;
import com.lordalin.ginrummy.model.MapLevel;
import com.lordalin.ginrummy.ui.ItemsFadeActor;
import com.lordalin.ginrummy.ui.OverlayerActor;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.MapUtils;
import com.lordalin.ginrummy.utils.SoundsPlayer;
import com.lordalin.ginrummy.utils.Tools;

/**
 * Modal showing a map level's icon, with a start button and a close button.
 */
public class IconModal {

    private Stage mStage;
    private Group mModalGroup;

    /**
     * When null, the start button only closes the modal; otherwise it receives mMapIcon, either
     * the level's own icon or the randomly drawn one.
     */
    public Callback<Object> positiveCallback;

    private Group mModal;
    private Label mLabelTitle;
    private Label mLabelStrokeTitle;
    private TextButton mPositiveButton;
    private ItemsFadeActor mSpinningIcons;
    private Image mIconImage;
    private Label mLabelBody;

    private boolean mIsShowing;
    /**
     * True from the start tap through both timer delays (2 s plus 4 s), during which close() does
     * nothing.
     */
    protected boolean mSpinning;
    protected MapIcon mMapIcon;
    private MapLevel mMapLevel;

    /**
     * First underscore-separated part of the lower-cased MapIcon name, e.g. BACK_BLUE gives
     * "back"; only the value "question" sends the start button into the random draw.
     */
    private String mName;

    public IconModal(Stage pStage) {

        this.mStage = pStage;
        Image bkgImage = new Image(AssetsHandler.getInstance().findRegion("challenge_modal"));

        // Centres the modal on the stage: a 1920-wide stage and a 1000-wide background give modalX
        // = 960 - 500 = 460.
        float modalX = mStage.getWidth() / 2 - bkgImage.getWidth() / 2;
        float modalY = mStage.getHeight() / 2 - bkgImage.getHeight() / 2;

        mModal = new Group();
        mModal.setPosition(modalX, modalY);
        mModal.setWidth(bkgImage.getWidth());
        mModal.setHeight(bkgImage.getHeight());

        // TITLE
        Label.LabelStyle lblStyleTitle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_huge"), Color.WHITE);
        mLabelTitle = new Label(Tools.getString("challenge").toUpperCase(), lblStyleTitle);
        mLabelTitle.setAlignment(Align.top, Align.center);
        // The label spans the whole modal and is top-aligned, so the negative y pushes the title
        // 20 scaled pixels below the modal's top edge.
        mLabelTitle.setBounds(0, -Tools.getScreenPixels(20), mModal.getWidth(), mModal.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setTouchable(Touchable.disabled);
        // STROKE TITLE
        Label.LabelStyle lblStyleTitleStroke = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_huge"), new Color(56f / 255, 56f / 255, 128f / 255, 1));
        mLabelStrokeTitle = new Label(Tools.getString("challenge").toUpperCase(), lblStyleTitleStroke);
        mLabelStrokeTitle.setAlignment(Align.top, Align.center);
        // Offset 5 right and 5 down, and added before the white title so it draws behind it as a
        // shadow.
        mLabelStrokeTitle.setBounds(mLabelTitle.getX() + Tools.getScreenPixels(5), mLabelTitle.getY() - Tools.getScreenPixels(5), mLabelTitle.getWidth(), mLabelTitle.getHeight());
        mLabelStrokeTitle.setWrap(true);
        mLabelStrokeTitle.setTouchable(Touchable.disabled);

        mModal.addActor(bkgImage);
        mModal.addActor(mLabelStrokeTitle);
        mModal.addActor(mLabelTitle);

        // BUTTONS
        // START BUTTON
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_positive"));
        style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_positive_over"));
        style.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");
        style.disabled = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_grey"));
        style.disabledFontColor = Color.GRAY;
        style.fontColor = Color.WHITE;
        mPositiveButton = new TextButton(Tools.getString("start").toUpperCase(), style);
        mPositiveButton.padBottom(Tools.getScreenPixels(15));
        mPositiveButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                if (positiveCallback == null) {

                    close();

                } else {

                    if("question".equals(mName)){

                        doRandomIcon();

                    }else {

                        positiveCallback.onCallback(mMapIcon);

                    }
                }
            }
        });
        Group group = new Group();
        // The wrapper group centres the button horizontally using its width at construction; later
        // text changes do not re-centre it.
        group.setPosition((mModal.getWidth() / 2) - mPositiveButton.getWidth() / 2, Tools.getScreenPixels(25));
        group.addActor(mPositiveButton);
        mModal.addActor(group);

        //BUTTON CLOSE
        ImageButton closeButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_close")),
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_close_over")));
        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                close();

            }
        });
        // Pins the close button to the top-right corner, inset 50 scaled pixels from both edges.
        closeButton.setPosition(mModal.getWidth() - closeButton.getWidth() - Tools.getScreenPixels(50), mModal.getHeight() - closeButton.getHeight() - Tools.getScreenPixels(50));
        mModal.addActor(closeButton);

        //ICON IMAGE
        mIconImage = new Image(AssetsHandler.getInstance().findRegion("icon_big_bridge"));
        mIconImage.setPosition(mModal.getWidth() / 2 - mIconImage.getWidth() / 2, mModal.getHeight() / 2 - mIconImage.getHeight() / 2 + Tools.getScreenPixels(70));
        mModal.addActor(mIconImage);

        // text body
        Label.LabelStyle lblStyle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank"), Color.WHITE);
        mLabelBody = new Label("", lblStyle);
        mLabelBody.setAlignment(Align.center, Align.center);
        mLabelBody.setWrap(true);
        mLabelBody.setTouchable(Touchable.disabled);
        // A full-height, centre-aligned label shifted down 205 puts the text below the modal's
        // middle, with a 75-pixel margin on each side (width minus 150).
        mLabelBody.setBounds(Tools.getScreenPixels(75), -Tools.getScreenPixels(205), mModal.getWidth() - Tools.getScreenPixels(150), mModal.getHeight());
        mModal.addActor(mLabelBody);

        //SPINNING ICONS
        mSpinningIcons = new ItemsFadeActor();
        mSpinningIcons.setScale(Tools.getScreenPixels(0.7f));
        // Shares the icon's area; doRandomIcon and show toggle these two actors so only one is
        // visible.
        mSpinningIcons.setPosition(mModal.getWidth() / 2, mModal.getHeight() / 2 + Tools.getScreenPixels(50));
        mModal.addActor(mSpinningIcons);

        // Covers the whole stage at 50% black; tapping it closes the modal unless a spin is
        // running.
        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, .5f));
        overlayerActor.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                close();

            }
        });

        mModalGroup = new Group();
        mModalGroup.addActor(overlayerActor);
        mModalGroup.addActor(mModal);
        mModalGroup.setVisible(false);
        mModalGroup.setName("icon_modal");

        mStage.addActor(mModalGroup);
    }

    /**
     * Starts the spin animation, then after 2 s replaces it with a random icon and after 4 more
     * seconds passes that icon to positiveCallback.
     */
    protected void doRandomIcon() {

        mSpinning = true;
        mSpinningIcons.start();
        mSpinningIcons.setVisible(true);
        mIconImage.setVisible(false);
        // Disabling and untouching the button stops a second tap from starting another spin; show
        // re-enables touch.
        mPositiveButton.setDisabled(true);
        mPositiveButton.setTouchable(Touchable.disabled);

        SoundsPlayer.getInstance().playSound("scroll");

        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {

                mSpinningIcons.setVisible(false);

                String image = MapUtils.getRandomBigIcon();

                // The asset and sound use the plain name, but the enum constant for back, two and
                // present is the _blue variant, e.g. "back" becomes BACK_BLUE. mapIconName,
                // upper-cased, must match a MapIcon constant name or valueOf throws.
                String mapIconName = image;
                if("back".equals(image)) mapIconName = "back_blue";
                if("two".equals(image)) mapIconName = "two_blue";
                if("present".equals(image)) mapIconName = "present_blue";

                mMapIcon = MapIcon.valueOf(mapIconName.toUpperCase());

                // The "empty" icon has no sound, matching the EMPTY check in show.
                if(!"empty".equals(image))
                    SoundsPlayer.getInstance().playSound(image);


                // Uses the plain name, so the asset looked up is "icon_big_back", not the _blue
                // name.
                updateData(image);
                mIconImage.setVisible(true);

                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {

                        // Cleared before the callback so that a close() call made from inside the
                        // callback is not ignored.
                        mSpinning = false;

                        positiveCallback.onCallback(mMapIcon);

                    }
                }, 4f);

            }
        }, 2f);

    }

    /**
     * Resets the spin state and fills the title, body, icon and sound from the level's MapIcon;
     * any exception in this body is caught and ignored.
     */
    public void show(MapLevel mapLevel) {

        try {

            // Undoes the untouchable state left by a previous doRandomIcon.
            mPositiveButton.setTouchable(Touchable.enabled);
            mIsShowing = true;
            mSpinning = false;
            mLabelTitle.setText(Tools.getString("level") + " " + mapLevel.number);
            mLabelStrokeTitle.setText(mLabelTitle.getText());
            mMapLevel = mapLevel;

            if(mapLevel.mapIcon == null){
                // A missing icon is treated as EMPTY and written back into the level object
                // itself.
                mapLevel.mapIcon = MapIcon.EMPTY;
            }

            // E.g. PRESENT_BLUE gives split[0] = "present", which keys the text "present_body",
            // the asset "icon_big_present" and the sound "present".
            String[] split = mapLevel.mapIcon.toString().toLowerCase().split("_");

            mLabelBody.setText(Tools.getString(split[0] + "_body"));
            mMapIcon = mapLevel.mapIcon;
            mName = split[0];

            mSpinningIcons.setVisible(false);
            mIconImage.setVisible(true);
            mPositiveButton.setDisabled(false);

            if(!MapIcon.EMPTY.equals(mapLevel.mapIcon))
                SoundsPlayer.getInstance().playSound(mName);

            updateData(split[0]);

            mLabelStrokeTitle.setText(mLabelTitle.getText());

            mModalGroup.setVisible(true);
            mModalGroup.toFront();

        } catch (Exception ex) {

        }
    }

    /**
     * Rebuilds the button text, icon drawable ("icon_big_" + name), body text and both titles; it
     * reads mMapLevel, so show must have set it first.
     */
    private void updateData(String name){

        mPositiveButton.setText(Tools.getString("start").toUpperCase());
        mIconImage.setDrawable(new TextureRegionDrawable(new TextureRegion(AssetsHandler.getInstance().findRegion("icon_big_" + name))));
        mLabelBody.setText(Tools.getString(name + "_body"));
        mLabelTitle.setText(Tools.getString("level") + " " + mMapLevel.number);
        mLabelStrokeTitle.setText(mLabelTitle.getText());

    }

    /**
     * Ignored while a spin is running, so neither the close button nor the overlay can dismiss the
     * modal mid-draw.
     */
    public void close() {

        if(!mSpinning){

            mSpinning = false;
            mIsShowing = false;
            mModalGroup.setVisible(false);

        }
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public boolean isSpinning() {
        return mSpinning;
    }

    public void dispose() {
    }

    /**
     * Raises the modal above actors added to the stage after it was built.
     */
    public void toFront() {
        mModalGroup.toFront();
    }

}
