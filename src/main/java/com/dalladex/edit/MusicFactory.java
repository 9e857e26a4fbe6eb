/*
 * Maps the predefined music choices to their icon and title resources and resolves a music
 * selection to a file path. For a bundled track, getMusicPath copies the raw resource into the
 * music directory the first time, marks that directory with a .nomedia file, and on later calls
 * returns the existing copy's path without copying again. A local selection returns its stored
 * location, and NONE returns null.
 */
package com.dalladex.edit;

import android.content.Context;

import com.telretra.log.Logger;
import com.telretra.log.LoggerManager;
import com.dalladex.R;
import com.dalladex.service.ConvertParameters;
import com.dalladex.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MusicFactory {
	public static final Logger logger = LoggerManager.getLogger(MusicFactory.class);
	
	/**
	 * Both maps are filled once in the static block, and every PredefinedMusic constant has an
	 * entry in each.
	 */
	private static Map<PredefinedMusic, Integer> sMusicIcons;
	private static Map<PredefinedMusic, Integer> sMusicTitles;
	static{
		sMusicIcons = new HashMap<PredefinedMusic, Integer>();
		sMusicIcons.put(PredefinedMusic.NONE, R.drawable.music_none);
		sMusicIcons.put(PredefinedMusic.LOCAL, R.drawable.music_local);
		sMusicIcons.put(PredefinedMusic.FENG_XING_ZI, R.drawable.music_fengxin);
		sMusicIcons.put(PredefinedMusic.FU_WA, R.drawable.music_fuwa);
		sMusicIcons.put(PredefinedMusic.GONG_TI_XI_MEN, R.drawable.music_gongti);
		sMusicIcons.put(PredefinedMusic.HAI_XING, R.drawable.music_haixing);
		sMusicIcons.put(PredefinedMusic.JIA_LE_BI, R.drawable.music_jiale);
		sMusicIcons.put(PredefinedMusic.YUNA_SHAN, R.drawable.music_yuanshan);
		
		sMusicTitles = new HashMap<PredefinedMusic, Integer>();
		sMusicTitles.put(PredefinedMusic.NONE, R.string.text_music_none);
		sMusicTitles.put(PredefinedMusic.LOCAL, R.string.text_music_local);
		sMusicTitles.put(PredefinedMusic.FENG_XING_ZI, R.string.text_music_fengxing);
		sMusicTitles.put(PredefinedMusic.FU_WA, R.string.text_music_fuwa);
		sMusicTitles.put(PredefinedMusic.GONG_TI_XI_MEN, R.string.text_music_gongti);
		sMusicTitles.put(PredefinedMusic.HAI_XING, R.string.text_music_haixing);
		sMusicTitles.put(PredefinedMusic.JIA_LE_BI, R.string.text_music_jiale);
		sMusicTitles.put(PredefinedMusic.YUNA_SHAN, R.string.text_music_yuanshan);
	}
	
	public static int getPredefinedMusicImage(PredefinedMusic music){
		// Returns 0 when the map has no entry, which covers a null argument.
		if(sMusicIcons.containsKey(music)){
			return sMusicIcons.get(music);
		}else{
			return 0;
		}
	}
	
	public static int getPredefinedMusicTitle(PredefinedMusic music){
		if(sMusicTitles.containsKey(music)){
			return sMusicTitles.get(music);
		}else{
			return 0;
		}
	}
	
	/**
	 * Returns null when music or its predefined choice is null, for NONE, for LOCAL without local
	 * audio, and when the bundled file could not be found or copied, so callers must handle null.
	 */
	public static String getMusicPath(ConvertParameters.Music music, Context c){
		String path = null;
		if (music != null && music.getPredefinedMusic() != null) {
			switch (music.getPredefinedMusic()) {
			case NONE:
				break;
			case LOCAL:{
				if(music.getLocalAudio() != null){
					path = music.getLocalAudio().location;
				}
				break;
			}
			default:{
				String fileName = music.getPredefinedMusic().getCopyFileName();
				if(fileName != null){
					File musicDir = FileUtil.getMusicDir();
					File dest = null;
					// getMusicDir may return null, in which case dest stays null and the method
					// returns null.
					if(musicDir != null){
						createNoMediaFile(musicDir);
					
						dest = new File(musicDir, fileName);
					}
					
					// The copy runs only when the file is missing, so an existing file is reused
					// as is. The second existence check then confirms the copy actually produced
					// the file.
					if(dest != null && !dest.exists()){
						copyMusic(dest, music.getPredefinedMusic(), c);
					}
					
					if(dest != null && dest.exists()){
						path = dest.getAbsolutePath();
					}
				}
				
			}
			}
		}
		return path;
	}
	
	/**
	 * Returns true if the .nomedia marker already exists or was created. Returns false if dir is
	 * missing or not a directory, or if creation failed. getMusicPath ignores the result.
	 */
	private static boolean createNoMediaFile(File dir){
		if(dir != null && dir.exists() && dir.isDirectory()){
			File nomediaFile = new File(dir, ".nomedia");
			if(nomediaFile.exists()){
				return true;
			}
			
			try {
				return nomediaFile.createNewFile();
			} catch (IOException e) {
				logger.error("create .nomedia file in dir <" + dir.getAbsolutePath() + "> failed" , e);
			}
		}
		return false;
	}
	
	/**
	 * Does nothing for a choice with no raw resource (id 0). Copy failures are only logged, and
	 * errors while closing either stream are swallowed.
	 */
	private static void copyMusic(File dstFile, PredefinedMusic music, Context c){
		int resourceId = music.getResourceId();
		if(resourceId != 0){
			BufferedInputStream bis = null;
			FileOutputStream fos = null;
			
			try{
				bis = new BufferedInputStream(c.getResources().openRawResource(resourceId));
				if(dstFile.exists()){
					dstFile.delete();
				}
				dstFile.createNewFile();
				byte[] buffer = new byte[4096];
				fos = new FileOutputStream(dstFile);
				int len;
				// read returns -1 at the end of the stream, which ends the loop. Each pass writes
				// exactly the len bytes just read into the 4096-byte buffer.
				while((len = bis.read(buffer))>0){
					fos.write(buffer, 0, len);
				}
				fos.flush();
			}catch(Exception e){
				logger.error("copy music file failed", e);
				
			}finally{
				if(bis != null){
					try {
						bis.close();
					} catch (Exception e) {}
				}
				if(fos != null){
					try {
						fos.close();
					} catch (Exception e) {}
				}
			}
			
		}
	}
	

}
