/*
 * Singleton over an Android Context that resolves Files in external storage, in the public movie,
 * music and picture directories, in the app's external files directory and in the internal and
 * external cache directories. Every getter passes a root, an optional array of subdirectory names
 * and a final name to createOrGetFile. That method descends one subdirectory per recursive call
 * and mkdirs each missing level. It then returns the final name as a directory (type 0) or a file
 * (any other type), creating it only on request. The purge methods empty directories recursively
 * through purgeDir, and copyFile streams one file into another. initiate must run before
 * getInstance returns anything but null.
 */
package com.telretra.store;

import android.content.Context;
import android.os.Environment;

import com.telretra.log.Logger;
import com.telretra.log.LoggerManager;
import com.telretra.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 拆分了内部存储与外部存储    <br>
 * 内部与外部分别分为缓存目录与文件目录
 */
public class StorageManager
{
    private static final Logger logger = LoggerManager.getLogger( StorageManager.class );
    
    /**
     * Supplies the app-specific and cache roots; it is set once, in the constructor.
     */
    private Context mContext;
    /**
     * Both flags are rewritten by refreshExternalStorageState right before each public query reads
     * them, so their values between calls carry no meaning.
     */
    private boolean mExternalStorageWriteable;
    private boolean mExternalStorageReadable;
    
    
    private void refreshExternalStorageState()
    {
        // MEDIA_MOUNTED gives read and write, MEDIA_MOUNTED_READ_ONLY gives read only, and any
        // other state gives neither.
        String  state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals( state ) )
        {
            mExternalStorageWriteable = true;
            mExternalStorageReadable  = true;
        }
        else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals( state ) )
        {
            mExternalStorageReadable  = true;
            mExternalStorageWriteable = false;
        }
        else
        {
            mExternalStorageWriteable = false;
            mExternalStorageReadable  = false;
        }
    }
    
    public boolean isExternalStorageReadable()
    {
        refreshExternalStorageState();
        return mExternalStorageReadable;
    }

    public boolean isExternalStorageWriteable()
    {
        refreshExternalStorageState();
        return mExternalStorageWriteable;
    }

    /**
     * True when mounted read-write or read-only, which is exactly when the readable flag is set,
     * since writable is only ever true together with readable.
     */
    public boolean isExternalStorageAvailable()
    {
        refreshExternalStorageState();
        return mExternalStorageWriteable || mExternalStorageReadable;
    }


    /**
     * volatile, so a thread that sees a non-null reference in the unsynchronized first check in
     * initiate also sees a fully constructed instance.
     */
    private static volatile StorageManager sInstance;
    /**
     * 初始化单例
     */
    public static StorageManager initiate( Context context )
    {
    	// Double-checked locking: only the first call constructs, and later calls ignore their
    	// context and return the existing instance.
    	if ( sInstance == null )
    	{
    		synchronized ( StorageManager.class ) 
    		{
				if ( sInstance == null )
				{
					sInstance = new StorageManager( context );
				}
			}
    	}
        return sInstance;
    }
    /**
     * Returns null until initiate has run.
     */
    public static StorageManager getInstance()
    {
        return sInstance;
    }
    private StorageManager( Context context )
    {
        this.mContext = context;
    }
    /**
     * Rejects null, empty and whitespace-only names.
     */
    public static boolean isValidDirectoryName( String n )
    {
        return ( ! StringUtil.isEmpty( n ) );
    }
    /**
     * Same blankness test as isValidDirectoryName; separators are not checked, so a name like
     * "a/b" passes and File resolves it as a nested path.
     */
    public static boolean isValidFileName( String n )
    {
        return ( ! StringUtil.isEmpty( n ) );
    }

    
    
    // 以下的方法, 给定的参数一定要保证合法性
    // 自定义存储环境                                  
    public File getExternalStorageDir( String[] 
    		subDirectories, String name, boolean createNotExist )
    {
        // Resolves a directory through every entry of subDirectories under the external storage
        // root, with a null array treated as empty; e.g. {"app","logs"}, "crash", true gives
        // <root>/app/logs/crash, and app and logs are made if missing.
        return createOrGetFile(
                0,
                Environment.getExternalStorageDirectory(),
                subDirectories ,
                0 , name,
                createNotExist
            );
    }
    // 外部多媒体文件                                   
    public File getPublicVideoFile( String                  subDirectory, 
                                    String                  name, 
                                    boolean                 createNotExist )
    {
        // Resolves a file one subdirectory below the public Movies directory; a blank subDirectory
        // makes createOrGetFile log an error and return null.
        return createOrGetFile(
                1,
                Environment.getExternalStoragePublicDirectory( 
                    Environment.DIRECTORY_MOVIES ),
                new String[]{ subDirectory }, 
                0, name,
                createNotExist
            );
    }
    public File getPublicMusicFile( String                  subDirectory, 
                                    String                  name, 
                                    boolean                 createNotExist )
    {
        return createOrGetFile(
                1,
                Environment.getExternalStoragePublicDirectory( 
                    Environment.DIRECTORY_MUSIC ),
                new String[]{ subDirectory }, 
                0, name,
                createNotExist
            );
    }
    public File getPublicPictureFile( String                  subDirectory, 
                                      String                  name, 
                                      boolean                 createNotExist )
    {
        // Same as the two methods above but under Pictures; e.g. ("shots", "a.png", true) yields
        // Pictures/shots/a.png, created as an empty file if absent.
        return createOrGetFile(
                1,
                Environment.getExternalStoragePublicDirectory( 
                    Environment.DIRECTORY_PICTURES ),
                new String[]{ subDirectory }, 
                0, name,
                createNotExist
            );
    }
    // 外部程序环境                                    
    public File getApplicationExternalFile( String subDirectory, 
                                            String               name,
                                            boolean createNotExist )
    {
        // getExternalFilesDir(null) returns null when shared storage is unavailable, and
        // createOrGetFile then returns null.
        return createOrGetFile( 
                1,
                this.mContext.getExternalFilesDir( null ),
                new String[]{ subDirectory },
                0, name ,
                createNotExist
            );
    }
    public File getApplicationExternalDir( String directory, 
                                           boolean createNotExist )
    {
        // With an empty subdirectory array, createOrGetFile resolves the directory directly under
        // the external files root on its first call.
        return createOrGetFile( 
                0,
                this.mContext.getExternalFilesDir( null ),
                new String[] {},
                0, directory,
                createNotExist
            );
    }
    public void purgeApplicationExternalDir( String name,
                                             boolean deleteRoot )
    {
        // Lookup only: a missing directory comes back as a non-existent File, and a name that is
        // an existing plain file comes back as null, so purgeDir returns at once in both cases.
        File dir = createOrGetFile(
                0,
                this.mContext.getExternalFilesDir( null ),
                new String[] {},
                0, name,
                false //==> 设置为false,
                      // 不会立即创建一个新的根目录
            );
        // deleteRoot decides whether the emptied directory itself is removed as well.
        purgeDir( dir, deleteRoot );
    }
    // 内部程序环境                                    
    public File getInternalCacheFile( String name, boolean createNotExist )
    {
        // Type 1 asks for a file, so an existing directory with this name yields null.
        return createOrGetFile( 
                1,
                this.mContext.getCacheDir(),
                new String[] {},
                0, name,
                createNotExist
            );
    }
    public File getInternalCacheDir( String directory, boolean createNotExist )
    {
        return createOrGetFile( 
                0,
                this.mContext.getCacheDir(),
                new String[] {},
                0, directory,
                createNotExist
            );
    }
    public File getExternalCacheFile( String name, boolean createNotExist )
    {
        // getExternalCacheDir() can be null when external storage is unavailable, which yields
        // null here.
        return createOrGetFile( 
                1, 
                this.mContext.getExternalCacheDir(), 
                new String[] {}, 
                0, name, 
                createNotExist 
            );
    }
    public File getExternalCacheDir( String name, boolean createNotExist )
    {
        return createOrGetFile( 
                0, 
                this.mContext.getExternalCacheDir(), 
                new String[] {}, 
                0, name, 
                createNotExist 
            );
    }
    public void purgeInternalCache()
    {
        // Empties the cache directory but keeps the directory itself, since deleteRoot is false.
        purgeDir( this.mContext.getCacheDir(),false );
    }
    public void purgeExternalCache()
    {
        purgeDir( this.mContext.getExternalCacheDir(),false );
    }

    // 拷贝文件
    public void copyFile( File src, File dst, boolean checkInterrupt )
            throws IOException, InterruptedException
    {
        // A missing or non-regular source, or a null or directory destination, returns without
        // copying and without throwing.
        if ( src == null || ! src.exists() || ! src.isFile() )
        {
            return;
        }
        // 目标文件无效 直接返回
        if ( dst == null || dst.isDirectory() )
        {
            return;
        }

        final int           BUF_LENGTH  = 4 * 1024;
        FileInputStream     fis         = null;
        FileOutputStream    fos         = null;
        byte[]              buff        = new byte[ BUF_LENGTH ];
        int                 len         = 0;     
        try
        {
            fis = new FileInputStream( src );
            // Opening the output truncates an existing destination, so its old content is
            // replaced.
            fos = new FileOutputStream( dst );
            // Copies in 4 KiB chunks until read returns -1; e.g. a 10000-byte file goes over as
            // 4096, 4096 and 1808 bytes.
            while ( ( len = fis.read( buff ) ) > 0 )
            {
                // Thread.interrupted() clears the flag while testing it; on interruption the chunk
                // just read is not written, and the destination keeps only the earlier chunks.
                if ( checkInterrupt && Thread.interrupted() )
                {
                    throw new InterruptedException();
                }
                fos.write( buff, 0, len );
            }
        }
        finally
        {
            // Both streams are closed even when the copy throws; close failures are swallowed, so
            // any exception from the copy is the one that propagates.
            if ( fis != null )
            {
                try
                {
                    fis.close();
                }
                catch ( Exception e )
                {
                    
                }
                
            }
            if ( fos != null )
            {
                try
                {
                    fos.close();
                }
                catch ( Exception e )
                {
                    
                }
            }
        }
        return;
    }


    // type: 0 为目录, 其他为文件
    private File createOrGetFile( int type, File root, String[] subDirectories, 
                                  int position, String name, 
                                  boolean createNotExist )
    {
        // Each call handles one level: position indexes the next subDirectories entry, and root is
        // the path built so far. The name is rechecked at every level, and a blank name logs an
        // error and returns null.
        if ( ! isValidFileName( name ) )
        {
            logger.error( "create file failed: invalid file name -> " + name );
            return null;
        }
        // A null root, as from unavailable storage, or a root that is a plain file ends the walk
        // with null.
        if ( root == null || root.isFile() )
        {
            return null;
        }

        if ( subDirectories == null )
            subDirectories = new String[] {};
        // Each missing level, the starting root included, is made with mkdir whatever
        // createNotExist says, since that flag governs only the final name; mkdir needs an
        // existing parent, which the top-down recursion provides below the root.
        if ( ! root.exists() && ! root.mkdir() )
        {
            return null;
        }


        // An empty or null subDirectories array goes straight to resolving name under root.
        if ( position >= subDirectories.length )
        {
            File result = new File( root, name );
            // 如果文件不存在 就创建
            if ( createNotExist )
            {
                // A false result from mkdir throws nothing and is caught by the existence check
                // below, while an IOException from createNewFile lands in the catch.
                try
                {
                    if ( ! result.exists() )
                    {
                        if ( type == 0 )
                        {
                            result.mkdir();
                        }
                        else
                        {
                            result.createNewFile();
                        }
                        logger.info(
                            "new file " + result.getAbsolutePath() + " created" );
                    }
                }
                catch ( Exception e )
                {
                    logger.error( 
                        "create file " + result.getAbsolutePath() + " failed " , e );
                    return null;
                }
            }
            // 合法性判断
            if ( ! result.exists() )
            {
                // Without createNotExist, a missing path is still returned for the caller to
                // handle, e.g. getInternalCacheDir("tmp", false) on a fresh install gives
                // <cache>/tmp not yet on disk; with it, a path that could not be made yields null.
                if ( createNotExist )
                    return null;
                else
                    return result;
            }
            // 如果存在但类型不同
            if ( ! ( ( type == 0 && result.isDirectory() ) || 
            		( type != 0 && result.isFile() ) ) )
            	return null;
            
            // Reached only when the path exists as the requested kind; a file asked for as a
            // directory, or the reverse, returned null just above.
            return result;
        }
        else
        {
            // 合法性判断
            if ( ! isValidDirectoryName( subDirectories[ position ] ) )
            {
                // A blank subdirectory entry stops the walk with null before anything is created
                // at that level.
                logger.error( 
                    "create file failed: invalid directory name -> " + name );
                return null;
            }
            // Descends one level; e.g. {"a","b"} gives position 0 for root/a and 1 for root/a/b,
            // then position 2 resolves the name inside root/a/b.
            return createOrGetFile(
                type,
                new File( root, subDirectories[ position ] ),
                subDirectories,
                position + 1,
                name,
                createNotExist
            );
        }
    }
    // 清空目录
    public static void purgeDir( File dir, boolean deleteRoot )
    {
        // Anything that is not an existing directory, null included, is ignored.
        if ( dir == null || ! dir.exists() || ! dir.isDirectory() )
        {
            return;
        }
        logger.info( 
            "purging directory <" + dir.getAbsolutePath() + "> .." );
        // listFiles returns null on an I/O error, in which case only the root deletion below is
        // attempted.
        File[] files = dir.listFiles();
        if ( files != null )
        {
            for ( File f : files )
            {
                if ( f.isFile() )
                {
                    // A failed file delete is logged, and the walk continues with the next entry.
                    if ( ! f.delete() )
                    {
                        logger.warn( 
                            "delete file <" + f.getName() + "> failed" );
                    }
                }
                else
                {
                    // Subdirectories are emptied depth-first and then removed themselves.
                    purgeDir( f, true );
                }
            }
        }
        if ( deleteRoot )
        {
            // delete removes only an empty directory, so the root stays if any entry inside could
            // not be deleted.
            dir.delete();
        }
    }
}
