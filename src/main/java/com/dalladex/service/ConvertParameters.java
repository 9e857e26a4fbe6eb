/*
 * Holds the settings for building a video: an ordered list of video and image clips, background
 * music, voice tracks, one effect, transitions, the image display time and a dynamic-image switch.
 * Most setters compare the incoming value with the current one and copy it in only when it
 * differs. On a change they set bits in two masks: mFlags covers every part, and mVFlags covers
 * only video parts. Callers query the masks through the is*Changed methods and clear them with
 * resetFlags and resetVFlags. Setting clips or transitions also refreshes the per-gap transition
 * sequence. The nested value classes define field-by-field equals, which is what these change
 * checks rely on.
 */
package com.dalladex.service;

import android.graphics.Rect;

import com.dalladex.AudioInfo;
import com.dalladex.ImageInfo;
import com.dalladex.VideoInfo;
import com.dalladex.edit.Bubbles;
import com.dalladex.edit.EffectType;
import com.dalladex.edit.PredefinedMusic;
import com.dalladex.edit.TransitionFactory;
import com.dalladex.edit.TransitionFactory.TransitionType;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;

public class ConvertParameters implements Serializable {
	public static final int DEFAULT_IMAGE_DISPLAY_TIME = 3000; // milliseconds
	/**
	 * Used as the duration of the Transitions created for a new object, whose types start as
	 * SUPPORTED_TRANSITIONS.
	 */
	public static final int DEFAULT_TRANSITION_DURATION = 1000; // milliseconds

	/**
	 * Clip represents a movie clip which can be a {@link VideoClip} or
	 * an {@link ImageClip}. 
	 */
	public interface Clip extends Serializable {
		/**
		 * setClips uses this to keep its own clip instances. The copies are shallow: the info
		 * object, and for image clips the TextInfo array, stay shared with the source clip.
		 */
		public Clip copy();
	}
	
	/**
	 * Video represents a video clip with start time and end time.
	 */
	public static class VideoClip implements Clip {
		private VideoInfo mInfo;
		/**
		 * The trim points use the same units as VideoInfo.duration. The VideoInfo constructor
		 * leaves mStart at 0 and sets mEnd to the full duration, so a new clip spans the whole
		 * video.
		 */
		private long mStart;
		private long mEnd;
		
		public VideoClip() {
		}
		
		public VideoClip(VideoInfo video) {
			mInfo = video;
			mEnd = video.duration;
		}
		
		/**
		 * Copy constructor
		 * @param clip {@link VideoClip} to be copied
		 */
		public VideoClip(VideoClip clip) {
			mInfo = clip.mInfo;
			mStart = clip.mStart;
			mEnd = clip.mEnd;
		}
		
		public VideoInfo getInfo() {
			return mInfo;
		}
		
		public void setInfo(VideoInfo info) {
			mInfo = info;
		}
		
		public long getStart() {
			return mStart;
		}
		
		public long getEnd() {
			return mEnd;
		}
		
		public void setStart(long start) {
			mStart = start;
		}
		
		public void setEnd(long end) {
			mEnd = end;
		}
		
		/**
		 * Get clipped duration of the clip
		 * @return Clipped duration
		 */
		public long getClippedDuration() {
			// Nothing clamps the values. Start 2000 and end 5000 give 3000, and an end before the
			// start gives a negative result.
			return mEnd - mStart;
		}

		/**
		 * Check if the two clips are equal or not.
		 * If either information file or start time,
		 * or end time is not the same, false is returned;
		 *  
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof VideoClip) {
				VideoClip vc = (VideoClip)o;
				if (mStart == vc.mStart && mEnd == vc.mEnd &&
					(mInfo == vc.mInfo || mInfo != null && mInfo.equals(vc.mInfo))) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			// The (int) casts keep only the low bits of the longs. Equal clips still get equal
			// sums, because equals compares the same three fields.
			return (mInfo == null ? 0 : mInfo.hashCode()) + (int)mStart + (int)mEnd;
		}
		
		@Override
		public VideoClip copy() {
			return new VideoClip(this);
		}
	}
	
	/**
	 * Represents a image clip.
	 */
	public static class ImageClip implements Clip {
		private ImageInfo mInfo;
		private int mDuration;         // displaying time measured in milliseconds 
		private int mRotation;         // 0, 90, 180, 270
		/**
		 * The crop is stored as four ints. getCropRect builds a fresh Rect on each call, so
		 * editing a returned Rect does not change the clip.
		 */
		private int mCropLeft;
		private int mCropTop;
		private int mCropRight;
		private int mCropBottom;
		
