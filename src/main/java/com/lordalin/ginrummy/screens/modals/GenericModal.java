/*
 * A reusable libGDX scene2d dialog, built once in the constructor and added hidden to the stage.
 * It is shown and hidden by toggling one group that holds a half-transparent full-stage overlay
 * under the dialog panel. The show variants set the title, body and button texts, lay out one, two
 * or three buttons, then make that group visible; close only hides it again. Button clicks go to
 * the public callback fields when they are set, and otherwise just close the dialog. Each show
 * variant first calls removeWrappers, which undoes a three-button layout before any other layout
 * is applied.
 */
package com.lordalin.ginrummy.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.ginrummy.ui.OverlayerActor;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.Tools;

@SuppressWarnings({"ALL", "UnusedDeclaration"})
public class GenericModal {

    // When null, the positive button only closes the modal; when set, it is called with null
    // instead and the modal stays open unless the callback closes it. The no-argument show also
    // uses it to choose a two-button layout.
    public Callback<Object> positiveCallback;

    // Called with null by the negative button in place of closing. The close button also calls it,
    // after closing, when closeCallback is null.
    public Callback<Object> negativeCallback;

    // When set, it replaces the close button's whole default behaviour, including the call to
    // negativeCallback.
    public Callback<Object> closeCallback;

    // Read only by the neutral button that showWithMultipleButtons creates.
    public Callback<Object> neutralCallback;

    private Stage mStage;

    // Its size sets the panel size and is the base for the centring and the scroll pane insets.
    private Image mBkgImage;

    // The dialog panel, centred on the stage; the order of its children is the drawing order.
    private Group mModal;

    private Image mBkgButtonPosImage;
    private Image mBkgButtonNegImage;

    private Label mLabelTitle;

    // A second copy of the title, offset 5 screen pixels right and down in a darker colour and
    // drawn first, so it shows behind the title like a shadow.
    private Label mLabelStrokeTitle;

    private TextButton mPositiveButton;
    private TextButton mNegativeButton;

    // Swapped onto the body label by setBodyBold and setBodyRegular.
    private Label.LabelStyle mLblStyleBold;
    private Label.LabelStyle mLblStyleRegular;

    private Label mLabelBody;

    private ScrollPane mScrollPane;

    private ImageButton mCloseButton;

    // Holds the overlay and the panel; its visibility is the modal's visibility.
    private Group mModalGroup;

    // Set by every show variant and cleared only by close.
    private boolean mIsShowing;

    // Starts true; only setCancelable changes it and only isCancelable reads it.
    private boolean mCancelable;

    // The wrapper tables of the last showWithMultipleButtons call, or null.
    private Table[] mWrappers;

    // The stage must already have its final size, because the centring and the overlay use its
    // width and height only here. For example, a 1920x1080 stage and a 1000x700 body image put the
    // panel at (460, 190).
    public GenericModal(Stage pStage){
        this.mStage = pStage;

        mBkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_generic_body"));
        float modalX = mStage.getWidth() /2f - mBkgImage.getWidth() /2f;
        float modalY = mStage.getHeight()/2f - mBkgImage.getHeight()/2f;
        mModal = new Group();
        mModal.setPosition(modalX, modalY);
        mModal.setWidth(mBkgImage.getWidth());
        mModal.setHeight(mBkgImage.getHeight());
        mModal.addActor(mBkgImage);

        mBkgButtonPosImage = new Image(AssetsHandler.getInstance().findRegion("modal_generic_base_button"));
        mModal.addActor(mBkgButtonPosImage);

        mBkgButtonNegImage = new Image(AssetsHandler.getInstance().findRegion("modal_generic_base_button_neg"));
        mModal.addActor(mBkgButtonNegImage);

        // Modal title label
        Label.LabelStyle lblStyleTitle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_huge"),
            Color.WHITE);
        mLabelTitle = new Label("Title", lblStyleTitle);
        mLabelTitle.setAlignment(Align.top, Align.center);
        // The title spans the whole panel and sits 30 screen pixels lower; top alignment keeps the
        // text near the panel's top edge.
        mLabelTitle.setBounds(0, -Tools.getScreenPixels(30), mModal.getWidth(), mModal.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setTouchable(Touchable.disabled);

        // Modal stroke title label
        Label.LabelStyle lblStyleTitleStroke = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_huge"),
                new Color(61f/255f, 61f/255f, 135f/255f, 1));
        mLabelStrokeTitle = new Label("Title", lblStyleTitleStroke);
        mLabelStrokeTitle.setAlignment(Align.top, Align.center);
        mLabelStrokeTitle.setBounds(mLabelTitle.getX()+Tools.getScreenPixels(5),
                mLabelTitle.getY()-Tools.getScreenPixels(5), mLabelTitle.getWidth(), mLabelTitle.getHeight());
        mLabelStrokeTitle.setWrap(true);
        mLabelStrokeTitle.setTouchable(Touchable.disabled);
        // The shadow label is added before the title so the title draws on top of it.
        mModal.addActor(mLabelStrokeTitle);

