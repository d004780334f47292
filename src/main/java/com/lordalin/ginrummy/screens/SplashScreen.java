/*
 * Shows a two-part splash image while the generic assets load in the background, then moves on to
 * MenuScreen. The constructor sets the game definition and languages, loads both splash atlases,
 * updates the launch counters in preferences, starts the notification service and queues the
 * generic assets. Each render() steps the AssetManager and slides a translucent loading bar in
 * from the left. When loading finishes, it changes screen once. The back key exits the app.
 */
package com.lordalin.ginrummy.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.lordalin.ginrummy.ui.OverlayerActor;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.NotificationService;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.Tools;

public class SplashScreen implements Screen, InputProcessor {

    private Stage mStage;
    private boolean mExecuted;
    private TextureAtlas mTextureAtlasOne;
    private TextureAtlas mTextureAtlasTwo;
    private OverlayerActor loadingBar;

    public SplashScreen() {
        Tools.setGameDefinition();
        ScreenManager.getLanguagesManager().init();

        mStage = new Stage(new ExtendViewport(Tools.BASELINE_WIDTH, Tools.BASELINE_HEIGHT));

        mTextureAtlasOne = new TextureAtlas("gfx/" + Tools.getDefFolder() + "splash-1.atlas");
        Image imgSplashOne = new Image(
                mTextureAtlasOne.findRegion("splash_lordalin-1"));

        mTextureAtlasTwo = new TextureAtlas("gfx/" + Tools.getDefFolder() + "splash-2.atlas");
        Image imgSplashTwo = new Image(
                mTextureAtlasTwo.findRegion("splash_lordalin-2"));

        // Counts launches. For example, on the third launch 3 is stored and passed to the
        // notification service; the notification counter is reset to 0 every time.
        Preferences prefs = Gdx.app.getPreferences("PREFS_GINRUMMY");
        int counter = prefs.getInteger("prefs_counter_played", 0);
        counter++;
        prefs.putInteger("prefs_counter_played", counter);
        prefs.putInteger("prefs_notif_counter", 0);
        prefs.flush();

        NotificationService notifService = NotificationService.getInstance(mStage);
        notifService.runNotificationService(counter);

        // The first image's right edge sits at the stage centre and the second image starts there,
        // so together the two halves are centred.
        imgSplashOne.setPosition(mStage.getWidth() / 2.f - imgSplashOne.getWidth(),
                mStage.getHeight() / 2.f - imgSplashOne.getHeight() / 2.f);
        imgSplashTwo.setPosition(imgSplashOne.getRight(), imgSplashOne.getY());

        AssetsHandler.getInstance().loadGenericAssets();

        // The bar starts one full stage width to the left, completely off screen.
        loadingBar = new OverlayerActor(-mStage.getWidth(), Tools.getScreenPixels(90),
                mStage.getWidth(), Tools.getScreenPixels(7),
                new Color(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, 0.5f));

        mStage.addActor(imgSplashOne);
        mStage.addActor(imgSplashTwo);
        mStage.addActor(loadingBar);
    }

    @Override
    public void render(final float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        mStage.act(delta);
        mStage.draw();

        // update() loads part of the queue on each call and returns true once everything is
        // loaded.
        boolean loaded = AssetsHandler.getInstance().assetManager.update();
        if (loaded) {
            // mExecuted makes sure MenuScreen is created only once, since render keeps being
            // called after loading completes.
            if (!mExecuted) {
                mExecuted = true;
                ScreenManager.getInstance().changeScreen(new MenuScreen());
            }
        } else {
            float progress = AssetsHandler.getInstance().assetManager.getProgress();
            // x = width × (progress − 1). For example, progress 0.25 puts x at −0.75 × width, so a
            // quarter of the bar is visible; at 1 it fills the screen.
            loadingBar.setX(mStage.getWidth() * (-1 + progress));
        }

    }

    @Override
    public void resize(final int width, final int height) {

    }

    @Override
    public void show() {
        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
    }

    @Override
    public void hide() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    /**
     * Both splash atlases are owned by this screen and released here.
     */
    @Override
    public void dispose() {
        mStage.dispose();
        mTextureAtlasOne.dispose();
        mTextureAtlasTwo.dispose();
    }

    @Override
    public boolean keyDown(final int keycode) {
        // Special handling of the back key on Android.
        boolean handled = false;
        if (keycode == Input.Keys.BACK) {
            // Setting mExecuted stops render from switching to MenuScreen while the app is
            // exiting.
            mExecuted = true;
            AssetsHandler.getInstance().assetManager.clear();
            Gdx.app.exit();
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean keyUp(final int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(final char character) {
        return false;
    }

    @Override
    public boolean touchDown(final int screenX, final int screenY, final int pointer,
                             final int button) {
        return false;
    }

    @Override
    public boolean touchUp(final int screenX, final int screenY, final int pointer, final int button) {
        return false;
    }

    @Override
    public boolean touchDragged(final int screenX, final int screenY, final int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(final int screenX, final int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }
}
