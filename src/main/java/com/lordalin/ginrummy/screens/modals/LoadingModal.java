/*
 * Builds a dimmed full-stage overlay with a centered panel that holds a background image, a
 * spinning image and a wrapping text label, and adds it hidden to the given stage. show sets the
 * label text, raises the group above its siblings and makes it visible. close only hides the
 * group, and dispose detaches it from the stage. mIsShowing is set by show and cleared by close.
 */
package com.lordalin.ginrummy.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.lordalin.ginrummy.ui.OverlayerActor;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Tools;

public class LoadingModal {

    private Stage mStage;
    private Group mModalGroup;
    private Label mLabelTitle;


    /**
     * Changed only by show and close; dispose leaves it as it was.
     */
    private boolean mIsShowing;

    public LoadingModal(Stage pStage) {
        mStage = pStage;

        /* Actual image scale*/
        float scale=1;

        mModalGroup = new Group();

        // Sized from the stage's width and height as read here, so the overlay covers the stage at
        // construction size.
        OverlayerActor overlayerActor = new OverlayerActor(0,0,mStage.getWidth(),mStage.getHeight(), new Color(0f,0f,0f,0.5f));

        BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("burbank_bold");
        Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);

        Image bkgImage = new Image(AssetsHandler.getInstance().findRegion("loading_bkg"));

        // Centers the panel, e.g. stage width 1280 and image width 400 give modalX = 640 - 200 =
        // 440; with scale 1 the products equal the raw image sizes.
        float modalX = mStage.getWidth() /2 - ((bkgImage.getWidth()*scale)/2);
        float modalY = mStage.getHeight() /2 - ((bkgImage.getHeight()*scale)/2);

        Group modal = new Group();
        modal.setScale(scale);
        modal.setPosition(modalX, modalY);
        modal.setWidth(bkgImage.getWidth() * scale);
        modal.setHeight(bkgImage.getHeight() * scale);

        mLabelTitle = new Label("", lblStyle);
        mLabelTitle.setAlignment(Align.center);

        mLabelTitle.setFontScale(1.1f);
        // Insets the text 50 screen pixels on each side (hence width minus 100) and lowers the
        // centered text by 90 so it sits under the spinner.
        mLabelTitle.setBounds(Tools.getScreenPixels(50),-Tools.getScreenPixels(90), bkgImage.getWidth()-Tools.getScreenPixels(100), bkgImage.getHeight());
        mLabelTitle.setWrap(true);

        Image loadingImage = new Image(AssetsHandler.getInstance().findRegion("loading_spade"));
        // Centers the spinner horizontally with its top 80 screen pixels below the panel's top
        // edge.
        loadingImage.setPosition(modal.getWidth()/2 - loadingImage.getWidth()/2,modal.getHeight() - loadingImage.getHeight()-Tools.getScreenPixels(80));

        // Waits half a second, then turns a full -360 degrees every 3 seconds with no end, since a
        // count of -1 repeats forever; exp10Out makes each turn start fast and settle slowly.
        Action repeat = Actions.sequence(Actions.delay(0.5f), Actions.repeat(-1, Actions.rotateBy(-360f, 3.0f, Interpolation.exp10Out)));
        loadingImage.addAction(repeat);
        // The origin is the rotation pivot, so the spinner turns about its own center; actions run
        // only when the stage acts, so setting it after addAction still applies before the first
        // turn.
        loadingImage.setOrigin(loadingImage.getWidth()/2,loadingImage.getHeight()/2);


        // Add order is draw order: background, then spinner, then the label on top.
        modal.addActor(bkgImage);
        modal.addActor(loadingImage);
        modal.addActor(mLabelTitle);

        // Added before the panel so the panel draws over the dimming.
        mModalGroup.addActor(overlayerActor);

        mModalGroup.addActor(modal);

        mModalGroup.setVisible(false);
        mModalGroup.setName("loading_modal");
        mStage.addActor(mModalGroup);
    }


    public void show(String pText){
        // Raised first so the modal draws above actors added to the stage after construction.
        toFront();
        mLabelTitle.setText(pText);
        mModalGroup.setVisible(true);
        mIsShowing=true;
    }


    /**
     * Empty until the first show, since the label starts with no text.
     */
    public String getText(){return mLabelTitle.getText().toString();}

    public void close(){
        mIsShowing=false;
        mModalGroup.setVisible(false);
    }

    public void dispose(){
        mModalGroup.remove();
    }

    public boolean isShowing(){return mIsShowing;}

    public void setZIndex(int i) {
        mModalGroup.setZIndex(i);
    }

    public void toFront() {
        mModalGroup.toFront();
    }
}
