/*
 * Loads bitmaps from a local location through a shared loader, and turns them when the key asks
 * for a rotation. The repository takes the loader from the manager's context once it is
 * registered. Load turns a LocalBitmapKey into a display hint, swapping width and height for
 * quarter turns, and passes it to the loader. When the key has a non-zero rotation, a wrapping
 * observer rotates the decoded bitmap before handing it on. Release, clean and destroy all clear
 * the loader as a whole.
 */
package com.telretra.cache.repository;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.telretra.Cancelable;
import com.telretra.cache.CacheManager;
import com.telretra.cache.DisplayHint;
import com.telretra.cache.SmartBitmapLoader;
import com.telretra.task.TaskObserver;

public class LocalBitmapRepository extends AbstractCacheRepository {
	private SmartBitmapLoader mSmartBitmapLoader;
	/**
	 * Forwards every callback unchanged except completion, where the result is cast to Bitmap and
	 * rotated by the stored angle first; load uses it only for non-zero rotations.
	 */
	private class TaskObserverWrapper implements TaskObserver{
		private int mAngle;
		private TaskObserver mWrapped;
		public TaskObserverWrapper(int angle, TaskObserver wrapped) {
			super();
			this.mAngle = angle;
			this.mWrapped = wrapped;
		}

		@Override
		public void onTaskScheduled(Cancelable task) {
			mWrapped.onTaskScheduled(task);
		}

		@Override
		public void onTaskProgress(int progress) {
			mWrapped.onTaskProgress(progress);
		}

		@Override
		public void onTaskComplete(Object result) {
			// A null or recycled result reaches the wrapped observer as null, since rotateBitmap
			// returns null for both.
			mWrapped.onTaskComplete(rotateBitmap((Bitmap) result, mAngle));
		}

		@Override
		public void onTaskCanceled() {
			mWrapped.onTaskCanceled();
		}

		@Override
		public void onTaskError(String msg, Throwable cause) {
			mWrapped.onTaskError(msg, cause);
		}
	}
	public LocalBitmapRepository() {
	}
	
	@Override
	public void onRegistered() {
		// Reads the context from the manager, so setCacheManager must run before this; load and
		// the clean methods dereference the loader set here.
		mSmartBitmapLoader = SmartBitmapLoader.getInstance(getCacheManager().getContext());
	}

	@Override
	public boolean isValidKey(CacheManager.CacheKey key) {
		return key instanceof LocalBitmapKey;
	}

	@Override
	public boolean isValid(Object object) {
		return object instanceof Bitmap;
	}

	@Override
	public boolean cache(CacheManager.CacheKey key, Object target, CacheManager.CacheOptions options) {
		return false;
	}

	@Override
	public void load(CacheManager.CacheKey key, TaskObserver observer,
			boolean onlyMemory,boolean keepInMem) {
		// The cast throws ClassCastException for other key types; isValidKey accepts exactly the
		// keys this cast allows.
		LocalBitmapKey lbk = (LocalBitmapKey)key;
		DisplayHint dh = new DisplayHint();
		// The bitmap is rotated only after decoding, so for odd quarter turns the target size is
		// swapped: rotation 90 with match 200x100 asks for 100 wide by 200 high, which becomes
		// 200x100 after turning; -90 also swaps, since -90 % 180 is -90.
		if(lbk.getRotation() % 180 != 0){
			dh.displayWidth = lbk.getMatchHeight();
			dh.displayHeight = lbk.getMatchWidth();
		}else{
			dh.displayWidth = lbk.getMatchWidth();
			dh.displayHeight = lbk.getMatchHeight();
		}
		dh.displayMode = lbk.isCropCenter() ? DisplayHint.DISPLAY_MODE_CROP_CENTER : DisplayHint.DISPLAY_MODE_FULL;
		dh.displayPolicy = DisplayHint.DISPLAY_POLICY_NEAREST;
		dh.optimize = lbk.isOptimize();
		// getRegion hands the loader a copy, so the key's own rect is not shared; only a non-zero
		// rotation gets the wrapper, otherwise the caller's observer is passed straight through.
		mSmartBitmapLoader.loadLocalBitmap(lbk.getLocation(), lbk.getRegion(), dh, lbk.getRotation() != 0 ?
				new TaskObserverWrapper(lbk.getRotation(), observer) : observer);
	}

	@Override
	public void setMaxMemSize(long sizeInBytes) {
	}

	@Override
	public long getMaxMemSize() {
		return 0;
	}

	@Override
	public long reportMemSize() {
		return 0;
	}

