/*
 * Shows one remote image full-screen, centred over an opaque black overlay, in a group built
 * hidden on the given stage. show makes it visible and starts an asynchronous fetch through the
 * platform utilities; the result is handled on the render thread, cropped to a square as tall as
 * the stage, and swapped in after the previous texture is freed. One shared listener on both the
 * overlay and the image closes the modal on any tap. The modal owns the textures it builds, and
 * dispose frees the current one after detaching the group.
 */
package com.lordalin.ginrummy.screens.modals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.ginrummy.services.JedisService;
import com.lordalin.ginrummy.ui.OverlayerActor;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.ImageUtils;
import com.lordalin.ginrummy.utils.LogUtil;
import com.lordalin.ginrummy.utils.ScreenManager;
import com.lordalin.ginrummy.utils.Tools;

public class FbImageModal  {

    private Stage mStage;

    private Image mAvatarImage;
    private Group mModalGroup;
    private boolean mIsShowing;
    public Callback<Object> callback;

    /**
     * Stage height truncated to int; used both as the square image's side and as the requested
     * width.
     */
    private int SIZE;
    private Group mModal;
    private LoadingModal mLoadingScene;

    public FbImageModal(Stage pStage) {
        mStage = pStage;

        mModalGroup = new Group();

        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 1));

        ClickListener listener = new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                LogUtil.i("CLICKED FB MODAL");
                close();
            }
        };

        overlayerActor.addListener(listener);


        SIZE = (int) mStage.getHeight();

        float modalX, modalY;

        modalX = (mStage.getWidth() / 2f);
        modalY = (mStage.getHeight() / 2f);


        mModal = new Group();
        // The group's origin is the stage centre; the image is then offset by half its size, e.g.
        // a 1080-tall stage gives a 1080 square at (-540, -540), centred on that point.
        mModal.setPosition(modalX, modalY);
        mModal.setWidth(mStage.getWidth());
        mModal.setHeight(mStage.getWidth());

        mAvatarImage = new Image();
        mAvatarImage.setWidth(SIZE);
        mAvatarImage.setHeight(SIZE);
        mAvatarImage.setPosition(-mAvatarImage.getWidth()/2f, -mAvatarImage.getHeight()/2f);

        mAvatarImage.addListener(listener);


        mModal.addActor(mAvatarImage);

        // Built on the same stage; close and toFront forward to it, and a loaded image closes it.
        mLoadingScene = new LoadingModal(mStage);

        mModalGroup.addActor(overlayerActor);
        mModalGroup.addActor(mModal);

        mModalGroup.setVisible(false);
        mModalGroup.setName("fb_modal");

        mStage.addActor(mModalGroup);
        mModalGroup.setZIndex(300);
    }

    public void show(String fbId) {
        mIsShowing = true;
        mModalGroup.setVisible(true);
        // The previous image stays on screen until the new one arrives, since the drawable is not
        // cleared here.
        loadBigAvatarFromFacebook(fbId);
    }

    public void close() {
        mIsShowing = false;
        mModalGroup.setVisible(false);
        mLoadingScene.close();
    }

    public void dispose() {
        mModalGroup.remove();
        // The group is detached before its texture is freed so it is not drawn with a disposed
        // texture.
        disposeTexture();
    }

    // Frees the texture of the last loaded image, which this modal built.
    private void disposeTexture() {
        // The only drawable ever set is the TextureRegionDrawable built in the load callback, so
        // the cast holds; null means nothing has loaded yet.
        if (mAvatarImage.getDrawable() != null) {
            ((TextureRegionDrawable) mAvatarImage.getDrawable()).getRegion().getTexture().dispose();
        }
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void setZIndex(int index) {
        mModalGroup.setZIndex(index);
    }

    public void loadBigAvatarFromFacebook(String facebookId) {

        String url = "http://graph.facebook.com/" + facebookId + "/picture?width=" + SIZE;
        // On HTML5 the request goes to the backend base URL instead, e.g. id 123 gives base +
        // "/fb/123/picture?width=" + SIZE.
        if(!Tools.isIOS() && !Tools.isDesktop() && Tools.isHtml5()) {
            url = JedisService.getBaseUrl() + "/fb/%s/picture?width=".replace("%s", facebookId) + SIZE;
            LogUtil.i("Getting fb image for: "+url);
        }

        try {
            ScreenManager.getPlatformUtils().getRemotePixmap(url, new Callback<Pixmap>() {
                @Override
                public void onCallback(final Pixmap pPixmap) {

                    LogUtil.i("Got to callback");

                    // Texture creation needs the rendering thread, and the fetch callback may
                    // arrive on another thread.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // A failed fetch leaves the old image and the loading modal as they
                            // were.
                            if(pPixmap == null) {
                                return;
                            }
                            TextureRegion tr = ImageUtils.getCroppedTextureRegion(pPixmap, (int)mAvatarImage.getWidth(), (int)mAvatarImage.getHeight());
                            pPixmap.dispose();
                            mLoadingScene.close();
                            // The old texture is freed only once the new region exists, just
                            // before the drawable is replaced.
                            disposeTexture();
                            mAvatarImage.setDrawable(new TextureRegionDrawable(tr));
                        }
                    });

                }
            });
            LogUtil.i("loading facebook image.");


        } catch (Exception e) {
            LogUtil.e(e);
        }

    }

    public void toFront() {
        mModalGroup.toFront();
        // The loading modal is raised last, so it ends up above this modal.
        mLoadingScene.toFront();
    }

    public void remove() {
        // Detaches the group without freeing the texture, unlike dispose.
        mModalGroup.remove();
    }
}
