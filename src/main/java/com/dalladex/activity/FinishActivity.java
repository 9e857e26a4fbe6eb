/*
 * Copies a finished video from the path given in the intent into the export directory on a worker
 * thread, then shows the outcome and a list of recent exports. The worker posts its result to a
 * Handler built on the main thread, which updates the status text and sets the exported or error
 * flag. Those flags and the exported path are saved across recreation, so a finished or failed
 * export is redrawn rather than run again. A MediaStore loader lists videos stored under the
 * export directory, and each entry opens in a video viewer. Share works only after a successful
 * export and either hands the file to another installed app or opens a web page.
 */
package com.dalladex.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telretra.cache.repository.ThumbnailRepository;
import com.telretra.store.StorageManager;
import com.telretra.util.StringUtil;
import com.telretra.view.CacheImageView;
import com.dalladex.R;
import com.dalladex.DallaDexActivity;
import com.dalladex.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;

@DallaDexActivity(layout = R.layout.activity_finish, title = R.string.title_finish, flag = TopBarViewCreator.FLAG_BACK | TopBarViewCreator.FLAG_CANCEL)
public class FinishActivity extends BaseActivity implements View.OnClickListener {

    public static final String INTENT_KEY_PATH = "p";
    private static final String SAVE_KEY_EXPORTED = "e";
    private static final String SAVE_KEY_EXPORT_ERROR = "ee";
    private static final String SAVE_KEY_EXPORT_PATH = "ep";

    private static final int DIALOG_LISTENER_EXIT = 1;

    /**
     * Created in onCreate on the main thread, so handleMessage runs on the UI thread even though
     * the worker sends the messages.
     */
    private Handler mHandler;
    private Thread mThread;

    private TextView mStatusText;
    private TextView mPathText;
    private ViewGroup mVideoList;

