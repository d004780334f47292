/*
 * Builds a hidden language picker with English and Spanish checkbox images plus OK and Cancel
 * buttons. The current choice lives in mLanguageSelected, is seeded from the device locale, and is
 * changed by taps on the checkbox images. OK passes the choice to positiveCallback without closing
 * the modal, so the caller decides whether to close. Cancel calls negativeCallback, or closes the
 * modal when none is set. show and close only toggle visibility and mIsShowing, so a choice made
 * earlier is still selected when the modal is shown again.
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
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.ginrummy.ui.OverlayerActor;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.Tools;

import java.util.Locale;

public class LanguageModal {

    private Stage mStage;
    private Group mModalGroup;

    public Callback<Object> positiveCallback;
    /**
     * Called with null on Cancel; when unset, Cancel closes the modal itself.
     */
    public Callback<Object> negativeCallback;

    private Group mModal;
    private Label mLabelTitle;
    private Label mLabelStrokeTitle;

    private Label mLabelBody;

    /**
     * After construction it only ever holds "en" or "es": the constructor turns any other locale
     * into "es", and each listener sets one of the two.
     */
    private String mLanguageSelected;
    /**
     * Plain images, not checkbox widgets; the listeners keep exactly one of them showing the "on"
     * texture by swapping both drawables together.
     */
    private Image mCheckboxLangEn;
    private Image mCheckboxLangEs;

    private boolean mIsShowing;

    public LanguageModal(Stage pStage) {

        this.mStage = pStage;
        Image bkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_generic_body"));
        Image baseDenounces = new Image(AssetsHandler.getInstance().findRegion("base_den_modal"));

        float modalX = mStage.getWidth() / 2 - bkgImage.getWidth() / 2;
        float modalY = mStage.getHeight() / 2 - bkgImage.getHeight() / 2;

        mModal = new Group();
        mModal.setPosition(modalX, modalY);
        mModal.setWidth(bkgImage.getWidth());
        mModal.setHeight(bkgImage.getHeight());
        mModal.addActor(bkgImage);

        // The button base images are added before the buttons so they draw behind them; they are
        // positioned later, once the button positions are known.
        Image bkgButtonPosImage = new Image(AssetsHandler.getInstance().findRegion("modal_generic_base_button"));
        mModal.addActor(bkgButtonPosImage);
        Image bkgButtonNegImage = new Image(AssetsHandler.getInstance().findRegion("modal_generic_base_button_neg"));
        mModal.addActor(bkgButtonNegImage);

        // Centred horizontally and raised 100 scaled pixels above the modal's middle.
        baseDenounces.setPosition(mModal.getWidth() / 2 - baseDenounces.getWidth() / 2, mModal.getHeight() / 2 + Tools.getScreenPixels(100));
        mModal.addActor(baseDenounces);

        // TITLE
        Label.LabelStyle lblStyleTitle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_huge"), Color.WHITE);
        mLabelTitle = new Label("Language".toUpperCase(), lblStyleTitle);
        mLabelTitle.setAlignment(Align.top, Align.center);
        mLabelTitle.setBounds(0, -Tools.getScreenPixels(30), mModal.getWidth(), mModal.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setTouchable(Touchable.disabled);
        // STROKE TITLE
        Label.LabelStyle lblStyleTitleStroke = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_huge"), new Color(61f / 255, 61f / 255, 135f / 255, 1));
        // Copies the title text, so both labels show the same word.
        mLabelStrokeTitle = new Label(mLabelTitle.getText(), lblStyleTitleStroke);
        mLabelStrokeTitle.setAlignment(Align.top, Align.center);
        mLabelStrokeTitle.setBounds(mLabelTitle.getX() + Tools.getScreenPixels(5), mLabelTitle.getY() - Tools.getScreenPixels(5), mLabelTitle.getWidth(), mLabelTitle.getHeight());
        mLabelStrokeTitle.setWrap(true);
        mLabelStrokeTitle.setTouchable(Touchable.disabled);

        mModal.addActor(mLabelStrokeTitle);
        mModal.addActor(mLabelTitle);

        // BUTTONS
        // OK BUTTON
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_positive"));
        style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_positive_over"));
        style.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");
        TextButton positiveButton = new TextButton(Tools.getString("ok").toUpperCase(), style);
        positiveButton.padBottom(Tools.getScreenPixels(15));
        positiveButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                // No null check here, so positiveCallback must be set before OK can be tapped. It
                // receives "en" or "es".
                positiveCallback.onCallback(mLanguageSelected);
            }
        });
        mModal.addActor(positiveButton);

        // CANCEL BUTTON
        TextButton.TextButtonStyle styleNeg = new TextButton.TextButtonStyle();
        styleNeg.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_negative"));
        styleNeg.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_negative_over"));
        styleNeg.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");
        TextButton negativeButton = new TextButton(Tools.getString("cancel").toUpperCase(), styleNeg);
        negativeButton.padBottom(Tools.getScreenPixels(15));
        negativeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                if (negativeCallback == null) {

                    close();

                } else {

                    negativeCallback.onCallback(null);
                }
            }
        });

        // Places the buttons symmetrically around the centre with a 50-pixel gap each side, OK on
        // the left, at y = -15 so they hang slightly below the modal's bottom edge.
        positiveButton.setPosition((mModal.getWidth() / 2) - positiveButton.getWidth() - Tools.getScreenPixels(50), -Tools.getScreenPixels(15));
        negativeButton.padBottom(Tools.getScreenPixels(15));
        positiveButton.padBottom(Tools.getScreenPixels(15));
        // Reuses OK's y so both buttons sit on one row.
        negativeButton.setPosition((mModal.getWidth() / 2) + Tools.getScreenPixels(50), positiveButton.getY());

        // Each base image sits 33 left of its button, and 29 (Cancel) or 32 (OK) below it.
        bkgButtonNegImage.setPosition(negativeButton.getX() - Tools.getScreenPixels(33), negativeButton.getY() - Tools.getScreenPixels(29));
        bkgButtonPosImage.setPosition(positiveButton.getX() - Tools.getScreenPixels(33), positiveButton.getY() - Tools.getScreenPixels(32));

        mModal.addActor(negativeButton);

        // text body
        Label.LabelStyle lblStyle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_bold"), Color.WHITE);
        mLabelBody = new Label(Tools.getString("lang_mge"), lblStyle);
        mLabelBody.setFontScale(1.1f);
        mLabelBody.setAlignment(Align.center);
        mLabelBody.setWrap(true);
        mLabelBody.setTouchable(Touchable.disabled);
        // Full-height and centre-aligned, so the message is centred 170 scaled pixels above the
        // modal's middle, with 60-pixel side margins.
        mLabelBody.setBounds(Tools.getScreenPixels(60), Tools.getScreenPixels(170), mModal.getWidth() - Tools.getScreenPixels(120), mModal.getHeight());
        mModal.addActor(mLabelBody);

        // LANGUAGE OPTIONS
        Label labelLanguageEn = new Label(Tools.getString("english"), lblStyle);
        Label labelLanguageEs = new Label(Tools.getString("spanish"), lblStyle);

        labelLanguageEn.setPosition(mModal.getWidth() / 2 - Tools.getScreenPixels(70), mModal.getHeight() / 2 - Tools.getScreenPixels(35));
        // Spanish sits below English by the label's height plus 75.
        labelLanguageEs.setPosition(labelLanguageEn.getX(), labelLanguageEn.getY() - labelLanguageEn.getHeight() - Tools.getScreenPixels(75));

        // Any device language other than "en" shows Spanish checked, and OK then reports "es".
        mLanguageSelected = Locale.getDefault().getLanguage();
        // Both regions are loaded once and reused; every toggle wraps them in new drawables.
        TextureRegion checkOn = AssetsHandler.getInstance().findRegion("checkbox_on");
        TextureRegion checkOff = AssetsHandler.getInstance().findRegion("checkbox_off");
        mCheckboxLangEn = new Image(checkOff);
        mCheckboxLangEs = new Image(checkOff);

        if ("en".equals(mLanguageSelected)) {

            mCheckboxLangEn.setDrawable(new TextureRegionDrawable(checkOn));
            mCheckboxLangEs.setDrawable(new TextureRegionDrawable(checkOff));

        } else {

            mLanguageSelected = "es";
            mCheckboxLangEn.setDrawable(new TextureRegionDrawable(checkOff));
            mCheckboxLangEs.setDrawable(new TextureRegionDrawable(checkOn));

        }

        // Each checkbox sits to the left of the English label's x, separated by its own width plus
        // 60; the Spanish one is one checkbox height plus 50 lower.
        mCheckboxLangEn.setPosition(labelLanguageEn.getX() - mCheckboxLangEn.getWidth() - Tools.getScreenPixels(60), mModal.getHeight() / 2 - Tools.getScreenPixels(45));
        mCheckboxLangEs.setPosition(mCheckboxLangEn.getX(), mCheckboxLangEn.getY() - mCheckboxLangEn.getHeight() - Tools.getScreenPixels(50));

        ClickListener langEnListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                mLanguageSelected = "en";
                Tools.playGenericClick();
                mCheckboxLangEn.setDrawable(new TextureRegionDrawable(checkOn));
                mCheckboxLangEs.setDrawable(new TextureRegionDrawable(checkOff));
            }
        };

        // Only the checkbox images take taps; the language labels are not clickable.
        mCheckboxLangEn.addListener(langEnListener);

        ClickListener langEsListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                mLanguageSelected = "es";
                Tools.playGenericClick();
                mCheckboxLangEn.setDrawable(new TextureRegionDrawable(checkOff));
                mCheckboxLangEs.setDrawable(new TextureRegionDrawable(checkOn));
            }
        };

        mCheckboxLangEs.addListener(langEsListener);

        mModal.addActor(labelLanguageEn);
        mModal.addActor(labelLanguageEs);

        mModal.addActor(mCheckboxLangEn);
        mModal.addActor(mCheckboxLangEs);

        // Dims the stage behind the modal; it has no listener, so tapping outside does not close
        // the modal.
        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, .5f));

        mModalGroup = new Group();
        mModalGroup.addActor(overlayerActor);
        mModalGroup.addActor(mModal);
        // Stays hidden until show is called.
        mModalGroup.setVisible(false);
        mModalGroup.setName("denounce_modal");

        mStage.addActor(mModalGroup);
    }

    /**
     * Does not reset mLanguageSelected, so reopening shows the last choice.
     */
    public void show() {

        mIsShowing = true;
        mModalGroup.setVisible(true);
        mModalGroup.toFront();
    }

    public void close() {

        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public boolean isShowing() {
        return mIsShowing;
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
