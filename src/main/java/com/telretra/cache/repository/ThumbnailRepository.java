/*
 * Loads media store thumbnails for images and videos, plus album thumbnails, through a shared
 * loader, picking the loader call from the concrete key type. Keys carry a numeric id and a size
 * kind; image and video keys translate the kind into the matching platform constant before the
 * loader is called. The loader is taken from the manager's context on registration, and release,
 * clean and destroy each clear it as a whole. Keys of different concrete types never compare
 * equal, even with the same id and kind.
 */
package com.telretra.cache.repository;

import android.graphics.Bitmap;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.telretra.cache.CacheManager;
import com.telretra.cache.SmartBitmapLoader;
import com.telretra.task.TaskObserver;

public class ThumbnailRepository extends AbstractCacheRepository {
	private SmartBitmapLoader mSmartBitmapLoader;
	
	@Override
	public void onRegistered() {
		// setCacheManager must run first because the context comes from the manager; load
		// dereferences the loader set here.
		mSmartBitmapLoader = SmartBitmapLoader.getInstance(getCacheManager().getContext());
	}

	@Override
	public boolean isValidKey(CacheManager.CacheKey key) {
		return key instanceof ThumbnailKey;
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
			boolean onlyLocal, boolean keepInMemory) {
		// The three key types are siblings, so the order of these checks does not matter; a
		// ThumbnailKey of any other subclass matches no branch, and its observer gets no callback
		// from this method.
		if(key instanceof VideoThumbnailKey){
			mSmartBitmapLoader.loadVideoThumbnail(((VideoThumbnailKey)key).getId(),((VideoThumbnailKey)key).getRealKind(), observer);
		}else if(key instanceof ImageThumbnailKey){
			mSmartBitmapLoader.loadImageThumbnail(((ImageThumbnailKey)key).getId(),((ImageThumbnailKey)key).getRealKind(), observer);
		}else if(key instanceof AlbumThumbnailKey){
			mSmartBitmapLoader.loadAlbumThumbnail(((AlbumThumbnailKey)key).getId(), observer);
		}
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
		// The key is not consulted; the whole loader is cleaned.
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
	
	public static class ImageThumbnailKey extends ThumbnailKey{

		public ImageThumbnailKey(long id, Kind kind) {
			super(id, kind);
		}
		
		/**
		 * Used only by copy; yields a key equal to the source.
		 */
		private ImageThumbnailKey(ImageThumbnailKey copyFrom){
			this(copyFrom.id, copyFrom.kind);
		}
		
		public int getRealKind(){
			// Kind is never null here, since the base constructor turns null into MINI, so the
			// switch cannot throw; MINI and any unlisted value map to the mini constant.
			switch (kind) {
				case MICRO: return Images.Thumbnails.MICRO_KIND;
				case FULLSCREEN: return Images.Thumbnails.FULL_SCREEN_KIND;
				case MINI:
				default:
					return Images.Thumbnails.MINI_KIND;
			}
		}
		
		@Override
		public boolean equals(Object o) {
			// The type check keeps an image key from equalling a video or album key with the same
			// id and kind, which the base equals alone would allow.
			return o instanceof ImageThumbnailKey && super.equals(o);
		}

		@Override
		public ThumbnailKey copy() {
			return new ImageThumbnailKey(this);
		}		
		
		@Override
		public String toString() {
			return "Image" + super.toString();
		}
	}
	
	/**
	 * Same shape as the image key, mapping kinds to the video thumbnail constants instead.
	 */
	public static class VideoThumbnailKey extends ThumbnailKey{

		public VideoThumbnailKey(long id, Kind kind) {
			super(id, kind);
		}
		
		private VideoThumbnailKey(VideoThumbnailKey copyFrom){
			this(copyFrom.id, copyFrom.kind);
		}
		
		public int getRealKind(){
			switch (kind) {
				case MICRO: return Video.Thumbnails.MICRO_KIND;
				case FULLSCREEN: return Video.Thumbnails.FULL_SCREEN_KIND;
				case MINI:
				default:
					return Video.Thumbnails.MINI_KIND;
			}
		}
		
		@Override
		public boolean equals(Object o) {
			// With this check, a video key with id 5 and MINI differs from an image key with id 5
			// and MINI.
			return o instanceof VideoThumbnailKey && super.equals(o);
		}

		@Override
		public ThumbnailKey copy() {
			return new VideoThumbnailKey(this);
		}
		
		@Override
		public String toString() {
			return "Video" + super.toString();
		}
	}
	
	public static class AlbumThumbnailKey extends ThumbnailKey{

		public AlbumThumbnailKey(long id) {
			// Album keys take no kind; passing null makes the base store MINI, so every album key
			// has kind MINI.
			super(id, null);
		}
		
		private AlbumThumbnailKey(AlbumThumbnailKey copyFrom){
			// The copy gets MINI again from the constructor, matching the source.
			this(copyFrom.id);
		}
		
		@Override
		public boolean equals(Object o) {
			return o instanceof AlbumThumbnailKey && super.equals(o);
		}

		@Override
		public ThumbnailKey copy() {
			return new AlbumThumbnailKey(this);
		}	
		
		@Override
		public String toString() {
			return "Album" + super.toString();
		}
	}
	
	/**
	 * Holds the id and kind that equality and hashing depend on; subclasses add their own type
	 * check in equals and supply copy.
	 */
	public static abstract class ThumbnailKey implements CacheManager.BitmapKey{
		public static enum Kind{
			MICRO, MINI, FULLSCREEN 
		}
		protected long id;
		protected Kind kind;
		/**
		 * @param kind 如果 kind为null,那么默认为MINI
		 */
		public ThumbnailKey(long id, Kind kind) {
			super();
			this.id = id;
			this.kind = kind == null ? Kind.MINI : kind;
		}

		public long getId() {
			return id;
		}

		public Kind getKind() {
			return kind;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Class<ThumbnailRepository> getSupportedRepository() {
			return ThumbnailRepository.class;
		}

		@Override
		public boolean equals(Object o) {
			if(o instanceof ThumbnailKey){
				ThumbnailKey tk = (ThumbnailKey)o;
				return id == tk.id && kind == tk.kind; 
			}
			return false;
		}

		@Override
		public int hashCode() {
			// The long id is cut to its low 32 bits before scaling, e.g. id 3 gives 39 plus the
			// enum constant's hash; equal keys share id and kind, so their hashes match.
			return (int)id * 13 + kind.hashCode();
		}
		
		/**
		 * Each subclass returns a new key of its own concrete type with the same id and kind.
		 */
		public abstract ThumbnailKey copy();

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Thumbnail(id=")
				.append(id)
				.append(", kind=")
				.append(kind)
				.append(")");
			return sb.toString();
		}
	}
}