        mModal.addActor(mLabelTitle);

        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.up   = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_positive"));
        style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_positive_over"));
        style.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");
        mPositiveButton = new TextButton(Tools.getString("ok").toUpperCase(), style);
        mPositiveButton.padBottom(Tools.getScreenPixels(15));
        mPositiveButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // With a callback set, the modal is not closed here.
                if (positiveCallback==null) {
                    close();
                } else {
                    positiveCallback.onCallback(null);
                }
            }
        });
        mModal.addActor(mPositiveButton);

        TextButton.TextButtonStyle styleNeg = new TextButton.TextButtonStyle();
        styleNeg.up   = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_negative"));
        styleNeg.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_negative_over"));
        styleNeg.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");
        mNegativeButton = new TextButton(Tools.getString("cancel").toUpperCase(), styleNeg);
        mNegativeButton.padBottom(Tools.getScreenPixels(15));
        mNegativeButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (negativeCallback==null) {
                    close();
                } else {
                    negativeCallback.onCallback(null);
                }
            }
        });
        // The negative button stays hidden until a two-button layout makes it visible and moves
        // it.
        mNegativeButton.setPosition(mModal.getWidth()/2f-mNegativeButton.getWidth()/2f,
                -Tools.getScreenPixels(20));
        mNegativeButton.setVisible(false);
        mModal.addActor(mNegativeButton);

        mLblStyleBold = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_bold"), Color.WHITE);
        mLblStyleRegular = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank"), Color.WHITE);
        // The body starts in the bold style at 1.1 scale; setBodyRegular switches the font.
        mLabelBody = new Label("", mLblStyleBold);
        mLabelBody.setFontScale(1.1f);
        mLabelBody.setAlignment(Align.center);
        mLabelBody.setWrap(true);
        mLabelBody.setTouchable(Touchable.disabled);

        // Create a ScrollPane
        ScrollPane.ScrollPaneStyle stylePane = new ScrollPane.ScrollPaneStyle();
        NinePatch nPatch = new NinePatch(new TextureRegion(AssetsHandler.getInstance().findRegion("scroll_y")), 3, 3, 3, 3);
        NinePatch nPatchKnob = new NinePatch(new TextureRegion(AssetsHandler.getInstance().findRegion("scroll_y_knob-3")), 5, 5, 5, 5);
        stylePane.vScroll = new NinePatchDrawable(nPatch);
        stylePane.vScrollKnob = new NinePatchDrawable(nPatchKnob);
        this.mScrollPane = new ScrollPane(mLabelBody, stylePane);
        // With horizontal scrolling off, the pane sets the label's width, so wrapped text grows
        // only downward and scrolls vertically.
        mScrollPane.setScrollingDisabled(true, false);
        mScrollPane.setFadeScrollBars(true);
        // The pane is inset 90 screen pixels on each side, with its bottom 120 up and its top 220
        // below the panel top. If getScreenPixels returned its argument, a 1000x700 body would
        // give a pane from x 90 to 910 and y 120 to 480.
        mScrollPane.setBounds(mBkgImage.getX() + Tools.getScreenPixels(90), mBkgImage.getY() + Tools.getScreenPixels(120),
                mBkgImage.getWidth() - Tools.getScreenPixels(180), mBkgImage.getHeight() - Tools.getScreenPixels(340));
        mModal.addActor(mScrollPane);

        mCloseButton = new ImageButton(
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_close")),
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_close_over")));
        mCloseButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (closeCallback==null) {

                    close();

                    // Without a close handler, closing also fires the negative handler, so one
                    // negative callback can cover both cancel paths.
                    if (negativeCallback!=null) {
                        negativeCallback.onCallback(null);
                    }

                } else {
                    closeCallback.onCallback(null);
                }
            }
        });
        // Places the close button in the top-right corner, inset 50 screen pixels from both edges.
        mCloseButton.setPosition(mModal.getWidth()  - mCloseButton.getWidth()     - Tools.getScreenPixels(50),
                                 mModal.getHeight() - mCloseButton.getHeight()    - Tools.getScreenPixels(50));
        mModal.addActor(mCloseButton);

        // Overlayer actor
        OverlayerActor overlayerActor = new OverlayerActor(0, 0,
                                                            mStage.getWidth(),
                                                            mStage.getHeight(),
                                                            new Color(0, 0, 0, 0.5f));
        // The overlay is added first so it draws under the panel and covers the whole stage behind
        // it.
        mModalGroup = new Group();
        mModalGroup.addActor(overlayerActor);
        mModalGroup.addActor(mModal);
        mModalGroup.setVisible(false);

        // The group's name is the default that setName replaces.
        mCancelable = true;
        mModalGroup.setName("generic_modal");
        mStage.addActor(mModalGroup);
    }

    // Keeps the current title, body and texts. It picks two buttons by whether positiveCallback is
    // set, not by any text. Unlike the other show variants, it does not bring the group to the
    // front.
    public void show () {

        removeWrappers();
        mIsShowing = true;
        if (positiveCallback!=null) {

            mNegativeButton.setVisible(true);
            mBkgButtonNegImage.setVisible(true);
            // The buttons sit 40 screen pixels either side of the centre, so their facing edges
            // are 80 apart.
            mPositiveButton.setPosition(mModal.getWidth()/2f-mPositiveButton.getWidth()-Tools.getScreenPixels(40),
                    Tools.getScreenPixels(30));
            mNegativeButton.setPosition(mModal.getWidth()/2f+Tools.getScreenPixels(40), Tools.getScreenPixels(30));
            mBkgButtonNegImage.setPosition(mNegativeButton.getX()-Tools.getScreenPixels(15),
                    mNegativeButton.getY()-Tools.getScreenPixels(15));


        } else {
            mNegativeButton.setVisible(false);
            mPositiveButton.setPosition(mModal.getWidth()/2f-mPositiveButton.getWidth()/2f, -Tools.getScreenPixels(10));
            mBkgButtonNegImage.setVisible(false);
        }

        // In both layouts, the positive background sits 15 screen pixels below and left of its
        // button.
        mBkgButtonPosImage.setPosition(mPositiveButton.getX()-Tools.getScreenPixels(15),
                mPositiveButton.getY()-Tools.getScreenPixels(15));

        mModalGroup.setVisible(true);
    }

    public void show(String title, final String body, String posText) {
        show(title, body, posText, null);
    }

    public void setBodyBold(){
        mLabelBody.setStyle(mLblStyleBold);
    }

    public void setBodyRegular(){
        mLabelBody.setStyle(mLblStyleRegular);
    }

    // title, posText and, when given, negText are upper-cased, so null for title or posText
    // throws. A null negText gives the single centred button layout.
    public void show(String title, final String body, String posText, String negText) {

        removeWrappers();
        mLabelBody.setText(body);

        mLabelTitle.setText(title.toUpperCase());
        mLabelStrokeTitle.setText(mLabelTitle.getText());

        mIsShowing = true;

        // Zero is the top, so every new body starts scrolled to its first line.
        mScrollPane.setScrollPercentY(0);

        mPositiveButton.setText(posText.toUpperCase());
        if (negText!=null) {

            mNegativeButton.setText(negText.toUpperCase());
            mNegativeButton.setVisible(true);
            mBkgButtonNegImage.setVisible(true);
            // Buttons sit 50 screen pixels either side of the centre and 15 below the panel's
            // bottom edge, with backgrounds offset about 33 down and left.
            mPositiveButton.setPosition(mModal.getWidth()/2f-mPositiveButton.getWidth()-Tools.getScreenPixels(50),
                    -Tools.getScreenPixels(15));
            mNegativeButton.setPosition(mModal.getWidth()/2f+Tools.getScreenPixels(50), mPositiveButton.getY());
            mBkgButtonNegImage.setPosition(mNegativeButton.getX()-Tools.getScreenPixels(33), mNegativeButton.getY()-Tools.getScreenPixels(29));
            mBkgButtonPosImage.setPosition(mPositiveButton.getX()-Tools.getScreenPixels(33), mPositiveButton.getY()-Tools.getScreenPixels(32));
            mBkgButtonPosImage.setRotation(0);

        } else {
            mNegativeButton.setVisible(false);
            mPositiveButton.setPosition(mModal.getWidth()/2f-mPositiveButton.getWidth()/2f, -Tools.getScreenPixels(20));
            mBkgButtonNegImage.setVisible(false);

            // The single-button background is tilted 1 degree. The two-button branch resets the
            // rotation to 0, so the tilt never carries over.
            mBkgButtonPosImage.setRotation(1f);
            mBkgButtonPosImage.setPosition(mPositiveButton.getX()-Tools.getScreenPixels(33), mPositiveButton.getY()-Tools.getScreenPixels(33.3f));
        }

        mModalGroup.setVisible(true);
        // Raises the group above any actors added to the stage after this modal was built.
        mModalGroup.toFront();
    }

    public void alignLeft(){
        mLabelBody.setAlignment(Align.center, Align.left);
    }

    public void alignCenter(){
        mLabelBody.setAlignment(Align.center, Align.center);
    }

    // Removes both button background images from the modal; removeWrappers adds them back.
    // Adding mPositiveButton and mNegativeButton to the wrapper tables also takes them out of
    // mModal. Every call builds a new neutral button and three new tables.
    public void showWithMultipleButtons(String title, final String body, String posText, String neutralText, String negText) {
        removeWrappers();
        mLabelBody.setText(body);

        // Unlike the other show variants, the title and button texts here are used as given, not
        // upper-cased.
        mLabelTitle.setText(title);
        mLabelStrokeTitle.setText(mLabelTitle.getText());

        mIsShowing = true;

        // remove bkg button images
        mBkgButtonPosImage.remove();
        mBkgButtonNegImage.remove();

        float scale = .79f;

        Table wrapper = new Table();
        wrapper.add(mPositiveButton);
        // Scale only affects children when the table draws with a transform, so every wrapper sets
        // it before scaling.
        wrapper.setTransform(true);
        wrapper.setScale(scale);
        mModal.addActor(wrapper);
        // Table left edges step from the centre: the centre minus the positive width, the centre,
        // then the centre plus the negative width. With 200-wide buttons on a 1000-wide panel,
        // that is 300, 500 and 700.
        wrapper.setPosition(mModal.getWidth()/2f-mPositiveButton.getWidth(), Tools.getScreenPixels(80));

        TextButton.TextButtonStyle styleNeutral = new TextButton.TextButtonStyle();
        styleNeutral.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_neutral"));
        styleNeutral.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_neutral_over"));
        styleNeutral.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");
        // Its default label is replaced by neutralText further down.
        TextButton neutralButton = new TextButton(Tools.getString("cancel").toUpperCase(), styleNeutral);
        neutralButton.padBottom(Tools.getScreenPixels(15));
        neutralButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (neutralCallback == null) {
                    close();
                } else {
                    neutralCallback.onCallback(null);
                }
            }
        });

        // A preceding single-button show may have hidden it.
        mNegativeButton.setVisible(true);

        Table wrapperNeutral = new Table();
        wrapperNeutral.add(neutralButton);
        wrapperNeutral.setTransform(true);
        wrapperNeutral.setScale(scale);
        wrapperNeutral.setPosition(mModal.getWidth() / 2f, wrapper.getY());
        mModal.addActor(wrapperNeutral);

        Table wrapperNeg = new Table();
        wrapperNeg.add(mNegativeButton);
        wrapperNeg.setTransform(true);
        wrapperNeg.setScale(scale);
        mModal.addActor(wrapperNeg);
        wrapperNeg.setPosition(mModal.getWidth() / 2f + mNegativeButton.getWidth(), wrapper.getY());
        // Kept so the next show call, through removeWrappers, can take the tables out and return
        // the buttons.
        mWrappers = new Table[] {wrapper, wrapperNeutral, wrapperNeg};

        mPositiveButton.setText(posText);
        neutralButton.setText(neutralText);
        mNegativeButton.setText(negText);

        mModalGroup.setVisible(true);
        mModalGroup.toFront();
    }

    // Drops the wrapper tables of showWithMultipleButtons and puts the button background images and
    // the two buttons back into mModal, in their first drawing order.
    private void removeWrappers() {
        // Nothing to undo unless the last layout came from showWithMultipleButtons, so each show
        // can call this unconditionally.
        if (mWrappers == null) {
            return;
        }
        for (Table wrapper : mWrappers) {
            wrapper.remove();
        }
        mWrappers = null;
        // addActorAfter takes each actor from its current parent, including the buttons from their
        // detached tables, and inserts it after the given sibling. This puts the backgrounds just
        // above the body image and the buttons just above the title. The new neutral button is
        // dropped with its table.
        mModal.addActorAfter(mBkgImage, mBkgButtonPosImage);
        mModal.addActorAfter(mBkgButtonPosImage, mBkgButtonNegImage);
        mModal.addActorAfter(mLabelTitle, mPositiveButton);
        mModal.addActorAfter(mPositiveButton, mNegativeButton);
    }

    // Fires no callback and keeps all texts and layout until the next show.
    public void close() {
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public void dispose() {

    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void toFront() {
        mModalGroup.toFront();
    }

    // Unlike the show variants, the title is not upper-cased here, and the shadow copies it so
    // both stay in step.
    public void setTitle(String pTitle){
        mLabelTitle.setText(pTitle);
        mLabelStrokeTitle.setText(mLabelTitle.getText());
    }

    public void setBody(String pBody){
        mLabelBody.setText(pBody);
        // Setting the label again as the pane's widget re-adds it, so the pane lays out again for
        // the new text.
        mScrollPane.setWidget(mLabelBody);
    }

    public void setNegativeButtonText(String pText){
        // Upper-cases the text, so null throws; the same holds for setPositiveButtonText.
        mNegativeButton.setText(pText.toUpperCase());
    }

    public void setPositiveButtonText(String pText){
        mPositiveButton.setText(pText.toUpperCase());
    }

    public void setCancelable(boolean b){
        mCancelable = b;
    }

    public boolean isCancelable(){
        return mCancelable;
    }

    public void disableClose(){
        // A hidden close button receives no clicks, so neither closeCallback nor the default close
        // path can fire until enableClose.
        mCloseButton.setVisible(false);
    }

    public void enableClose(){
        mCloseButton.setVisible(true);
    }

    public void setName(String name){
        // Replaces the default group name set in the constructor, so looking the modal up by name
        // on the stage needs this new name.
        mModalGroup.setName(name);
    }
}
