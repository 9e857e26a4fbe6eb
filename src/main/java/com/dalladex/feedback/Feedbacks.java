/*
 * Stores crash text in the crash table of FeedbackOpenHelper's database and keeps only the newest
 * rows, up to a cap of 10 unless changed. Each public write runs directly on the caller's thread,
 * or, when async is true, is posted as a message to a Handler on a private looper thread. The
 * handler then calls the same method with async false. The constructor starts that thread and
 * waits for the handler. An async add splits the long timestamp into the message's two int args
 * with BitsPacker, and the handler packs them back. dispose closes the helper and quits the
 * looper.
 */
package com.dalladex.feedback;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateFormat;

import com.telretra.util.BitsPacker;

public class Feedbacks {
    private FeedbackOpenHelper mFeedbackOpenHelper;
    /**
     * Cap on stored crash rows. Each synchronous add trims to it, and setMaxCrashInfo changes it
     * and trims at once.
     */
    private int mMaxCrashInfo = 10;
    private FeedbackWorker mWorker;
    /**
     * Null until the worker's run() assigns it. Each async branch below dereferences it.
     */
    private FeedbackHandler mHandler;

    /**
     * Looper thread for the async calls. mReady opens once run() has set mHandler; the constructor
     * waits for it, so an async call made right after construction finds the handler ready.
     */
    private class FeedbackWorker implements Runnable {
        private Looper mLooper;
        private final ConditionVariable mReady = new ConditionVariable();

        @Override
        public void run() {
            Looper.prepare();
            mLooper = Looper.myLooper();
            mHandler = new FeedbackHandler();
            mReady.open();
            Looper.loop();
        }

        public void quit() {
            if (mLooper != null) {
                // quitSafely lets messages already due be handled before the loop ends, so an add
                // or trim queued just before is still processed.
                mLooper.quitSafely();
            }
        }
    }

