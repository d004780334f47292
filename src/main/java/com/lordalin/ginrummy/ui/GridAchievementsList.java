/*
 * Lists every Achievement value as a tile in a vertically scrolling table, with a colored icon for
 * achievements the profile owns and a disabled icon otherwise. The constructor replaces
 * LocalCache.imagesCache with an empty map, sizes the scroll pane from the stage bottom up to 40
 * screen pixels below the "label_header" actor, and adds it to the stage. update rebuilds the
 * table contents from scratch and can run again whenever the profile changes. The stage must
 * already hold an actor named "label_header" when the list is built.
 */
package com.lordalin.ginrummy.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ObjectMap;
import com.lordalin.ginrummy.enums.Achievement;
import com.lordalin.ginrummy.model.Profile;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.LocalCache;
import com.lordalin.ginrummy.utils.Tools;

import java.util.ArrayList;

public class GridAchievementsList {

    private Table mTable;
    private ScrollPane mPanel;

    private Stage mStage;

    private float mInitPaneY;
    private float mFinalPaneY;

    public Callback<Object> callback;

    public GridAchievementsList( Stage pStage ){

        LocalCache.imagesCache = new ObjectMap<>();

        mStage = pStage;

        Group header = mStage.getRoot().findActor("label_header");


        mInitPaneY = 0;
        // Used as the pane's height: with the header at y 900 and 40 screen pixels equal to 40,
        // the pane spans 0 to 860.
        mFinalPaneY = header.getY() - mInitPaneY - Tools.getScreenPixels(40);

        mTable = new Table();

        mTable.align(Align.top | Align.center);

        ScrollPane.ScrollPaneStyle style = new ScrollPane.ScrollPaneStyle();
        NinePatch nPatch = new NinePatch(new TextureRegion(AssetsHandler.getInstance().findRegion("scroll_y")) , 3 , 3 , 3 , 3);
        NinePatch nPatchKnob = new NinePatch(new TextureRegion(AssetsHandler.getInstance().findRegion("scroll_y_knob")) , 5 , 5 , 5 , 5);

        style.vScroll = new NinePatchDrawable(nPatch);
        style.vScrollKnob = new NinePatchDrawable(nPatchKnob);

        mPanel = new ScrollPane(mTable  , style);
        mStage.addActor(mPanel);

        // Horizontal scrolling is off and vertical scrolling on, and the bars fade when idle.
        mPanel.setScrollingDisabled(true , false);
        mPanel.setFadeScrollBars(true);

        mPanel.setBounds( 0 , mInitPaneY , mStage.getWidth() ,  mFinalPaneY);
        mPanel.setZIndex( 50 );
    }

    public void update(){

        // reset drops all cells and also the table's alignment, which is why the alignment is set
        // again right after.
        mTable.reset();
        mTable.align(Align.top | Align.center);

        // Counts tiles, starting at 1, not rows; the modulo test below uses it to end each row.
        int rows = 1;
        float posY = mPanel.getY();
        float posX = 0;

        float padding = Tools.getScreenPixels(30);

        BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("burbank" );
        Label.LabelStyle style = new Label.LabelStyle(  bmpFont , Color.WHITE);

        ArrayList<Achievement> achs = Profile.getProfile().getAchievements();

        for ( Achievement achievement: Achievement.values()) {

            Image imageBkg = new Image( AssetsHandler.getInstance().findRegion("achievement_box"));
            imageBkg.setPosition(0 , 0);

            // Every tile starts with the disabled icon and switches to the colored one only when
            // the profile's list contains the achievement.
            String name = "icon_" + achievement.toString().toLowerCase() + "_disabled";
            if ( achs.contains(achievement)){
                name = "icon_" + achievement.toString().toLowerCase();
            }

            float scale = 0.8f;

            Image achieveImage = new Image( AssetsHandler.getInstance().findRegion(name));
            // Centers the icon by its scaled size, 0.8 of its width and height, because scaling
            // works from the bottom-left origin, then lifts it 50 screen pixels above center.
            achieveImage.setPosition( (imageBkg.getWidth() / 2) - (achieveImage.getWidth() * scale / 2) , (imageBkg.getHeight() / 2) - (achieveImage.getHeight() * scale / 2) + Tools.getScreenPixels(50));
            achieveImage.setTouchable( Touchable.disabled);
            achieveImage.setScale(scale);

            // The same "icon_" key used for the image also looks up the tile's localized caption.
            Label label = new Label(Tools.getString("icon_" + achievement.toString().toLowerCase()), style);
            label.setWrap(true);
            label.setFontScale(0.7f);
            label.setAlignment(Align.center);
            label.setTouchable( Touchable.disabled);
            // The negative y, together with centered wrapping, pushes the caption into the lower
            // part of the tile below the icon.
            label.setBounds(Tools.getScreenPixels(8) , -Tools.getScreenPixels(105) , imageBkg.getWidth() - Tools.getScreenPixels(20) , imageBkg.getHeight());

            Group g = new Group();
            g.setBounds( posX , posY , imageBkg.getWidth() , imageBkg.getHeight());

            g.addActor(imageBkg);
            g.addActor(achieveImage);

            g.addActor(label);

            // Five achievements per row
            if( rows % 5 == 0) {

                // Tiles 5, 10, 15 and so on close their row and get no right padding, so each
                // row's padding stays even on both sides once the table centers it.
                Cell c = mTable.add(g);
                c.padBottom(Tools.getScreenPixels(30));

                mTable.row();

                posY = posY - g.getHeight();
                posX = 0;
            } else {
                Cell c = mTable.add(g);
                c.padRight(padding);
                c.padBottom(Tools.getScreenPixels(30));

                posX += g.getWidth();
            }

            rows++;
        }
    }
}
