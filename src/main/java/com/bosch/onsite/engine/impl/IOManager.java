package com.bosch.onsite.engine.impl;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.bosch.onsite.engine.Engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Responsible for local File system functions
 *
 */
public class IOManager {
    private final static String TAG = "IOManager";
    private Context mContext = null;
    
    /**
     * 
     * @throws Exception : thrown if the Engine has no global app context yet.
     */
    public IOManager() throws Exception {
    	// The context is read once and kept. Construct this only after Engine holds its app
    	// context.
    	mContext = Engine.getContext();
    	if( mContext == null) {
    		throw new Exception("IOManager constructed too early - beforen " +
    							"Engine got its final global AppContext!!");
    	}
    }

    /**
     * Returns application root file path where files and data can be stored privately
     */
    public String getAppFilePath() {
        return mContext.getFilesDir().getAbsolutePath();
    }

    /**
     * Deletes file by filename from the internal memory
     * @param path: full path and filename to the file that should be deleted
     * @return True if file was deleted, false otherwise
     */
    public boolean deleteFileAtPath(String path) {
        File fp =  new File(path);
        // Gives false only when the path is neither present nor a file. An existing directory
        // reaches delete(), which removes it only if it is empty.
        if(!fp.exists() && !fp.isFile()) return false;
        return fp.delete();
    }

    /**
	 *  Copies a file from one location to another
     * @param sourceFileName: path to source-file
     * @param destFileName: path to dest-fle
     * @return True if file was copied, false otherwise
     */
    public boolean copyFileAtPath(String sourceFileName, String destFileName) {
        // Copies file from one location to another
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(sourceFileName);
            // FileOutputStream truncates an existing destination.
            out = new FileOutputStream(destFileName);

            byte[] buf = new byte[1024];
            int length;
            while((length = in.read(buf)) > 0){
                out.write(buf, 0, length);
            }
            // The finally block still runs, and a failing close() turns this true into false.
            return true;
        } catch (Exception e) {
        	Log.w(TAG, "IOManager.copyFileAtPath: Could not copy file "+sourceFileName+" to "+destFileName);
        } finally {
            try {
	            if(in != null) {
	                in.close();
	            }
	            if(out != null) {
	                out.close();
	            }
            } catch (Exception e) {
                return false;
            }
        }
		return false;
    }
    /**
     * renameTo can fail, for example across file systems, and that failure is returned as false
     * without a log entry.
     */
    public boolean moveFileAtPath(String sourceFileName, String destFileName) {
        boolean ok = false;
        File fSource = new File(sourceFileName);
        if(fSource.exists()){
            File fTarget = new File(destFileName);
            ok = fSource.renameTo(fTarget);
        } else {
        	Log.w(TAG, "IOManager.moveFileAtPath: Could not move file "+sourceFileName+" to "+destFileName);
        }
        
        return ok;
    }

    /**
     * Creates a directory at a given location
     * @param sPath: location where new directory should be created
     * @return True if directory was created, false otherwise
     */
    public boolean createDirectory(String sPath) {
        File fp =  new File(sPath);
        // Gives false for any existing path, even an existing directory, so false does not mean
        // the directory is missing. mkdirs also creates missing parents.
        if(fp.exists()) return false;
        return fp.mkdirs();
    }

    /**
     *  Tells apart File from Directory
     * @param path: If file or Directory exists this is the location
     * @return True if path is to Directory, false if to file
     */
    public boolean isDirectory(String path) {
        File fp =  new File(path);
        // Gives false both for a missing path and for a regular file.
        return (fp.exists()) ? fp.isDirectory() : false;
    }

    /**
     *  Takes a resource Name and returns the location of the extracted file
     * @param sResourceName: Name of resource
     * @return extracted file Path, or NULL if resource in program is unknown
     */
	public String extractResource(String sResourceName) {
		// Unpack the requested resource into the cache directory
		AssetManager assetManager = mContext.getResources().getAssets();
		InputStream inStream = null;
		try {
			// On failure inStream stays null, which the check below turns into a null result.
			inStream = assetManager.open(sResourceName);
		} catch (IOException e) {
			// Don't do anything; if a null was returned
		}

		// Return if no valid resource found
		if(inStream == null) {
			Log.e(TAG, "Resource NOT FOUND: " + sResourceName);
			return null;
		}
		
		// A resource name with subfolders needs those folders to exist in the cache dir. Otherwise
		// FileOutputStream throws and the method gives null. An existing cached copy is
		// overwritten.
		String sDestCachePath = mContext.getCacheDir().getAbsolutePath() + "/" + sResourceName;

		FileOutputStream fileOut = null;
		try {
			fileOut = new FileOutputStream(sDestCachePath);
			// 100*1024 = 102400 bytes per read.
			byte[] buffer = new byte[100*1024];
			int nBytes = inStream.read(buffer);
			while (nBytes > 0) {
				fileOut.write(buffer, 0, nBytes);
				nBytes = inStream.read(buffer);
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Target cache file: " + sDestCachePath + " for resource: " + sResourceName
					+ "does not exist!");
			sDestCachePath = null;
		} catch (IOException e) {
			Log.e(TAG, "Unable to write resource: " + sResourceName + " to cache dir: "
					+ sDestCachePath);
			sDestCachePath = null;
		} finally {
			try {
				if (fileOut != null) {
					fileOut.close();
				}
				inStream.close();
			} catch (IOException e) {
				// A failing close makes the method give null even after a complete copy.
				return null;
			}
		}

		return sDestCachePath;
	}

}
