/*
 * Produces a still image from a video. It calls the shared DallaDexExe with a temporary file as
 * output, then renames that file to the requested snapshot path. A fair static lock lets only one
 * thread at a time, in arrival order, run the call.
 */
package com.dalladex.edit;

import com.telretra.log.Logger;
import com.telretra.log.LoggerManager;
import com.bravatro.DallaDexExe;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

public class SnapshotMaker {

	private static final Logger logger = LoggerManager.getLogger(SnapshotMaker.class);
	
	private static ReentrantLock sLock = new ReentrantLock(true);
	private static DallaDexExe sExe = new DallaDexExe();
	
	public static void make(String videoPath, File snapshot, int msec,
			int width, int height) {
		if (snapshot != null) {
			final File dir = snapshot.getParentFile();
			if (dir != null && (dir.exists() || dir.mkdir())) {
				try {
					sLock.lockInterruptibly();
				} catch (InterruptedException e) {
					logger.warn("SnapshotMaker task is canceled");
					return;
				}
				try {
					// tmp0.jpg is a single fixed name per directory, and the lock keeps two calls
					// from writing it at once.
					File tmpFile = new File(dir, "tmp0.jpg");
					
					// delete previous snapshot file
					if(tmpFile.exists()){
						tmpFile.delete();
					}
					if (snapshot.exists()) {
						snapshot.delete();
					}
					
					logger.info("SnapshotMaker start making snapshot <"+msec+">...");
					
					//make snapshot
					sExe.getpic(videoPath, tmpFile.getAbsolutePath(), width, height, msec, 0, 1);
					
					logger.info("SnapshotMaker done");
						
					// The snapshot path appears only after the call has produced tmpFile. If
					// nothing was written, the old snapshot stays deleted.
					if (tmpFile.exists()) {
						tmpFile.renameTo(snapshot.getAbsoluteFile());
					}
				} catch (Exception e) {
					logger.error("make snapshot error", e);
				} finally {
					sLock.unlock();
				}
			}
		}
	}
}
