/*
 * Gives a native caller, identified by the pointer passed in at construction, file system
 * operations, standard storage paths, asset access, media scanning, write-permission requests and
 * file descriptors for content URIs. Any operation that changes a path under the external storage
 * root first asks isExternalStorageWritable, which refuses until
 * requestPermissionForWritingExternalStorage has created a permission handler, so that request has
 * to come before such writes. The user's permission answer comes back through
 * onPermissionUserDecision and is forwarded to the native onPermissionDecision together with the
 * stored pointer. Directory copies recurse through copyInternal, which alternates between
 * copyDirectory and copyFileAtPath.
 */
package com.bosch.app_toolkit.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.bosch.app_toolkit.MainActivity;
import com.bosch.app_toolkit.PermissionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOManager implements PermissionHandler.IPermissionCallback
{
    private static final String TAG = "IOManager";

    private Context                 ctx_ = null;
    private PermissionHandler       permissionHandler_ = null;
    /**
     * Opaque native pointer, never dereferenced here; it is only handed back in
     * onPermissionDecision so the native side can find its own object.
     */
    long                            native_io_mgr_ptr_ = 0;
    /**
     * Prefix used by isPathToExternalStorage to decide which paths need the writability check.
     */
    private String                  externalStorageRootFolder_;

    public IOManager( final long pIoMgr ) throws Exception
    {
        native_io_mgr_ptr_ = pIoMgr;

        ctx_ = MainActivity.getContext();
        if ( null == ctx_ )
        {
            // A null context means MainActivity has not published it yet; failing here avoids a
            // null dereference in every later method.
            throw new Exception( "IOManager constructed too early - beforen" +
                    " Engine got its final global AppContext!!" );
        }

        // external storage root folder is the parent of the public documents folder
        externalStorageRootFolder_ = Environment.
            getExternalStoragePublicDirectory( Environment.DIRECTORY_DOCUMENTS ).
            getAbsolutePath();

        // Example: "/storage/emulated/0/Documents" has its last '/' just before "Documents", so
        // the substring below keeps "/storage/emulated/0". The path is absolute, so a '/' is
        // always found.
        final int folderSeparatorPos = externalStorageRootFolder_.lastIndexOf( '/' );

        externalStorageRootFolder_ = externalStorageRootFolder_.substring( 0, folderSeparatorPos );
    }

    /////
    //
    //  PLATFORM NEUTRAL PUBLIC INTERFACE
    //
    /////


        	///// Default app related paths

    public String getAppFilePath()
    {
        // returns the app's internal files directory
        return ctx_.getFilesDir().getAbsolutePath();
    }

    public String getDocumentsFilePath()
    {
        // returns "external" storage path, note this may be mounted not at all
        //  but this method only returns the path (!), be sure to use
        // "requestPermissionForWritingExternalStorage(...)"!
        return Environment.
            getExternalStoragePublicDirectory( Environment.DIRECTORY_DOCUMENTS ).
            getAbsolutePath();
    }

    public String getVideosFilePath()
    {
        // returns "external" storage path, note this may be mounted not at all
        //  but this method only returns the path (!), be sure to use
        // "requestPermissionForWritingExternalStorage(...)"!
        return Environment.
            getExternalStoragePublicDirectory( Environment.DIRECTORY_MOVIES ).
            getAbsolutePath();
    }

    public String getPicturesFilePath()
    {
        // returns "external" storage path, note this may be mounted not at all
        //  but this method only returns the path (!), be sure to use
        // "requestPermissionForWritingExternalStorage(...)"!
        return Environment.
            getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ).
            getAbsolutePath();
    }


    public String getCacheFilePath()
    {
        // returns the app's internal no_backup directory
        return ctx_.getNoBackupFilesDir().getAbsolutePath();
    }

    public AssetManager getAppAssets()
    {
        return ctx_.getAssets();
    }


        	   ///// FILESYSTEM

    public boolean deleteFileAtPath( final String path )
    {
        // Only paths under the external root are gated; internal paths skip the permission and
        // mount check.
        if ( isPathToExternalStorage( path ) && !isExternalStorageWritable() )
            return false;

        final File file = new File( path );
        // A missing path is never a file, so this rejects only missing paths; an existing
        // directory falls through to delete, which removes it only if it is empty.
        if ( !file.exists() && !file.isFile() )
            return false;

        return file.delete();
    }

    public boolean copyFileAtPath( final String sourcePath, final String destinationPath )
    {
        // This one flag both gates the write and decides whether the copy is reported to the media
        // scanner afterwards.
        boolean scanDestinationPathForMediaStore = isPathToExternalStorage( destinationPath );
        if ( scanDestinationPathForMediaStore && !isExternalStorageWritable() )
            return false;

        InputStream in = null;
        OutputStream out = null;

        try
        {
            // open input stream and create new file
            in = new FileInputStream( sourcePath );
            // Creates the destination or truncates an existing file there, so a failed copy can
            // leave a partial or empty destination.
            out = new FileOutputStream( destinationPath );

            // copy input stream to output stream
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, which ends the loop; each chunk writes only the
            // bytes actually read, e.g. a 2500-byte file is written as 1024, 1024 and 452.
            while ( ( read = in.read( buffer ) ) > 0 )
                out.write( buffer, 0, read );

            if ( scanDestinationPathForMediaStore )
            {
                MediaScannerConnection.scanFile( ctx_, new String[] { destinationPath }, null, null );
            }
        }
        catch ( Exception e )
        {
            // Any failure, including a missing source or an unwritable destination, ends up here
            // and is reported only as false.
            Log.w( TAG, "IOManager.copyFileAtPath: Could not copy file " + sourcePath + " to " + destinationPath );
            return false;
        }
        finally
        {
            try
            {
                if ( null != in )
                    in.close();
                if ( null != out )
                    out.close();
            }
            catch ( Exception e )
            {
                // A return in finally overrides the one after it, so a failing close turns an
                // otherwise complete copy into false.
                return false;
            }
        }

        return true;
    }

    public boolean moveFileAtPath( final String sourcePath, final String destinationPath )
    {
        if ( isPathToExternalStorage( destinationPath ) && !isExternalStorageWritable() )
            return false;

        final File file = new File( sourcePath );
        // renameTo's own failure is returned as false without a log entry; only a missing source
        // is logged below.
        if ( file.exists() )
            return file.renameTo( new File( destinationPath ) );

        Log.w( TAG, "IOManager.moveFileAtPath: Could not move file " + sourcePath + " to " + destinationPath );
        return false;
    }

    public boolean createDirectory( final String path )
    {
        if ( isPathToExternalStorage( path ) && !isExternalStorageWritable() )
            return false;

        final File file = new File( path );
        if ( file.exists() )
        {
            // An existing path gives false even when it already is a directory, which
            // copyDirectory relies on to refuse an existing target.
            return false;
        }
        else
        {
            // mkdirs also creates missing parents; for example, "a/b/c" with only "a" present
            // creates both "b" and "c".
            return file.mkdirs();
        }
    }

    public boolean isDirectory( final String path )
    {
        final File file = new File( path );
        // if it does not exist, our answer is definitely false
        return file.exists() ? file.isDirectory() : false;
    }

    /**
     * Requires the source to be an existing directory and the target not to exist; anything else
     * returns false before touching disk.
     */
    public boolean copyDirectory( final String source, final String target )
    {
        final File sourceDir = new File( source );
        if ( sourceDir.exists() && sourceDir.isDirectory() )
        {
            final File targetDir = new File( target );
            if ( !targetDir.exists() )
            {
                if ( createDirectory( target ) )
                {
                    // Each entry is copied under the same name. Example: source "s" holding file
                    // "x" and folder "y" gives copyFileAtPath(s/x, t/x) and copyDirectory(s/y,
                    // t/y), and the latter creates t/y itself. The first failure stops the loop
                    // and leaves a partial copy.
                    for ( String file : sourceDir.list() )
                    {
                        if ( !copyInternal( new File( sourceDir, file ), new File( targetDir, file ) ) )
                            return false;
                    }
                    return true;
                }
                else
                    return false;
            }
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Clears the target first, because moving onto a populated directory is not wanted here; the
     * boolean results of the delete and mkdirs steps are ignored, and only the final rename
     * decides the result.
     */
    public boolean moveDirectory( final String source, final String target )
    {
        final File sourceDir = new File( source );
        if ( sourceDir.exists() && sourceDir.isDirectory() )
        {
            // delete destination path if not empty
            deleteDirectoryRecursively( target );

            // create destination path
            new File( target ).mkdirs();

            // The external-storage check inside moveFileAtPath applies to the target, so moves
            // into external storage still need the permission handler.
            return moveFileAtPath( source, target );
        }
        else
            return false;
    }

    /**
     * Returns free bytes on the directory's file system, or -1 when the path is missing or not a
     * directory, so callers can tell "no space" (0) from "bad path".
     */
    public long queryFreeSpace( final String path )
    {
        final File dir = new File( path );
        if ( dir.exists() && dir.isDirectory() )
        {
            return dir.getFreeSpace();
        }
        return -1;
    }

    public boolean deleteDirectoryRecursively( final String path )
    {
        // Recursive deletion of a plain file is refused; only existing directories reach
        // deleteDirectoryRecursive.
        if ( isPathToExternalStorage( path ) && !isExternalStorageWritable() )
            return false;

        final File dir = new File( path );
        if ( dir.exists() )
        {
            if ( dir.isDirectory() )
                return deleteDirectoryRecursive( dir );
            else
                return false;
        }
        else
            return false;
    }

    public boolean deleteDirectoryIfEmpty( final String path )
    {
        if ( isPathToExternalStorage( path ) && !isExternalStorageWritable() )
            return false;

        final File dir = new File( path );
        if ( dir.exists() )
        {
            if ( dir.isDirectory() )
            {
                // Any entry, even a hidden file, counts as content and makes the delete refuse.
                if ( dir.listFiles().length > 0 )
                    return false;
                return dir.delete();
            }
            else
                return false;
        }
        else
            return false;
    }

        	   ///// Media Storage

    public void scanMediaStorage( final String path )
    {
        // Only external paths that pass the writability check are scanned; every other path is
        // silently ignored.
        if ( isPathToExternalStorage( path ) && isExternalStorageWritable() )
            MediaScannerConnection.scanFile( ctx_, new String[] { path }, null, null );
    }

    //// Permissions for writing external storage

    public static native void onPermissionDecision( long pIoMgr, boolean result );

    /**
     * Called by the permission handler once the user decides; the decision is passed straight to
     * native code with this object's pointer.
     */
    @Override
    public void onPermissionUserDecision( PermissionHandler handler, boolean decision )
    {
        onPermissionDecision( native_io_mgr_ptr_, decision );
    }

    /**
     * The context must actually be the MainActivity. Each call registers a new handler and
     * replaces the stored one, and storing it is what makes isExternalStorageWritable able to
     * return true.
     */
    public boolean requestPermissionForWritingExternalStorage( final String description )
    {
        permissionHandler_ =
            ((MainActivity)ctx_).addPermissionHandler( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, description );
        return permissionHandler_.requestPermission();
    }

        	/////  Convert URI to fd filedescriptor

	/**
	 * Open a file descriptor that can be shared across threads/native call.
	 * Only uris with the 'content' scheme are handled; for any other uri -1 is returned.
	 */
    public int openFileDescriptorForUri( final String uri, final String accessMode )
    {
        // Only "content" URIs reach the resolver; other schemes, such as file paths, go straight
        // to -1.
        final Uri uriToFile = Uri.parse(uri);
        final String scheme = uriToFile.getScheme();
        if( "content".equals(scheme) )
        {
            // Used only for log messages.
            final String path = uriToFile.getEncodedPath();

            try
            {
                final ParcelFileDescriptor pfd =
                        ctx_.getContentResolver().openFileDescriptor(uriToFile, accessMode);
                // detachFd hands the raw descriptor to the caller, who then owns it and must close
                // it; the ParcelFileDescriptor no longer closes it.
                return pfd.detachFd();
            }
            catch ( FileNotFoundException e )
            {
                Log.e(TAG, "File: " + path + " does not exist!");
                return -1;
            }
            catch( Exception e )
            {
                Log.e(TAG, "File: " + path + " does not exist!");
                return -1;
            }
        }

        return -1;
    }

        ///// Resource File Extraction

    /**
     * Copies an assets data file into the app's cache directory, the file name must be
     * located inside the assets folder which is inside the project root folder.
     *
     * @param resourceName Name of the file to access.
     * @return The path of the extracted copy, or null on failure.
     */
    public String extractResource( final String resourceName )
    {
        // The assets are read from the resources, and the copy is written into the app's cache
        // directory rather than the no_backup folder that getCacheFilePath returns.
        AssetManager am = ctx_.getResources().getAssets();
        InputStream is = null;
        try
        {
            is = am.open( resourceName );
        }
        catch ( IOException ex )
        {
            // a missing resource is reported below
        }

        // copy resource
        if ( null == is )
        {
            Log.e( TAG, "Resource NOT FOUND: " + resourceName );
            return null;
        }

        FileOutputStream out = null;
        // The name is appended verbatim, so "maps/a.bin" needs a "maps" folder in the cache
        // directory; without it FileOutputStream throws and null is returned. An existing file at
        // that path is overwritten.
        final String cachePath = ctx_.getCacheDir().getAbsolutePath() + "/" + resourceName;
        try
        {
            out = new FileOutputStream( cachePath );
            // Copies in 100 KiB chunks until read reports end of stream.
            byte[] buffer = new byte[ 100 * 1024 ];
            int read = 0;
            while ( ( read = is.read( buffer ) ) > 0 )
                out.write( buffer, 0, read );
        }
        catch ( FileNotFoundException fnfe )
        {
            Log.e( TAG, "Target cache file: " + cachePath + " for resource: " + resourceName + "does not exist!" );
            return null;
        }
        catch ( IOException ioe )
        {
            Log.e( TAG, "Unable to write resource: " + resourceName + " to cache dir: " + cachePath );
            return null;
        }
        finally
        {
            try
            {
                if ( null != out )
                    out.close();
                is.close();
            }
            catch ( IOException e )
            {
                // A failing close makes the whole extraction return null even if all data was
                // written.
                return null;
            }
        }

        return cachePath;
    }


	/////
    //
    //  PRIVATE, PLATFORM DEPENDENT IMPLEMENTATION DETAILS
    //
    /////

    private boolean deleteDirectoryRecursive( final File file )
    {
        // Depth-first: children are deleted before their parent, because File.delete only removes
        // empty directories; the first failure stops the walk and leaves what was not yet deleted.
        if ( file.isDirectory() )
            for ( File child : file.listFiles() )
            {
                if ( !deleteDirectoryRecursive( child ) )
                    return false;
            }

        return file.delete();
    }

    /**
     * Writable here means a permission handler has been created and the external storage state
     * reports mounted; both must hold.
     */
    private boolean isExternalStorageWritable()
    {
        // if no permissionHandler_ object we cannot check for write access at all
        if ( null == permissionHandler_ )
        {
            return false;
        }

        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
            return true;

        return false;
    }

    private boolean isPathToExternalStorage( String path )
    {
        // A plain string prefix test against the root computed in the constructor; the path must
        // not be null.
        return path.startsWith( externalStorageRootFolder_ );
    }

    private boolean copyInternal(  final File sourceFile, final File targetFile )
    {
        // Directories recurse through copyDirectory and files go through copyFileAtPath, so each
        // file copied into external storage also gets a media scan.
        if ( sourceFile.isDirectory() )
            return copyDirectory( sourceFile.getAbsolutePath(), targetFile.getAbsolutePath() );
        else
            return copyFileAtPath( sourceFile.getAbsolutePath(), targetFile.getAbsolutePath() );
    }
}
