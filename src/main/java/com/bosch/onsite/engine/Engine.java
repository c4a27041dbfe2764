/*
 * Wraps a native video engine library in one Java object that Android UI code calls and that
 * native code calls back into through EngineLib.sEngine. Requests such as discovery scans, lobby
 * loading, video connection, PTZ, replay, search and export go straight to static EngineLib
 * methods. Results come back through callback methods that update cached lists and state fields
 * and then fan out to registered listener interfaces. A Handler loop pumps the native managed task
 * queue about 30 times a second from construction until destroyEngineContext. Callers must get the
 * instance through getInstance, which loads the native libraries and runs native init, and lobby
 * groups, devices and exports are only filled after a zone-selected login event.
 */
package com.bosch.onsite.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.bosch.onsite.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

// singleton
public class Engine {
	/**
	 * The number of PTZ preset slots: numPTZPresets, the preset array and the bounds check in
	 * ptzPresetCallback.
	 */
	public static final int MAX_NUM_PRESETS = 12;

	private static final String TAG = "Engine";

	/**
	 * Set by the first getInstance and cleared by destroyEngineContext; a null value is what makes
	 * the next getInstance run native init again.
	 */
	private static Context sAppContext = null;
	/**
	 * Set by destroyEngineContext to end the task-queue loop; volatile because engine calls write
	 * it while the posted Runnable reads it on the handler thread.
	 */
	private static volatile boolean bFinished = false;
	/**
	 * Created during class initialization with the no-argument constructor, so it binds to the
	 * Looper of the thread that first initializes Engine and the task queue runs on that thread;
	 * that thread must have a Looper.
	 */
	private static final Handler handler = new Handler();
	/**
	 * Pumps the native managed task queue, then reposts itself after 1000 / 30 = 33 ms (integer
	 * division), giving roughly 30 runs per second until bFinished is set.
	 */
	private static final Runnable managedTaskQueue = new Runnable() {	            
        public void run() {
            EngineLib.executeManagedTaskQueue();
            if ( !bFinished )
            	handler.postDelayed( this, 1000 / 30 );
            else
            	Log.d(TAG, "TERMINATING managedTaskQueue execution!");
        }
    };

    /**
     * Set in getInstance from the inverted use_tablet_layout resource; onReplayTimeCallback only
     * forwards timestamps when it is true.
     */
    private boolean mIsFormFactorPhone  = false;
    
	public boolean isFormFactorPhone()
    {
    	return mIsFormFactorPhone;
    }

	// == begin Singleton implementation
	// allows to get a ref to the
	// one and only instance.

	private static class SingletonHolder {
		static {
			// The libraries load in this order before the instance exists, so EngineLib's native
			// methods are bound when the constructor registers the engine. The holder class is
			// only initialized on the first getInstance, and JVM class initialization runs this
			// block once.
			System.loadLibrary("ffmpeg");
			System.loadLibrary("crypto");
			System.loadLibrary("ssl");			
			System.loadLibrary("rcpp");
			System.loadLibrary("EngineLib");
		}
	    private static final Engine INSTANCE = new Engine();
	}

	/**
	 * Returns the single instance. The native setup below runs only when sAppContext is null, that
	 * is on the first call and on the first call after destroyEngineContext; later calls ignore
	 * their argument.
	 */
	public static Engine getInstance( Context applicationContext ) {
		Engine engine = SingletonHolder.INSTANCE;
		if ( sAppContext == null ) {
			// The application context is stored instead of the caller's, so an Activity passed in
			// is not kept alive by this static field.
			sAppContext = applicationContext.getApplicationContext();
			
			// Pixel size and densities of the default display are handed to native init.
			WindowManager wm = (WindowManager) sAppContext.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			
			engine.mIsFormFactorPhone = !sAppContext.getResources().getBoolean(R.bool.use_tablet_layout);
			
			// Eighteen localized interval labels, each a number plus a unit string, in ascending
			// duration from 10 ms to 1 year, passed to native init as one array.
			String[] timelineShortIntervals = new String[]{
			"10 " + sAppContext.getString(R.string.key_timeline_short_time_unit_milliseconds),
			"500 " + sAppContext.getString(R.string.key_timeline_short_time_unit_milliseconds),
			"1 " + sAppContext.getString(R.string.key_timeline_short_time_unit_seconds),
			"15 " + sAppContext.getString(R.string.key_timeline_short_time_unit_seconds),
			"30 " + sAppContext.getString(R.string.key_timeline_short_time_unit_seconds),
			"1 " + sAppContext.getString(R.string.key_timeline_short_time_unit_minutes),
			"5 " + sAppContext.getString(R.string.key_timeline_short_time_unit_minutes),
			"15 " + sAppContext.getString(R.string.key_timeline_short_time_unit_minutes),
			"30 " + sAppContext.getString(R.string.key_timeline_short_time_unit_minutes),
			"1 " + sAppContext.getString(R.string.key_timeline_short_time_unit_hour),
			"12 " + sAppContext.getString(R.string.key_timeline_short_time_unit_hours),
			"24 " + sAppContext.getString(R.string.key_timeline_short_time_unit_hours),
			"1 " + sAppContext.getString(R.string.key_timeline_short_time_unit_week),
			"2 " + sAppContext.getString(R.string.key_timeline_short_time_unit_weeks),
			"4 " + sAppContext.getString(R.string.key_timeline_short_time_unit_weeks),
			"3 " + sAppContext.getString(R.string.key_timeline_short_time_unit_month),
			"6 " + sAppContext.getString(R.string.key_timeline_short_time_unit_month),
			"1 " + sAppContext.getString(R.string.key_timeline_short_time_unit_year)};
			
			boolean bUse24h = DateFormat.is24HourFormat( sAppContext );
			Locale loc = sAppContext.getResources().getConfiguration().locale;
			// Builds a language-country tag, e.g. "en" and "US" give "en-US"; a locale without a
			// country gives "en-".
			String locIso639_1 = loc.getLanguage() + "-" + loc.getCountry();
			// here we just use the 2 letter code corresponding to ISO 639-1
			Log.d(TAG, "****** Calling native init() **** with locale " + loc.getLanguage()  + " and 24Hours " + bUse24h);
			
			EngineLib.init(
					metrics.widthPixels, metrics.heightPixels,
					metrics.densityDpi, metrics.density, metrics.scaledDensity,
					engine.mIsFormFactorPhone,
					timelineShortIntervals, locIso639_1, bUse24h);
			// After destroyEngineContext the instance registers again and its task queue restarts.
			if ( bFinished ) {
				bFinished = false;
				EngineLib.sEngine = engine;
				// Removing any pending run first keeps a single loop alive if the old loop had not
				// yet seen bFinished.
				handler.removeCallbacks( managedTaskQueue );
				handler.postDelayed( managedTaskQueue, 1000/30 );
			}
		}
		return engine;
	}

	public static Context getContext() {
		return sAppContext;
	}

	/**
	 * Private, so only SingletonHolder constructs it. Registering with EngineLib.sEngine is what
	 * lets native callbacks reach this object.
	 */
	private Engine() {
		EngineLib.sEngine = this;
		bFinished = false;
		// run the native task queue about 30 times per second
		handler.postDelayed( managedTaskQueue, 1000/30 );
	}

	/**
	 * Native cleanup is skipped when the engine is not registered, so a second call does not clean
	 * up twice. The listener lists and cached lobby data on this instance are not cleared here.
	 */
	public void destroyEngineContext() {
        
        // Stops the task queue after its next run. A later getInstance runs native init again on
        // the same instance and restarts the queue loop.
        bFinished = true;

        if (EngineLib.sEngine != null)
        {
            EngineLib.cleanup();
        }

        EngineLib.sEngine = null;
		sAppContext = null;
	}

	// ===== DEVICE DISCOVERY METHODS ========================================

	private volatile boolean mDiscoveryInProgress = false;
	/**
	 * Devices from the current and earlier scans, in arrival order; abortDeviceDiscovery empties
	 * it. Its monitor also guards the in-progress check in triggerDeviceDiscovery.
	 */
	private ArrayList<DeviceDiscovery> mDiscoveries = new ArrayList<DeviceDiscovery>();
	
	private ArrayList<OnDeviceDiscoveryListener> mDiscoveryListeners = new ArrayList<OnDeviceDiscoveryListener>();
	public interface OnDeviceDiscoveryListener {
		void onDeviceDiscovered(DeviceDiscovery disc);
	}

	/**
	 * @return number of discovered devices, might be 0 (not null!)
	 */
	public int numDiscoveries() {
		return mDiscoveries.size();
	}

	/**
	 * @param num id ranging [0, getNumDiscoveries[
	 * @return DeviceDiscovery with meta info about a specific discovered device.
	 */
	public DeviceDiscovery getDiscovery(int num) {
		return mDiscoveries.get(num);
	}

	public boolean isDiscoveryInProgress() {
		return mDiscoveryInProgress;
	}

	/**
	 * notify me when a device is discovered (or finished discovering)
	 * @param listener to be notified
	 */
	public void addOnDeviceDiscoveryListener(OnDeviceDiscoveryListener listener) {
		// Each listener is kept once; adding one that is already registered does nothing.
		synchronized( mDiscoveryListeners ) {
			if ( !mDiscoveryListeners.contains( listener ) ) {
				mDiscoveryListeners.add(listener);
			}
		}
	}

	public void removeOnDeviceDiscoveryListener(OnDeviceDiscoveryListener listener) {
		synchronized( mDiscoveryListeners ) {
			mDiscoveryListeners.remove(listener);
		}
	}

	/**
	 * Forwards a discovery to listeners only while a scan is running. A null disc marks the end of
	 * the scan and clears the flag before listeners hear of it, so they already see
	 * isDiscoveryInProgress() as false; calls after that are dropped.
	 */
	public void onDeviceDiscovered( DeviceDiscovery disc ) {
		synchronized (mDiscoveryListeners) {
			if (mDiscoveryInProgress) {
				if (disc == null)
					mDiscoveryInProgress = false;
				for (OnDeviceDiscoveryListener l : mDiscoveryListeners)
					l.onDeviceDiscovered(disc);
			}
		}
	}

	/**
	 * Called per device report. Both name and ip null is the end marker: nothing is stored and
	 * listeners receive null. A report equal to a stored one in all four fields is dropped, so a
	 * device seen twice notifies once, while a change in any field, e.g. a new port, adds a second
	 * entry. Holds mDiscoveries, then mDiscoveryListeners inside onDeviceDiscovered.
	 */
	public void deviceDiscoveryCallback(String name, String ip, int port, int capabilities) {
		synchronized (mDiscoveries) {
			DeviceDiscovery disc = null;

			if (name != null || ip != null) {
				for (DeviceDiscovery d : mDiscoveries)
				{
					if (java.util.Objects.equals(name, d.friendlyName) && java.util.Objects.equals(ip, d.ipString) && port == d.httpPort && capabilities == d.capabilities  ) {
						return; // device already known, don't notify listeners again
					}
				}
			}

			// add new device
			if ( name != null || ip != null ) {
				disc = new DeviceDiscovery(name, ip, port, capabilities);
				mDiscoveries.add(disc);
			}

			// notify listeners about the new device, or about the end of the discovery (null)
			onDeviceDiscovered(disc);
		}
	}

