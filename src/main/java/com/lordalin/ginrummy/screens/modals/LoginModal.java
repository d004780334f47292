/*
 * Builds a login-choice dialog over a dimmed full-stage overlay and adds it hidden to the stage;
 * each show reads the current login mode and picks which buttons and hint labels are visible. Each
 * of the four text buttons calls its public callback field when one is set and otherwise just
 * closes the dialog, while the close button and clicks on the overlay always close it. The
 * constructor fixes the layout by stacking buttons down from the first one, and show then shifts
 * actors with instant moveBy actions. Some of those shifts are guarded by the updated flag so they
 * happen at most once per instance. show and close set the flag that isShowing reports.
 */
package com.lordalin.ginrummy.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.ginrummy.enums.LoginMode;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.ui.OverlayerActor;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.Tools;

public class LoginModal {

    private Stage mStage;
    private Group mModalGroup;
    
    /**
     * Inner panel sized to the background image; all buttons and labels are its children, so their
     * coordinates are relative to its bottom-left corner.
     */
    private Group mModal;

    private Label mLabelTitle;
    /**
     * Same text as the title in a darker color, placed 5 screen pixels right and 5 down and added
     * before the white title so it shows beneath it as a shadow.
     */
    private Label mLabelStrokeTitle;

    private TextButton mFacebookButton;
    private TextButton mEmailButton;
    private TextButton mGuestButton;
    private TextButton mLogoutButton;

    private Label mLabelFacebook;
    private Label mLabelEmail;
    private Label mLabelGuest;
    private Label mLabelLogout;
    private Label mLabelLoginType;

    /**
     * Each click reads its field at click time, so these can be assigned or replaced at any point;
     * a set callback gets null and the dialog stays open unless the callback closes it.
     */
    public Callback<Object> facebookCallback;
    public Callback<Object> emailCallback;
    public Callback<Object> guestCallback;
    public Callback<Object> logoutCallback;
    public Callback<Object> noConnectionCallback;

    private Image mBkgImage;

    private boolean mIsShowing;

    /**
     * Set by the first show in the empty, logged-out, guest, email or Google Play modes and never
     * reset, so the guarded shifts apply once, only for whichever of those modes came first; the
     * Facebook case neither reads nor sets it.
     */
    private boolean updated;

