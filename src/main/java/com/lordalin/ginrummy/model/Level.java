/*
 * Builds a level badge: a background from the level-<n> atlas region under a centered, wrapped
 * label holding the uppercased level_<n> string. Both are grouped and added to the given parent,
 * and the remaining methods pass position, scale, touch and removal to that group.
 */
package com.lordalin.ginrummy.model;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Tools;

public class Level {

	private Group mGroup;

	public Level(Group pGroup, Rank pRank) {
		
		Image background = new Image(AssetsHandler
				.getInstance().findRegion("level-" + pRank.level));
		
		// The group is sized to the background image, and the label bounds below are computed from
		// that size.
		mGroup = new Group();
		mGroup.setWidth(background.getWidth());
		mGroup.setHeight(background.getHeight());
		BitmapFont levelFont = AssetsHandler.getInstance().findBitmapFont(
				"burbank_small");
		Label.LabelStyle style = new Label.LabelStyle(levelFont, Color.WHITE);
		Label labelContent = new Label(Tools.
				getString("level_" + pRank.level).toUpperCase(), style);
		labelContent.setFontScale(0.75F);
		labelContent.setWrap(true);
		labelContent.setAlignment(Align.center);
		// The insets 15, 10 and 40 pass through Tools.getScreenPixels. With unscaled pixels, a
		// 200-wide badge gives a label spanning x 15 to 175, shifted 10 down.
		labelContent.setBounds(Tools.getScreenPixels(15), 
				-Tools.getScreenPixels(10), mGroup.getWidth() - Tools.getScreenPixels(40), mGroup.getHeight());

		mGroup.addActor(background);
		mGroup.addActor(labelContent);

		pGroup.addActor(mGroup);
	}
	
	public void setPosition(float pX, float pY) {
		mGroup.setPosition(pX, pY);
	}
	
	public float getX() {
		return mGroup.getX();
	}
	
	public float getY() {
		return mGroup.getY();
	}
	
	public void setY(final float pY) {
		mGroup.setY(pY);
	}

	public void setX(final float pX) {
		mGroup.setX(pX);
	}
	
	public void setScale(final float pScale) {
		mGroup.setScale(pScale);
	}
	
	public float getHeight() {
		return mGroup.getHeight();
	}
	
	public float getWidth() {
		return mGroup.getWidth();
	}
	
	public void remove() {
		mGroup.remove();
	}
	
	public void setTouchable(final Touchable pTouchable) {
		mGroup.setTouchable(pTouchable);
	}
}