	/**
	 * Returns false without scanning when a scan is already running. The flag is set under the
	 * mDiscoveries lock so two concurrent callers cannot both start a scan.
	 */
	public boolean triggerDeviceDiscovery() {
		synchronized ( mDiscoveries ) {
			if ( mDiscoveryInProgress )
				return false;
			mDiscoveryInProgress = true;
		}
		// A scan that fails to start leaves no discovery running.
		if ( !EngineLib.triggerScan() ) {
			mDiscoveryInProgress = false;
			return false;
		}
		return true;
	}

	/**
	 * Forgets all discoveries and, if a scan is running, injects the end marker so listeners
	 * receive null and the in-progress flag drops. No native call is made here to stop the scan.
	 */
	public void abortDeviceDiscovery() {
		mDiscoveries.clear();
		if ( mDiscoveryInProgress ) {
			deviceDiscoveryCallback(null, null, 0, 0);
		}
	}

	// ===== LOBBY METHODS =========================================

	private ArrayList<LobbyInfo>	mSites = new ArrayList<LobbyInfo>();
	
	/**
	 * Notified after a full reload, a single-site reload, a cancelled reload and a delete.
	 */
	private ArrayList<OnSitelistChangeListener> mSitelistChangeListener = new ArrayList<OnSitelistChangeListener>();
	public interface OnSitelistChangeListener {
		void onSitelistChanged();
	}
	
	public int numSites() { return mSites.size(); }
	
	public LobbyInfo getSite(int idx) {
		synchronized (mSites) {
			return mSites.get(idx);
		}
	}
	
	/**
	 * Linear search by uuid under the mSites lock; returns null when no site matches.
	 */
	public LobbyInfo findSite(UUID uuid)
	{
        synchronized( mSites )
        {
            for ( LobbyInfo info : mSites )
            {
                if ( info.uuid.equals( uuid ) )
                {
                	return info;
                }
            }
            return null;
        }
    }
	
	public void addOnSitelistChangeListener(OnSitelistChangeListener listener) {
		if ( !mSitelistChangeListener.contains( listener ) ) {
			mSitelistChangeListener.add(listener);
		}
	}

	public void removeOnSitelistChangeListener(OnSitelistChangeListener listener) {
		mSitelistChangeListener.remove(listener);
	}
	
	public void onSitelistChanged() {
		for (OnSitelistChangeListener l : mSitelistChangeListener)
			l.onSitelistChanged();
	}

	/**
	 * The running reload task, or null; reloadSites and reloadSite refuse to start while it is
	 * set, and only onPostExecute sets it back to null.
	 */
	ReloadLobbyListTask mReloadLobbyTask = null;
	/**
	 * Reads lobby info from the native side on a background thread and merges it into mSites. The
	 * argument is -1 for a full reload or a native lobby index for one lobby, and listeners are
	 * told on the UI thread when it completes or is cancelled.
	 */
	private class ReloadLobbyListTask extends AsyncTask< Integer, LobbyInfo, Integer > {

		
        @Override
        protected void onPreExecute() {
           
        }

        /**
         * Merges by uuid. A known lobby is replaced in place, so its list position is kept, and an
         * unknown one is appended. A full reload then drops the lobbies the native side no longer has.
         */
        protected void updateOrAddLobby(LobbyInfo info, int id) {
	        boolean bMerged = false;
        
        	synchronized (mSites) {
				for (int j=0; j<mSites.size(); ++j) {
					final LobbyInfo old = mSites.get( j );
					// Matching by uuid means a lobby whose native index changed is still replaced
					// in place, and the new info carries the new mId.
					if ( old.uuid != null && old.uuid.equals( info.uuid ) )
					{
						mSites.set( j, info );
						bMerged = true;
						break;
					}
				}
				if ( !bMerged )
				{
					mSites.add(info );
				}
			}
        }
        
        
        @Override
        protected Integer doInBackground(Integer... v) {
            int nCount = 0;
            // Full reload: every native lobby with a uuid is merged in index order and mId records
            // its native index, e.g. lobby 3 of 5 gets mId 3. Lobbies without info or uuid are
            // skipped but still use up their index.
            if ( v[0] == -1 )
            {
            	int count = EngineLib.getLobbyCount();
            	final ArrayList<LobbyInfo> found = new ArrayList<LobbyInfo>();
            	for ( int i=0; i<count; ++i )
            	{
            		LobbyInfo info = EngineLib.getLobbyInfo( i );
            		if ( info != null && info.uuid != null )
            		{
            			info.mId = i; 
            			updateOrAddLobby( info, i );
            			found.add( info );
            			nCount++;
            			if ( isCancelled() )
            				break;
            		}
            	}
            	// Pruning runs only after a complete pass, so a cancelled pass does not drop
            	// lobbies it never reached. retainAll keeps only entries equal to one found in
            	// this pass.
            	if ( !isCancelled() )
            		synchronized (mSites) { mSites.retainAll( found ); }
            }
            else
            {
            	// Single-lobby reload: a lobby the native side cannot return leaves mSites
            	// unchanged and the result is 0.
            	int id = v[0];
            	LobbyInfo info = EngineLib.getLobbyInfo( id );
            	if ( info == null )
            	{
            		nCount = 0;
            	}
            	else
            	{
            		info.mId = id;
	            	updateOrAddLobby( info, id );     
	            	nCount = 1;
            	}   
            }
            return nCount;
        }

        @Override
        protected void onPostExecute( Integer nSites ) {

        	// Runs on the UI thread, so listeners are notified there.
        	onSitelistChanged();

            mReloadLobbyTask = null;
		}
        
        @Override
        protected void onCancelled( Integer nSites ) {
        	// Listeners are notified on cancel too, since a partial pass may already have changed
        	// mSites.
        	onSitelistChanged();
        }
    }
	
	/**
	 * Starts a full reload; returns false while any reload task is still running, and nothing is
	 * queued in that case.
	 */
	public boolean reloadSites()
	{
		if ( mReloadLobbyTask != null )
		{
			return false;
		}

        mReloadLobbyTask = new ReloadLobbyListTask();
        mReloadLobbyTask.execute(-1);

        return true;
	}
	
	/**
	 * Reloads one site through its stored native index mId. Returns false if a reload is running,
	 * info is null, or no stored entry equals info.
	 */
	public boolean reloadSite( LobbyInfo info )
	{
		if ( mReloadLobbyTask != null )
		{
			return false;
		}
		if ( info == null )
		{
			return false;
		}
		int id = -1;
		synchronized ( mSites ) {
			for ( int i=0; i<mSites.size(); ++i )
			{
				// The native lobby index of the site found in mSites is passed to the task.
				if ( mSites.get( i ).equals( info ) )
				{
					id = mSites.get( i ).mId;
					break;
				}
			}
		}
		if ( id < 0 )
			return false;

        mReloadLobbyTask = new ReloadLobbyListTask();
        mReloadLobbyTask.execute(id);

        return true;
	}
	
	public byte[] getThumbnailForSite( int lobbyId )
	{
		return EngineLib.getLobbyThumb( lobbyId );
	}
	
	/**
	 * Asks the native side to delete the lobby by its uuid bytes, then drops the matching local
	 * entry and notifies listeners whether or not the native delete worked. Returns false without
	 * any change when uuid is null.
	 */
	public boolean deleteLobby( LobbyInfo info ) 
	{
		if ( info.uuid == null )
		{
			return false;
		}
		byte[] bytes = com.bosch.app_toolkit.utils.UUID.UUIDtoByteArray( info.uuid );
		final boolean ok = EngineLib.deleteLobby( bytes );
		synchronized (mSites) {
			for (int i=0; i<mSites.size(); ++i) {
				if ( mSites.get(i).uuid != null && mSites.get(i).uuid.equals( info.uuid ) )
				{
					mSites.remove(i);
					break;
				}
			}
		}
		onSitelistChanged();
		// The native side moves the lobbies after the deleted one up, so their indices are read again.
		if ( ok )
			reloadSites();

		return ok;
	}
	
	/**
	 * Pushes edited fields to the native lobby in a fixed order: thumbnail (only with
	 * bUpdateThumbnail), name, password (only when both passwords are given), URL and GPS. Steps
	 * after the thumbnail are chained with &&, so the first failure skips every later native call
	 * and the result is false. The site is reloaded afterwards either way.
	 */
	public boolean saveLobby( LobbyInfo info, boolean bUpdateThumbnail, Bitmap thumb, String oldPwd, String newPwd )
	{
		boolean res = true;
		final byte[] bytes = com.bosch.app_toolkit.utils.UUID.UUIDtoByteArray( info.uuid );
		if ( bUpdateThumbnail )
		{
			if (info.hasThumb && thumb != null )
			{
				Log.d(TAG, "Changing lobby thumbnail");
				ByteArrayOutputStream fo = new ByteArrayOutputStream();
				// The bitmap is encoded in memory as PNG, which is lossless, so the quality value
				// 100 has no effect. A failed encode leaves res false and the upload below is
				// skipped.
				res &= thumb.compress( Bitmap.CompressFormat.PNG, 100, fo );
				try {
					fo.flush(); fo.close();
				} catch (IOException ex) {
					Log.e(TAG, "Exception while writing image to byteArray: " + ex.toString() );
					ex.printStackTrace();
				}
				byte[] thumbBytes = fo.toByteArray();
				
				res = res && EngineLib.changeLobbyThumb( bytes, thumbBytes, thumbBytes.length, 1 );
			}
			else
			{
				Log.d(TAG, "Removing lobby thumbnail");
				// With hasThumb false or no bitmap the thumbnail is removed: null data, length 0
				// and a last argument of 0 instead of the 1 used for an upload.
				res &= EngineLib.changeLobbyThumb( bytes, null, 0L, 0 );
			}
		}
		
		res = res && EngineLib.changeLobbyName( bytes, info.name );
		
		if ( oldPwd != null && newPwd != null )
			res = res && EngineLib.changeLobbyPassword( bytes, oldPwd, newPwd );
        
        // A secured lobby publishes its external HTTPS port, otherwise its external HTTP port.
        int newPort = info.secured ? info.mExternalHTTPSPort : info.mExternalHTTPPort;
		res = res && EngineLib.changeLobbyURL( bytes, info.hostname, newPort, info.secured );
		
		res = res && EngineLib.changeLobbyGPS( bytes, info.latitude, info.longitude );
		
		// Refreshes the local copy from the native side. This does nothing when a reload task is
		// already running, and its result is not part of the return value.
		reloadSite( info );
		
		return res;
	}
	
	/**
	 * Set from outside through setConnectionType; this class only stores it.
	 */
	private EConnectionType mConnectionType = EConnectionType.UNKNOWN;
	
	public enum EConnectionType {
		UNKNOWN,
		ETHERNET,
		WIFI,
		MOBILE
	};
	
	public void setConnectionType(EConnectionType eType)
	{
		mConnectionType = eType;		
	}
	
	public EConnectionType getConnectionType()
	{
		return mConnectionType;		
	}
	
	// ===== SSL CERITIFCATE APPROVAL ========

	private List<SSLCertificate> mPendingCertificates = new LinkedList<SSLCertificate>();

	private List<OnCertificateListener> mCertificateListener = new LinkedList<OnCertificateListener>();
	
