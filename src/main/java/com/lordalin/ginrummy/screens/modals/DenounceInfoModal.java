/*
 * Builds a dimmed popup that shows four per-reason denounce counts for a profile, using libGDX
 * scene2d actors. The constructor creates every actor once, adds the whole group to the stage
 * hidden, and keeps references to the four count labels. show then writes a profile's counts into
 * those labels and makes the group visible on top, and close hides it again. The OK button always
 * closes the popup. The corner close button runs negativeCallback when one is set and otherwise
 * closes the popup itself.
 */
package com.lordalin.ginrummy.screens.modals;

import com.badlogic.gdx.graphics.Color;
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
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.ui.OverlayerActor;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.Tools;

/**
 * Modal that shows how many times a profile was denounced, per denounce reason
 */
public class DenounceInfoModal {
    /**
     * Tracks what show and close last set. It is read by isShowing instead of asking the group
     * whether it is visible.
     */
    private boolean mIsShowing;

    private Stage mStage;
    /**
     * Inner panel sized to the background image. All child positions are relative to this group,
     * not to the stage.
     */
    private Group mModal;
    private Label mLabelTitle;
    private Label mLabelStrokeTitle;
    private Label mLabelBody;
    private Label labelLanguageDyn;
    private Label labelNameDyn;
    private Label labelAvatarDyn;
    private Label labelCheatDyn;

    /**
     * Outer group holding the full-stage overlay and the panel. Visibility and z-order are
     * switched on this group only.
     */
    private Group mModalGroup;

    public Callback<Object> positiveCallback, negativeCallback;

    /**
     * Creates a new denounce info modal
     * @param pStage stage where the modal will be shown
     */
    public DenounceInfoModal(Stage pStage) {
        mStage = pStage;

        // The natural size of this region fixes the panel's width and height. Every later offset
        // depends on it.
        Image bkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_generic_body"));

        // Centers the panel on the stage. With a 1920-wide stage and a 1000-wide image, x = 960 -
        // 500 = 460.
        float modalX = mStage.getWidth() / 2 - bkgImage.getWidth() / 2;
        float modalY = mStage.getHeight() / 2 - bkgImage.getHeight() / 2;

        mModal = new Group();
        mModal.setPosition(modalX, modalY);
        mModal.setWidth(bkgImage.getWidth());
        mModal.setHeight(bkgImage.getHeight());
        mModal.addActor(bkgImage);

        // positive button base image
        Image bkgButtonPosImage = new Image(AssetsHandler.getInstance().findRegion("modal_generic_base_button"));
        mModal.addActor(bkgButtonPosImage);

        final Image baseDenounces = new Image(AssetsHandler.getInstance().findRegion("base_den_modal"));
        baseDenounces.setPosition(mModal.getWidth()/2 - baseDenounces.getWidth()/2, mModal.getHeight()/2 + Tools.getScreenPixels(100));
        mModal.addActor(baseDenounces);

        // Title
        Label.LabelStyle lblStyleTitle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_huge"), Color.WHITE);
        mLabelTitle = new Label(Tools.getString("denounces").toUpperCase(), lblStyleTitle);
        mLabelTitle.setAlignment(Align.top, Align.center);
        // The title spans the whole panel and is top-aligned, so it sits at the top edge, lowered
        // by a scaled 30.
        mLabelTitle.setBounds(0, - Tools.getScreenPixels(30), mModal.getWidth(), mModal.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setTouchable(Touchable.disabled);

        final Color colorStroke = new Color(61f / 255f, 61f / 255f, 135f / 255f, 1);
        Label.LabelStyle lblStyleTitleStroke = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_huge"), colorStroke);
        mLabelStrokeTitle = new Label(Tools.getString("denounces").toUpperCase(), lblStyleTitleStroke);
        mLabelStrokeTitle.setAlignment(Align.top, Align.center);
        // The stroke copy is shifted a scaled 5 right and 5 down from the title. It is added
        // before the title, so it draws underneath as a drop shadow.
        mLabelStrokeTitle.setBounds(mLabelTitle.getX() + Tools.getScreenPixels(5f), mLabelTitle.getY() - Tools.getScreenPixels(5f), mLabelTitle.getWidth(), mLabelTitle.getHeight());
        mLabelStrokeTitle.setWrap(true);
        mLabelStrokeTitle.setTouchable(Touchable.disabled);
        mModal.addActor(mLabelStrokeTitle);
        mModal.addActor(mLabelTitle);

        // Positive button
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_positive"));
        style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_positive_over"));
        style.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");

        TextButton positiveButton = new TextButton(Tools.getString("ok").toUpperCase(), style);
        positiveButton.padBottom(Tools.getScreenPixels(15));
        positiveButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        });
        mModal.addActor(positiveButton);
        // This runs after the button is created, so its width is already known and the button can
        // be centered. The negative y places it partly below the panel's bottom edge.
        positiveButton.setPosition(mModal.getWidth() / 2 - positiveButton.getWidth() / 2, -Tools.getScreenPixels(20));
        // The base image was added earlier, at the start of the constructor, so it draws behind
        // the button. It is offset a scaled 33 down and left so that it frames the button.
        bkgButtonPosImage.setPosition(positiveButton.getX() - Tools.getScreenPixels(33), positiveButton.getY() - Tools.getScreenPixels(33));
        bkgButtonPosImage.setRotation(1);