		/**
		 * This one empty array stands for "no text". Since setTextInfos maps null and empty input
		 * to it, getTextInfos never returns null.
		 */
		private static final TextInfo[] NO_TEXT = new TextInfo[0];
		private TextInfo[] mTextInfos = NO_TEXT;
		
		public ImageClip() {
		}
		
		public ImageClip(ImageInfo image) {
			mInfo = image;
		}

		/**
		 * Copy constructor
		 * @param clip {@link ImageClip} to be copied
		 */
		public ImageClip(ImageClip clip) {
			mInfo = clip.mInfo;
			mDuration = clip.mDuration;
			mRotation = clip.mRotation;
			mCropLeft = clip.mCropLeft;
			mCropRight = clip.mCropRight;
			mCropTop = clip.mCropTop;
			mCropBottom = clip.mCropBottom;
			// The copy shares the same TextInfo array, so an edit to an element made through
			// either clip shows in both.
			mTextInfos = clip.mTextInfos;
		}

		public ImageInfo getInfo() {
			return mInfo;
		}
		
		public void setInfo(ImageInfo info) {
			mInfo = info;
		}

		public int getDuration() {
			return mDuration;
		}

		public void setDuration(int duration) {
			mDuration = duration;
		}
		
		public int getRotation() {
			return mRotation;
		}
		
		public void setRotation(int rotation) {
			mRotation = rotation;
		}
		
		/**
		 * Holds one text overlay. center and handler are two-element coordinate pairs, and all
		 * fields are public and mutable.
		 */
		public static class TextInfo implements Serializable {
			public String text;
			public Bubbles bubble;
			public float[] center = new float[2];
			public float[] handler = new float[2];
			public int color;
			public boolean bold;
			public boolean shadow;
			
			@Override
			public boolean equals(Object o) {
				if (o instanceof TextInfo) {
					TextInfo ti = (TextInfo)o;
					// bubble is compared by reference and the floats with ==. text may be null on
					// both sides and still match.
					if (bubble == ti.bubble && 
						(text == ti.text || (text != null && text.equals(ti.text))) &&
						center[0] == ti.center[0] && center[1] == ti.center[1] &&
						handler[0] == ti.handler[0] && handler[1] == ti.handler[1] &&
						color == ti.color &&
						bold == ti.bold && shadow == ti.shadow) {
						return true;
					}
				}
				return false;
			}
			
			@Override
			public int hashCode() {
				// The conditional binds looser than +, so non-null text yields text.hashCode() +
				// bubble.getResourceId(), and null text yields 0.
				return text == null ? 0 : text.hashCode() + bubble.getResourceId();
			}
		}
		
		public TextInfo[] getTextInfos() {
	    	return mTextInfos;
	    }
	    	    
		public void setTextInfos(TextInfo[] textInfos) {
	    	// Non-empty arrays are kept by reference, not copied, so later edits by the caller
	    	// reach this clip.
	    	mTextInfos = (textInfos != null && textInfos.length != 0) ? textInfos: NO_TEXT;
	    }
	    
		public void setCropRect(Rect rect) {
			if (rect == null) {
				// A null rect clears all four edges, so getCropRect then returns Rect(0, 0, 0, 0).
				mCropBottom = mCropRight = mCropTop = mCropLeft = 0;
			} else {
				mCropLeft = rect.left;
				mCropTop = rect.top;
				mCropRight = rect.right;
				mCropBottom = rect.bottom;
			}
		}
		
		public Rect getCropRect() {
			return new Rect(mCropLeft, mCropTop, mCropRight, mCropBottom);
		}
		