	public interface OnCertificateListener
	{
		void onCertificateApproved( int count );
		void onCertificatePending( int count );
	}
	
	public int numPendingCertificates()
	{
		return mPendingCertificates.size();
	}

	public SSLCertificate getPendingCertificate(int idx)
	{
		return mPendingCertificates.get( idx );
	}

	/**
	 * Re-announces the pending count to every certificate listener; does nothing when none are
	 * pending.
	 */
	public void checkCertificates()
	{
		synchronized (mPendingCertificates)
		{
			if ( mPendingCertificates.size() > 0 )
			{
				synchronized ( mCertificateListener )
				{
					for ( OnCertificateListener l : mCertificateListener )
						l.onCertificatePending( mPendingCertificates.size() );
				}
			}
		}
	}

	public void addOnCertificateListener( OnCertificateListener l )
	{
		synchronized ( mCertificateListener )
		{
			if ( !mCertificateListener.contains( l ) )
				mCertificateListener.add( l );
		}
	}

	public void removeOnCertificateListener( OnCertificateListener l )
	{
		synchronized ( mCertificateListener )
		{
			mCertificateListener.remove( l );
		}
	}

	/**
	 * Called for each certificate the native side wants confirmed. The entry is queued with its
	 * native index idx and every listener gets the new queue size, e.g. 1 for the first and 2 for
	 * the second.
	 */
	protected void certificateCallback( int idx, String sDevicename, String sData, boolean bModified )
	{
		Log.d( TAG, "certificateCallback for [" + idx + "] " + sDevicename + ": " + sData + " modified:" + bModified );

		synchronized (mPendingCertificates)
		{
			mPendingCertificates.add( new SSLCertificate( idx, sDevicename, sData, bModified ) );
		}

		synchronized ( mCertificateListener )
		{
			for ( OnCertificateListener l : mCertificateListener )
				l.onCertificatePending( mPendingCertificates.size() );
		}
	}

	/**
	 * With bAcceptChanges, each queued certificate whose mApproved flag is set is approved
	 * natively by its index, the rest are discarded natively, and the queue is emptied. Without it
	 * nothing is sent and the queue is kept. Listeners always get the number approved, e.g. 3
	 * queued with 2 marked gives 2, and 0 when not accepted.
	 */
	public void finishCertificateApproval( boolean bAcceptChanges ) {
		int numApproved = 0;

		synchronized ( mPendingCertificates )
		{
			if ( bAcceptChanges )
			{
				for ( SSLCertificate cert : mPendingCertificates )
				{
					if ( cert.mApproved ) {
						EngineLib.approveCertificate( cert.mId );
						++numApproved;
					}
				}

				EngineLib.discardCertificates();

				mPendingCertificates.clear();
			}
		}

		synchronized ( mCertificateListener )
		{
			for ( OnCertificateListener l : mCertificateListener )
				l.onCertificateApproved( numApproved );
		}
	}


	// ===== LOBBY CONTENT METHODS ================================
	
	
	private LobbyInfo mActiveLobby = null;
	
	/**
	 * Groups and devices of the loaded lobby, filled on the zone-selected login event. After that
	 * load a device's position in mLobbyDevices equals its mId, which is the index native
	 * callbacks such as connectionCallback and updateExportStatus use.
	 */
	private ArrayList<LobbyGroup>	mLobbyGroups = new ArrayList<LobbyGroup>();
	private ArrayList<LobbyDevice>	mLobbyDevices = new ArrayList<LobbyDevice>();
	
	/**
	 * Applies a native connection update to the device at position idx. Indices outside the list,
	 * including every index while the list is empty between a lobby load and zone selection, are
	 * logged and ignored.
	 */
	protected void connectionCallback( int idx, int state, int reachability, boolean ptz, boolean audio, boolean replay, int numRelays )
	{
		synchronized( mLobbyDevices )
		{
			if ( idx < 0 || idx >= mLobbyDevices.size() )
			{
				Log.e(TAG, "connectionCallback for device: " + idx + " out of range [0,"+ mLobbyDevices.size() +"] !" );
				return;
			}
			
			LobbyDevice d = mLobbyDevices.get( idx );
			if ( d == null )
				Log.e(TAG, "connectionCallback device: " + idx + " is null - ignoring!" );
			else
				d.setConnectionState( state, reachability, ptz, audio, replay, numRelays );	
		}
	}
	
	public LobbyInfo getCurrentLobby() { return mActiveLobby; }
	
	public int numLobbyDevices()
	{
		return mLobbyDevices.size();
	}
	
	public int numLobbyGroups()
	{
		return mLobbyGroups.size();
	}
	
	public LobbyDevice getLobbyDevice( int idx ) { return mLobbyDevices.get(idx); }
	
	public LobbyGroup getLobbyGroup( int idx ) { return mLobbyGroups.get(idx); }
	
	private ArrayList<OnLoginEventListener> mLoginEventListener = new ArrayList<OnLoginEventListener>();
	/**
	 * Event codes passed to onLoginEvent; lobbyLoginCallback gives LE_ZoneSelected its extra
	 * handling and forwards the rest unchanged.
	 */
	public interface OnLoginEventListener {
		final static int LE_BeginLoading = 0;
		final static int LE_Loaded = 1;
		final static int LE_AuthenticationFailed = 2;
		final static int LE_Timeout = 3;
		final static int LE_DNSLookupFailed = 4;
		final static int LE_Unsupported = 5;
		final static int LE_IntegrityError = 6;
		final static int LE_UnsupportedNoTranscodingService = 7;
		final static int LE_Error = 8;
		final static int LE_Unload = 9;
		final static int LE_ZoneSelected = 10;
		final static int LE_SitesAdded = 11;
		final static int LE_SitesRemoved = 12;
		final static int LE_SiteDuplicated = 13;
		final static int LE_WarnMaxNumDevicesExceeded = 14;
		
		void onLoginEvent(LobbyInfo li, int lobbyEvent);
	}
	
	public void addOnLoginEventListener(OnLoginEventListener l) {
		synchronized ( mLoginEventListener ) {
			if ( !mLoginEventListener.contains( l ) ) {
				mLoginEventListener.add(l);
			}
		}
	}

	public void removeOnLoginEventListener(OnLoginEventListener l) {
		synchronized ( mLoginEventListener ) {
			mLoginEventListener.remove(l);
		}
	}
	
	/**
	 * Delivers the event with whatever mActiveLobby holds at that moment, which is null before any
	 * login callback carried lobby info.
	 */
	public void onLoginEvent( int lobbyevent ) {
		synchronized (mLoginEventListener) {
			for (OnLoginEventListener l : mLoginEventListener)
				l.onLoginEvent( mActiveLobby, lobbyevent );
		}
	}
	
	public boolean loadLobby( LobbyInfo info, String sUser, String sPwd )
	{
		return loadLobby( info.uuid, sUser, sPwd );
	}
	
	/**
	 * Empties groups and devices before the native load so device indices from the previous lobby
	 * cannot be matched by callbacks for the new one; the lists fill again on LE_ZoneSelected.
	 * Login events are reported separately through lobbyLoginCallback.
	 */
	public boolean loadLobby( UUID uuid, String sUser, String sPwd )
	{
		synchronized (mLobbyDevices) {
			mLobbyDevices.clear();
		}
		synchronized (mLobbyGroups) {
			mLobbyGroups.clear();
		}
		final byte[] baUUID = com.bosch.app_toolkit.utils.UUID.UUIDtoByteArray( uuid );
		return EngineLib.loadLobby( baUUID, sUser, sPwd );
	}
	
	/**
	 * Same clearing as loadLobby, but for a lobby reached by streaming URL instead of a stored
	 * uuid.
	 */
	public boolean connectLobby( String sStreamingURL, String sUser, String sPwd )
	{
		synchronized (mLobbyDevices) {
			mLobbyDevices.clear();
		}
		synchronized (mLobbyGroups) {
			mLobbyGroups.clear();
		}
		return EngineLib.loadRemoteLobby( sStreamingURL, sUser, sPwd );
	}
	
	/**
	 * Native login callback. Non-null info becomes the active lobby before listeners are told. On
	 * LE_ZoneSelected it first rebuilds groups and devices from native counts, stamps each
	 * device's mId with its index, reads the read-only flag, registers the lobby with the native
	 * manager, makes sure the cache directory exists, fetches device capabilities and loads saved
	 * exports, and only then notifies, so listeners see the full lobby. That path needs an active
	 * lobby.
	 */
	public void lobbyLoginCallback(int eventtype, LobbyInfo info)
	{
		if ( info != null )
			mActiveLobby = info;
		
		if ( eventtype == OnLoginEventListener.LE_ZoneSelected )
		{
			synchronized ( mLobbyGroups ) {
				final int nGroups = EngineLib.getGroupCount();
				mLobbyGroups.clear();
				for ( int i=0; i<nGroups; ++i )
				{
					LobbyGroup g = EngineLib.getGroup( i );
					mLobbyGroups.add( g );
				}
			}
			
			synchronized( mLobbyDevices )
			{
				final int nDevices = EngineLib.getDeviceCount();
				mLobbyDevices.clear();
				for ( int i=0; i<nDevices; ++i )
				{
					final LobbyDevice d = EngineLib.getDevice( i );
					d.mId = i;
					mLobbyDevices.add( d );
				}
			}
			
			mActiveLobby.readOnly = EngineLib.isLobbyReadOnly();
			
			EngineLib.addLobbyToManager();
			
			File filesDir = sAppContext.getCacheDir();
			// Same path as getCurrentCacheDir, loadLobbyData and saveLobbyData: the app cache
			// directory, then siteData, then the lobby's data directory.
			File dataDir = new File( filesDir.getAbsolutePath() + "/siteData/" + mActiveLobby.getDataDir() );
			if ( !dataDir.exists() )
				dataDir.mkdirs();
			
			synchronized ( mLobbyDevices ) {
				for ( int i=0; i<mLobbyDevices.size(); ++i )
				{
					final LobbyDevice d = mLobbyDevices.get(i);
					// Capabilities are fetched once the device list is complete; the index passed
					// is the device's position, which equals its mId here.
					EngineLib.getDeviceCapabilities( i, d );
				}
			}

			// Exports are read after the device list is built because readExportItem is given
			// mLobbyDevices.
			loadLobbyData();
			
			onLoginEvent(eventtype);
		}
		else
		{
			onLoginEvent(eventtype);
		}
	}
	
	/**
	 * Returns null when no lobby is active; the directory is not created here.
	 */
	public String getCurrentCacheDir()
	{
		if ( mActiveLobby == null )
			return null;
		
		File filesDir = sAppContext.getCacheDir();
		return filesDir.getAbsolutePath() + "/siteData/" + mActiveLobby.getDataDir();
	}
		
