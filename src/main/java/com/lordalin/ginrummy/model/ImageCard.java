/*
 * Wraps a card image in its own scene2d group and adds that group to the given parent during
 * construction. Position, rotation, scale, z-order, listener, action, color and visibility calls
 * go to the group, so the image moves and transforms with it. Only setDrawable reaches the image
 * itself, swapping the face that is shown.
 */
package com.lordalin.ginrummy.model;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.lordalin.ginrummy.utils.LogUtil;

public class ImageCard {
	
	private Group mGroup;
	public Image mCardImage;
	
	public ImageCard(Group pCardsGroup, TextureRegion pRegion) {
		
		// If any action on this group throws during act, the group's name is logged and all its
		// actions are cleared. The failing action then stops instead of breaking the frame.
		mGroup = new Group() {
			@Override
			public void act(float delta) {
				
				try {
					super.act(delta);
				} catch (Exception e) {
					LogUtil.i("Exploto con el actor: " + getName());
					clearActions();
				}
			}
		};
		
		mCardImage = new Image(pRegion);
		
		mGroup.addActor(mCardImage);
		// The group takes the image's size, so getWidth and getHeight report the card's size even
		// though a bare group has none.
		mGroup.setWidth(mCardImage.getWidth());
		mGroup.setHeight(mCardImage.getHeight());
		
		pCardsGroup.addActor(mGroup);
	}
	
	public void setName(final String pName) {
		mGroup.setName(pName);
	}
	
	public void setPosition(final float pX, final float pY) {
		mGroup.setPosition(pX, pY);
	}
	
	public void setZIndex(final int pZIndex) {
		mGroup.setZIndex(pZIndex);
	}
	
	public void setRotation(final float pDegree) {
		mGroup.setRotation(pDegree);
	}

	public void setScale(final float pScale) {
		mGroup.setScale(pScale);
	}

	public void addListener(final EventListener pListener) {
		mGroup.addListener(pListener);
	}
	
	public void setDrawable(final Drawable pDrawable) {
		mCardImage.setDrawable(pDrawable);
	}
	
	public void remove() {
		mGroup.remove();
	}
	
	public Group getGroup() {
		return mGroup;
	}
	
	public void clearActions() {
		mGroup.clearActions();
	}
	
	public void addAction(final Action pAction) {
		mGroup.addAction(pAction);
	}
	
	public float getX() {
		return mGroup.getX();
	}
	
	public float getY() {
		return mGroup.getY();
	}
	
	public String getName() {
		return mGroup.getName();
	}
	
	public float getHeight() {
		return mGroup.getHeight();
	}
	
	public float getWidth() {
		return mGroup.getWidth();
	}
	
	public int getZIndex() {
		return mGroup.getZIndex();
	}
	
	public void toFront() {
		mGroup.toFront();
	}
	
	public void toBack() {
		mGroup.toBack();
	}
	
	public void setColor(final Color pColor) {
		mGroup.setColor(pColor);
	}
	
	public void setVisible(final boolean pVisible) {
		mGroup.setVisible(pVisible);
	}
}