    /**
     * These three fields are the state persisted in onSaveInstanceState; mExportedPath is written
     * by the worker thread before it posts success.
     */
    private boolean mExported;
    private boolean mExportError;
    private String mExportedPath;
    private View.OnClickListener mVideoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag holds the file path that updateVideoList stored on the item; items without a
            // path are ignored.
            String videoUrl = (String)v.getTag();
            if (StringUtil.isEmpty(videoUrl)) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(videoUrl)), "video/*");
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mExported = savedInstanceState.getBoolean(SAVE_KEY_EXPORTED, false);
            mExportError = savedInstanceState.getBoolean(SAVE_KEY_EXPORT_ERROR, false);
            mExportedPath = savedInstanceState.getString(SAVE_KEY_EXPORT_PATH, null);
        }
        mHandler = new FileExportHandler();
        mVideoList = (ViewGroup) findViewById(R.id.video_list);
        mPathText = (TextView)findViewById(R.id.path);
        mStatusText = (TextView)findViewById(R.id.status);
        findViewById(R.id.share).setOnClickListener(this);
        // Export starts only when neither outcome has been recorded. If the activity is destroyed
        // mid-copy, onDestroy interrupts the worker and no flag has been saved, so the recreated
        // activity starts a new copy under a new timestamped name.
        if (!mExported && !mExportError) {
            // The path extra must be set, because new File(null) throws a NullPointerException.
            mThread = new Thread(new FileExporter(new File(getIntent().getStringExtra(INTENT_KEY_PATH)),
                    new File(FileUtil.getExportDir(), decideExportedFileName())));
            mThread.start();
        } else {
            if (mExported) {
                onExported();
            } else {
                onExportError();
            }
        }
        // Loader id 0 is the only loader here; its cursor feeds updateVideoList.
        getLoaderManager().initLoader(0,null,new VideoLoaderCallbacks());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVE_KEY_EXPORTED, mExported);
        outState.putBoolean(SAVE_KEY_EXPORT_ERROR, mExportError);
        outState.putString(SAVE_KEY_EXPORT_PATH, mExportedPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The interrupt asks the copy to stop; if copyFile responds with InterruptedException, the
        // worker deletes the partial target file.
        if(mThread != null && mThread.isAlive()){
            mThread.interrupt();
        }
    }

    private String decideExportedFileName(){
        // The pattern gives a two-digit year, month and day, an underscore, then the hour (kk runs
        // 1 to 24), minute and second. Two exports in the same second get the same name, and the
        // exporter deletes an existing file before writing.
        CharSequence dateStr = DateFormat.format("yyMMdd_kkmmss", new Date());
        return dateStr + ".mp4";
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.share:
            // Clicks before a successful export are ignored.
            if (mExported) {
                share();
            }
            break;
        }
    }

    @Override
    protected boolean onBack() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        // If WelcomeActivity is already in the task, CLEAR_TOP closes every activity above it,
        // this one included; returning true marks back as handled.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        return true;
    }

    @Override
    protected void onCancel() {
        showExitDialog();
    }

    private void share() {
        PackageInfo pkinfo = null;
        // getPackageInfo throws when the package is not installed; the catch leaves pkinfo null,
        // which sends the user to the web page.
        try {
            pkinfo = getPackageManager().getPackageInfo("com.bravatro.weibo", 0);
        } catch (Exception e) {
            logger.error("get package info error", e);
        }
        if (pkinfo == null) {
            logger.info("vlook is not installed");
            openUrl();
        } else if (pkinfo.versionCode <= 270) {
            logger.info("vlook is installed, but version is too old <" + pkinfo.versionCode + ">");
            openUrl();
        } else {
            logger.info("launch vlook ...");
            launchVLook();
        }
    }

    private void showExitDialog() {
        // The listener id is resolved later through findDallaDexDialogListener, which supplies the
        // button handlers.
        showDallaDexDialog(
                R.string.dialog_quit_title,
                R.string.dialog_quit_message,
                R.string.btn_quit,
                DIALOG_BUTTON_STYLE_RED,
                0,
                0,
                R.string.btn_cancel,
                DIALOG_BUTTON_STYLE_GREEN,
                DIALOG_LISTENER_EXIT);
    }

    @Override
    protected DialogListener findDallaDexDialogListener(int listenerId) {
        DialogListener listener;
        switch (listenerId) {
        case DIALOG_LISTENER_EXIT:
            listener = new DialogListener() {
                @Override
                public void onPositiveClicked() {
                    exitApplication(false);
                }

                @Override
                public void onNegativeClicked() {
                    dismissDallaDexDialog();
                }

                @Override
                public void onNeutralClicked() {
                }
            };
            break;
        default:
            listener = null;
        }
        return listener;
    }

    private void openUrl() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mo.vlook.cn"));
        startActivity(i);
    }

    private void launchVLook() {
        try{
            // The exported file path goes in the MediaPath extra. A start failure, such as no
            // activity handling the action, is logged and otherwise ignored.
            Intent intent = new Intent("com.bravatro.weibo.action.PUBLISH");
            intent.putExtra("MediaPath", mExportedPath);
            startActivity(intent);
        }catch(Exception e){
            logger.error("launch vlook failed", e);
        }
    }

    private void onExported(){
        // Asks the media scanner to index the new file so it shows up in MediaStore queries; the
        // completion callback only logs.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{mExportedPath},
                null, new MediaScannerConnection.OnScanCompletedListener() {

            @Override
            public void onScanCompleted(String path, Uri uri) {
                logger.info("media scanner finish");
            }
        });
        mStatusText.setText(R.string.text_export_success);
        mPathText.setVisibility(View.VISIBLE);
        mPathText.setText(mExportedPath);
    }

    private void onExportError(){
        mStatusText.setText(R.string.text_export_failed);
    }

    /**
     * Rebuilds the list from scratch and shows at most ten rows. With i starting at 0, rows 0 to 9
     * are added, and the eleventh row hits i >= 10 and returns. A null or empty cursor, or one
     * without the id or data column, leaves the list empty.
     */
    private void updateVideoList(Cursor cursor){
        mVideoList.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        if (cursor != null && cursor.getCount() > 0) {
            int colId = cursor.getColumnIndex(MediaStore.Video.Media._ID);
            int colData = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            if (colId < 0 || colData < 0) {
                return;
            }
            // the loader may deliver the same cursor again, so start from the top
            cursor.moveToPosition(-1);
            int i = 0;
            while (cursor.moveToNext()) {
                if (i++ >= 10) {
                    return;
                }
                View item = inflater.inflate(R.layout.item_video, mVideoList, false);
                // The file path stored as the tag is what mVideoClickListener opens.
                item.setTag(cursor.getString(colData));
                item.setOnClickListener(mVideoClickListener);
                CacheImageView civ = (CacheImageView) item.findViewById(R.id.thumb);
                // The thumbnail is keyed by the MediaStore row id, using the MICRO kind.
                civ.setImageKey(
                        new ThumbnailRepository.VideoThumbnailKey(cursor.getLong(colId),
                                ThumbnailRepository.ThumbnailKey.Kind.MICRO), true);
                mVideoList.addView(item);
            }
        }
    }

    private class FileExportHandler extends Handler{

        public static final int MESSAGE_START = 1;
        public static final int MESSAGE_SUCCESS = 0;
        public static final int MESSAGE_ERROR = -1;
        public static final int MESSAGE_CANCELED = -2;

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            case MESSAGE_START:
                mStatusText.setText(R.string.text_exporting);
                mPathText.setVisibility(View.INVISIBLE);
                break;

            case MESSAGE_SUCCESS:
                onExported();
                // The flag is set only after the UI is updated; once set, it stops a recreated
                // activity from exporting again.
                mExported = true;
                break;

            case MESSAGE_ERROR:
                onExportError();
                mExportError = true;
                break;
            }

        }

    }

    private class FileExporter implements Runnable {

        private File mFileFrom;
        private File mFileTo;

        public FileExporter(File from, File to) {
            mFileFrom = from;
            mFileTo = to;
        }

        @Override
        public void run() {
            // The target is deleted first so createNewFile starts from an empty file. The exported
            // path is stored before the success message is posted, so onExported on the main
            // thread can read it.
            if (FileUtil.isFileAvailable(mFileFrom)) {
                try {
                    if (mFileTo.exists()) {
                        mFileTo.delete();
                    }
                    mFileTo.createNewFile();
                    StorageManager.getInstance().copyFile(mFileFrom, mFileTo, true);
                    mExportedPath = mFileTo.getAbsolutePath();
                    mHandler.obtainMessage(FileExportHandler.MESSAGE_SUCCESS).sendToTarget();
                } catch (IOException e) {
                    logger.error("Copying file failed", e);
                    // A failed copy leaves no partial file behind.
                    mFileTo.delete();
                    mHandler.obtainMessage(FileExportHandler.MESSAGE_ERROR).sendToTarget();
                } catch (InterruptedException e) {
                    logger.debug("Exporting is canceled");
                    // the part already copied is no video
                    mFileTo.delete();
                    mHandler.obtainMessage(FileExportHandler.MESSAGE_CANCELED).sendToTarget();
                }
            } else {
                logger.error("Can't find file at " + mFileFrom.getAbsolutePath());
                mHandler.obtainMessage(FileExportHandler.MESSAGE_ERROR).sendToTarget();
            }
        }
    }

    private class VideoLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor>{

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
            // Selects videos with a size above zero whose data path starts with the export
            // directory (the trailing % makes LIKE a prefix match), newest modified first.
            String[] projection = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA
            };
            String selection = MediaStore.Video.Media.SIZE + " > ? ";
            selection += " AND " + MediaStore.Video.Media.DATA + " like ?";
            String[] selectionArgs = {"0", FileUtil.getExportDir().getAbsolutePath() + "%"};
            String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " desc";
            return new CursorLoader(FinishActivity.this,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
            updateVideoList(c);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // On reset the cursor is no longer valid, so every row built from it is removed.
            updateVideoList(null);
        }

    }
}