	/**
	 * Debug helper that pads the device list to N entries by cloning existing devices round-robin,
	 * passing the counter n, starting at 2, as the second constructor argument. E.g. 2 devices and
	 * N = 5 add clones of devices 0, 1 and 0 for n = 2, 3 and 4, giving 5 entries. Does nothing
	 * without an active lobby or devices.
	 */
	public void debugCreateDevices( int N )
	{
		if ( mActiveLobby == null || mLobbyDevices.size() <= 0 )
			return;
		
		synchronized ( mLobbyDevices )
		{
			int i=0, n=2;
			int M = mLobbyDevices.size();
			for ( ; n<N; ++n )
			{
				LobbyDevice d = new LobbyDevice( mLobbyDevices.get( i++ ), n );
				mLobbyDevices.add( d );
				if ( i >= M )
					i = 0;
			}
		}
	}
	
	
	public byte[] getThumbnailForDevice( int deviceId )
	{
		return EngineLib.requestThumbnailForDevice( deviceId );
	}
	
	/**
	 * Deletes .jpg files in dataDir whose name is not a current device's mName plus ".jpg"; e.g.
	 * with devices Cam1 and Cam2, Cam1.jpg stays and Cam3.jpg is deleted. Other files and
	 * subdirectories are left alone.
	 */
	public void cleanupLobbyCache( File dataDir )
	{
		File[] files = dataDir.listFiles();
		for ( File f : files )
		{
			if ( f.isFile() && f.getName().endsWith( ".jpg" ) )
			{
				boolean bMatches = false;
				String filename = f.getName();
				for ( LobbyDevice d : mLobbyDevices ) {
					if ( filename.equals( d.mName + ".jpg" ) ) {
						bMatches = true;
						break;
					}
				}
				
				if ( !bMatches )
				{
					Log.i( TAG, "Deleting thumbnail: " + filename );
					f.delete();
				}
			}
		}
	}

    /**
     * Replaces mExports with the contents of exports.json in the active lobby's cache directory. A
     * missing or unreadable file is only logged, and items read before an error stay in the list.
     * With an active lobby onExportChanged runs in every case, rebuilding the visible list and
     * notifying listeners.
     */
    public void loadLobbyData()
    {
    	if ( mActiveLobby == null )
    	{
    		Log.e(TAG, "loadLobbyData called without active lobby - ignoring!");
    		return;
    	}
    	
    	File filesDir = sAppContext.getCacheDir();
		final File dataDir = new File( filesDir.getAbsolutePath() + "/siteData/" + mActiveLobby.getDataDir() );
		if ( !dataDir.exists() )
			dataDir.mkdirs();
        
        // exports
        {
    		// Cleared first so loading never duplicates items already held for this or a previous
    		// lobby.
    		mExports.clear();
    		
    		final File infile = new File( dataDir.getAbsolutePath() + "/exports.json" );
    		JsonReader reader = null;
    		try {
    			reader = new JsonReader(new InputStreamReader(new FileInputStream(infile), "UTF-8" ) );
    			reader.beginArray();
    			while ( reader.hasNext() )
    			{
    				ExportItem item = ExportItem.readExportItem( reader, mLobbyDevices );
    				mExports.add( item );
    			}
    			reader.endArray();
    		} catch ( FileNotFoundException ex ) {
    			Log.e(TAG, "File not found for loading exports: " + infile.getAbsolutePath() );
    		} catch ( UnsupportedEncodingException ex ) {
    			Log.e(TAG, "Unsupported encoding of file: " + infile.getAbsolutePath() );
    		} catch ( IOException ex ) {
    			Log.e(TAG, "Error loading Exports from file: " + infile.getAbsolutePath() );
    		} finally {
    			// Closing in finally releases the file stream also after a parse error.
    			try {
    				if ( reader != null )
    					reader.close();
    			} catch ( IOException ex ) {
    				Log.e(TAG, "Error loading Exports from file: " + infile.getAbsolutePath() );
    			}
    		}
    		
    		onExportChanged();
    	}
    }
	
	/**
	 * Passes every item in mExports, including ones marked deleted, to writeExportItem and writes
	 * them as an indented JSON array to exports.json. When mExports is empty nothing is written
	 * and an existing file is left as it is.
	 */
	public void saveLobbyData()
	{
		if ( mActiveLobby == null )
    	{
    		Log.e(TAG, "saveLobbyData called without active lobby - ignoring!");
    		return;
    	}
		
		File filesDir = sAppContext.getCacheDir();
		final File dataDir = new File( filesDir.getAbsolutePath() + "/siteData/" + mActiveLobby.getDataDir() );
		if ( !dataDir.exists() )
			dataDir.mkdirs();
		
		// exports
        {
    		if ( !mExports.isEmpty() ) {
    			final File outfile = new File( dataDir.getAbsolutePath() + "/exports.json" );
    			
        		JsonWriter writer = null;
        		try {
        			writer = new JsonWriter( new OutputStreamWriter(new FileOutputStream(outfile),"UTF-8") );
        			writer.setIndent("  ");
        		
        			writer.beginArray();
        			for ( final ExportItem e : mExports )
        				ExportItem.writeExportItem( writer, e );
        			writer.endArray();
        			
        			writer.close();
        		} catch ( FileNotFoundException ex ) {
        			Log.e(TAG, "File not found for storing exports: " + outfile.getAbsolutePath() );
        		} catch ( IOException ex ) {
        			Log.e(TAG, "Error writing Export to file: " + outfile.getAbsolutePath() );
        		}
    		}
    	}
	}
	
	/**
	 * Prefers the first device whose mDeviceCategoryHint is 1, falling back to the first device;
	 * null without an active lobby or devices.
	 */
	public String findSettingsURL() {
		if ( mActiveLobby == null || mLobbyDevices.isEmpty() )
			return null;
		for ( final LobbyDevice d : mLobbyDevices )
		{
			if ( d.mDeviceCategoryHint == 1 )
				return d.mSettingsURL;
		}
		return mLobbyDevices.get(0).mSettingsURL;
	}
	
	/**
	 * Saves exports to the active lobby's cache, drops export accounts with a listener
	 * notification, then leaves natively; mActiveLobby and the device lists are not cleared here.
	 */
	public void leaveLobby()
	{
		saveLobbyData();
		clearExportAccounts();
		EngineLib.leaveLobby();
	}
	
	// ===== VIDEO CONTENT METHODS ===============================
	
	public boolean initVideoResources(boolean bOnOff)
	{
		return EngineLib.initVideoResources(bOnOff);
	}
	
    public int setVideoSurface( Surface surface )
	{
    	return EngineLib.setVideoSurface(surface);
    }
	public boolean resumeVideoSurface()
	{
		return EngineLib.resumeVideoSurface();
	}
	public boolean pauseVideoSurface()
	{
		return EngineLib.pauseVideoSurface();
	}
	
	/**
	 * Scratch buffer for up to 5 touches of 7 ints each, reused across calls so the positions
	 * written by one call are still there when the next call moves them into the previous-position
	 * slots.
	 */
	private int mTouches[] = new int[5*7];
	
	/**
	 * Packs a MotionEvent into mTouches for the native side. Per slot: 0 pointer id, 1 phase (etp
	 * for the pointer that changed, 5 for all others), 2 and 3 current x and y, 4 and 5 the x and
	 * y this slot held after the previous call, 6 tap count. E.g. ACTION_POINTER_DOWN with two
	 * pointers and action index 1 sends et 2, slot 0 phase 5 and slot 1 phase 1. Always returns
	 * true.
	 */
	public boolean touchVideoSurface(MotionEvent ev, boolean bDoubleTap)
	{
		final int numIndicesPerTouch = 7;
		final int maxTouches = mTouches.length / numIndicesPerTouch;
		
		int et = 0;
		int etp = 0;
		
		int action = ev.getActionMasked();
		// Actions not listed, such as hover or outside events, leave et and etp at 0.
		switch ( action )
		{
		case MotionEvent.ACTION_DOWN: // first finger presses down
		case MotionEvent.ACTION_POINTER_DOWN: // second (or third,...) finger presses down
			et = 2; etp = 1; break; // TouchDown
		case MotionEvent.ACTION_MOVE:
			et = 4; etp = 2; break; // TouchUp = 3, TouchMove = 4, TouchCancel = 5 
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			et = 3; etp = 3; break; // TouchUp = 3, TouchMove = 4, TouchCancel = 5 
		case MotionEvent.ACTION_CANCEL:
			et = 5; etp = 4; break; // TouchCancel
		}
				
		// Pointers beyond the fifth are dropped, and the count sent to the native side is the
		// number actually packed.
		int numTouches = Math.min( maxTouches, ev.getPointerCount() );
		int i=0;
		int at = ev.getActionIndex();
		for ( ; i<numTouches; ++i )
		{
			mTouches[ i*numIndicesPerTouch + 0 ] = ev.getPointerId(i);
			mTouches[ i*numIndicesPerTouch + 1 ] = at==i? etp : 5;
			// The slot is chosen by pointer position, not pointer id, so the previous position is
			// whatever this slot held after the last call.
			mTouches[ i*numIndicesPerTouch + 4 ] = mTouches[ i*numIndicesPerTouch + 2 ];
			mTouches[ i*numIndicesPerTouch + 5 ] = mTouches[ i*numIndicesPerTouch + 3 ];
			mTouches[ i*numIndicesPerTouch + 2 ] = (int)ev.getX(i);
			mTouches[ i*numIndicesPerTouch + 3 ] = (int)ev.getY(i);
			// 2 for a double tap, 1 otherwise
			mTouches[ i*numIndicesPerTouch + 6 ] = bDoubleTap ? 2 : 1; 
		}
		
		EngineLib.touchVideoSurface(et, numTouches, mTouches);	
		return true;
	}
	
	private LobbyDevice mCurrentVideoDevice = null;
	
	public LobbyDevice getCurrentVideoDevice() { return mCurrentVideoDevice; }
	
	/**
	 * Looks up the device whose mId equals idx (the last match if several), then connects natively
	 * and loads its qualities. Returns null if no device matches, in which case no native call is
	 * made, or if either native call fails.
	 */
	public LobbyDevice connectVideo(int idx)
	{
		mCurrentVideoDevice = null;
		for ( LobbyDevice d : mLobbyDevices )
		{
			if ( d.mId == idx )
				mCurrentVideoDevice = d;
		}
		if ( mCurrentVideoDevice == null || !EngineLib.connectVideo(idx) || !EngineLib.getDeviceQualities( idx, mCurrentVideoDevice ) )
			return null;
		
		return mCurrentVideoDevice;
	}
	public boolean disconnectVideo()
	{
		mCurrentVideoDevice = null;
		return EngineLib.disconnectVideo();
	}
	
	/**
	 * changeVideoFeed sends ordinal() to the native side, so the order LIVE, REPLAY, INVALID is
	 * part of that exchange.
	 */
	public enum EVideoFeed { LIVE, REPLAY, INVALID };
	private EVideoFeed mCurrentVideoFeed = EVideoFeed.LIVE;
	
	/**
	 * The feed is stored before the native call and kept even if that call fails. Export
	 * capability is asked of the native side only for REPLAY; any other feed turns it off, and
	 * setExportCapability notifies account listeners only when the value changes.
	 */
	public boolean changeVideoFeed(EVideoFeed feed)
	{
		mCurrentVideoFeed = feed;
		boolean res = EngineLib.changeVideoFeed(feed.ordinal());
		
		boolean bCanExport = false;
		if ( feed == EVideoFeed.REPLAY )
		{
			bCanExport = EngineLib.hasExportCapability();
		}
		setExportCapability( bCanExport );
        
		return res;
	}

