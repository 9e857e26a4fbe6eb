/*
 * Keeps downsampled copies of images and thumbnails as PNG files on disk, in one subdirectory per
 * sample size under the cache directory, and finds them through the inherited get, put and remove
 * using small key objects. Each put method builds a file name, gets a target file in the
 * sample-size directory, writes the bitmap as PNG, and registers the file under a key only after
 * the write succeeds. Each get method builds an equal key and drops the entry when its file is
 * gone from disk. Lookups depend on both key classes giving equal hash codes for equal fields, so
 * that a freshly built key matches the stored one.
 */
package com.telretra.cache;

import android.graphics.Bitmap;

import com.telretra.log.Logger;
import com.telretra.log.LoggerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class TempImageFileCache extends FileCache<TempImageFileCache.TempImageKey> {
	public static final int THUMB_TYPE_VIDEO = 1;
	public static final int THUMB_TYPE_IMAGE = 2;
	private final Logger logger = LoggerManager.getLogger(getClass());
	private File mCacheDir;

	// sampled image file key
	private class SampledImageFileKey implements TempImageFileCache.TempImageKey {
		public String source;
		public int sampleSize;
		public SampledImageFileKey(String source, int sampleSize) {
			this.source = source;
			this.sampleSize = sampleSize;
		}
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o instanceof SampledImageFileKey) {
				SampledImageFileKey k = (SampledImageFileKey)o;
				// Sources are compared by reference first, so two keys with null sources are
				// equal; otherwise the strings must be equal.
				result = (source == k.source || (source != null && source.equals(k.source))) && sampleSize == k.sampleSize;
			}
			return result;
		}
		@Override
		public int hashCode() {
			// Agrees with equals: equal source strings and sample sizes always give the same sum.
			return (source == null ? 0 : source.hashCode()) + sampleSize;
		}
	}

	// sampled thumbnail key
	private class SampledThumbnailKey implements TempImageFileCache.TempImageKey {
		public long thumbId;
		public int thumbType;
		public int sampleSize;
		public SampledThumbnailKey(long thumbId, int thumbType, int sampleSize) {
			this.thumbId = thumbId;
			this.thumbType = thumbType;
			this.sampleSize = sampleSize;
		}
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o instanceof SampledThumbnailKey) {
				SampledThumbnailKey k = (SampledThumbnailKey)o;
				result = thumbId == k.thumbId && thumbType == k.thumbType && sampleSize == k.sampleSize;
			}
			return result;
		}
		@Override
		public int hashCode() {
			// The long product is truncated to an int; for example thumbId 5, thumbType 2 and
			// sampleSize 4 give 65 + 6 + 4 = 75.
			return (int)(thumbId * 13L) + thumbType * 3 + sampleSize;
		}
	}

	/**
	 * Marker interface for the keys of this cache, used with
	 * {@link FileCache#get(Object)} {@link FileCache#put(Object, CachedFile, boolean)}.
	 * <p>
	 * All temp image file cache keys must implement this interface.
	 * 
	 */
	public interface TempImageKey {
	}

	public TempImageFileCache(File cacheDir, long maxSize) {
		super(maxSize);
		mCacheDir = cacheDir;
	}

	/**
	 * get the cached sampled file of the given image
	 * 
	 * @param imageFile
	 * @param sampleSize
	 * @return the cached file, or null if there is none
	 */
	public File getSampledImageFile(File imageFile, int sampleSize) {
		// The absolute path is used here and in putSampledImageFile, so relative and absolute
		// forms of one file share a key.
		TempImageKey key = new SampledImageFileKey(imageFile.getAbsolutePath(), sampleSize);
		CachedFile p = this.get(key);
		File result = p == null ? null : p.getFile();
		// The entry can outlive its file on disk; removing it here means the next lookup misses at
		// once instead of returning a missing file again.
		if (result != null && !result.exists()) {
			this.remove(key);// dispose it
			result = null;
		}
		if (logger.isTraceEnabled()) {
			logger.trace("looking for sampled image file of <" + imageFile.getAbsolutePath() + ">,<sampleSize:"
					+ sampleSize + ">,<result:" + (result == null ? null : result.getAbsoluteFile()) + ">");
		}
		return result;
	}

	/**
	 * put sampled image to disk cache
	 * 
	 * @param imageFile
	 * @param sampleSize
	 * @param outImage
	 */
	public void putSampledImageFile(File imageFile, int sampleSize, Bitmap outImage) {
		// The name holds only the path hash; the sample size is kept apart by the directory that
		// obtainFileForCache picks.
		final String tempName = this.generateSampledImageFileName(imageFile, sampleSize);
		File cacheFile = this.obtainFileForCache(tempName, sampleSize);
		// Null when name generation failed, in which case nothing is written or registered.
		if (cacheFile != null) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(cacheFile);
				if (!outImage.compress(Bitmap.CompressFormat.PNG, 0, fos)) {
					throw new IOException("compress failed");
				}
				// Reached only after compress returned true, and overwrite is true, so a newer
				// file replaces any existing entry for this key.
				this.put(new SampledImageFileKey(imageFile.getAbsolutePath(), sampleSize), new CachedFile(cacheFile), true);
				if (logger.isTraceEnabled()) {
					logger.trace("put sampled image file <" + cacheFile.getAbsolutePath() + ">");
				}
			} catch (IOException ex) {
				// On any write failure the file is not registered, so get never returns it.
				logger.error("error occurs while putting sampled " + "image into cache");
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	public File getSampledThumbnail(long thumbId, int thumbType, int sampleSize) {
		TempImageKey key = new SampledThumbnailKey(thumbId, thumbType, sampleSize);
		CachedFile p = this.get(key);
		File result = p == null ? null : p.getFile();
		if (result != null && !result.exists()) {
			this.remove(key);// dispose it
			result = null;
		}
		if (logger.isTraceEnabled()) {
			logger.trace("looking for sampled thumbnail of <" + thumbId + ">,<sampleSize:" + sampleSize + ">,<result:"
					+ (result == null ? null : result.getAbsoluteFile()) + ">");
		}
		return result;
	}

	public File putSampledThumbnail(long thumbId, int thumbType, int sampleSize, Bitmap outImage) {
		final String tempName = this.generateSampledThumbnailName(thumbId, thumbType, sampleSize);
		File cacheFile = this.obtainFileForCache(tempName, sampleSize);
		if (cacheFile != null) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(cacheFile);
				if (!outImage.compress(Bitmap.CompressFormat.PNG, 0, fos)) {
					throw new IOException("compress failed");
				}
				this.put(new SampledThumbnailKey(thumbId, thumbType, sampleSize), new CachedFile(cacheFile), true);
				if (logger.isTraceEnabled()) {
					logger.trace("put sampled image file <" + cacheFile.getAbsolutePath() + ">");
				}
			} catch (IOException ex) {
				logger.error("error occurs while putting sampled " + "image into cache");
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
		}
		// Returned whenever a target file was obtained, including when the write failed, so
		// callers cannot tell success from this value alone.
		return cacheFile;
	}

	/**
	 * create a new file to store cached image
	 * 
	 * @param fileName
	 * @param sampleSize
	 * @return the file, or null if fileName is null
	 */
	private File obtainFileForCache(String fileName, int sampleSize) {
		// For sampleSize 4 the directory is "4x"; mkdir creates only this last level, so mCacheDir
		// must already exist for it to succeed.
		File dir = new File(mCacheDir, new StringBuilder(String.valueOf(sampleSize)).append("x").toString());
		if (!dir.exists()) {
			dir.mkdir();
		} else if (!dir.isDirectory()) {
			// A plain file that occupies the directory's name is deleted and replaced by a
			// directory.
			dir.delete();
			dir.mkdir();
		}
		return fileName == null ? null : new File(dir, fileName);
	}

	/**
	 * generate the new file name from the MD5 of the original image path
	 * 
	 * @param imageFile
	 * @param sampleSize
	 * @return file name, or null on failure
	 */
	private String generateSampledImageFileName(File imageFile, int sampleSize) {
		String src = imageFile.getAbsolutePath();
		String fileName = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(src.getBytes("UTF-8"));
			byte[] digest = md.digest();
			StringBuffer buffer = new StringBuffer();
			for (byte b : digest) {
				// Each digest byte gives exactly two lowercase hex characters, so the 16-byte MD5
				// becomes a 32-character name.
				buffer.append(String.format("%02x", b));
			}
			fileName = buffer.toString();
		} catch (Exception ex) {
			logger.error("failed to generate sampled image file " + "name", ex);
		}
		return fileName;
	}

	/**
	 * generate the thumbnail's file name
	 * 
	 * @param thumbId
	 * @param thumbType
	 * @param sampleSize
	 * @return file name
	 */
	private String generateSampledThumbnailName(long thumbId, int thumbType, int sampleSize) {
		StringBuilder sb = new StringBuilder();
		// For example a video with thumbId 42 gives "video$42"; the sample size is not in the name
		// because the directory already separates it.
		if (THUMB_TYPE_VIDEO == thumbType) {
			sb.append("video");
		} else if (THUMB_TYPE_IMAGE == thumbType) {
			sb.append("image");
		} else {
			sb.append("unkown");
		}
		sb.append("$").append(thumbId);
		return sb.toString();
	}
}