		/**
		 * Converts the rotation in degrees to the rotation code.
		 * 
		 * @return the rotation code of the image clip.
		 */
		public int getRotationCode() {
			// 90 maps to 1, 180 to 3 and 270 to 2. Any other value, including 0 or an angle
			// outside that set, maps to 0.
			int code = 0;
			switch (mRotation) {
				case 90:   code = 1; break;
				case 180:  code = 3; break; 
				case 270:  code = 2; break;
			}
			return code;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof ImageClip) {
				ImageClip ic = (ImageClip)o;
				if (mDuration == ic.mDuration &&
					mRotation == ic.mRotation &&
					mCropLeft == ic.mCropLeft &&
					mCropTop == ic.mCropTop &&
					mCropRight == ic.mCropRight &&
					mCropBottom == ic.mCropBottom &&
					(mInfo == ic.mInfo || mInfo != null && mInfo.equals(ic.mInfo)) &&
					Arrays.equals(mTextInfos, ic.mTextInfos)) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			// Only the info and duration feed the hash. Clips that differ only in rotation, crop
			// or text collide, which still agrees with equals.
			return (mInfo == null ? 0 : mInfo.hashCode()) + mDuration;
		}
		
		@Override
		public ImageClip copy() {
			return new ImageClip(this);
		}
	}
	
	public static class Music implements Serializable {
		public static final int DEFAULT_VOLUME = 50;
		
		/**
		 * This field is never null, because setPredefinedMusic maps null to NONE.
		 */
		private PredefinedMusic mPredefinedMusic = PredefinedMusic.NONE;
		private AudioInfo mLocalAudio;
		private int mVolume = DEFAULT_VOLUME;
		
		public boolean hasMusic() {
			// It is false for NONE, or for LOCAL when no local audio is set. Any other predefined
			// choice counts as music even when mLocalAudio is null.
			return !(mPredefinedMusic == PredefinedMusic.NONE ||
					 mPredefinedMusic == PredefinedMusic.LOCAL && mLocalAudio == null);
		}
		
	    public void setPredefinedMusic(PredefinedMusic predefinedMusic) {
	    	mPredefinedMusic = (predefinedMusic != null ? predefinedMusic : PredefinedMusic.NONE);
	    }
	    
	    public PredefinedMusic getPredefinedMusic() {
	    	return mPredefinedMusic;
	    }
	    
	    public void setLocalAudio(AudioInfo audio) {
	    	mLocalAudio = audio;
	    }
	    
	    public AudioInfo getLocalAudio() {
	    	return mLocalAudio;
	    }

	    public void setVolume(int vol) {
	    	mVolume = vol;
	    }
	    
	    public int getVolume() {
	    	return mVolume;
	    }
	    
		@Override
		public boolean equals(Object o) {
			if (o instanceof Music) {
				Music m = (Music)o;
				if (mPredefinedMusic == m.mPredefinedMusic &&
					mVolume == m.mVolume &&
					(mLocalAudio == m.mLocalAudio || mLocalAudio != null && mLocalAudio.equals(m.mLocalAudio))) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return (mLocalAudio == null ? 0 : mLocalAudio.hashCode()) + mVolume;
		}
	}
	
	public static class Voice implements Serializable {
		private File mFile;
		private int mStart;
		/**
		 * The same starting volume as Music.DEFAULT_VOLUME, written here as a separate literal.
		 */
		private int mVolume = 50;
		
	    public void setFile(File file) {
	    	mFile = file;
	    }
	    
	    public File getFile() {
	    	return mFile;
	    }

	    public void setStart(int start) {
	    	mStart = start;
	    }
	    
	    public int getStart() {
	    	return mStart;
	    }

	    public void setVolume(int vol) {
	    	mVolume = vol;
	    }
	    
	    public int getVolume() {
	    	return mVolume;
	    }

	    @Override
		public boolean equals(Object o) {
			if (o instanceof Voice) {
				Voice voc = (Voice)o;
				if (mStart == voc.mStart && mVolume == voc.mVolume
						&& ((mFile == null && voc.mFile == null)
								|| mFile != null && mFile.equals(voc.mFile))) {
					return true;
				}
			}
			return false;
		}

	    @Override
	    public int hashCode() {
	    	return (mFile == null ? 0 : mFile.hashCode()) + mStart + mVolume;
	    }

	}
	
	public static class Effect implements Serializable {
		private EffectType mEffectType = EffectType.NONE;
		