        // Label body
        Label.LabelStyle lblStyle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank"), Color.WHITE);
        mLabelBody = new Label("", lblStyle);
        mLabelBody.setAlignment(Align.center);
        mLabelBody.setWrap(true);
        mLabelBody.setTouchable(Touchable.disabled);
        // Insets the body text a scaled 150 on each side, which is why 300 is subtracted from the
        // width.
        mLabelBody.setBounds(Tools.getScreenPixels(150), Tools.getScreenPixels(170), mModal.getWidth() - Tools.getScreenPixels(300), mModal.getHeight());

        mModal.addActor(mLabelBody);

        Label.LabelStyle lblStyleDen = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank"), Color.WHITE);
        Label labelLanguage = new Label(Tools.getString("denounce_info_language").toUpperCase(), lblStyleDen);
        Label labelName = new Label(Tools.getString("denounce_info_name").toUpperCase(), lblStyleDen);
        Label labelAvatar = new Label(Tools.getString("denounce_info_avatar").toUpperCase(), lblStyleDen);
        Label labelCheat = new Label(Tools.getString("denounce_info_cheat").toUpperCase(), lblStyleDen);

        labelLanguage.setPosition(Tools.getScreenPixels(220), mModal.getHeight()/2 +Tools.getScreenPixels(10));
        // Each row sits below the previous label by that label's height plus a scaled 45 gap.
        // Changing the first row moves the whole column.
        labelName.setPosition(labelLanguage.getX(), labelLanguage.getY() - labelLanguage.getHeight() - Tools.getScreenPixels(45));
        labelAvatar.setPosition(labelLanguage.getX(), labelName.getY() - labelName.getHeight() - Tools.getScreenPixels(45));
        labelCheat.setPosition(labelLanguage.getX(), labelAvatar.getY() - labelAvatar.getHeight() - Tools.getScreenPixels(45));

        final Image boxLang = new Image(AssetsHandler.getInstance().findRegion("checkbox_off"));
        // Every checkbox shares this x value, so the boxes line up in one column a scaled 90 to
        // the right of the language label's end.
        boxLang.setPosition(labelLanguage.getX() + labelLanguage.getWidth() + Tools.getScreenPixels(90), labelLanguage.getY() - Tools.getScreenPixels(10));

        Label.LabelStyle lblStyleDyn = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_bold"), Color.WHITE);
        labelLanguageDyn = new Label("", lblStyleDyn);
        labelLanguageDyn.setWrap(true);
        labelLanguageDyn.setFontScale(0.9f);
        labelLanguageDyn.setAlignment(Align.center);
        // The count label covers its box exactly and is centered in it, so the number appears
        // inside the box.
        labelLanguageDyn.setBounds(boxLang.getX(), boxLang.getY(), boxLang.getWidth(), boxLang.getHeight());

        final Image boxName = new Image(AssetsHandler.getInstance().findRegion("checkbox_off"));
        boxName.setPosition(boxLang.getX(), labelName.getY() - Tools.getScreenPixels(10));
        labelNameDyn = new Label("", lblStyleDyn);
        labelNameDyn.setWrap(true);
        labelNameDyn.setFontScale(0.9f);
        labelNameDyn.setAlignment(Align.center);
        // Uses boxLang's size because all four boxes come from the same region.
        labelNameDyn.setBounds(boxName.getX(), boxName.getY(), boxLang.getWidth(), boxLang.getHeight());

