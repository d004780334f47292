/*
 * Builds a centered dialog on the stage, hidden at first, with a dimming overlay, a stroked title,
 * a body label, a cancel button and a countdown bar, and shows it either as a timed wait for an
 * opponent or as a disconnection notice. Every show overload leads into the four-argument show,
 * which restores the normal layout, reveals the button, installs a bar-completion callback and
 * starts the countdown. showDisconnect instead lowers the bar and body text and keeps whatever
 * completion callback the bar already holds, which the two setCompleteProgress methods can set
 * beforehand. close hides the group and cancels the bar, and the public callbacks let the owner
 * replace the default close on cancel or timeout.
 */
package com.lordalin.ginrummy.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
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
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.model.ProgressBar;
import com.lordalin.ginrummy.ui.OverlayerActor;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.Tools;

public class WaitingModal {
    /**
     * Countdown value handed to the bar's decrement by the show overloads that take no explicit
     * time.
     */
    public static final int WAITING_TIME = 20;
    /**
     * Countdown value handed to the bar's decrement by showDisconnect.
     */
    public static final int DISCONNECTED_TIME = 30;

    private boolean mIsShowing;
    private Stage mStage;
    private Group modal;

    private Group mModalGroup;
    private ProgressBar mProgressBar;
    private Image mBkgButtonImage;
    private TextButton button;

    private Label mLabelTitle;
    private Label mLabelStrokeTitle;
    private Label mLabelBody;

    /**
     * Lowered positions for the disconnect layout, computed once in the constructor from the
     * normal positions, 80 and 50 screen pixels below them, so show can get back by adding the
     * same offsets.
     */
    private float mBarDisconnectedY;
    private float mLabelDisconnectedY;

    /**
     * Run with the opponent profile when the bar completes after a show; while null, completion
     * just closes the modal.
     */
    public Callback<Object> completeCallback;
    /**
     * Run with the opponent profile when cancel is clicked; while null, the click closes the
     * modal.
     */
    public Callback<Object> closeCallback;
    /**
     * Copied onto the bar only when setCompleteProgressOppBarCallback runs, so it must be assigned
     * before that call; discUserCallback works the same way with the user variant.
     */
    public Callback<Object> discOppCallback;
    public Callback<Object> discUserCallback;

    /**
     * Set by show and passed to completeCallback and closeCallback; showDisconnect leaves it as it
     * was.
     */
    private Profile mOpponentProfile;