	/**
	 * Depends only on the current feed, not on getExportCapability.
	 */
	public boolean canExportVideo() { return EVideoFeed.REPLAY == mCurrentVideoFeed; }

	/**
	 * True when the current device reports any quality bit for the current feed; false with no
	 * device or an INVALID feed.
	 */
	public boolean currentFeedSupportsQualityChanges()
	{
		if (mCurrentVideoDevice != null) {
			switch ( mCurrentVideoFeed ) {
			case LIVE:
				return mCurrentVideoDevice.mLiveQualityCaps != 0;
			case REPLAY:
				return mCurrentVideoDevice.mReplayQualityCaps != 0;
			}
		}
		return false;
	}
	
	/**
	 * Bits 1, 4 and 16 of the feed's quality caps are tested for JPEG, VIDEO and AUTO. E.g. caps 5
	 * (1 + 4) gives true for JPEG and VIDEO but false for AUTO; an INVALID level or feed gives
	 * false.
	 */
	public boolean currentFeedSupportsQualityLevel(EVideoQualityLevel level) {
		if (mCurrentVideoDevice != null) {
			switch ( mCurrentVideoFeed ) {
			case LIVE:
				switch (level)
				{
				case JPEG:
					return (mCurrentVideoDevice.mLiveQualityCaps & 1) != 0;
				case VIDEO:
					return (mCurrentVideoDevice.mLiveQualityCaps & 4) != 0;
				case AUTO:
					return (mCurrentVideoDevice.mLiveQualityCaps & 16) != 0;
				}
				break;
			case REPLAY:
				switch (level)
				{
				case JPEG:
					return (mCurrentVideoDevice.mReplayQualityCaps & 1) != 0;
				case VIDEO:
					return (mCurrentVideoDevice.mReplayQualityCaps & 4) != 0;
				case AUTO:
					return (mCurrentVideoDevice.mReplayQualityCaps & 16) != 0;
				}
				break;
			}
		}
		return false;
		
	}