	@Override
	public void release(CacheManager.CacheKey key) {
		// The key does not narrow what is cleared; the whole loader is cleaned.
		mSmartBitmapLoader.clean();
	}

	@Override
	public void clean(CacheManager.CacheKey key) {
		mSmartBitmapLoader.clean();
	}

	@Override
	public void destroy() {
		mSmartBitmapLoader.clean();
	}
	
	/**
	 * Rotates about the bitmap's centre and returns a new bitmap sized to the turned bounds, e.g.
	 * 100x200 turned 90 degrees gives 200x100; the source is not recycled here, and angle 0
	 * returns the same instance.
	 */
	private Bitmap rotateBitmap(Bitmap bitmap,int angle){
		Bitmap image = null;
		if(bitmap != null && !bitmap.isRecycled()){
			if(angle != 0){
				Matrix m = new Matrix();
				m.postRotate(angle, bitmap.getWidth()/2f, bitmap.getHeight()/2f);
				// Filtering is off, so exact quarter turns map pixels one to one.
				image = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
			}else{
				image = bitmap;
			}
		}
		return image;
	}

	/**
	 * Identifies a local bitmap by location, optional region and rotation on top of the inherited
	 * match size and crop flag; equal keys always share a location, which lets hashCode rest on
	 * location alone.
	 */
	public static class LocalBitmapKey extends CacheManager.AutoMatchBitmapKey{
		private static final long serialVersionUID = 5965966362186282123L;
		private String location;
		private int rotation;
		private Rect region;
		public LocalBitmapKey(String location) {
			super();
			this.location = location;
		}
		public LocalBitmapKey(String location, int matchWidth, int matchHeight,
				boolean cropCenter) {
			super(matchWidth, matchHeight,cropCenter);
			this.location = location;
		}
		public LocalBitmapKey(String location,Rect region, int matchWidth, int matchHeight,
				boolean cropCenter) {
			this(location,matchWidth, matchHeight,cropCenter);
			setRegion(region);
		}
		public LocalBitmapKey(String location,int rotation, int matchWidth, int matchHeight,
				boolean cropCenter) {
			this(location,matchWidth, matchHeight,cropCenter);
			// Stored as given, without the range check and folding that setRotation applies.
			this.rotation = rotation;
		}
		public LocalBitmapKey(String location,Rect region,int rotation, int matchWidth, int matchHeight,
				boolean cropCenter) {
			this(location,matchWidth, matchHeight,cropCenter);
			setRegion(region);
			this.rotation = rotation;
		}
		public String getLocation() {
			return location;
		}
		public void setLocation(String location) {
			this.location = location;
		}
		public int getRotation() {
			return rotation;
		}
		
		public void setRotation(int rotation) {
			// An unchanged value returns early; otherwise the value must be a multiple of 90 and
			// is folded into 0 to 359, e.g. -90 becomes 270 and 450 becomes 90.
			if(this.rotation != rotation){
				if(rotation % 90 != 0)throw new IllegalArgumentException("rotation must be 0, 90, 180, 270");
				this.rotation = rotation%360;
				if(this.rotation < 0)this.rotation += 360;
			}
		}
		
		public void setRegion(Rect region) {
			// A null or empty rect clears the region, so an empty region compares equal to no
			// region; a non-empty one is copied into a rect the key owns, so later changes to the
			// caller's rect do not alter the key.
			if(region == null || region.isEmpty()){
				this.region = null;
			}else{
				if(this.region == null)this.region = new Rect();
				this.region.set(region);
			}
		}
		
		/**
		 * Returns a fresh copy, so callers cannot change the key's region through it.
		 */
		public Rect getRegion(){
			if(region == null)return null;
			Rect r = new Rect();
			r.set(region);
			return r;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Class<LocalBitmapRepository> getSupportedRepository() {
			return LocalBitmapRepository.class;
		}

		@Override
		public boolean equals(Object o) {
			if(o instanceof LocalBitmapKey){
				LocalBitmapKey k = (LocalBitmapKey)o;
				// A null location makes the key unequal to every key, itself included; regions
				// match when both are null or equal by value.
				return location != null && location.equals(k.location) && (region == k.region || (region != null && region.equals(k.region))) && rotation == k.rotation && super.equals(o);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return location == null ? 0 : location.hashCode();
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("LocalBitmap(location=")
				.append(location)
				.append(", matchWidth=")
				.append(matchWidth)
				.append(", matchHeight=")
				.append(matchHeight)
				.append(", region=")
				.append(region)
				.append(", rotation=")
				.append(rotation)
				;
			return sb.toString();
		}
	}
}
