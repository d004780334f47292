/*
 * Draws a filled, optionally translucent rectangle with a ShapeRenderer, keeping its own position,
 * width and fill colour in place of the Actor's. The Actor's own colour alpha still scales the
 * fill, so alpha actions fade it.
 */
package com.lordalin.ginrummy.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

public class RectActor extends Actor {

	private float mX, mY, mWidth, mHeight;
	private Color mColor = Color.BLACK;
	private ShapeRenderer shapeRenderer;
	/**
	 * Set only by the two-argument constructor; getInitialWidth keeps returning it after setWidth
	 * changes mWidth.
	 */
	private float mInitialWidth;

	public RectActor(float width, float height) {
		shapeRenderer = new ShapeRenderer();
		mInitialWidth = width;
		mWidth = width;
		mHeight = height;
		setPosition(0, 0);
		setWidth(mWidth);
		setHeight(mHeight);
		// The default fill is green at 0.8 alpha.
		mColor = new Color(106f/255f, 194f/255f, 0f/255f, 0.8f);
	}

	public RectActor(float pX, float pY, float pWidth, float pHeight, Color pColor) {
		shapeRenderer = new ShapeRenderer();
		setPosition(pX, pY);
		setWidth(pWidth);
		setHeight(pHeight);
		mHeight = pHeight;
		mColor = pColor;
	}

	@Override
	public float getX() {
		return mX;
	}

	@Override
	public float getY() {
		return mY;
	}
	
	/**
	 * Sets the fill colour only; getColor() stays the Actor's colour, whose alpha is multiplied in
	 * at draw.
	 */
	@Override
	public void setColor(Color pColor) {
		mColor = pColor;
	}

	@Override
	public void setWidth(float width) {
		mWidth = width;
	}

	@Override
	public float getWidth() {
		return mWidth;
	}
	
	@Override
	public void setPosition(float x, float y) {
		mX = x;
		mY = y;
	}
	
	public float getInitialWidth() {
		return mInitialWidth;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		batch.end();

		Gdx.gl.glEnable(GL20.GL_BLEND);

		// Uses the stage camera, so mX and mY are stage coordinates and parent positions are not
		// added.
		shapeRenderer.setProjectionMatrix(getStage().getCamera().combined);
		shapeRenderer.begin(ShapeType.Filled);
		// setAlpha's action fades the actor's own color, so its alpha is applied to the fill.
		shapeRenderer.setColor(mColor.r, mColor.g, mColor.b, mColor.a * getColor().a);
		shapeRenderer.rect(mX, mY, mWidth, mHeight);
		shapeRenderer.end();

		Gdx.gl.glDisable(GL20.GL_BLEND);

		batch.begin();
	}
	
	/**
	 * The alpha action has no duration, so it sets the Actor colour's alpha at the next act().
	 */
	public void setAlpha(int alpha) {
		super.addAction(Actions.alpha(alpha));
	}
}