		public void setEffectType(EffectType type) {
			mEffectType = (type != null ? type : EffectType.NONE);
		}
		
		public EffectType getEffectType() {
			return mEffectType;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof Effect) {
				Effect eff = (Effect)o;
				if (mEffectType == eff.mEffectType) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return mEffectType == null ? 0 : mEffectType.hashCode();
		}
	}
	
	public static class Transitions implements Serializable {
		/**
		 * The new-object default in the outer class takes this array through setTransitionTypes,
		 * which stores the reference rather than a copy.
		 */
		public static final TransitionType[] SUPPORTED_TRANSITIONS =
		{
		    TransitionType.SLIDE,
		    TransitionType.FADE,
		    TransitionType.ZOOM,
		    TransitionType.PUSH
		};
		
		/**
		 * This array is never null or empty. The exact array {NONE} means there are no
		 * transitions.
		 */
		private TransitionType[] mTransitionTypes = {TransitionType.NONE};
		private int mDuration = 0; // duration of transition measured in milliseconds
		
		public Transitions() {
		}
		
		public Transitions(TransitionType[] types, int duration) {
			setTransitionTypes(types);
			setDuration(duration);
		}
		
		public void setTransitionTypes(TransitionType[] types) {
			mTransitionTypes = (types == null || types.length == 0) ?
					new TransitionType[] { TransitionType.NONE } : types;
		}
		
		public TransitionType[] getTransitionTypes() {
			return mTransitionTypes;
		}
		
		public int getDuration() {
			return mDuration;
		}
		
		public void setDuration(int duration) {
			// A negative duration is ignored silently and the previous value is kept.
			if (duration >= 0) {
				mDuration = duration;
			}
		}
		
		public boolean hasTransition() {
			// Only an array that is exactly {NONE} counts as no transition. NONE mixed in with
			// other types still counts as having transitions.
			return !(mTransitionTypes.length == 1 && mTransitionTypes[0] == TransitionType.NONE);
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof Transitions) {
				Transitions trans = (Transitions)o;
				if (mDuration == trans.mDuration && Arrays.equals(mTransitionTypes, trans.mTransitionTypes)) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return (mTransitionTypes == null ? 0 : mTransitionTypes.length) + mDuration;
		}
	}

	private int mImageTime = DEFAULT_IMAGE_DISPLAY_TIME;
	private boolean mDynamicImage = true; 
	/**
	 * Never null. It is replaced only by setClips and addClips.
	 */
	private Clip[] mClips = new Clip[0];
	private Music mMusic = new Music();
	private Voice[] mVoices = new Voice[0];
	private Effect mEffect = new Effect();
	private Transitions mTransitions = new Transitions(Transitions.SUPPORTED_TRANSITIONS, DEFAULT_TRANSITION_DURATION);
	/**
	 * setTransitions raises this when the transition types differ, and updateTransitionSequences
	 * clears it after regenerating the sequence.
	 */
	private boolean mTransitionTypesChanged = false;
	/**
	 * One entry per gap between neighbouring clips, built by TransitionFactory.
	 */
	private int[] mTransitionSequences = new int[0];
	
	/**
	 * mFlags tracks every part. mVFlags tracks only clip, effect, transition, image-time and
	 * dynamic-image changes, and voice or music changes never touch it. resetFlags clears only
	 * mFlags.
	 */
	private int mFlags = 0;
	private int mVFlags = 0;
	
	private static final int MASK_CLIP_CHANGED = 1;
	private static final int MASK_VOICE_CHANGED = 2;
	private static final int MASK_MUSIC_CHANGED = 4;
	private static final int MASK_EFFECT_CHANGED = 8;
	private static final int MASK_TRANSITION_CHANGED = 0x10;
	private static final int MASK_IMAGE_TIME_CHANGED = 0x20;
	private static final int MASK_DYNAMIC_IMAGE_CHANGED = 0x40;

	/**
	 * The clip, effect and transition bits sit at different values from their mFlags counterparts,
	 * so the two masks cannot be compared or mixed bitwise.
	 */
	private static final int MASK_V_CLIP_CHANGED = 1;
	private static final int MASK_V_EFFECT_CHANGED = 2;
	private static final int MASK_V_TRANSITION_CHANGED = 4;
	private static final int MASK_V_IMAGE_TIME_CHANGED = 0x20;
	private static final int MASK_V_DYNAMIC_IMAGE_CHANGED = 0x40;
	
