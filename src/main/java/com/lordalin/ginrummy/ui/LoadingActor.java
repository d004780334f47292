/*
 * Draws a looping Spine loading animation that can be frozen in place. It starts looping at
 * construction, and draw advances, positions and renders the skeleton with its own polygon batch
 * each frame. pause() only stops time from advancing, so the current pose is still drawn.
 */
package com.lordalin.ginrummy.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Tools;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;

public class LoadingActor extends Group {

	private PolygonSpriteBatch mPolygonBatch;
	private SkeletonRenderer mSkeletonRenderer;
	private Skeleton mSpineSkeleton;
	private AnimationState mAnimationState;
	private boolean mPause;

	public LoadingActor() {
		mPolygonBatch = new PolygonSpriteBatch();
		
		TextureAtlas atlas = AssetsHandler.getInstance().assetManager.get("gfx/"+Tools.getDefFolder()+"loading.atlas");
		SkeletonJson skeletonJson = new SkeletonJson(atlas);
	
		mSkeletonRenderer = new SkeletonRenderer();

		// The scale is set before the data is read, because SkeletonJson applies it while loading.
		if(Tools.isMedDensity())	skeletonJson.setScale(0.5f);
		SkeletonData skeletonData = skeletonJson.readSkeletonData(Gdx.files.internal("gfx/spine/loader-oro.json"));

		mSpineSkeleton = new Skeleton(skeletonData);
		mSpineSkeleton.setToSetupPose();
		mSpineSkeleton.updateWorldTransform();

		AnimationStateData animStateData = new AnimationStateData(skeletonData);

		mAnimationState = new AnimationState(animStateData);
		// Track 0 loops right away, so the actor animates as soon as it is drawn.
		mAnimationState.setAnimation(0, "animation", true);
	}
	
	/**
	 * Scales the root bone, leaving the actor's own scale unchanged.
	 */
	@Override
	public void setScale(float pScale) {
		Bone root = mSpineSkeleton.getRootBone();
		root.setScale(pScale);
	}
	
	public void pause() {
		mPause = true;
	}

	public void resume() {
		mPause = false;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		batch.end();

		mPolygonBatch.setProjectionMatrix(batch.getProjectionMatrix());
		mPolygonBatch.begin();
		// While paused, the pose is still applied and drawn, just not advanced.
		if(!mPause)	mAnimationState.update(Gdx.graphics.getDeltaTime());
		// Adds the parent's position to its own, one level deep.
		mSpineSkeleton.setX(getParent().getX() + getX());
		mSpineSkeleton.setY(getParent().getY() + getY());
		mAnimationState.apply(mSpineSkeleton);
		mSpineSkeleton.updateWorldTransform();
		mSkeletonRenderer.draw(mPolygonBatch, mSpineSkeleton);

		mPolygonBatch.end();

		batch.begin();
	}
}
