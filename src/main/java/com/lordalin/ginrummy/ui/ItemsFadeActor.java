/*
 * Plays a looping Spine fade animation of item icons and reports when its track entry ends. The
 * constructor loads the skeleton, at half scale on medium-density screens, but nothing plays until
 * start(). draw then advances, positions and renders the skeleton each frame with its own polygon
 * batch.
 */
package com.lordalin.ginrummy.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.lordalin.ginrummy.utils.AssetsHandler;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.Tools;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationState.AnimationStateListener;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Event;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;

public class ItemsFadeActor extends Group {

	private PolygonSpriteBatch mPolygonBatch;
	private SkeletonRenderer mSkeletonRenderer;
	private Skeleton mSpineSkeleton;
	private AnimationState mAnimationState;
	private Callback<Object> mCallback;

	public ItemsFadeActor() {
		mPolygonBatch = new PolygonSpriteBatch();
		
		TextureAtlas atlas = AssetsHandler.getInstance().assetManager.get("gfx/"+Tools.getDefFolder()+"icons_map.atlas");
		SkeletonJson skeletonJson = new SkeletonJson(atlas);
	
		mSkeletonRenderer = new SkeletonRenderer();

		if(Tools.isMedDensity())	skeletonJson.setScale(0.5f);
		SkeletonData skeletonData = skeletonJson.readSkeletonData(Gdx.files.internal("gfx/spine/items-fade.json"));

		mSpineSkeleton = new Skeleton(skeletonData);
		mSpineSkeleton.setToSetupPose();
		mSpineSkeleton.updateWorldTransform();

		AnimationStateData animStateData = new AnimationStateData(skeletonData);

		mAnimationState = new AnimationState(animStateData);
	}
	
	/**
	 * Scales the skeleton's root bone instead of the actor, so the actor's own scale stays as it
	 * was.
	 */
	@Override
	public void setScale(float pScale) {
		Bone root = mSpineSkeleton.getRootBone();
		root.setScale(pScale);
	}
	
	public void rotate(float rotation) {
		Bone root = mSpineSkeleton.getRootBone();
		root.setRotation(rotation);
	}
	
	/**
	 * The listener goes on the newly created track entry, so each call to start() attaches it
	 * again.
	 */
	public void start() {
		mAnimationState.setAnimation(0, "fade-1-slow", true);
		mAnimationState.getCurrent(0).setListener(mListener);
	}
	
	/**
	 * Requires start() first: until then track 0 has no entry.
	 */
	public float getTime() {
		return mAnimationState.getCurrent(0).getTrackTime();
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// The stage batch is ended so the polygon batch can draw with the same projection, then
		// restarted for the actors drawn after this one.
		batch.end();

		mPolygonBatch.setProjectionMatrix(batch.getProjectionMatrix());
		mPolygonBatch.begin();

		// The animation advances only while the actor is drawn, by each frame's delta time.
		mAnimationState.update(Gdx.graphics.getDeltaTime());
		// The parent's position is added to this actor's own, one level only, not full stage
		// coordinates.
		mSpineSkeleton.setX(getParent().getX() + getX());
		mSpineSkeleton.setY(getParent().getY() + getY());
		mAnimationState.apply(mSpineSkeleton);
		mSpineSkeleton.updateWorldTransform();
		mSkeletonRenderer.draw(mPolygonBatch, mSpineSkeleton);

		mPolygonBatch.end();

		batch.begin();
	}
	
	private AnimationStateListener mListener = new AnimationState.AnimationStateAdapter() {
		
		@Override
		public void start(AnimationState.TrackEntry entry) {
		}
		
		@Override
		public void event(AnimationState.TrackEntry entry, Event event) {
		}
		
		// end fires when the track entry stops being applied, unlike complete, which a looping
		// animation reaches at every loop.
		@Override
		public void end(AnimationState.TrackEntry entry) {
			if(mCallback != null) mCallback.onCallback(null);
		}

		@Override
		public void complete(AnimationState.TrackEntry entry) {
		}
	};
	
	public void setCallback(Callback<Object> endCallback) {
		mCallback = endCallback;
	}

}