    public WaitingModal(Stage pStage){
        mStage = pStage;

        Image mBkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_generic_body"));

        // Centers the modal on the stage using the background image's size, which also becomes the
        // group's size.
        float modalX = (mStage.getWidth() / 2) - (mBkgImage.getWidth() / 2);
        float modalY = (mStage.getHeight() / 2) - (mBkgImage.getHeight() / 2);

        modal = new Group();
        modal.setPosition( modalX , modalY);
        modal.setWidth(  mBkgImage.getWidth() );
        modal.setHeight(  mBkgImage.getHeight() );

        mBkgButtonImage = new Image(AssetsHandler.getInstance().findRegion("modal_generic_base_button"));

        modal.addActor(mBkgImage);
        modal.addActor(mBkgButtonImage);

        Label.LabelStyle lblStyleTitle = new Label.LabelStyle();
        lblStyleTitle.font = AssetsHandler.getInstance().findBitmapFont("burbank_huge");
        lblStyleTitle.fontColor = Color.WHITE;

        mLabelTitle = new Label( Tools.getString("challenge").toUpperCase() ,  lblStyleTitle );
        mLabelTitle.setAlignment( Align.top , Align.center);
        // The title fills the whole modal and is aligned to its top, so shifting it down 30 screen
        // pixels sets the gap below the top edge.
        mLabelTitle.setBounds( 0 , - Tools.getScreenPixels(30) , modal.getWidth() , modal.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setTouchable(Touchable.disabled);

        Label.LabelStyle lblStyleTitleStroke = new Label.LabelStyle();
        lblStyleTitleStroke.font = AssetsHandler.getInstance().findBitmapFont("burbank_huge");
        lblStyleTitleStroke.fontColor = new Color(61f / 255f, 61f / 255f, 135f / 255f, 1f);

        // Same text in dark blue, offset 5 screen pixels right and down and added before the white
        // title so it draws behind it as a shadow outline; both labels must be updated together.
        mLabelStrokeTitle = new Label(  mLabelTitle.getText() ,  lblStyleTitleStroke );
        mLabelStrokeTitle.setAlignment( Align.top , Align.center);
        mLabelStrokeTitle.setBounds( mLabelTitle.getX() + Tools.getScreenPixels(5) , mLabelTitle.getY() - Tools.getScreenPixels(5) , mLabelTitle.getWidth() , mLabelTitle.getHeight());
        mLabelStrokeTitle.setWrap(true);
        mLabelStrokeTitle.setTouchable(Touchable.disabled);

        modal.addActor( mLabelStrokeTitle);
        modal.addActor( mLabelTitle);

        mModalGroup = new Group();

        // Half-transparent black layer covering the whole stage behind the modal.
        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth() , mStage.getHeight() , new Color(0, 0, 0, 0.5f));

        BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("burbank_bold");

        Label.LabelStyle lblStyle = new Label.LabelStyle();
        lblStyle.font = bmpFont;
        lblStyle.fontColor = Color.WHITE;

        mLabelBody = new Label(  "",  lblStyle );
        mLabelBody.setFontScale(1.2f);

        mLabelBody.setAlignment(Align.center);
        mLabelBody.setBounds( Tools.getScreenPixels(90) , Tools.getScreenPixels(110) , modal.getWidth() - Tools.getScreenPixels(180), modal.getHeight());
        mLabelBody.setWrap(true);

        TextButton.TextButtonStyle styleNeg = new TextButton.TextButtonStyle();
        styleNeg.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_negative"));
        styleNeg.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_negative_over"));
        styleNeg.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");

        button = new TextButton( Tools.getString("cancel").toUpperCase() , styleNeg);
        button.padBottom(Tools.getScreenPixels(15));
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                // With no closeCallback the button closes the modal itself; otherwise closing is
                // left to the callback.
                if ( closeCallback == null) {
                    close();
                } else {
                    closeCallback.onCallback(mOpponentProfile);
                }
            }
        });
        // Centers the button horizontally and lets it hang 20 screen pixels below the modal's
        // bottom edge; its base image, added earlier and so drawn beneath, is placed 33 pixels
        // further down and left.
        button.setPosition( modal.getWidth() / 2 - button.getWidth() / 2  , -Tools.getScreenPixels(20) );
        mBkgButtonImage.setPosition( button.getX() - Tools.getScreenPixels(33) , button.getY() - Tools.getScreenPixels(33));
        mBkgButtonImage.setRotation(1);

        modal.addActor(mLabelBody);
        modal.addActor(button);

        mProgressBar = new ProgressBar( AssetsHandler.getInstance().findRegion("progress_bar") ,  AssetsHandler.getInstance().findRegion("progress_bar_pixel") ,  Tools.getScreenPixels(20));
        mProgressBar.setPosition( modal.getWidth() / 2 - mProgressBar.getWidth() / 2  , ( modal.getHeight() / 2 ) - mProgressBar.getHeight() / 2 - Tools.getScreenPixels(80));
        mProgressBar.addToGroup(modal);

        // Button and base stay hidden until a show call; showDisconnect never reveals them itself.
        mBkgButtonImage.setVisible(false);
        button.setVisible(false);

        // Must run after the bar and body label have their normal positions, since both lowered
        // values are derived from them.
        mBarDisconnectedY = mProgressBar.getY() - Tools.getScreenPixels(80);
        mLabelDisconnectedY = mLabelBody.getY() - Tools.getScreenPixels(50);

        mModalGroup.addActor(overlayerActor);
        mModalGroup.addActor(modal);
        mModalGroup.setVisible(false);
        mModalGroup.setName("waiting_modal");
        // The name lets other code find this group through the stage root.
        mStage.addActor( mModalGroup );

        // Places the group above the actors already on the stage; toFront does the same again for
        // actors added later.
        mModalGroup.setZIndex(300);
    }

    /**
     * Any exception from cancelling the bar is swallowed, so this can be called even when no
     * countdown is running.
     */
    public void cancelProgressAction(){
        try {
            mProgressBar.cancelAction();
        }catch (Exception e){

        }
    }

    /**
     * Null title and body keep whatever texts the labels currently show.
     */
    public void show( Profile pProfile , int time){
        show(null , null , pProfile , time);
    }

    public void show( String title ,  String body , Profile pProfile){
        show(title , body , pProfile , WAITING_TIME);
    }

    /**
     * pProfile must be non-null, because its first name is formatted into the localized body text.
     */
    public void show( Profile pProfile){

        String title = Tools.getString("challenge").toUpperCase();
        String body = Tools.getString("modal_waiting_body" , pProfile.getFirstName() );

        show(title , body , pProfile , WAITING_TIME);
    }

    /**
     * Copies the field's value at call time; a later reassignment of discOppCallback does not
     * reach the bar.
     */
    public void setCompleteProgressOppBarCallback(){
        mProgressBar.completeCallback = discOppCallback;
    }

    public void setCompleteProgressUserBarCallback(){
        mProgressBar.completeCallback = discUserCallback;
    }

    /**
     * Neither sets mOpponentProfile nor installs a completion callback, so on timeout the bar runs
     * whichever callback it last received from show or a setCompleteProgress call.
     */
    public void showDisconnect( String title ,String body ){

        mProgressBar.setY( mBarDisconnectedY );

        mLabelTitle.setText(title);
        mLabelStrokeTitle.setText(title);

        mLabelBody.setText(body);

        mLabelBody.setY( mLabelDisconnectedY);

        mIsShowing = true;

        mModalGroup.setVisible(true);

        mProgressBar.decrement( DISCONNECTED_TIME);
    }

    public void show( String title ,  String body , Profile pProfile , int waitingTime){

        // Back from the positions showDisconnect lowers them to.
        mProgressBar.setY( mBarDisconnectedY + Tools.getScreenPixels(80));
        mLabelBody.setY( mLabelDisconnectedY + Tools.getScreenPixels(50));

        mBkgButtonImage.setVisible( true);
        button.setVisible( true);

        if ( title != null){
            mLabelTitle.setText(title);
            mLabelStrokeTitle.setText(title);
        }

        if ( body != null){
            mLabelBody.setText(body);
        }

        // Reads completeCallback and mOpponentProfile only when the bar completes, so both may be
        // changed while the countdown runs.
        mProgressBar.completeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                if( completeCallback == null){
                    close();
                } else {
                    completeCallback.onCallback(mOpponentProfile);
                }
            }
        };

        // Set before the group becomes visible and the countdown starts, so a click or timeout
        // always sees this profile.
        mOpponentProfile = pProfile;
        mIsShowing = true;

        mModalGroup.setVisible(true);

        mProgressBar.decrement(waitingTime);
    }

    /**
     * Leaves the labels, positions and callbacks as they are; the next show or showDisconnect
     * resets what it needs.
     */
    public void close(){
        mIsShowing = false;
        mModalGroup.setVisible(false);

        LogUtil.i("Modal progress bar cancelled!");
        mProgressBar.cancelAction();
    }

    /**
     * Only detaches the group from the stage and does not cancel the bar, so calling close first
     * stops a running countdown.
     */
    public void dispose(){
        mModalGroup.remove();
    }

    public boolean isShowing(){
        return mIsShowing;
    }

    public void toFront(){
        mModalGroup.toFront();
    }

}