	/**
	 * @param params the parameters of which the flags are to be copied to this
	 *               parameters
	 */
	public void copyAllFlags(ConvertParameters params) {
		if (params != null) {
			// The masks are overwritten, not merged, and a null argument leaves them unchanged.
			mFlags = params.mFlags;
			mVFlags = params.mVFlags;
		}
	}
	
	/**
	 * Reset changed flags
	 */
	public void resetFlags() {
		mFlags = 0;
	}
	
	/**
	 * @return the flags which has changed {@link ConvertParameters} 
	 */
	public int getFlags() {
		return mFlags;
	}

	/**
	 * Reset video part changed flags
	 */
	public void resetVFlags() {
		mVFlags = 0;
	}
	
	/**
	 * @return the imageDisplayingTimeChanged
	 */
	public boolean isImageTimeChanged() {
		return (mFlags & MASK_IMAGE_TIME_CHANGED) != 0;
	}
	
	/**
	 * @return the dynamicImageChanged
	 */
	public boolean isDynamicImageChanged() {
		return (mFlags & MASK_DYNAMIC_IMAGE_CHANGED) != 0;
	}
	
	/**
	 * @return clipsChanged
	 */
	public boolean isClipsChanged() {
		return (mFlags & MASK_CLIP_CHANGED) != 0;
	}

	/**
	 * @return audioChanged
	 */
	public boolean isVoicesChanged() {
		return (mFlags & MASK_VOICE_CHANGED) != 0;
	}

	/**
	 * @return musicChanged
	 */
	public boolean isMusicChanged() {
		return (mFlags & MASK_MUSIC_CHANGED) != 0;
	}

	/**
	 * @return effectChanged
	 */
	public boolean isEffectChanged() {
		return (mFlags & MASK_EFFECT_CHANGED) != 0;
	}
	
	/**
	 * @return transitionChanged
	 */
	public boolean isTransitionsChanged() {
		return (mFlags & MASK_TRANSITION_CHANGED) != 0;
	}
	
	/**
	 * @return videoPartChanged
	 */
	public boolean isVideoPartChanged() {
		// Every part except voice and music.
		return (mFlags & (MASK_CLIP_CHANGED | MASK_EFFECT_CHANGED | MASK_TRANSITION_CHANGED
				| MASK_IMAGE_TIME_CHANGED | MASK_DYNAMIC_IMAGE_CHANGED)) != 0;
	}
	
	/**
	 * @return audioPartChanged
	 */
	public boolean isAudioPartChanged() {
		return (mFlags & (MASK_VOICE_CHANGED | MASK_MUSIC_CHANGED)) != 0;
	}
	
	/**
	 * @return true if any parameters changed. Otherwise, false is returned.
	 */
	public boolean isChanged() {
		return mFlags != 0;
	}
	
	/**
	 * @return true if any of video related parameters changed. Otherwise, false 
	 *         is returned.
	 */
	public boolean isVChanged() {
		return mVFlags != 0;
	}

	public boolean isChangedExcludeVoice() {
		// Everything except voice changes.
		return isVideoPartChanged() || isMusicChanged();
	}
	
	/**
	 * Lets a caller flag edits made outside setClips, such as changes to clip objects reached
	 * through getClips, which returns the internal array.
	 */
	public void setClipsChanged() {
		mFlags |= MASK_CLIP_CHANGED;
		mVFlags |= MASK_V_CLIP_CHANGED;
	}
	
	/**
	 * Copy the parameters to <code>this</code>.
	 * @param params
	 */
	public void set(ConvertParameters params) {
		if (params == null) {
			reset();
		} else {
			// Each setter copies in the parts that differ and raises flags for them. copyAllFlags
			// then overwrites both masks with those of params, so the final flags mirror params
			// rather than what differed here. setTransitions runs after setClips, so the sequence
			// it refreshes uses the new clip count.
			setClips(params.mClips);
			setMusic(params.mMusic);
			setEffect(params.mEffect);
			setVoices(params.mVoices);
			setTransitions(params.mTransitions);
			setImageTime(params.mImageTime);
			setDynamicImage(params.mDynamicImage);
			copyAllFlags(params);
		}
	}