    public LoginModal(Stage pStage) {
        mStage = pStage;

        mBkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_generic_body"));
        // Centers the panel on the stage, e.g. stage height 720 and image height 600 give modalY =
        // 360 - 300 = 60.
        float modalX = mStage.getWidth() /2 - (mBkgImage.getWidth() /2);
        float modalY = mStage.getHeight() /2 - (mBkgImage.getHeight() /2);

        mModal = new Group();
        mModal.setPosition(modalX,modalY);
        mModal.setWidth(mBkgImage.getWidth());
        mModal.setHeight(mBkgImage.getHeight());
        mModal.addActor(mBkgImage);

        Label.LabelStyle lblStyleTitle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_huge"), Color.WHITE);
        mLabelTitle = new Label(Tools.getString("login").toUpperCase(), lblStyleTitle);
        // The first argument places the text block at the top of the bounds and the second centers
        // the wrapped lines; since the bounds cover the whole panel, the title sits along the
        // panel's top edge.
        mLabelTitle.setAlignment(Align.top,Align.center);
        mLabelTitle.setBounds(0, Tools.getScreenPixels(1),
                mModal.getWidth(), mModal.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setTouchable(Touchable.disabled);

        Label.LabelStyle lblStyleTitleStroke = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank_huge"),new Color(0.23921569f, 0.23921569f, 0.5294118f,1));
        mLabelStrokeTitle = new Label(Tools.getString("login").toUpperCase(), lblStyleTitleStroke);
        mLabelStrokeTitle.setAlignment(Align.top,Align.center);
        mLabelStrokeTitle.setBounds(mLabelTitle.getX()+Tools.getScreenPixels(5),mLabelTitle.getY()-Tools.getScreenPixels(5), mLabelTitle.getWidth(), mLabelTitle.getHeight());
        mLabelStrokeTitle.setWrap(true);
        mLabelStrokeTitle.setTouchable(Touchable.disabled);
        mModal.addActor(mLabelStrokeTitle);
        mModal.addActor(mLabelTitle);

        TextButton.TextButtonStyle styleFb = new TextButton.TextButtonStyle();
        styleFb.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_neutral"));
        styleFb.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_neutral_over"));
        styleFb.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");
        mFacebookButton = new TextButton(Tools.getString("facebook").toUpperCase(), styleFb);
        // Bottom padding raises the button's text within its drawable.
        mFacebookButton.padBottom(Tools.getScreenPixels(15));
        mFacebookButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                // With no callback the button acts as a plain close.
                if (facebookCallback == null)
                    close();
                else
                    facebookCallback.onCallback(null);
            }
        });

        TextButton.TextButtonStyle styleEmail = new TextButton.TextButtonStyle();
        styleEmail.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_negative"));
        styleEmail.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_negative_over"));
        styleEmail.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");
        mEmailButton = new TextButton(Tools.getString("email").toUpperCase(), styleEmail);
        mEmailButton.padBottom(Tools.getScreenPixels(15));
        mEmailButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (emailCallback == null)
                    close();
                else
                    emailCallback.onCallback(null);
            }
        });


        TextButton.TextButtonStyle styleGuest = new TextButton.TextButtonStyle();
        styleGuest.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_positive"));
        styleGuest.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_positive_over"));
        styleGuest.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");
        mGuestButton = new TextButton(Tools.getString("guest").toUpperCase(), styleGuest);
        mGuestButton.padBottom(Tools.getScreenPixels(15));
        mGuestButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (guestCallback == null)
                    close();
                else
                    guestCallback.onCallback(null);
            }
        });

        TextButton.TextButtonStyle styleLogout = new TextButton.TextButtonStyle();
        styleLogout.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_black"));
        styleLogout.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_black_over"));
        styleLogout.font = AssetsHandler.getInstance().findBitmapFont("burbank_bold");
        mLogoutButton = new TextButton(Tools.getString("logout").toUpperCase(), styleLogout);
        mLogoutButton.padBottom(Tools.getScreenPixels(15));
        mLogoutButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (logoutCallback == null)
                    close();
                else
                    logoutCallback.onCallback(null);
            }
        });


        mModal.addActor(mFacebookButton);
        // Anchors the stack; e.g. panel height 600 and button height 100 give y = 300 + 50 - 45 =
        // 305, then email at 305 - 100 - 30 = 175 and guest at 175 - 100 - 30 = 45, so each later
        // button must be placed after the one it reads.
        mFacebookButton.setPosition(Tools.getScreenPixels(100),mModal.getHeight()/2+ mFacebookButton.getHeight()/2 - Tools.getScreenPixels(45));

        mModal.addActor(mEmailButton);
        mEmailButton.setPosition(mFacebookButton.getX(),mFacebookButton.getY() - mEmailButton.getHeight() - Tools.getScreenPixels(30));

        mModal.addActor(mGuestButton);
        mGuestButton.setPosition(mEmailButton.getX(),mEmailButton.getY() - mGuestButton.getHeight() - Tools.getScreenPixels(30));

        mModal.addActor(mLogoutButton);
        // Starts on the guest row and hidden; show moves it onto the row of the option it
        // replaces.
        mLogoutButton.setPosition(Tools.getScreenPixels(100),mGuestButton.getY());
        mLogoutButton.setVisible(false);


        Label.LabelStyle lblStyleText = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("burbank"), Color.WHITE);
        mLabelFacebook = new Label(Tools.getString("facebook_login_warning"), lblStyleText);
        // The label is as tall as the panel, so with vertical centering its y offset, not the
        // button's y, sets where the text appears; x starts 30 screen pixels right of the button
        // and the width runs to 90 short of the panel's right edge.
        mLabelFacebook.setAlignment(Align.center | Align.left,Align.left);
        mLabelFacebook.setBounds(mFacebookButton.getX()+mFacebookButton.getWidth() + Tools.getScreenPixels(30), mFacebookButton.getHeight() - Tools.getScreenPixels(35),
                mModal.getWidth() - mFacebookButton.getX() - mFacebookButton.getWidth() - Tools.getScreenPixels(90), mModal.getHeight());
        mLabelFacebook.setWrap(true);
        mLabelFacebook.setTouchable(Touchable.disabled);
        mModal.addActor(mLabelFacebook);

        mLabelEmail = new Label(Tools.getString("email_login_warning"), lblStyleText);
        mLabelEmail.setAlignment(Align.center | Align.left,Align.left);
        // Unlike the Facebook label, its y is a fixed offset of -65 rather than one derived from
        // the button.
        mLabelEmail.setBounds(mEmailButton.getX()+mEmailButton.getWidth() + Tools.getScreenPixels(30), -Tools.getScreenPixels(65),
                mModal.getWidth() - mEmailButton.getX() - mEmailButton.getWidth() - Tools.getScreenPixels(120), mModal.getHeight());
        mLabelEmail.setWrap(true);
        mLabelEmail.setTouchable(Touchable.disabled);
        mModal.addActor(mLabelEmail);

        mLabelGuest = new Label(Tools.getString("guest_login_warning"), lblStyleText);
        // Plain center alignment centers the text block horizontally too, while the wrapped lines
        // stay left-aligned.
        mLabelGuest.setAlignment(Align.center,Align.left);
        mLabelGuest.setBounds(mGuestButton.getX()+mGuestButton.getWidth() + Tools.getScreenPixels(30), -mGuestButton.getHeight() - Tools.getScreenPixels(95),
                mModal.getWidth() - mGuestButton.getX() - mGuestButton.getWidth() - Tools.getScreenPixels(120), mModal.getHeight());
        mLabelGuest.setWrap(true);
        mLabelGuest.setTouchable(Touchable.disabled);
        mModal.addActor(mLabelGuest);

        mLabelLogout = new Label(Tools.getString("logout_login_warning"), lblStyleText);
        mLabelLogout.setAlignment(Align.center | Align.left,Align.left);
        mLabelLogout.setBounds(mLogoutButton.getX()+mLogoutButton.getWidth() + Tools.getScreenPixels(30), -mLogoutButton.getHeight() - Tools.getScreenPixels(95),
                mModal.getWidth() - mLogoutButton.getX() - mLogoutButton.getWidth() - Tools.getScreenPixels(120), mModal.getHeight());
        mLabelLogout.setWrap(true);
        mLabelLogout.setTouchable(Touchable.disabled);
        mModal.addActor(mLabelLogout);

        mLabelLoginType = new Label(Tools.getString("no_loggin"), lblStyleText);
        mLabelLoginType.setAlignment(Align.top,Align.center);
        // Top-aligned across the full panel width and lowered by 130 screen pixels so it sits
        // below the title; show fills in its text per mode.
        mLabelLoginType.setBounds(0, -Tools.getScreenPixels(130),
                mModal.getWidth(), mModal.getHeight());
        mLabelLoginType.setWrap(true);
        mLabelLoginType.setTouchable(Touchable.disabled);
        mModal.addActor(mLabelLoginType);

        ImageButton closeButton = new ImageButton(
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_close")),
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_close_over")));
        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        });
        // Pinned to the top-right corner, inset 60 screen pixels from the right and 50 from the
        // top.
        closeButton.setPosition(mModal.getWidth() - closeButton.getWidth() - Tools.getScreenPixels(60),mModal.getHeight() - closeButton.getHeight() - Tools.getScreenPixels(50));
        mModal.addActor(closeButton);


        OverlayerActor overlayerActor = new OverlayerActor(0f,0f,mStage.getWidth(),mStage.getHeight(), new Color(0f,0f,0f,0.5f));
        // Only clicks that hit the overlay itself, outside the panel's actors, reach this listener
        // and close the dialog.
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
        mModalGroup.setName("ingame_modal");
        mStage.addActor(mModalGroup);
    }


    public void show(){
        LoginMode loginMode = Tools.getLoginMode();
        LogUtil.i(" Login mode is: "+loginMode);
        // Each case sets every option's visibility again, both on and off, because show can run
        // many times and the mode can change between calls; a mode with no case here leaves
        // visibility as the previous show left it.
        switch (loginMode){
            case EMPTY:
            case LOGGED_OUT:
                // moveBy without a duration is applied on the next stage act, not at once, so
                // positions read later in this call are still the old ones. Like the shift below,
                // it runs on the first show only, so later shows leave the title in place.
                if (!updated) {
                    mLabelStrokeTitle.addAction(Actions.moveBy(0,-Tools.getScreenPixels(30)));
                    mLabelTitle.addAction(Actions.moveBy(0,-Tools.getScreenPixels(20)));
                }
                // All three sign-in options are offered and the logout row and mode text are
                // hidden.
                mLabelFacebook.setVisible(true);
                mFacebookButton.setVisible(true);
                mLabelEmail.setVisible(true);
                mEmailButton.setVisible(true);
                mLabelGuest.setVisible(true);
                mGuestButton.setVisible(true);
                mLabelLogout.setVisible(false);
                mLogoutButton.setVisible(false);
                mLabelLoginType.setVisible(false);
                // Together with the 20-pixel shift above, this moves the white title 30 screen
                // pixels in all, the same as its shadow, so their 5-pixel offset is kept.
                if (!updated) {
                    mLabelTitle.addAction(Actions.moveBy(0, -Tools.getScreenPixels(10)));
                }
                // Set here even when the guarded shifts were skipped.
                updated=true;
            break;

            case GUEST:
                mLabelFacebook.setVisible(true);
                mFacebookButton.setVisible(true);
                mLabelEmail.setVisible(true);
                mEmailButton.setVisible(true);
                mLabelLoginType.setVisible(true);
                mLabelLogout.setVisible(false);
                mLogoutButton.setVisible(false);
                mLabelGuest.setVisible(false);
                mGuestButton.setVisible(false);
                // The guest row is hidden and this text reports the current mode instead.
                mLabelLoginType.setText(Tools.getString("guest_logged_in"));
                if (!updated) {
                    // Moves the Facebook and email rows down 60 screen pixels once; if an earlier
                    // show in another mode already set updated, they stay where they are.
                    mFacebookButton.addAction(Actions.moveBy(0, -Tools.getScreenPixels(60)));
                    mLabelFacebook.addAction(Actions.moveBy(0, -Tools.getScreenPixels(60)));
                    mEmailButton.addAction(Actions.moveBy(0, -Tools.getScreenPixels(60)));
                    mLabelEmail.addAction(Actions.moveBy(0, -Tools.getScreenPixels(60)));
                    updated = true;
                }
            break;

            case GOOGLE_PLAY_SERVICES:
            case EMAIL:
                mLabelFacebook.setVisible(true);
                mFacebookButton.setVisible(true);
                mLabelLogout.setVisible(true);
                mLogoutButton.setVisible(true);
                // setY takes effect at once, so the logout row starts from the email row's current
                // y on every show before the move below is applied.
                mLabelLogout.setY(mLabelEmail.getY());
                mLogoutButton.setY(mEmailButton.getY());
                mLabelEmail.setVisible(false);
                mEmailButton.setVisible(false);
                mLabelGuest.setVisible(false);
                mGuestButton.setVisible(false);
                mLabelLoginType.setVisible(true);
                // Fills the localized text with the e-mail id held by the profile.
                mLabelLoginType.setText(Tools.getString("email_logged_in", Profile.getProfile().emailId));

                // Unguarded because the setY calls above reset the base each time, e.g. an email
                // row at y 175 puts logout at 175 - 70 = 105 once the stage acts.
                mLogoutButton.addAction(Actions.moveBy(0,-Tools.getScreenPixels(70)));
                mLabelLogout.addAction(Actions.moveBy(0,-Tools.getScreenPixels(70)));
                if (!updated) {
                    // Shifted once only; later shows in this mode leave these rows where the first
                    // shift put them.
                    mFacebookButton.addAction(Actions.moveBy(0, -Tools.getScreenPixels(70)));
                    mLabelFacebook.addAction(Actions.moveBy(0, -Tools.getScreenPixels(70)));
                    updated = true;
                }
            break;

            case FACEBOOK:
                mLabelLogout.setVisible(true);
                mLogoutButton.setVisible(true);
                // Logout takes the Facebook row's place and then moves down 150, e.g. 305 becomes
                // 155 once the stage acts.
                mLabelLogout.setY(mLabelFacebook.getY());
                mLogoutButton.setY(mFacebookButton.getY());
                mLabelFacebook.setVisible(false);
                mFacebookButton.setVisible(false);
                mLabelEmail.setVisible(false);
                mEmailButton.setVisible(false);
                mLabelGuest.setVisible(false);
                mGuestButton.setVisible(false);
                mLabelLoginType.setVisible(true);
                mLabelLoginType.setText(Tools.getString("facebook_logged_in"));
                mLogoutButton.addAction(Actions.moveBy(0,-Tools.getScreenPixels(150)));
                mLabelLogout.addAction(Actions.moveBy(0,-Tools.getScreenPixels(150)));
            break;
        }

        mIsShowing = true;
        mIsShowing=true;
        // Shown and raised to the front so the dialog draws above actors added after it.
        mModalGroup.setVisible(true);
        mModalGroup.toFront();
    }

    public void close(){
        mIsShowing=false;
        // Only hides the group; it stays on the stage with its layout and any shifts already made,
        // ready for the next show.
        mModalGroup.setVisible(false);
    }

    public void dispose(){
    }

    /**
     * Reports the flag set by show and cleared by close, including closes from the buttons and the
     * overlay.
     */
    public boolean isShowing(){return mIsShowing;}

    public void toFront() {
        mModalGroup.toFront();
    }
}
