/*
 * Writes log events to a file from a dedicated background thread. enable starts a thread that
 * opens the file for appending, publishes its WriteHandler and runs a looper; doLog posts each
 * event to that handler, which formats the event and appends it through a buffered writer. Events
 * logged before the thread has published its handler are dropped. After any open or write failure,
 * the error flag stops further posting until the appender is disabled. setFileName must be called
 * before enable, because the writer thread reads the file name.
 */
package com.telretra.log;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FileAppender extends Appender {

    private volatile WriteHandler mHandler;
    private String mFileName;
    private String mEncoding;
    private FileLogger mFileLogger;
    private volatile boolean mError;// have error?

    public FileAppender() {
        mEncoding = "UTF-8";
    }

    public void setFileName(String fileName) {
        if (fileName != null) {
            mFileName = fileName;
        }
    }

    public void setEncoding(String encoding) {
        if (encoding != null) {
            mEncoding = encoding;
        }
    }

    @Override
    protected void onEnabled() {
        // prepare a thread for write log
        mFileLogger = new FileLogger();
        new Thread(mFileLogger).start();
    }

    @Override
    protected void onDisabled() {
        if (mFileLogger != null) {
            // Quits the looper, and the writer thread then flushes and closes the file. Messages
            // still queued are dropped.
            mFileLogger.stop();
            mFileLogger = null;
            // Clearing the flag lets a later enable try the file again.
            mError = false;
        }
    }

    @Override
    public void doLog(LogEvent event) {
        if (mError) {
            return;
        }
        WriteHandler handler = mHandler;

        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.obj = event;
            msg.sendToTarget();
        }
    }

    private class FileLogger implements Runnable {
        public void run() {
            try {
                Looper.prepare();
                WriteHandler handler = new WriteHandler();
                handler.init();
                // The handler is published only after init succeeds, so doLog never posts to a
                // handler that lacks an open writer.
                mHandler = handler;
                Looper.loop();
                // The looper has quit: the buffered text is written and the file closed.
                handler.mWriter.close();
            } catch (Exception e) {
                // Any failure to open the file, including a null file name, lands here and ends
                // the thread.
                mError = true;
            }
        }

        public void stop() {
            // quit the writer thread's looper, not the caller's
            WriteHandler handler = mHandler;
            if (handler != null) {
                handler.getLooper().quit();
            }
        }
    }

    private class WriteHandler extends Handler {
        /**
         * This is 5120 characters; lines below ERROR stay buffered until the buffer fills or the
         * looper quits.
         */
        private static final int DEFAULT_BUFFER_SIZE = 0x1400;

        private BufferedWriter mWriter;

        public WriteHandler() {
        }

        public void init() throws IOException {
            File file = new File(mFileName);
            // A missing file is created first, and an existing path must be a writable regular
            // file.
            if (!file.exists() && !file.createNewFile()) {
                throw new FileNotFoundException("can't create file: " + file.getAbsolutePath());
            } else if (!file.isFile() || !file.canWrite()) {
                throw new FileNotFoundException("file: " + file.getAbsolutePath() + " is not a writable file");
            }

            mWriter = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(file, true), mEncoding),
                    DEFAULT_BUFFER_SIZE);
        }

        public void handleMessage(Message msg) {
            LogEvent event = (LogEvent) msg.obj;
            if (event != null) {
                try {
                    mWriter.append(format(event));
                    mWriter.newLine();
                    // Error and fatal lines are flushed at once, so they reach the file without
                    // waiting for the buffer to fill.
                    if (event.level == LogLevel.ERROR || event.level == LogLevel.FATAL) {
                        mWriter.flush();
                    }
                } catch (Exception e) {
                    mError = true;
                }
            }
        }
    }
}
