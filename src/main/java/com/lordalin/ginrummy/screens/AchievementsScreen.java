/*
 * Shows the signed-in player's achievements as a grid on a scene2d stage, under a menu background,
 * header and back button. On each show, input is routed to the stage and then this screen. It
 * grants the final achievement if only it is missing, refreshes the grid, runs the shared
 * achievement check, and then lets BaseScreen capture the profile for polling. Render clears the
 * screen, runs the base polling, then advances and draws the stage. The Android BACK key pops this
 * screen off the screen manager.
 */
package com.lordalin.ginrummy.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.lordalin.ginrummy.enums.Achievement;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.screens.modals.AchievementModal;
import com.lordalin.ginrummy.ui.GridAchievementsList;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.Tools;

public class AchievementsScreen extends BaseScreen implements InputProcessor {

    /**
     * Owns every actor added here; it is released in dispose.
     */
    private Stage mStage;
    private GridAchievementsList mGridAchievementsList;

    public AchievementsScreen(){
        mStage = new Stage(Tools.getViewport());

        Tools.addMenuBackground(mStage);
        Tools.addHeader(mStage, Tools.getString("my_achievements"));

        // The grid draws onto the same stage; its callback is empty, so a selection in the grid
        // has no effect on this screen.
        mGridAchievementsList = new GridAchievementsList(mStage);
        mGridAchievementsList.callback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {

            }
        };

        Tools.addBackButton(mStage);


    }
    @Override
    public void render(float delta) {
        // The base render runs the periodic profile poll, because this screen is not one of the
        // classes BaseScreen excludes.
        super.render(delta);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        mStage.act(delta);
        mStage.draw();

    }

    @Override
    public boolean keyDown(int keycode) {
        // Reached only when the stage leaves the key unhandled, since the stage comes first in the
        // multiplexer.
        if(keycode == Input.Keys.BACK) {
            ScreenManager.getInstance().popScreen();
            return true;
        }
        // False reports the key as unhandled to the multiplexer.
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    @Override
    public void showFriendRequest(Profile oppProfile){
        Tools.showFriendRequestModal(this, mStage, oppProfile);
    }

    @Override
    public void cancelFriendRequest(Profile profile) {
        Tools.cancelFriendRequest(mStage, profile);
    }

    @Override
    public void processNewScreen() {

    }

    @Override
    public void show() {
        // The stage is listed first so its actors get events before this screen's key handling.
        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
        // Runs before the grid update so a newly granted final achievement already shows in the
        // refreshed grid.
        checkForFinalAchievement();
        mGridAchievementsList.update();
        Tools.checkAchievement(mStage);
        // Called last so the profile the base caches for polling already holds any achievement
        // saved above.
        super.show();
    }

    private void checkForFinalAchievement(){
        Profile profile = Profile.getProfile();
        int earnedAchievements = profile.getAchievements().size();
        // This fires when the earned count is exactly one less than the number of Achievement
        // constants, e.g. 12 constants and 11 earned, and the final one is not among them.
        if(Achievement.values().length-1 == earnedAchievements && !profile.hasAchievement(Achievement.END_OF_MAP)) {
            // Saved before the modal opens, so the hasAchievement check stops it from firing again
            // on the next show.
            profile.saveAchievement(Achievement.END_OF_MAP);
            AchievementModal achievementsModal = new AchievementModal(mStage);
            achievementsModal.show(Achievement.END_OF_MAP);
        }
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

    @Override
    public void dispose() {
        // Only the stage is released; the grid and modals live on that stage.
        mStage.dispose();
    }
}