	/**
	 * reset convert parameters to initial state
	 */
	public void reset() {
		// A null argument makes each setter restore its empty or NONE state and raise flags, which
		// the two resets below then clear. Transitions become {NONE} with duration 0, not the
		// new-object default.
		setClips(null);
		setMusic(null);
		setEffect(null);
		setVoices(null);
		setTransitions(null);
		setImageTime(DEFAULT_IMAGE_DISPLAY_TIME);
		
		resetFlags();
		resetVFlags();
	}
	
	/**
	 * @return the displaying duration of an image clip
	 */
	public int getImageTime() {
		return mImageTime;
	}

	/**
	 * Set the displaying time for an image clip.
	 * 
	 * @param timeInMill time in milliseconds
	 */
	public void setImageTime(int timeInMill) {
		// Values of zero or less, and the current value, are ignored without raising a flag.
		if (timeInMill > 0 && timeInMill != mImageTime) {
			mImageTime = timeInMill;
			mFlags |= MASK_IMAGE_TIME_CHANGED;
			mVFlags |= MASK_V_IMAGE_TIME_CHANGED;
		}
	}
	
	/**
	 * @return the dynamicImage
	 */
	public boolean isDynamicImage() {
		return mDynamicImage;
	}

	/**
	 * @param enable the dynamicImage to set
	 */
	public void setDynamicImage(boolean enable) {
		if (enable != mDynamicImage) {
			mDynamicImage = enable;
			mFlags |= MASK_DYNAMIC_IMAGE_CHANGED;
			mVFlags |= MASK_V_DYNAMIC_IMAGE_CHANGED;
		}
	}
	
	/**
	 * @return array of {@link Clip} settings
	 */
	public Clip[] getClips() {
		return mClips;
	}

	/**
	 * @return if clips are set
	 */
	public boolean hasClip() {
		return mClips.length > 0;
	}
	
	/**
	 * Set the list of {@link Clip} for the generated video.
	 * 
	 * @param clips list of {@link Clip} to be included
	 */
	public void setClips(Clip[] clips) {
		if (clips == null) {
			// Clearing an already empty list returns early, before the sequence refresh.
			if (mClips.length == 0) {
				return;
			}
			clips = new Clip[0];
		}
		// Because the check uses Clip.equals, an equal array of different instances leaves the
		// clips and flags unchanged. On a difference every clip is copied, so later edits to the
		// caller's clips do not leak in.
		if (!Arrays.equals(mClips, clips)) {
			mClips = new Clip[clips.length];
			for (int i = 0; i < mClips.length; i++) {
				mClips[i] = clips[i].copy();
			}
			mFlags |= MASK_CLIP_CHANGED;
			mVFlags |= MASK_V_CLIP_CHANGED;
		}
		
		// Runs even when the clips are unchanged. It regenerates only if the gap count or the
		// transition types changed.
		updateTransitionSequences();
	}
	
	/**
	 * Append clips before {@link #setTransitions} is called.
	 * 
	 * @param clips list of {@link Clip} to be appended
	 */
	
	public void addClips(Clip[] clips){
		if (clips == null || clips.length <= 0){
			return;
		}
		
		// Unlike setClips, this keeps the caller's clip instances without copying them and does
		// not refresh the sequence. The sequence catches up only when setClips or setTransitions
		// runs next.
		Clip[] clipsBefore = mClips;
		mClips = new Clip[mClips.length + clips.length];
		for (int i = 0; i < clipsBefore.length; i++) {
			mClips[i] = clipsBefore[i];
		}
		for (int i = clipsBefore.length; i < mClips.length; i++) {
			mClips[i] = clips[i - clipsBefore.length];
		}
		mFlags |= MASK_CLIP_CHANGED;
		mVFlags |= MASK_V_CLIP_CHANGED;
	}

	/**
	 * @return a {@link Music} that is set
	 */
	public Music getMusic() {
		return mMusic;
	}
	