        final Image boxAvatar = new Image(AssetsHandler.getInstance().findRegion("checkbox_off"));
        boxAvatar.setPosition(boxLang.getX(), labelAvatar.getY() - Tools.getScreenPixels(10));
        labelAvatarDyn = new Label("", lblStyleDyn);
        labelAvatarDyn.setWrap(true);
        labelAvatarDyn.setFontScale(0.9f);
        labelAvatarDyn.setAlignment(Align.center);
        labelAvatarDyn.setBounds(boxAvatar.getX(), boxAvatar.getY(), boxLang.getWidth(), boxLang.getHeight());

        final Image boxCheat = new Image(AssetsHandler.getInstance().findRegion("checkbox_off"));
        boxCheat.setPosition(boxLang.getX(), labelCheat.getY() - Tools.getScreenPixels(10));
        labelCheatDyn = new Label("", lblStyleDyn);
        labelCheatDyn.setWrap(true);
        labelCheatDyn.setFontScale(0.9f);
        labelCheatDyn.setAlignment(Align.center);
        labelCheatDyn.setBounds(boxCheat.getX(), boxCheat.getY(), boxLang.getWidth(), boxLang.getHeight());

        // Draw order follows add order. Adding the boxes before the count labels keeps the numbers
        // on top of the boxes.
        mModal.addActor(labelLanguage);
        mModal.addActor(labelName);
        mModal.addActor(labelAvatar);
        mModal.addActor(labelCheat);
        mModal.addActor(boxLang);
        mModal.addActor(boxName);
        mModal.addActor(boxAvatar);
        mModal.addActor(boxCheat);
        mModal.addActor(labelLanguageDyn);
        mModal.addActor(labelNameDyn);
        mModal.addActor(labelAvatarDyn);
        mModal.addActor(labelCheatDyn);

        // Close button
        ImageButton closeButton = new ImageButton(
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_close")),
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_close_over")));
        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // With no negativeCallback set, the popup just closes. When one is set, it must
                // close the popup itself, because close is not called here.
                if (negativeCallback == null) close();
                else negativeCallback.onCallback(null);
            }
        });

        closeButton.setPosition(mModal.getWidth() - closeButton.getWidth() - Tools.getScreenPixels(60), mModal.getHeight() - closeButton.getHeight() - Tools.getScreenPixels(50));
        mModal.addActor(closeButton);

        // Overlay
        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));
        mModalGroup = new Group();
        mModalGroup.addActor(overlayerActor);
        mModalGroup.addActor(mModal);
        // The popup starts hidden and appears only when show is called.
        mModalGroup.setVisible(false);
        mModalGroup.setName("denounce_info_modal");
        mStage.addActor(mModalGroup);
    }

    /**
     * Shows the modal with the denounce counts of the given profile
     */
    public void show(Profile profile) {
        mIsShowing = true;
        // The body text is reset on every show, not just once in the constructor.
        mLabelBody.setText(Tools.getString("modal_denounce_info_body"));

        // Concatenating with "" turns each count into text. The profile must not be null, because
        // its fields are read directly.
        labelLanguageDyn.setText("" + profile.denouncesLanguage);
        labelNameDyn.setText("" + profile.denouncesName);
        labelAvatarDyn.setText("" + profile.denouncesAvatar);
        labelCheatDyn.setText("" + profile.denouncesCheat);

        mModalGroup.setVisible(true);
        // Brings the popup to the top so it draws above any actors added to the stage after this
        // modal was built.
        mModalGroup.toFront();
    }

    /**
     * Closes the modal
     */
    public void close() {
        // Only hides the popup. No callback is run, and the profile's values stay in the labels
        // until the next show overwrites them.
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    /**
     * Disposes the modal
     */
    public void dispose() {
        // Nothing to do here
    }

    /**
     * Is the modal currently visible
     * @return true if the modal is visible, false otherwise
     */
    public boolean isShowing() {
        // Reflects the last show or close call. Calling toFront does not change it.
        return mIsShowing;
    }

    /**
     * Forces the modal to be rendered at the top
     */
    public void toFront() {
        // Reorders the popup above its siblings without changing whether it is visible.
        mModalGroup.toFront();
    }
}
