/*
 * Builds an email-entry dialog once, in the constructor, and attaches it hidden to the given
 * stage; show and close only toggle its visibility and the showing flag. A half-transparent
 * overlay fills the stage behind the dialog, and clicking it or the cancel button calls
 * negativeCallback if one is set, or else closes the dialog. The OK button passes the text field's
 * current contents to positiveCallback if set, or else closes. The callbacks are public fields
 * read at click time, so they may be assigned after construction; dispose detaches the whole group
 * from the stage.
 */
package com.lordalin.ginrummy.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.ginrummy.ui.OverlayerActor;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.Tools;

public class EmailModal {
    private Stage mStage;

    private Group mModalGroup;
    private boolean mIsShowing;
    /**
     * Receives the typed text as a String; when set, clicking OK does not close the dialog, so the
     * callback must call close itself.
     */
    public Callback<Object> positiveCallback;
    /**
     * Receives null; when set, neither the overlay nor the cancel button closes the dialog on its
     * own.
     */
    public Callback<Object> negativeCallback;

    public EmailModal(Stage pStage) {
        mStage = pStage;
        Image mBkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_generic_body"));

        float modalX, modalY;

        // Centres the body image on the stage, e.g. a 1920-wide stage and 1000-wide body give
        // modalX = 960 - 500 = 460.
        modalX = (mStage.getWidth() / 2f) - (mBkgImage.getWidth() / 2f);
        modalY =  (mStage.getHeight() / 2f) - (mBkgImage.getHeight() / 2f);

        // Scene2d's y axis points up, so adding here raises the dialog further on iOS.
        if (Tools.isIOS()) {
            modalY += Tools.getScreenPixels(110f);
        }

        Group mModal = new Group();
        // Children of mModal are placed relative to this corner, so every later position is in
        // dialog-local coordinates.
        mModal.setPosition(modalX, modalY + Tools.getScreenPixels(100f));
        mModal.setWidth(mBkgImage.getWidth());
        mModal.setHeight(mBkgImage.getHeight());
        mModal.addActor(mBkgImage);

        // Both button bases are added before the buttons so they draw beneath them; their
        // positions are set only after the buttons are placed.
        Image mBkgButtonPosImage = new Image(AssetsHandler.getInstance().findRegion("modal_generic_base_button"));
        mModal.addActor(mBkgButtonPosImage);

        Image mBkgButtonNegImage = new Image(AssetsHandler.getInstance().findRegion("modal_generic_base_button_neg"));
        mModal.addActor(mBkgButtonNegImage);

        mModalGroup = new Group();

        // Added first to mModalGroup so it sits under the dialog and catches clicks that land
        // outside it.
        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, .5f));
        overlayerActor.addListener(new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                if(negativeCallback == null) {
                    close();
                }
                else {
                    negativeCallback.onCallback(null);
                }
            }
        });

        Label.LabelStyle lblStyleTitle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_huge"), Color.WHITE);
        Label mLabelTitle = new Label(Tools.getString("modal_email_title").toUpperCase(), lblStyleTitle);
        mLabelTitle.setAlignment(Align.top, Align.center);
        // The label spans the whole dialog shifted 30 down, and top alignment keeps the text near
        // the dialog's upper edge.
        mLabelTitle.setBounds(0, -Tools.getScreenPixels(30f), mModal.getWidth(), mModal.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setTouchable(Touchable.disabled);

        Label.LabelStyle lblStyleTitleStroke = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_huge"), new Color(0.23921569f, 0.23921569f, 0.5294118f, 1f));
        Label mLabelStrokeTitle = new Label( Tools.getString("modal_email_title").toUpperCase(), lblStyleTitleStroke);
        mLabelStrokeTitle.setAlignment(Align.top, Align.center);
        // Same text offset 5 right and 5 down in a darker colour; it is added before the white
        // title so it draws underneath as a shadow.
        mLabelStrokeTitle.setBounds(mLabelTitle.getX()+Tools.getScreenPixels(5f), mLabelTitle.getY()-Tools.getScreenPixels(5f), mLabelTitle.getWidth(), mLabelTitle.getHeight());
        mLabelStrokeTitle.setWrap(true);
        mLabelStrokeTitle.setTouchable(Touchable.disabled);

        BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("burbank");

        Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);

        Label labelBody = new Label(Tools.getString("modal_email_body"), lblStyle);
        labelBody.setAlignment(Align.top, Align.center);
        // Inset 80 on each side, hence the width minus 160, and shifted 280 down so the wrapped
        // text starts below the title.
        labelBody.setBounds(Tools.getScreenPixels(80f), -Tools.getScreenPixels(280f), mModal.getWidth() - Tools.getScreenPixels(160f), mModal.getHeight());
        labelBody.setWrap(true);

        BitmapFont font55 = AssetsHandler.getInstance().findBitmapFont("burbank_chat");


        mModal.addActor(mLabelStrokeTitle);
        mModal.addActor(mLabelTitle);
        mModal.addActor(labelBody);


        Label.LabelStyle lblStyleEmail = new Label.LabelStyle(font55, Color.WHITE);
        Label labelEmail = new Label(Tools.getString("email") + ":", lblStyleEmail);

        TextureAtlas.AtlasRegion region = AssetsHandler.getInstance().findRegion("input_chat");
        Image inputImage = new Image(region);
        // Centred vertically in the dialog, then lowered by 125; the x set here is replaced once
        // the label's width is known.
        inputImage.setPosition(0, mModal.getHeight() / 2f - inputImage.getHeight() / 2f - Tools.getScreenPixels(125f));
        labelEmail.setPosition(Tools.getScreenPixels(210f), inputImage.getY() + Tools.getScreenPixels(10f));
        // The label's width is its preferred text width, so the input starts 40 past the end of
        // the label text whatever the translated word's length.
        inputImage.setX(labelEmail.getX() + labelEmail.getWidth() + Tools.getScreenPixels(40f));

        TextField.TextFieldStyle tFstyle = new TextField.TextFieldStyle();
        tFstyle.font = AssetsHandler.getInstance().findBitmapFont("burbank_chat");
        tFstyle.fontColor = new Color(0.16078432f, 0.69411767f, 0.9411765f, 1f);
        tFstyle.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor"));

        // Raw atlas region size, used to size the text field to match the input background.
        float width = region.getRegionWidth();
        float height = region.getRegionHeight();


        final TextField textField = new TextField("", tFstyle);
        // Narrower by 60 and shifted 30 right, leaving a 30-pixel margin on each side inside the
        // input image.
        textField.setWidth(width - Tools.getScreenPixels(60f));
        textField.setHeight(height);
        textField.setPosition(inputImage.getX() + Tools.getScreenPixels(30f), inputImage.getY());
        textField.setTextFieldListener(new TextField.TextFieldListener() {
            public void keyTyped(TextField textField, char key) {

            }
        });


        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_positive"));
        style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_positive_over"));
        style.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");

        TextButton positiveButton = new TextButton(Tools.getString("ok").toUpperCase() + "", style);

        TextButton.TextButtonStyle styleNeg = new TextButton.TextButtonStyle();
        styleNeg.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_negative"));
        styleNeg.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_negative_over"));
        styleNeg.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");

        TextButton negativeButton = new TextButton(Tools.getString("cancel").toUpperCase() + "", styleNeg);

        // The two buttons sit symmetrically 50 either side of the dialog's centre, with y at -15
        // so they hang slightly below the dialog's lower edge.
        positiveButton.setPosition(mModal.getWidth() / 2f - positiveButton.getWidth() - Tools.getScreenPixels(50f), -Tools.getScreenPixels(15f));
        negativeButton.padBottom(Tools.getScreenPixels(15f));
        positiveButton.padBottom(Tools.getScreenPixels(15f));
        negativeButton.setPosition(mModal.getWidth() / 2f + Tools.getScreenPixels(50f), positiveButton.getY());

        // The bases are offset left and down from each button; the two vertical offsets differ (29
        // versus 32).
        mBkgButtonNegImage.setPosition(negativeButton.getX() - Tools.getScreenPixels(33f), negativeButton.getY() - Tools.getScreenPixels(29f));
        mBkgButtonPosImage.setPosition(positiveButton.getX() - Tools.getScreenPixels(33f), positiveButton.getY()- Tools.getScreenPixels(32f));

        negativeButton.addListener(new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                if(negativeCallback == null) {
                    close();
                }
                else {
                    negativeCallback.onCallback(null);
                }
            }
        });

        positiveButton.addListener(new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                if(positiveCallback == null) {
                    close();
                }
                else {
                    // Read only at click time, so it may be an empty string if nothing was typed.
                    String email = textField.getText();
                    positiveCallback.onCallback(email);
                }
            }
        });

        mModal.addActor(positiveButton);
        mModal.addActor(negativeButton);



        // Added after the buttons, so the input background, field and label draw above them.
        mModal.addActor(inputImage);
        mModal.addActor(textField);
        mModal.addActor(labelEmail);

        mModalGroup.addActor(overlayerActor);
        mModalGroup.addActor(mModal);

        mModalGroup.setVisible(false);

        mStage.addActor(mModalGroup);

        // setZIndex has no effect on an actor without a parent, so this must follow addActor.
        mModalGroup.setZIndex(200);
    }

    public void show() {
        mIsShowing = true;
        mModalGroup.setVisible(true);
    }

    public void close() {
        // Only hides the group; the actors stay on the stage so show can reuse them until dispose
        // removes them.
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public void dispose() {
        mModalGroup.remove();
    }

    public boolean isShowing() {
        return mIsShowing;
    }
}