	public void setMusic(Music music) {
		if (music == null) {
			// Null clears the music unless it is already NONE.
			if (mMusic.getPredefinedMusic() == PredefinedMusic.NONE) {
				return;
			}
			music = new Music();
		}
		if (!mMusic.equals(music)) {
			// The fields are copied into the existing mMusic, so a Music obtained earlier from
			// getMusic sees the new values. Only mFlags changes, because music is not a video
			// part.
			mMusic.setPredefinedMusic(music.getPredefinedMusic());
			mMusic.setLocalAudio(music.getLocalAudio());
			mMusic.setVolume(music.getVolume());
			mFlags |= MASK_MUSIC_CHANGED;
		}
	}

	public Voice[] getVoices() {
		return mVoices;
	}
	
	public void setVoices(Voice[] voices) {
		if (voices == null) {
			if (this.mVoices.length == 0) {
				return;
			}
			voices = new Voice[0];
		}
		if (!Arrays.equals(this.mVoices, voices)) {
			this.mVoices = new Voice[voices.length];
			for (int i = 0; i < this.mVoices.length; i++) {
				// Each Voice is rebuilt field by field, so no Voice instance is shared with the
				// caller.
				this.mVoices[i] = new Voice();
				this.mVoices[i].setFile(voices[i].getFile());
				this.mVoices[i].setStart(voices[i].getStart());
				this.mVoices[i].setVolume(voices[i].getVolume());
			}
			mFlags |= MASK_VOICE_CHANGED;
		}
	}

	public boolean hasVoices() {
		return this.mVoices.length > 0;
	}

	public void resetVoices() {
		this.mVoices = new Voice[0];
		// This clears only the voice bit, whereas setVoices(null) would raise it. All other bits
		// are left as they were.
		this.mFlags &= ~MASK_VOICE_CHANGED;
	}
	
	public Effect getEffect() {
		return mEffect;
	}

	public void setEffect(Effect effect) {
		if (effect == null) {
			// Null resets the effect to NONE unless it is already NONE.
			if (mEffect.getEffectType() == EffectType.NONE) {
				return;
			}
			effect = new Effect();
		}
		if (!mEffect.equals(effect)) {
			mEffect.setEffectType(effect.getEffectType());
			mFlags |= MASK_EFFECT_CHANGED;
			mVFlags |= MASK_V_EFFECT_CHANGED;
		}
	}
	
	public Transitions getTransitions() {
		return mTransitions;
	}
	
	public void setTransitions(Transitions transitions) {
		if (transitions == null) {
			// Returns early when the types are already exactly {NONE}, skipping the sequence
			// refresh.
			if (mTransitions.getTransitionTypes().length == 1&& mTransitions.getTransitionTypes()[0] == TransitionType.NONE) {
				return;
			}
			transitions = new Transitions();
		}
		if (!mTransitions.equals(transitions)) {
			// Only a change in types sets this, so a change in duration alone does not regenerate
			// the sequence.
			mTransitionTypesChanged = (!Arrays.equals(mTransitions.mTransitionTypes, transitions.mTransitionTypes));
			// A negative incoming duration is ignored, so the old duration stays even though
			// equals already saw a difference.
			mTransitions.setDuration(transitions.getDuration());
			// The types are copied into a new array, so the caller's array is not shared.
			TransitionType[] transitionTypes = new TransitionType[transitions.mTransitionTypes.length];
			for (int i = 0; i < transitionTypes.length; i++) {
				transitionTypes[i] = transitions.mTransitionTypes[i];
			}
			mTransitions.setTransitionTypes(transitionTypes);
			mFlags |= MASK_TRANSITION_CHANGED;
			mVFlags |= MASK_V_TRANSITION_CHANGED;
		}
		updateTransitionSequences();
	}
	
	public int[] getTransitionSequences() {
		return mTransitionSequences;
	}
	
	private void updateTransitionSequences() {
		// n clips give n - 1 gaps and no clips give 0; for example, 5 clips give a sequence of
		// length 4.
		int newSeqSize = ((mClips != null && mClips.length > 0) ? mClips.length - 1: 0);
		
		if (mTransitionTypesChanged || newSeqSize != mTransitionSequences.length) {
			mTransitionSequences = TransitionFactory.createTransitionSequences(
					(mTransitions == null ? null: mTransitions.mTransitionTypes), newSeqSize);
			mTransitionTypesChanged = false;
		}
	}
}