	/**
	 * Same layout as currentFeedSupportsQualityLevel one bit higher per level: bits 2, 8 and 32
	 * are tested for JPEG, VIDEO and AUTO. E.g. caps 12 (4 + 8) gives true only for VIDEO.
	 */
	public boolean currentFeedSupportsQualityTweak(EVideoQualityLevel level) {
		if (mCurrentVideoDevice != null) {
			switch ( mCurrentVideoFeed ) {
			case LIVE:
				switch (level)
				{
				case JPEG:
					return (mCurrentVideoDevice.mLiveQualityCaps & 2) != 0;
				case VIDEO:
					return (mCurrentVideoDevice.mLiveQualityCaps & 8) != 0;
				case AUTO:
					return (mCurrentVideoDevice.mLiveQualityCaps & 32) != 0;
				}
				break;
			case REPLAY:
				switch (level)
				{
				case JPEG:
					return (mCurrentVideoDevice.mReplayQualityCaps & 2) != 0;
				case VIDEO:
					return (mCurrentVideoDevice.mReplayQualityCaps & 8) != 0;
				case AUTO:
					return (mCurrentVideoDevice.mReplayQualityCaps & 32) != 0;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Ordinals 0 to 3 are the numbers exchanged with the native side: setVideoQuality receives
	 * ordinal(), and onVideoQualityChanged maps 0 to 3 back in the same order, so both depend on
	 * this order.
	 */
	public enum EVideoQualityLevel {
        INVALID, JPEG, VIDEO, AUTO
    };

    /**
     * Last level and factor, set by local requests and overwritten by native quality callbacks.
     */
    private EVideoQualityLevel mCurrentVideoLevel = EVideoQualityLevel.AUTO;
    private float mCurrentVideoTweakParam = 0.f;
	
	private ArrayList<OnVideoQualityChangeListener> mOnVideoQualityChangeListener = new ArrayList<OnVideoQualityChangeListener>();
	public interface OnVideoQualityChangeListener {
		void onVideoQualityChanged( final EVideoQualityLevel level, final float tweakParam );
	}

		/**
		 * The factor is reset to 0 for AUTO and to 1 for other levels before sending. Listeners
		 * are not told here, only when the native side reports back through onVideoQualityChanged.
		 */
		public boolean setVideoQualityLevel(EVideoQualityLevel level )
		{
			if ( mCurrentVideoLevel == level && level != EVideoQualityLevel.AUTO ) // ignore, if already set AutoVideo always works to re-apply the quality settings
				return true;

			mCurrentVideoLevel = level;
	
			if ( mCurrentVideoLevel == EVideoQualityLevel.AUTO )
			{
				mCurrentVideoTweakParam = 0.f;
			}
			else
			{
				mCurrentVideoTweakParam = 1.f;
			}

			return EngineLib.setVideoQuality( mCurrentVideoLevel.ordinal(), mCurrentVideoTweakParam );
		}

		/**
		 * Keeps the current level and sends only the new factor; no range check is applied here.
		 */
		public boolean setVideoQualityFactor( float tweakParam )
		{
			mCurrentVideoTweakParam = tweakParam;
			return EngineLib.setVideoQuality( mCurrentVideoLevel.ordinal(), mCurrentVideoTweakParam );
		}

		public void addOnVideoQualityChangeListener( OnVideoQualityChangeListener listener )
		{
			if ( listener == null )
				return;
			synchronized (mOnVideoQualityChangeListener)
			{
				if ( !mOnVideoQualityChangeListener.contains(listener) ) {
					mOnVideoQualityChangeListener.add(listener);
					// notify now!
					listener.onVideoQualityChanged( mCurrentVideoLevel, mCurrentVideoTweakParam );
				}
			}
		}

		public void removeOnVideoQualityChangeListener( OnVideoQualityChangeListener listener )
		{
			synchronized (mOnVideoQualityChangeListener)
			{
				mOnVideoQualityChangeListener.remove(listener);
			}
		}

		/**
		 * Native report of the active quality. A level outside 0 to 3 keeps the previous level
		 * while the factor is still taken over, and listeners get both either way.
		 */
		protected void onVideoQualityChanged( int level, float tweakParam )
		{
			mCurrentVideoTweakParam = tweakParam;

			switch ( level )
			{
			case 0: mCurrentVideoLevel = EVideoQualityLevel.INVALID; break;
			case 1: mCurrentVideoLevel = EVideoQualityLevel.JPEG; break;
			case 2: mCurrentVideoLevel = EVideoQualityLevel.VIDEO; break;
			case 3: mCurrentVideoLevel = EVideoQualityLevel.AUTO; break;
			}

			synchronized (mOnVideoQualityChangeListener)
			{
				for ( OnVideoQualityChangeListener l : mOnVideoQualityChangeListener )
					l.onVideoQualityChanged( mCurrentVideoLevel, mCurrentVideoTweakParam );
			}
		}
	
	private EVideoSubController mCurrentVideoSubController = EVideoSubController.LIVE;
	public enum EVideoSubController { LIVE, REPLAY, PTZ, SEARCH, EXPORT };

	public EVideoSubController getCurrentVideoSubController() { return mCurrentVideoSubController; }

	/**
	 * Looks up the localized title through sAppContext, so it only works between getInstance and
	 * destroyEngineContext. A null argument throws from the switch before reaching default.
	 */
	public String getVideoSubControllerTitle(EVideoSubController subctrl)
	{
    	String title = "UNKNOWN";
    	switch (subctrl)
    	{

    	case LIVE:
    	{
			title = sAppContext.getResources().getString(R.string.key_video_session_controller_title_live);
    	} break;

    	case REPLAY:
    	{
    		title = sAppContext.getResources().getString(R.string.key_video_session_controller_title_recordings);
    	} break;
    	
    	case PTZ:
    	{
    		title = sAppContext.getResources().getString(R.string.key_video_session_controller_title_ptz);
    	} break;
    	
    	case SEARCH:
    	{
    		title = sAppContext.getResources().getString(R.string.key_video_session_controller_title_search);
    	} break;
    	
    	case EXPORT:
    	{
    		title = sAppContext.getResources().getString(R.string.key_export_settings);
    	} break;

    	default:
    	{
    		Log.e(TAG, "getVideoSubControllerTitle with unknown SubController type: "+subctrl);
    	} break;

    	} // switch

		return title;
	}

	private ArrayList<OnVideoSubControllerChangeListener> mOnVideoSubControllerChangeListener = new ArrayList<OnVideoSubControllerChangeListener>();
	public interface OnVideoSubControllerChangeListener {
		void onVideoSubControllerChanged( final EVideoSubController subctrl );
    }

	public void addOnVideoSubControllerChangeListener( OnVideoSubControllerChangeListener listener )
	{
		if ( listener == null )
			return;
		synchronized (mOnVideoSubControllerChangeListener)
		{
			if ( !mOnVideoSubControllerChangeListener.contains( listener )) {
				mOnVideoSubControllerChangeListener.add(listener);
			}
		}
	}

	public void removeOnVideoSubControllerChangeListener( OnVideoSubControllerChangeListener listener )
	{
		synchronized (mOnVideoSubControllerChangeListener)
		{
			mOnVideoSubControllerChangeListener.remove(listener);
		}
	}

	/**
	 * LIVE and PTZ use the live feed; REPLAY, SEARCH and EXPORT the replay feed. The feed is
	 * changed only when it differs, so moving from REPLAY to SEARCH makes no native call and
	 * leaves export capability as it is; the new mode is stored and broadcast either way.
	 */
	public void setVideoSubController( EVideoSubController mode )
	{
		EVideoFeed feed;


		switch ( mode )
		{
		case LIVE:
			case PTZ: feed = EVideoFeed.LIVE; break;

			case REPLAY:
			case SEARCH:
			case EXPORT: feed = EVideoFeed.REPLAY; break;

			default: feed = EVideoFeed.INVALID;
		}

		if ( feed != mCurrentVideoFeed )
			changeVideoFeed(feed);

		synchronized (mOnVideoSubControllerChangeListener)
		{
			mCurrentVideoSubController = mode;
			for ( OnVideoSubControllerChangeListener l : mOnVideoSubControllerChangeListener )
				l.onVideoSubControllerChanged( mode );
		}
	}

		

	private ArrayList<OnVideoStatusChangeListener> mOnVideoStatusChangeListener = new ArrayList<OnVideoStatusChangeListener>();
	/**
	 * Status codes forwarded as plain ints by onVideoStatusChanged; this class does not act on
	 * them.
	 */
	public interface OnVideoStatusChangeListener {
		public static final int VS_StatusFeedDisconnected = 0;
		public static final int VS_StatusFeedConnecting = 1;
		public static final int VS_StatusConnected = 2;
		public static final int VS_StatusConnectionLost = 3;
		public static final int VS_StatusAuthFailed = 4;
		public static final int VS_StatusTimeout = 5;
		public static final int VS_StatusFeedLive = 6;
		public static final int VS_StatusFeedReplay = 7;
		public static final int VS_StatusPlaybackSpeedChanged = 8;
		public static final int VS_StatusPTZPresetsUpdated = 9;
		public static final int VS_StatusImageQualityChanged = 10;
		public static final int VS_StatusAccountInfoAvailable = 11;
		public static final int VS_StatusAccountLoginTestResult = 12;
		public static final int VS_StatusBandwidthCheck = 13;
		public static final int VS_StatusOutOfExclusiveSessions = 14;
		public static final int VS_StatusPTZLeaseOccupied = 15;
		public static final int VS_StatusMaxResolutionExeceeded = 16;
		public static final int VS_StatusCodecUnsupported = 17;
		public static final int VS_StatusCodecPerformanceWarning = 18;
		public static final int VS_ERROR = 19;

		void onVideoStatusChanged( final int status );
    }

	public void addOnVideoStatusChangeListener( OnVideoStatusChangeListener l )
	{
		if ( l == null )
			return;
		synchronized( mOnVideoStatusChangeListener )
		{
			if ( !mOnVideoStatusChangeListener.contains(l) ) {
				mOnVideoStatusChangeListener.add(l);
			}
		}
	}

	public void removeOnVideoStatusChangeListener( OnVideoStatusChangeListener l )
	{
		synchronized( mOnVideoStatusChangeListener )
		{
			mOnVideoStatusChangeListener.remove(l);
		}
	}

	protected void onVideoStatusChanged( final int status )
	{
		synchronized( mOnVideoStatusChangeListener )
		{
			for ( OnVideoStatusChangeListener l : mOnVideoStatusChangeListener ) {
				l.onVideoStatusChanged( status );
			}
		}
	}
	
	public boolean triggerScreenshot( int intent ) { return EngineLib.triggerScreenshot( intent ); }
	
	private ArrayList<OnVideoScreenshotListener> mVideoScreenshotListener = new ArrayList<OnVideoScreenshotListener>();
	public interface OnVideoScreenshotListener {
		void onVideoScreenshot( final Bitmap bmp, int intent );
	}
	
	public void addOnVideoScreenshotListener( OnVideoScreenshotListener l )
	{
		if ( !mVideoScreenshotListener.contains( l ) ) {
			mVideoScreenshotListener.add(l);
		}
	}
	
	public void removeOnVideoScreenshotListener( OnVideoScreenshotListener l )
	{
		mVideoScreenshotListener.remove(l);
	}

	public void onVideoScreenshot( final Bitmap bmp, int intent ) {
		for ( OnVideoScreenshotListener l : mVideoScreenshotListener )
			l.onVideoScreenshot(bmp, intent);
	}
	
	/**
	 * Native screenshot handler. imgBytes must hold at least w*h*4 bytes of ARGB_8888 pixels
	 * (640x480 needs 1,228,800); they are copied into a bitmap, flipped top to bottom by a y-scale
	 * of -1 and passed to listeners with the caller's intent. Non-positive sizes or missing data
	 * are logged and dropped without notifying.
	 */
	public void videoScreenshotCallback( final int w, final int h, final byte[] imgBytes, int intent )
	{	
		if ( w <= 0 || h <= 0 || imgBytes == null )
		{
			Log.e(TAG, "Screenshot reached JAVA with " + w + "x" + h);
			return;
		}
		Log.d(TAG, "Screenshot reached JAVA with " + w + "x" + h);
		
		final Bitmap tmp = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
		tmp.copyPixelsFromBuffer( ByteBuffer.wrap( imgBytes ) );
		
		Matrix matrixMirror = new Matrix();
		matrixMirror.preScale( 1.f, -1.f );
		final Bitmap bm = Bitmap.createBitmap( tmp, 0, 0, w, h, matrixMirror, false );
		
		onVideoScreenshot( bm, intent );
	}
	
	// ===== PTZ METHODS =====================================
	
	public boolean ptzInit() { return EngineLib.ptzInit(); }
	
	public boolean ptzCleanup() { return EngineLib.ptzCleanup(); }
	
	public boolean setZoomFactor( float factor ) { return EngineLib.setZoomFactor( factor ); }
	public boolean setZoomTicks( int ticks ) { return EngineLib.setZoomTicks( ticks ); }
	
	public boolean setPTZ( float pan, float tilt, float zoom, boolean ignorePan, boolean ignoreTilt, boolean ignoreZoom ) {
		return EngineLib.setPtz( pan, tilt, zoom, ignorePan, ignoreTilt, ignoreZoom );
	}
	public boolean setPTZSpeed( float pan, float tilt, float zoom, boolean bOnlyIfChanged, boolean bRelativeToZoom ) { 
		return EngineLib.setPtzSpeed( pan, tilt, zoom, bOnlyIfChanged, bRelativeToZoom );
	}
	
	public boolean savePTZtoPreset( int idx ) { return EngineLib.savePtztoPreset( idx ); }
	/**
	 * Returns true without a native call when the cached title is already equal; otherwise the
	 * cache changes and listeners are told only if the native rename succeeds. idx must be in [0,
	 * MAX_NUM_PRESETS) and sTitle non-null.
	 */
	public boolean changePTZPresetTitle( int idx, String sTitle )
	{
		if ( sTitle.equals( mPTZPresetList[idx] ) )
			return true;
		
		boolean res = EngineLib.changePtzPresetTitle( idx, sTitle );
		
		if ( res )
		{
			synchronized ( mPTZPresetList )
			{
				mPTZPresetList[idx] = sTitle;
				onPTZPresetUpdated();
			}
		}
		
		return res;
	}
	public boolean loadPTZfromPreset( int idx ) { return EngineLib.loadPtzfromPreset( idx ); }
	
	// for ptz preset load/save
	private String[] mPTZPresetList = new String[MAX_NUM_PRESETS];
	/**
	 * Listeners for cached preset title changes; they are notified while the mPTZPresetList lock
	 * is held.
	 */
	private List<OnPTZPresetUpdateListener> mPTZPresetUpdateListener = new LinkedList<OnPTZPresetUpdateListener>();
	
	public interface OnPTZPresetUpdateListener {
		void onPTZPresetUpdated();
    }
	
	public void addOnPTZPresetUpdateListener( OnPTZPresetUpdateListener listener ) {
		if ( !mPTZPresetUpdateListener.contains(listener) ) {
			mPTZPresetUpdateListener.add(listener);
		}
	}
	
	public void removeOnPTZPresetUpdateListener( OnPTZPresetUpdateListener listener ) {
		mPTZPresetUpdateListener.remove(listener);
	}
	
	public void onPTZPresetUpdated() {
		for ( OnPTZPresetUpdateListener l : mPTZPresetUpdateListener )
		{
			l.onPTZPresetUpdated();
		}
	}
	
	/**
	 * Stores one preset title from the native side. Indices outside [0, 12) or a null title are
	 * logged and ignored, and an empty title becomes a 1-based default, e.g. idx 0 becomes "Scene
	 * 1".
	 */
	void ptzPresetCallback( int idx, String sTitle ) {
		if ( idx < 0 || idx >= MAX_NUM_PRESETS || sTitle == null ) {
			Log.e(TAG, "ptzPresetCallback index " + idx + " out of bounds [0,12] or null");
			return;
		}
		
		if (sTitle.isEmpty())
			sTitle = "Scene " + (idx+1);

		synchronized (mPTZPresetList)
		{
			mPTZPresetList[idx] = sTitle;
			onPTZPresetUpdated();
		}
	}
	
	boolean mIsPTZUpdating = false;
	
	/**
	 * A second call while a refresh runs returns false. The flag is changed under the preset-list
	 * lock, but the native call runs outside it, so ptzPresetCallback can store titles from other
	 * threads during the refresh.
	 */
	public boolean updatePTZPresets() {
		synchronized (mPTZPresetList)
		{
			if ( mIsPTZUpdating )
				return false;
			mIsPTZUpdating = true;
		}
		
		boolean res = EngineLib.updatePtzPresets();
		
		synchronized (mPTZPresetList)
		{
			mIsPTZUpdating = false;
		}
		
		return res;
	}
	
	/**
	 * Always 12; a slot holds null until ptzPresetCallback or changePTZPresetTitle fills it.
	 */
	public int numPTZPresets() { return MAX_NUM_PRESETS; }
	public String getPTZPreset( int idx ) { return mPTZPresetList[idx]; }
	
	
	// ===== VIDEO Replay METHODS =====================================
	
	boolean mReplayIsPaused = false;
	/**
	 * Last values from onReplaySpeedChanged; new replay-speed listeners receive them on
	 * registration.
	 */
	int mReplaySpeed = 0;
	float mReplayRelativeSpeed = 0.f;
	
	private ArrayList<OnReplaySpeedChangeListener> mOnReplaySpeedChangeListener = new ArrayList<OnReplaySpeedChangeListener>();
	public interface OnReplaySpeedChangeListener {
		void onReplaySpeedChanged( final int speed, final float relSpeed );
	}

	public float getRelativeReplaySpeed()
	{
		return mReplayRelativeSpeed;
	}

	public void addOnReplaySpeedChangeListener( OnReplaySpeedChangeListener listener )
	{
		if ( listener == null )
			return;
		synchronized (mOnReplaySpeedChangeListener)
		{
			if ( !mOnReplaySpeedChangeListener.contains( listener ) ) {
				mOnReplaySpeedChangeListener.add(listener);
				listener.onReplaySpeedChanged( mReplaySpeed, mReplayRelativeSpeed );
			}
		}
	}

	public void removeOnReplaySpeedChangeListener( OnReplaySpeedChangeListener listener )
	{
		synchronized (mOnReplaySpeedChangeListener)
		{
			mOnReplaySpeedChangeListener.remove( listener );
		}
	}

	protected void onReplaySpeedChanged( final int speed, final float relSpeed )
	{
		mReplaySpeed = speed;
		mReplayRelativeSpeed = relSpeed;

		synchronized (mOnReplaySpeedChangeListener)
		{
			for ( OnReplaySpeedChangeListener l : mOnReplaySpeedChangeListener )
				l.onReplaySpeedChanged( speed, relSpeed );
		}
	}

	
	// ===== TIMELINE METHODS ===================================
	
	public boolean seek( long seconds, float[] ROI, boolean highResSeek ) { 
		return EngineLib.seek( seconds, ROI, highResSeek );
	}
	
	public boolean step( int step ) {
		return EngineLib.step( step );
	}
	
	public boolean play( int speedPercent ) {
		return EngineLib.play( speedPercent );
	}
	
	public boolean playWithRelativeSpeed( float relSpeed ) {
		return EngineLib.playWithRelativeSpeed( relSpeed );
	}
	
	public boolean isLive() {
		return EngineLib.isLive();
	}
	
	/**
	 * Takes a date time and returns the time value in seconds relative to millennium start
	 * @param c DateTag
	 * @return seconds since January 01, 2000, 00h00m00s000ms
	 */
	public static long calendarToSecondsSince2K( Calendar c ) {
		// Converts to local wall-clock seconds: the zone offset at that instant is added before
		// subtracting twoKMillis. E.g. in a zone one hour ahead of UTC the instant twoKMillis
		// gives 3600.
		final int offset = c.getTimeZone().getOffset(c.getTimeInMillis());
		return ( c.getTimeInMillis() + offset - twoKMillis ) / 1000;
	}
	
	public static void secondsSince2KtoCalendar(long secondsSince2K, Calendar out) {
		// Inverse of calendarToSecondsSince2K. The offset is the one in force at the target time
		// (found from the zone's raw offset), so daylight-saving time is applied where it holds.
		final int offset = out.getTimeZone().getOffset(twoKMillis + secondsSince2K * 1000 - out.getTimeZone().getRawOffset());
		// E.g. 3600 with a one-hour offset gives back the instant twoKMillis.
		out.setTimeInMillis( twoKMillis - offset + secondsSince2K * 1000 );
	}
	
	public static Calendar secondsSince2KtoCalendar( long secondsSince2K ) {
		// A fresh Calendar in the default time zone.
		final Calendar c = Calendar.getInstance();
		secondsSince2KtoCalendar( secondsSince2K, c );
		return c;
	}
	
	public boolean setSafeVideoArea( int x, int y, int w, int h ) {
		return EngineLib.setSafeVideoArea( x, y, w, h );
	}
	
	public boolean setTimelineArea(int x, int y, int w, int h, int orientation, int style, boolean showList, boolean showSlider) {
		return EngineLib.setTimelineArea( x, y, w, h, orientation, style, showList, showSlider );
	}
	
	public boolean addTimelineTouch(int count, int id, int actionid, int action, long eventtime, int x, int y) {
		return EngineLib.addTimelineTouch( count, id, actionid, action, eventtime, x, y );
	}
	
	/**
	 * Goes through calendarToSecondsSince2K, so the native timeline receives local wall-clock
	 * seconds.
	 */
	public boolean setTimelineDateTime(Calendar timestamp) {
		return EngineLib.setTimelineDateTime( calendarToSecondsSince2K( timestamp ) );
	}
	
	// 2k millis represents 01.01.2000
	public static final long twoKMillis = 946684800000L;
	
	/**
	 * Range for the next RUNNING search, set by searchPerform.
	 */
	long mSearchStartSince2k, mSearchEndSince2k;
	
	/**
	 * Start and end of a timeline range as Calendars in the default time zone; set() reuses the
	 * two objects instead of creating new ones.
	 */
	public class TimelineSelection {
		public Calendar start, end;
		
		TimelineSelection() {
			start = Calendar.getInstance(); end = Calendar.getInstance();
		}
		
		TimelineSelection(long startSince2K, long endSince2K) {
			start = secondsSince2KtoCalendar(startSince2K);
			end = secondsSince2KtoCalendar(endSince2K);
		}
		
		public void set(long startSince2k, long endSince2K) {
			secondsSince2KtoCalendar(startSince2k, start);
			secondsSince2KtoCalendar(endSince2K, end);
		}
		
		/**
		 * Formats the absolute span as the localized duration label, an optional day part and
		 * HH:MM:SS. E.g. 90,061,000 ms is 1 day, 1 h, 1 min and 1 s and gives the label, then "1",
		 * the singular day label, "-" and "01:01:01"; two or more days use the plural label.
		 */
		public String durationToString()
		{
			final Date startDate = start.getTime();
			final Date endDate = end.getTime();
			
			long diffTime = endDate.getTime() - startDate.getTime();
			if ( endDate.before(startDate) )
			{
				diffTime = startDate.getTime() - endDate.getTime();
			}
			
			long diffDays = diffTime / (24 * 60 * 60 * 1000);
			diffTime -= diffDays * 24 * 60 * 60 * 1000;

			final long diffSeconds = diffTime / 1000 % 60;
			final long diffMinutes = diffTime / (60 * 1000) % 60;
			final long diffHours = diffTime / (60 * 60 * 1000) % 24;
			
			String sDuration = getContext().getResources().getString( R.string.key_duration );
			if ( diffDays > 1 ) {
				sDuration += " " + diffDays + " " + getContext().getResources().getString( R.string.key_days ) + " -";
			} else if ( diffDays > 0 ) {
				sDuration += " " + diffDays + " " + getContext().getResources().getString( R.string.key_day ) + " -";
			}
			
			sDuration += " " + String.format("%02d", diffHours) + ":" + String.format("%02d", diffMinutes) + ":" + String.format("%02d", diffSeconds);
			return sDuration;
		}
	}
	
	/**
	 * One shared object returned by both getters, so callers holding it see later updates.
	 */
	TimelineSelection mTimelineSelection = new TimelineSelection();
	
	public TimelineSelection getTimelineSelection()
	{
		return mTimelineSelection;
	}
	
	/**
	 * Reads the native selection into mTimelineSelection, ordered so start is not after end.
	 */
	public TimelineSelection updateTimelineSelection()
	{
		final long start = EngineLib.getTimelineSelectionStart();
		final long end = EngineLib.getTimelineSelectionEnd();
		if ( end == start )
		{
			// no selection, just return the current replay position
			final long cur = EngineLib.getTimelineDateTime();
			mTimelineSelection.set( cur, cur );
		}
		else if ( end < start )
		{
			// inverse selection - switch start and end
			mTimelineSelection.set( end, start );
		}
		else
		{
			// normal selection
			mTimelineSelection.set( start, end );
		}
		return mTimelineSelection;
	}
	
	/**
	 * The native position converted into a new Calendar in the default time zone.
	 */
	public Calendar getTimelineReplayPos()
	{
		final long pos = EngineLib.getTimelineDateTime();
		return Engine.secondsSince2KtoCalendar(pos);
	}
	
	// ===== SEARCH METHODS =====================================
	
	private int mSearchId = 0;
	/**
	 * Running totals from onSearchResultCallback; reset by moving to HIDDEN or IDLE.
	 */
	private int mNumSearchResults = 0;
	private int mSearchProgress = 0;
	private ESearchState mSearchState = ESearchState.HIDDEN;
	
	public int getSearchProgress() { return mSearchProgress; }

	public int getNumSearchResults() { return mNumSearchResults; }
	
	public ESearchState getSearchState() {
		return mSearchState;
	}
	
	public enum ESearchState { HIDDEN, IDLE, RUNNING, FINISHED, ERROR, CANCELED };
	
	/**
	 * Each target state runs its native step, then the state is stored and every listener notified
	 * even when that step failed, which only shows in the return value. Asking for the current
	 * state does nothing and returns true. RUNNING searches the range stored by searchPerform.
	 */
	public boolean setSearchState( ESearchState state ) {
		if ( state == mSearchState )
			return true;
		
		boolean res = true;
		
		switch ( state )
		{
		case HIDDEN:
			{
				if ( mSearchState == ESearchState.RUNNING )
				{
					res &= EngineLib.searchCancel();
				}
				res &= EngineLib.searchCleanup();
				mNumSearchResults = 0;
				mSearchProgress = 0;
			} break;
			
		case IDLE:
			{
				// From HIDDEN the native search is set up; from any other state the previous
				// results are cleaned instead.
				if ( mSearchState == ESearchState.HIDDEN )
					res &= EngineLib.searchInit();
				else
					res &= EngineLib.searchCleanup();
				mNumSearchResults = 0;
				mSearchProgress = 0;
			} break;
			
		case RUNNING:
			{
				res &= EngineLib.searchPerform( mSearchStartSince2k, mSearchEndSince2k );
			} break;
			
		case FINISHED:
		case CANCELED:
		case ERROR:
			{
				res &= EngineLib.searchCancel();
			} break;
		}
		
		mSearchState = state;

		for ( OnSearchStateChangedListener l : mSearchStateChangedListener )
			l.onSearchStateChanged( mSearchId, mSearchState, mNumSearchResults, mSearchProgress );
		
		return res;
	}
	
	public boolean searchInit()
	{
		return setSearchState( ESearchState.IDLE );
	}
	
	public boolean searchSetCriteria(int criteriabits)
	{
		return EngineLib.searchSetCriteria( criteriabits );
	}
	
	public boolean searchPerform(Calendar start, Calendar end)
	{
		mSearchStartSince2k = Engine.calendarToSecondsSince2K( start );
		mSearchEndSince2k = Engine.calendarToSecondsSince2K( end );
		return setSearchState( ESearchState.RUNNING );
	}
	
	public boolean searchCancel()
	{
		return setSearchState( ESearchState.CANCELED );
	}
	
	/**
	 * Same as searchInit: both move to IDLE, which cleans up unless the state is HIDDEN.
	 */
	public boolean searchCleanup()
	{
		return setSearchState( ESearchState.IDLE );
	}
	
	public static interface OnSearchStateChangedListener {
		public void onSearchStateChanged( int id, ESearchState state, int numResults, int progress );
	}
	
	private ArrayList<OnSearchStateChangedListener> mSearchStateChangedListener = new ArrayList<OnSearchStateChangedListener>();
	
	public void addOnSearchStateChangedListener( OnSearchStateChangedListener l )
	{
		if ( !mSearchStateChangedListener.contains( l ) ) {
			mSearchStateChangedListener.add(l);
			// A new listener gets the current state at once, with id -1 and zero counts instead of
			// the real totals.
			l.onSearchStateChanged(-1, mSearchState, 0, 0);
		}
	}
	
	public void removeOnSearchResultListener( OnSearchStateChangedListener l )
	{
		mSearchStateChangedListener.remove(l);
	}
	
	/**
	 * Native progress report. Flag bits are tested in the order 1 RUNNING, 2 FINISHED, 8 CANCELED,
	 * 4 ERROR, the last match winning; e.g. 3 gives FINISHED, 6 gives ERROR and 0 keeps the state.
	 * numEvents is added to the total, so reports of 3 and 4 give 7. A changed state goes through
	 * setSearchState and its native step, otherwise listeners are just told.
	 */
	public void onSearchResultCallback( int searchId, byte searchState, int numEvents, int progressPercent )
	{
		ESearchState state = mSearchState;
		if ( (searchState & 1) != 0 ) state = ESearchState.RUNNING;
		if ( (searchState & 2) != 0 ) state = ESearchState.FINISHED;
		if ( (searchState & 8) != 0 ) state = ESearchState.CANCELED;
		if ( (searchState & 4) != 0 ) state = ESearchState.ERROR;
		
		mSearchId = searchId;
		mNumSearchResults += numEvents;
		mSearchProgress = progressPercent;

		if ( state != mSearchState )
			setSearchState(state);
		else
			for ( OnSearchStateChangedListener l : mSearchStateChangedListener )
				l.onSearchStateChanged( mSearchId, mSearchState, mNumSearchResults, mSearchProgress );
	
	}
	
	public static interface OnShowDateTimePickerListener {
		public void onShowDateTimePicker( int mode );
	}
	
	private ArrayList<OnShowDateTimePickerListener> mShowDateTimePickerListener = new ArrayList<OnShowDateTimePickerListener>();
	
	public void addOnShowDateTimePickerListener( OnShowDateTimePickerListener l )
	{
		if ( !mShowDateTimePickerListener.contains( l ) ) {
			mShowDateTimePickerListener.add(l);
		}
	}
	
	public void removeOnShowDateTimePickerListener( OnShowDateTimePickerListener l )
	{
		mShowDateTimePickerListener.remove(l);
	}
	
	/**
	 * Ignores all three arguments and always asks listeners for mode 1.
	 */
	public void onShowDateTimePickerCallback( boolean bShow, long curSecondsSince2K, long maxSecondsSince2K )
	{
		for ( OnShowDateTimePickerListener l : mShowDateTimePickerListener )
			l.onShowDateTimePicker( 1 );
	}
	
	private Calendar mCurTimestampMessage = Calendar.getInstance();
	
	private ArrayList<OnTimestampMessageListener> mTimestampMessageListener = new ArrayList<OnTimestampMessageListener>();
	
	public static interface OnTimestampMessageListener {
		public void onTimestampMessage( String sDateTime, int color );
	}
	
	public void addOnTimestampMessageListener( OnTimestampMessageListener l )
	{
		if ( !mTimestampMessageListener.contains( l ) ) {
			mTimestampMessageListener.add(l);
		}
	}
	
	public void removeOnTimestampMessageListener( OnTimestampMessageListener l )
	{
		mTimestampMessageListener.remove(l);
	}
	
	/**
	 * Tablets return at once. On phones the seconds are written into the reused
	 * mCurTimestampMessage and formatted in the default locale's date-time style before listeners
	 * get the text and color.
	 */
	public void onReplayTimeCallback( long sec2k, int color )
	{
		if ( !mIsFormFactorPhone )
			return; // only used on phones
		
		secondsSince2KtoCalendar( sec2k, mCurTimestampMessage );
		String sDateTime = java.text.DateFormat.getDateTimeInstance( ).format( mCurTimestampMessage.getTime() );
		for ( OnTimestampMessageListener l : mTimestampMessageListener )
			l.onTimestampMessage( sDateTime, color );
	}
	
	// ===== EXPORT METHODS =====================
	
	private boolean mCurrentVideoHasExportCapability = false;
	
	public boolean getExportCapability() { return mCurrentVideoHasExportCapability; }
	
	/**
	 * Notifies account listeners only on a real change, with statusUpdate false.
	 */
	protected void setExportCapability( boolean bCan )
	{
		if ( bCan != mCurrentVideoHasExportCapability )
		{
			mCurrentVideoHasExportCapability = bCan;
			onExportAccountsChanged(false);
		}
	}
	
	public static interface OnExportAccountsChangeListener {
		public void onExportAccountsChanged( boolean hasExportCapability, boolean statusUpdate );
	}
	
	private ArrayList<OnExportAccountsChangeListener> mOnAccountStatusChangeListener = new ArrayList<OnExportAccountsChangeListener>();
	
	public void addOnExportAccountsChangeListener( OnExportAccountsChangeListener l )
	{
		if ( l == null )
			return;
		synchronized( mOnAccountStatusChangeListener )
		{
			if ( !mOnAccountStatusChangeListener.contains( l ) ) {
				mOnAccountStatusChangeListener.add(l);
			}
		}
	}
	
	public void removeOnExportAccountsChangeListener( OnExportAccountsChangeListener l )
	{
		synchronized( mOnAccountStatusChangeListener )
		{
			mOnAccountStatusChangeListener.remove(l);
		}
	}
	
	/**
	 * bStatusChanged is true for per-account status changes and false for capability or
	 * account-list changes.
	 */
	protected void onExportAccountsChanged( boolean bStatusChanged )
	{
		synchronized( mOnAccountStatusChangeListener )
		{
			for ( OnExportAccountsChangeListener l : mOnAccountStatusChangeListener )
				l.onExportAccountsChanged( mCurrentVideoHasExportCapability, bStatusChanged );
		}
	}
	
	protected void clearExportAccounts()
	{
		mAccounts.clear();
		onExportAccountsChanged(false);
	}
	
	protected void addExportAccount(ExportAccount account)
	{
		mAccounts.add( account );
		onExportAccountsChanged(false);
	}
	
	public ExportAccount getExportAccount( int pos )
	{
		// Returns null for positions past the end.
		return pos < mAccounts.size() ? mAccounts.get(pos) : null;
	}
	
	public int numExportAccounts()
	{
		return mAccounts.size();
	}
	
	public int getCurrentExportAccountId()
	{
		// Returns -1 unless the last used account still exists and its status is STATUS_OK.
		return (mCurrentExportAccountId >= 0 && mCurrentExportAccountId < mAccounts.size() && mAccounts.get(mCurrentExportAccountId).mStatus == ExportAccount.STATUS_OK) ? mCurrentExportAccountId : -1;
	}
	protected void setExportAccountStatus( int idx, int status )
	{
		// idx is the engine's account index (mId), not a list position: unknown types are not listed.
		for ( final ExportAccount account : mAccounts )
		{
			// Listeners are told once per account whose status actually changes; an unchanged
			// status sends nothing.
			if ( account.mId == idx && account.mStatus != status )
			{
				account.mStatus = status;
				onExportAccountsChanged(true);
			}
		}
	}
	
	public boolean getExportAccounts()
	{		
		return EngineLib.getExportAccounts();
	}
	
	public boolean refreshExportAccountsLoginState()
	{	
		for ( final ExportAccount account : mAccounts )
		{
			// All statuses drop to STATUS_UNKOWN and listeners are told before the native refresh, which
			// reports new states through setExportAccountStatus.
			account.mStatus = ExportAccount.STATUS_UNKOWN;
		}
		onExportAccountsChanged(true);
		
		return EngineLib.refreshExportAccountsLoginState();
	}
	
	private int mCurrentExportAccountId = -1;
	
	/**
	 * Remembers the account for getCurrentExportAccountId and sends the range as local seconds
	 * relative to twoKMillis together with the account's engine id.
	 */
	public boolean exportTimeInterval( Calendar start, Calendar end, ExportAccount account )
	{
		mCurrentExportAccountId = account.mId;
		return EngineLib.exportTimeInterval( calendarToSecondsSince2K( start ), calendarToSecondsSince2K( end ), account.mId );
	}
	
	public boolean cancelExport( ExportItem e )
	{
		// Both branches mark the item finished and rebuild the visible list; a null item returns
		// false with no change.
		if ( e != null )
		{
			if ( e.mExportingDevice == null )
			{
				Log.w( TAG, "Export with invalid Exporting Device" );
				e.mFinished = true;
				// Without an exporting device nothing is sent to the native side; the item is
				// marked finished with STATE_FAILED and false is returned.
				e.mState = ExportItem.STATE_FAILED;
				onExportChanged();
			}
			else
			{
				e.mFinished = true;
				// Marked cancelled locally before the native cancel; a later status update may overwrite
				// it.
				e.mState = ExportItem.STATE_CANCELLED; // state will be updated when received from engine lib
				
				final boolean res = EngineLib.cancelExportItem( e.mExportingDevice.mId, e.mExportId );
			
				onExportChanged();
			
				return res;
			}
		}
		return false;
	}
	
	/**
	 * Only flags the item: it stays in mExports and is still handed to writeExportItem by
	 * saveLobbyData, but onExportChanged hides it from getExport and numExports.
	 */
	public boolean deleteExport( ExportItem e )
	{
		if ( e == null )
		{
			Log.e(TAG, "deleteExport called with null Item!");
			return false;
		}

		e.mDeleted = true;
			
		onExportChanged();
		return true;
	}
	
	public void clearExports() {
		for ( final ExportItem e : mExports )
		{
			e.mDeleted = true;
		}
		onExportChanged();
	}
	
	/**
	 * Positions refer to the filtered list of non-deleted items, not to mExports; positions past
	 * the end give null.
	 */
	public ExportItem getExport( int pos ) {
		return pos < mFilteredExports.size() ? mFilteredExports.get(pos) : null;
	}
	
	public int numExports() {
		return mFilteredExports.size();
	}
	
	private ArrayList<ExportAccount> 	mAccounts = new ArrayList<ExportAccount>();
	private ArrayList<ExportItem> 		mFilteredExports = new ArrayList<ExportItem>();
	
	/**
	 * All known exports including deleted ones, loaded from exports.json and extended by
	 * updateExportStatus; mFilteredExports must be rebuilt by onExportChanged after any change.
	 */
	private ArrayList<ExportItem> mExports = new ArrayList<ExportItem>();
	
	public static interface OnExportChangeListener {
		public void onExportChanged();
	}
	
	private ArrayList<OnExportChangeListener> mOnExportChangeListener = new ArrayList<OnExportChangeListener>();
	
	public void addOnExportChangeListener( OnExportChangeListener l )
	{
		if ( l == null )
			return;
		synchronized( mOnExportChangeListener )
		{
			if ( !mOnExportChangeListener.contains( l ) ) {
				mOnExportChangeListener.add(l);
			}
		}
	}
	
	public void removeOnExportChangeListener( OnExportChangeListener l )
	{
		synchronized( mOnExportChangeListener )
		{
			mOnExportChangeListener.remove(l);
		}
	}
	
	/**
	 * Rebuilds the visible list from mExports in order, skipping deleted items, before notifying,
	 * so listeners read a current view.
	 */
	protected void onExportChanged()
	{
		mFilteredExports.clear();
		for ( ExportItem e : mExports )
		{
			if ( !e.mDeleted )
			{
				mFilteredExports.add(e);
			}
		}
		
		synchronized( mOnExportChangeListener )
		{
			for ( OnExportChangeListener l : mOnExportChangeListener )
				l.onExportChanged();
		}
	}
	
	/**
	 * Native export progress. Both device indices must be positions in mLobbyDevices or the update
	 * is dropped. An existing item is matched by exporting device mId and export id; otherwise a
	 * new one is created, with a from or to of 0 mapped to a null Calendar, and appended. The
	 * status is applied in both cases, then the visible list is rebuilt and listeners notified.
	 */
	public void updateExportStatus( int exportingDeviceIdx, int deviceIdx, int exportIdx, int state, int progressInPercent, int errcode, String sUrl, long from, long to ) {
		if ( exportingDeviceIdx < 0 || exportingDeviceIdx >= mLobbyDevices.size() )
		{
			Log.e( TAG, "updateExportStatus exportingDeviceIdx " + exportingDeviceIdx + " out of bounds ["+ 0 +"," + mLobbyDevices.size() + ") - ignoring!" );
			return;
		}
		
		if ( deviceIdx < 0 || deviceIdx >= mLobbyDevices.size() )
		{
			Log.e( TAG, "updateExportStatus deviceIdx " + deviceIdx + " out of bounds ["+ 0 +"," + mLobbyDevices.size() + ") - ignoring!" );
			return;
		}
		
		LobbyDevice pExporter = mLobbyDevices.get( exportingDeviceIdx );
		LobbyDevice pDev = mLobbyDevices.get( deviceIdx );
		
		ExportItem export = null;
		for ( ExportItem ei : mExports )
		{
			if ( ei.mExportingDevice != null && ei.mExportingDevice.mId == exportingDeviceIdx && ei.mExportId == exportIdx )
			{
				export = ei;
				break;
			}
		}
		
		if ( export == null ) {
			export = new ExportItem( pExporter, pDev, exportIdx, state, progressInPercent, errcode, from == 0 ? null : secondsSince2KtoCalendar(from), to == 0 ? null : secondsSince2KtoCalendar(to) );
			mExports.add( export );
		}
		
		export.updateStatus( state, progressInPercent, errcode, sUrl );
		
		onExportChanged();
	}
	
	// ===== DEBUG/SYSTEM METHODS =====================================
	
	public static void debugCreateLobbies( int nDebugLobbies )
	{
		EngineLib.debugCreateLobbies( nDebugLobbies );
	}
	
	public static void debugClearLobbies()
	{
		EngineLib.debugClearLobbies();	
	}
	
	public static void debugHTTPRequest() { EngineLib.debugHTTPRequest(); }
}