    /**
     * Runs on the worker looper and turns each message back into the synchronous form of the
     * matching public call; other what values fall through the switch.
     */
    private class FeedbackHandler extends Handler {
        public static final int MESSAGE_TRIM_CRASH_INFO = 1;
        public static final int MESSAGE_ADD_CRASH_INFO = 2;
        public static final int MESSAGE_CLEAR_CRASH_INFO = 3;
        public static final int MESSAGE_PUSH_CRASH_INFO = 4;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_TRIM_CRASH_INFO:
                    trimCrashInfo(msg.arg1, false);
                    break;
                case MESSAGE_ADD_CRASH_INFO:
                    // Relies on pack(arg1, arg2) rebuilding the same long that unpackX and unpackY
                    // split in addCrashInfo; otherwise the stored time differs from the one passed
                    // in.
                    addCrashInfo((String) msg.obj, BitsPacker.pack(msg.arg1, msg.arg2), false);
                    break;
                case MESSAGE_CLEAR_CRASH_INFO:
                    clearCrashInfo(false);
                    break;
                case MESSAGE_PUSH_CRASH_INFO:
                    pushCrashInfo(false);
                    break;
            }
        }
    }

    public Feedbacks(Context context) {
        // With the application context, the helper holds no reference to a shorter-lived caller
        // context such as an activity.
        mFeedbackOpenHelper = new FeedbackOpenHelper(context.getApplicationContext());
        mWorker = new FeedbackWorker();
        new Thread(mWorker).start();
        mWorker.mReady.block();
    }

    public void setMaxCrashInfo(int max) {
        // Zero, negative or unchanged values are ignored. Otherwise old rows are trimmed on the
        // worker thread. For example, with 10 rows stored, setting 3 queues a trim that deletes
        // the 7 oldest.
        if (max > 0 && max != mMaxCrashInfo) {
            mMaxCrashInfo = max;
            trimCrashInfo(mMaxCrashInfo, true);
        }
    }

    public void trimCrashInfo(int max, boolean async) {
        // A max of zero or less does nothing, in either mode.
        if (max > 0) {
            if (async) {
                Message msg = mHandler.obtainMessage(FeedbackHandler.MESSAGE_TRIM_CRASH_INFO);
                msg.arg1 = max;
                msg.sendToTarget();
            } else {
                SQLiteDatabase db = mFeedbackOpenHelper.getWritableDatabase();
                trimInternal(db, max);
            }
        }
    }

    /**
     * Reads at most max+1 ids, newest first. Rows are dropped only when more than max come back.
     * For example, with ids 1..12 and max 10, the cursor holds ids 12..2 (11 rows); position 9 is
     * id 3, so ids 1 and 2 are deleted.
     */
    private void trimInternal(SQLiteDatabase db, int max) {
        String order = FeedbackOpenHelper.COLUMN_ID + " DESC ";
        // Fetching one extra row is enough to tell that the table holds more than max rows,
        // without counting the whole table.
        String limit = String.valueOf(max + 1);

        Cursor cursor = db.query(FeedbackOpenHelper.TABLE_CRASH,
                new String[]{FeedbackOpenHelper.COLUMN_ID},
                null,
                null,
                null,
                null,
                order,
                limit);

        if (cursor != null && cursor.getCount() > max) {
            // Position max-1 is the oldest row to keep. Deleting every id strictly below it leaves
            // exactly max rows, because ids grow with each insert.
            cursor.moveToPosition(max - 1);
            long id = cursor.getLong(cursor.getColumnIndex(FeedbackOpenHelper.COLUMN_ID));
            db.delete(FeedbackOpenHelper.TABLE_CRASH,
                    FeedbackOpenHelper.COLUMN_ID + " < ? ",
                    new String[]{String.valueOf(id)});
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    public void addCrashInfo(String crashInfo, long timestamp, boolean async) {
        // Null, empty or whitespace-only text is dropped before any message is sent or row
        // written.
        if (crashInfo == null || crashInfo.trim().length() == 0) {
            return;
        }

        if (async) {
            Message msg = mHandler.obtainMessage(FeedbackHandler.MESSAGE_ADD_CRASH_INFO);
            // the timestamp is split into the two int args of the message
            msg.arg1 = BitsPacker.unpackX(timestamp);
            msg.arg2 = BitsPacker.unpackY(timestamp);
            msg.obj = crashInfo;
            msg.sendToTarget();
        } else {
            SQLiteDatabase db = mFeedbackOpenHelper.getWritableDatabase();
            addInternal(db, timestamp, crashInfo);
            // Trimming right after the insert means the table holds at most mMaxCrashInfo rows
            // once a synchronous add returns.
            trimInternal(db, mMaxCrashInfo);
        }
    }

    private void addInternal(SQLiteDatabase db, long timestamp, String crashInfo) {
        ContentValues values = new ContentValues();
        values.put(FeedbackOpenHelper.COLUMN_TIME, timestamp);
        values.put(FeedbackOpenHelper.COLUMN_INFORMATION, crashInfo);

        db.insert(FeedbackOpenHelper.TABLE_CRASH, null, values);
    }

    public void clearCrashInfo(boolean async) {
        if (async) {
            Message msg = mHandler.obtainMessage(FeedbackHandler.MESSAGE_CLEAR_CRASH_INFO);
            msg.sendToTarget();
        } else {
            SQLiteDatabase db = mFeedbackOpenHelper.getWritableDatabase();
            clearInternal(db);
        }
    }

    private void clearInternal(SQLiteDatabase db) {
        // A null where clause deletes every row in the crash table.
        db.delete(FeedbackOpenHelper.TABLE_CRASH, null, null);
    }

    public void pushCrashInfo(boolean async) {
        if (async) {
            Message msg = mHandler.obtainMessage(FeedbackHandler.MESSAGE_PUSH_CRASH_INFO);
            msg.sendToTarget();
        }
    }

    /**
     * Builds one line per crash, newest first: id, time of day, then text. The database is read on
     * the caller's thread.
     */
    public String dump() {
        String result = null;
        // Reads every crash row with no limit, on the calling thread.
        SQLiteDatabase db = mFeedbackOpenHelper.getWritableDatabase();
        String order = FeedbackOpenHelper.COLUMN_ID + " DESC ";
        Cursor cursor = db.query(FeedbackOpenHelper.TABLE_CRASH,
                new String[]{FeedbackOpenHelper.COLUMN_ID,
                        FeedbackOpenHelper.COLUMN_TIME,
                        FeedbackOpenHelper.COLUMN_INFORMATION},
                null,null,null,null,order);

        if (cursor != null) {
            int idIdx = cursor.getColumnIndex(FeedbackOpenHelper.COLUMN_ID);
            int timestampIdx = cursor.getColumnIndex(FeedbackOpenHelper.COLUMN_TIME);
            int infoIdx = cursor.getColumnIndex(FeedbackOpenHelper.COLUMN_INFORMATION);

            StringBuilder sb = new StringBuilder();
            // On an empty cursor moveToPosition(0) leaves it after the last row, so the loop does
            // not run and the result is an empty string.
            cursor.moveToPosition(0);
            while (!cursor.isAfterLast()) {
                sb.append(cursor.getLong(idIdx)).append(" ");
                // The time column is read as epoch milliseconds and formatted as hours, minutes
                // and seconds only, so the date is not shown.
                sb.append(DateFormat.format("kk:mm:ss", cursor.getLong(timestampIdx))).append(" ");
                sb.append(cursor.getString(infoIdx)).append("\n");
                cursor.moveToNext();
            }

            result = sb.toString();
            cursor.close();
        }

        // Null only when the query returned no cursor; an empty table gives an empty string.
        return result;
    }

    public void dispose() {
        if (mFeedbackOpenHelper != null) {
            mFeedbackOpenHelper.close();
        }
        // After the looper quits, async calls still find mHandler, but the quitting queue rejects
        // their messages, so they never run.
        if (mWorker != null) {
            mWorker.quit();
        }
    }
}
