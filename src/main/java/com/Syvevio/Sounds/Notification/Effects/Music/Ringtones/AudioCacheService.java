/*
 * Runs as an Android service that owns the active AudioCacheMap for one cache file name, starts
 * downloads, loads and saves through separate services, and reports every outcome as a local
 * broadcast. Callers reach it through onStartCommand actions or a bound ServiceBinder, and both
 * end up in download, deleteCached, load or saveCache, which start FileDownloader,
 * AudioCacheLoader or AudioCacheSaver with intents. The four inner receivers registered in
 * onCreate take those services' result broadcasts, update the map, downloadingUrls and
 * activeDownloads, and re-broadcast. A static registry of maps by file name is shared with the
 * other services, and statusChangeTime against savedTime decides whether a save is needed.
 * onCreate must run before anything broadcasts, because broadcastManager is set there.
 */
package com.Syvevio.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener
{
	/**
	 * Registry of cache maps keyed by cache file name, shared across service instances through
	 * putCache and getCache; it stays null until the first putCache, so getCache returns null
	 * before then.
	 */
	static private Map<String, AudioCacheMap> audioCaches;
	/**
	 * Assigned in onCreate; every broadcast helper dereferences it, so none of them may run before
	 * onCreate.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Name of the cache file the active map belongs to; it is sent to FileDownloader so
	 * FileDownloaderReceiver can tell downloads of this map from others, and it is the default
	 * name for the save and load actions.
	 */
	String currentFileName = "";
    
	/**
	 * Cache file name that the saver receiver loads and then clears once the running save ends;
	 * load and the LOADED handler also clear it when they reach that same name.
	 */
	private String pendingFileName = "";
	/**
	 * Name currently being loaded; load refuses to start it twice, and the loader receiver ignores
	 * CANCELLED, FILE_NOT_FOUND and ERROR results for any other name. It is reset to "" when a
	 * load ends and in onCreate and onDestroy.
	 */
	private String loadingFileName;
	/**
	 * Name currently being saved; startSaving refuses a second save of it, and the saver receiver
	 * ignores results for any other name.
	 */
	private String savingFileName;
	/**
	 * Optional extra listener that statusListener calls after it has broadcast each change, if it
	 * is non-null.
	 */
	private StatusChangeListener listener;
	/**
	 * Attached to every map this service adopts. Each status change stamps statusChangeTime, which
	 * makes hasChanged true until a later save completes, and then goes out as a STATUS_CHANGE
	 * broadcast.
	 */
	private StatusChangeListener statusListener = new StatusChangeListener()
	{
	    @Override
	    public final void onStatusChanged(final String fileName, CacheItem.CacheState state)
	    {
	        statusChangeTime = System.currentTimeMillis();
	        AudioCacheService.this.broadcastStatusChange(fileName, state);
	        if (listener != null)
	            listener.onStatusChanged(fileName, state);
	    }
	};
	/**
	 * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
	 * message names the path that could not be deleted.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
	{
        @Override		
		public final void onDeleted(String fromUri, String toPath, boolean success)
		{
			if (success)
				AudioCacheService.this.broadcastDeleted(fromUri, toPath);
			else
				AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	};
	/**
	 * The initializer builds a map with no status listener; onCreate attaches statusListener, and
	 * it replaces the map if it is AudioCacheMap.empty.
	 */
	AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), mapListener);
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Counts downloads started under the foreground notification. showNotification increments it,
     * and each end of one of our downloads decrements it; at zero or below it is clamped to 0, the
     * cache is saved if changed, and foreground mode is dropped.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs in flight. The set is created lazily and set back to null when it empties, so every
     * reader checks for null first.
     */
    private Set<String> downloadingUrls;
    /**
     * Millisecond timestamps of the last status change and of the last SAVED reply; hasChanged
     * compares them.
     */
    private long statusChangeTime;
    private long savedTime;	

    /**
     * Size argument given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }
    
    /**
     * Each call counts as one more active download. Calling startForeground again with the same id
     * replaces the notification that is already shown.
     */
    private void showNotification(Notification notification)
    {
    	++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

	/**
	 * A null or empty name is ignored. A null map removes the entry, which is the way to
	 * unregister a name.
	 */
	static public void putCache(String fileName, AudioCacheMap audioCache)
	{
		if (fileName == null || fileName.length() <= 0)
			return;
		if (audioCaches == null)
			audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
		if (audioCache != null)
			audioCaches.put(fileName, audioCache);
		else
			audioCaches.remove(fileName);
	}

	/**
	 * Reads the flag that markNotFound writes under "notfound_" plus the name, in private
	 * preferences named after this class. An empty name gives false; fileName must not be null,
	 * because length() is called on it.
	 */
	static boolean wasNotFound(Context context, String fileName)
	{
		if (fileName.length() <= 0)
			return false;
		SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
		if (prefs == null)
			return false;
		return prefs.getBoolean("notfound_" + fileName, false);
	}

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. It publishes the
     * map in the static registry under the name it passes in EXTRA_FILENAME, so the map can be
     * looked up with getCache, then starts the saver as a foreground service
     * (startForegroundService on API 26 and later, startService before that).
     */
    private void startSaving(String fileName, AudioCacheMap audioCache)
    {
        if (fileName == null || fileName.length() <= 0 || audioCache == null)
            return;
        // savingFileName stays set until the saver receiver clears it, so calling saveCache("a")
        // twice before SAVED arrives starts only one save.
        if (fileName.equals(savingFileName))
            return;
        Intent i = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCache(fileName, audioCache);
        i.putExtra(EXTRA_FILENAME, fileName);
        savingFileName = fileName;
        android.support.v4.content.ContextCompat.startForegroundService(this, i);
    }
	
	static public AudioCacheMap getCache(String fileName)
	{
		if (fileName == null || fileName.length() <= 0 || audioCaches == null)
			return null;
		return audioCaches.get(fileName);
	}	
	
	/**
	 * Writes the flag that wasNotFound reads. apply() commits asynchronously, so this call does
	 * not wait for disk.
	 */
	static private void markNotFound(Context context, String fileName)
	{
		if (fileName == null || fileName.length() <= 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putBoolean("notfound_" + fileName, true);
		editor.apply();
	}

	/**
	 * Saves the active map under currentFileName only when a status change came after the last
	 * completed save.
	 */
	private void saveIfChanged()
	{
		if (hasChanged())
			startSaving(currentFileName, cache);
	}

    /**
     * Example: a change at 5000 and savedTime 4000 gives true; a SAVED reply at 6000 makes it
     * false. Only SAVED moves savedTime, so after a cancelled or failed save this stays true.
     */
    private boolean hasChanged()
    {
        return statusChangeTime > savedTime;
    }

	/**
	 * Built once and then reused. Progress updates change this same builder, so content text and
	 * progress carry over into later notifications. Channel "audio_cache" is the one onCreate
	 * creates on API 26 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return notificationBuilder;
	}

	private void addDownloading(String url)
	{
		if (downloadingUrls == null)
			downloadingUrls = new android.support.v4.util.ArraySet<>();
		downloadingUrls.add(url);
	}

	/**
	 * Starts a save of the active map under the given name whether or not hasChanged is true.
	 */
	final void saveCache(String fileName)
	{
        startSaving(fileName, cache);
	}

	/**
	 * These setters delegate to the active map and do nothing once onDestroy has cleared cache.
	 */
	public final void setProgress(String fileName, int percentComplete)
	{
		if (cache != null)
			cache.setProgress(fileName, percentComplete);
	}

	public final void setProgressState(String fileName, int percentComplete, CacheItem.CacheState state)
	{
		if (cache != null)
		    cache.setProgress(fileName, percentComplete, state);
	}

	public final void setItemState(String fileName, CacheItem.CacheState cacheState)
	{
		if (cache != null)
			cache.setState(fileName, cacheState);
	}	

	/**
	 * Like the other broadcast helpers, this sends only through the local broadcast manager, with
	 * the default category, so that receivers within the app can filter for it.
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_DOWNLOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * With no map registered under fileName, this creates an empty map, registers it and starts an
	 * async load whose contents arrive through LOADED. Otherwise it adopts the registered map,
	 * rewires both listeners to this service, and merges the previous map into it when
	 * syncWithPrevious is true and the maps differ. currentFileName changes in both cases.
	 */
	final void setCurrentFile(String fileName, boolean syncWithPrevious)
	{
		AudioCacheMap newCache = getCache(fileName);
		if (newCache == null)
		{
			cache = new AudioCacheMap(defaultCacheSize(), mapListener);
			cache.statusListener = statusListener;
			putCache(fileName, cache);
			load(fileName);
		}
		else
		{
			newCache.deleteListener = mapListener;
			newCache.statusListener = statusListener;
			// The merge goes from the previous active map into newCache; newCache != cache
			// prevents merging a map into itself.
			if (syncWithPrevious && cache != null && newCache != cache)
				newCache.merge(cache);
			cache = newCache;
		}
		currentFileName = fileName;
	}
	
	/**
	 * Extra keys, start actions and broadcast actions shared with callers and listeners; the
	 * values must match on both sides of each intent.
	 */
	static public final String EXTRA_FILENAME = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";
	static public final String EXTRA_FROM_URI = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI";
	static public final String EXTRA_TO_PATH = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH";
	static public final String EXTRA_ERROR_MESSAGE = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";
	static public final String EXTRA_FILE = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.FILE";
	static public final String EXTRA_STATUS = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS";
	static public final String EXTRA_ONLY_IF_CHANGED = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED";
	static public final String ACTION_START = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START";
	static public final String ACTION_SET_ITEM = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM";
	static public final String ACTION_SAVE_CACHE = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE";
	static public final String ACTION_LOAD_CACHE = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE";
	static public final String ACTION_DOWNLOAD = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD";
	static public final String ACTION_DELETE = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE";
	static public final String BROADCAST_DOWNLOADED = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED";
	static public final String BROADCAST_CANCELLED = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED";
	static public final String BROADCAST_DOWNLOADING = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING";
	static public final String BROADCAST_LOADED = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED";
	static public final String BROADCAST_SAVED = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED";
	static public final String BROADCAST_ERROR = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR";
	static public final String BROADCAST_ALREADY_IN_CACHE = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE";
	static public final String BROADCAST_DELETED = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED";
	static public final String BROADCAST_STATUS_CHANGE = "com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE";

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ALREADY_IN_CACHE);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns true when the URI is already downloading, when it is already cached with its file
	 * present, or when a download was started. It returns false with no cache, an empty URI, or no
	 * connectivity. The isDownloading check comes first, so a repeated request never counts twice
	 * in activeDownloads.
	 */
	public final boolean download(
			 String uri
			,boolean overwrite
			,boolean autoplay
			,PendingIntent autoplayIntent
	)
	{
    	if (this.isDownloading(uri))
    		return true;
    	
		if (cache == null || uri == null || uri.length() <= 0)
			return false;
		// The cached flag counts only if the file still exists; otherwise this falls through and
		// downloads again. With overwrite set, the check is skipped entirely.
		if (!overwrite && cache.isCached(uri))
	    {
			String toPath = cache.getPath(uri);
			File file = new File(toPath);
			if (file.exists())
			{
				cache.setState(uri, CacheItem.CacheState.READY);
				this.broadcastAlreadyInCache(uri, toPath);
				return true;
			}				
	    }
        
		// Connectivity is checked before the notification, so going offline leaves activeDownloads
		// and foreground mode unchanged.
		if (!ConnectivityChecker.isAvailable())
		    return false;
    	// Foreground mode starts and the counter goes up before the download service starts; the
    	// receivers below bring the counter back down.
    	this.showNotification(this.getNotificationBuilder().setContentText("").build());
		cache.setState(uri, CacheItem.CacheState.QUEUED);
		// The mkdirs result is not checked; an existing directory is fine.
		File localDir = new File(cache.getDirectory());
		localDir.mkdirs();
		// The new path is stored in the map first and then read back for the intent, so the map
		// and FileDownloader get the same path.
		String toPath = cache.createPath(uri);
		cache.setPath(uri, toPath);
			
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
		intent.putExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
		if	(autoplayIntent != null)
			intent.putExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
		intent.putExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);

    	// The URI is recorded after the service starts; the DOWNLOADING broadcast adds it again,
    	// which is harmless because it is a set.
    	this.addDownloading(uri);
		return true;
	}

    /**
     * Returns "" when there is no active map.
     */
    public final String getCacheDirectory()
    {
        if (cache != null)
        	return cache.getDirectory();
        return "";
    }
    
	final void broadcastLoaded(String fileName)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * For the name being saved, SAVED, CANCELLED and ERROR each clear savingFileName and then
	 * start any pending load; results for other names are ignored. Only SAVED moves savedTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
		       if ("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action))
		       {
		    	   String fileName = intent.getStringExtra(EXTRA_FILENAME);
		    	   if (fileName == null || !fileName.equals(AudioCacheService.this.savingFileName))
		    	   	   return;
		    	   // The receipt time counts as the save time. Example: a change at 100, a save
		    	   // started, a change at 150 and SAVED at 200 give savedTime 200 > 150, so
		    	   // hasChanged turns false.
		    	   AudioCacheService.this.savedTime = System.currentTimeMillis();
		    	   AudioCacheService.this.broadcastSaved(fileName);
		    	   AudioCacheService.this.savingFileName = "";
                   // A pending load waits until the save finishes and is started here.
                   if (pendingFileName != null && pendingFileName.length() > 0)
                   {
	                   AudioCacheService.this.load(pendingFileName);
	                   pendingFileName = "";
                   }
		       }
		       else if ("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		       {
		       	   String fileName = intent.getStringExtra(EXTRA_FILENAME);
		    	   if (fileName == null || !fileName.equals(AudioCacheService.this.savingFileName))
		    	   	   return;
		    	   AudioCacheService.this.broadcastCancelled(fileName);
		    	   AudioCacheService.this.savingFileName = "";
                   if (pendingFileName != null && pendingFileName.length() > 0)
                   {
	                   AudioCacheService.this.load(pendingFileName);
	                   pendingFileName = "";
                   }
		       }
		       else if ("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action))
		       {
		       	   String fileName = intent.getStringExtra(EXTRA_FILENAME);
		    	   if (fileName == null || !fileName.equals(AudioCacheService.this.savingFileName))
		    	   	   return;
		    	   AudioCacheService.this.broadcastError();
		    	   AudioCacheService.this.savingFileName = "";
                   if (pendingFileName != null && pendingFileName.length() > 0)
                   {
	                   AudioCacheService.this.load(pendingFileName);
	                   pendingFileName = "";
                   }				       
		       }
		}

	}

	/**
	 * Ignores an empty name or one already loading, then starts AudioCacheLoader with a plain
	 * startService. loadingFileName is set so duplicate calls and stale results can be filtered.
	 */
	final void load(String fileName)
	{
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName))
            return;
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        loadingFileName = fileName;
        startService(i);
        if (fileName.equals(pendingFileName))
        	pendingFileName = "";
	}

	/**
	 * Takes AudioCacheLoader results. LOADED with MERGE_AND_DELETE folds another file's map into
	 * the active one; a plain LOADED adopts the loaded map for the current file. CANCELLED,
	 * FILE_NOT_FOUND and ERROR report failure for the name being loaded.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
		       if ("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action))
		       {
		    	   String fileName = intent.getStringExtra(EXTRA_FILENAME);
		    	   if (fileName == null || fileName.length() <= 0)
		    		   return;
		    	   boolean merge = intent.getBooleanExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
		    	   boolean needBroadcast = false;
		    	   if (merge)
		    	   {
		    	   		// Merge applies only to a name other than the current file; the length
		    	   		// test is already guaranteed by the return above.
		    	   		if (fileName.length() > 0 && !fileName.equals(currentFileName))
			    	   	{
			    	   		AudioCacheMap prev = getCache(fileName);

			    	   		if (prev != null)
			    	   		{
		        	   			prev.deleteListener = mapListener;
		        	   			prev.statusListener = statusListener;
		    	   				// The active map's entries are merged into the loaded map, which
		    	   				// then becomes the active map and is registered under
		    	   				// currentFileName.
		    	   				if (prev != cache && cache != null)
		            	   			prev.merge(cache);
		    	   				cache = prev;
		                	   	putCache(currentFileName, cache);
			                	// getFileStreamPath resolves the name inside the app's private
			                	// files directory. Deletion runs in a FileDeleteTask, and on
			                	// success its callback removes the absolute path key from the
			                	// registry.
			                	File file = AudioCacheService.this.getFileStreamPath(fileName);
			                	String path = file.getAbsolutePath();
			            		if (file.exists())
			            			new FileDeleteTask(
			                			new FileDeleteTask.FileDeleteCallback()
			                			{
				                			@Override
				                			public void onComplete(boolean success)
				                			{
				                				if (success && audioCaches != null)
				                					audioCaches.remove(path);	        				
				                			}
			                			}
			            			).execute(path);
			            		// Marks the name as not found whatever the delete result, and even
			            		// when the file is gone, so wasNotFound returns true for it
			            		// afterwards.
			            		markNotFound(AudioCacheService.this, fileName);
			            		if (fileName.length() > 0 && audioCaches != null)
			                		audioCaches.remove(fileName);
			            		needBroadcast = true;
			    	   		}
			    	   	}
		    	   }
		    	   else
		    	   {
			    	   // A plain load counts only for the current file. LOADED for any other name
			    	   // is dropped, and loadingFileName stays as it was.
			    	   if (!fileName.equals(currentFileName))
			    	   	   return;
			    	   // If no map is registered under this name, setCurrentFile creates an empty
			    	   // one and calls load, which returns at once because loadingFileName still
			    	   // equals fileName; it is cleared just below.
			    	   AudioCacheService.this.setCurrentFile(fileName, true);
		    		   if (fileName.equals(pendingFileName))
		    		       pendingFileName = "";
		    		   needBroadcast = true;
		    	   }
		    	   if (needBroadcast)
		    	   {
		    		   // The load is stamped as a status change, so the loaded or merged contents
		    		   // count as unsaved until the next SAVED.
		    		   AudioCacheService.this.statusChangeTime = System.currentTimeMillis();
		    		   AudioCacheService.this.broadcastLoaded(fileName);
		    		   // Only plain loads clear loadingFileName; merge loads leave it as it is.
		    		   if (!merge)
		    			   AudioCacheService.this.loadingFileName = "";
		    	   }
		       }
		       else if ("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		       {
		    	   String fileName = intent.getStringExtra(EXTRA_FILENAME);
		    	   if (fileName == null || !fileName.equals(AudioCacheService.this.loadingFileName))
		    	   		return;
		    	   AudioCacheService.this.broadcastCancelled(fileName);
		    	   AudioCacheService.this.loadingFileName = "";
		       }
		       else if ("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
		       {
		    	   	String fileName = intent.getStringExtra(EXTRA_FILENAME);
		    	   	boolean merge = intent.getBooleanExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
		    	   	
		    	   	// With merge set, a missing file is only marked not found: there is no
		    	   	// broadcast and no loadingFileName check. A null name is ignored inside
		    	   	// markNotFound.
		    	   	if (merge)
		    	   	{
		    	   		AudioCacheService.markNotFound(AudioCacheService.this, fileName);
		    	   		return;
		    	   	}
		    	   	if (fileName == null || !fileName.equals(AudioCacheService.this.loadingFileName))
		    	   		return;
		    	   	AudioCacheService.this.broadcastError();
		    	   	AudioCacheService.this.loadingFileName = "";
		       }
		       else if ("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action))
		       {
		    	   	String fileName = intent.getStringExtra(EXTRA_FILENAME);
		    	   	boolean merge = intent.getBooleanExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
		    	   	
		    	   	// Errors from merge loads are dropped without any broadcast.
		    	   	if (merge)
		    	   		return;
		    	   	if (fileName == null || !fileName.equals(AudioCacheService.this.loadingFileName))
		    	   		return;
		    	   	AudioCacheService.this.broadcastError();
		    	   	AudioCacheService.this.loadingFileName = "";
		       }
		}
			
	}
	
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_DELETED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastSaved(String fileName)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}	

	private void broadcastDownloading(String fromUri, String toPath)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_DOWNLOADING);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(i);
	}
	
	public final void setItemFlag(String fromUri, boolean value)
	{        
		if (cache != null)
			cache.setCached(fromUri, value);
	}
	
	/**
	 * Generic error: EXTRA_FILE is "" and no EXTRA_ERROR_MESSAGE is sent.
	 */
	final void broadcastError()
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * EXTRA_FILE carries the URI or file name and EXTRA_ERROR_MESSAGE the text to show.
	 */
	final void broadcastErrorMessage(String fileName,
			String errorMessage)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		i.putExtra(EXTRA_FILE, fileName);
		broadcastManager.sendBroadcast(i);
	}	
	
	/**
	 * The state is sent as its enum constant name, so state must not be null.
	 */
	final void broadcastStatusChange(String fileName,
			CacheItem.CacheState state)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_STATUS_CHANGE);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, state.name());
		i.putExtra(EXTRA_FILE, fileName);
		broadcastManager.sendBroadcast(i);
	}
	
	final void broadcastCancelled(String fileName)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_CANCELLED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}	
	
	final boolean isDownloading(String uri)
	{
		return (downloadingUrls != null && uri != null && downloadingUrls.contains(uri));
	}
	
	/**
	 * Takes AudioCacheUpdater results, which follow the SET_DOWNLOADED hand-off that
	 * FileDownloaderReceiver makes for downloads of other cache files. SAVED fires any autoplay
	 * intent and always broadcasts DOWNLOADED. It ends the download for the counter only when the
	 * URI is tracked; CANCELLED and ERROR act only on tracked URIs.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
		       if ("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action))
		       {
		    	   String uri = intent.getStringExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
		    	   if (uri == null || uri.length() <= 0)
		    		   return;
		    	   String path = intent.getStringExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
	               boolean autoplay = intent.getBooleanExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
	               if (autoplay)
	               {
                       PendingIntent autoplayIntent = intent.getParcelableExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
	                   if (autoplayIntent != null)
	                   {
                           try
                           {
                               // CanceledException is swallowed, so a cancelled PendingIntent does
                               // not skip the bookkeeping below.
                               autoplayIntent.send();
                           }
                           catch (PendingIntent.CanceledException e)
                           {
                               // Ignore silently
                           }                       
	                   }
	               }				       
    	   		   if (AudioCacheService.this.isDownloading(uri))
	    		   {
	    			   if (AudioCacheService.this.downloadingUrls != null)
	    			   {
	    				   AudioCacheService.this.downloadingUrls.remove(uri);
	    				   if (AudioCacheService.this.downloadingUrls.isEmpty())
	    					   AudioCacheService.this.downloadingUrls = null;
	    			   }
	    			   AudioCacheService.this.broadcastDownloaded(uri, path);
	    			   // Example: two downloads leave the counter at 2. The first end leaves 1 and
	    			   // the notification stays; the second reaches 0, saves if changed, and
	    			   // stopForeground(true) also removes the notification.
	    			   --activeDownloads;
	    			   if (activeDownloads <= 0)
	    			   {
	    				    AudioCacheService.this.activeDownloads = 0;
	                        AudioCacheService.this.saveIfChanged();
	    				    AudioCacheService.this.stopForeground(true);
	    			   }
	    		   }
	    		   else
	    			   AudioCacheService.this.broadcastDownloaded(uri, path);	    			   
		       }			
		       else if ("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
		       {
		    	   String uri = intent.getStringExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
		    	   if (uri == null || uri.length() <= 0 || !AudioCacheService.this.isDownloading(uri))
		    		   return;
    			   if (AudioCacheService.this.downloadingUrls != null)
    			   {
    				   AudioCacheService.this.downloadingUrls.remove(uri);
    				   if (AudioCacheService.this.downloadingUrls.isEmpty())
    					   AudioCacheService.this.downloadingUrls = null;
    			   }
    			   --activeDownloads;
    			   if (activeDownloads <= 0)
    			   {
    				    AudioCacheService.this.activeDownloads = 0;
	                    AudioCacheService.this.saveIfChanged();
    				    AudioCacheService.this.stopForeground(true);
    			   }
		       }
		       else if ("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action))
		       {
		    	   String uri = intent.getStringExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
		    	   if (uri == null || uri.length() <= 0 || !AudioCacheService.this.isDownloading(uri))
		    		   return;
    			   if (AudioCacheService.this.downloadingUrls != null)
    			   {
    				   AudioCacheService.this.downloadingUrls.remove(uri);
    				   if (AudioCacheService.this.downloadingUrls.isEmpty())
    					   AudioCacheService.this.downloadingUrls = null;
    			   }
    			   --activeDownloads;
    			   if (activeDownloads <= 0)
    			   {
    				    AudioCacheService.this.activeDownloads = 0;
	                    AudioCacheService.this.saveIfChanged();
    				    AudioCacheService.this.stopForeground(true);
    			   }
		       }
			
		}
	}
	
	/**
	 * Takes FileDownloader broadcasts. isCurrentFile compares the AUDIO_CACHE_FILENAME extra with
	 * currentFileName; events for other files are handled only when their URI is also in the
	 * active map. onDestroy unregisters this receiver before it clears cache, so cache is set
	 * whenever this runs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final String fileName = intent.getStringExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile = fileName != null && fileName.equals(AudioCacheService.this.currentFileName); 
			if ("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri == null || uri.length() <= 0 || (!isCurrentFile && !AudioCacheService.this.cache.contains(uri)))
					return;
				final String path = intent.getStringExtra(EXTRA_TO_PATH);
				AudioCacheService.this.cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
				AudioCacheService.this.addDownloading(uri);
				AudioCacheService.this.broadcastDownloading(uri, path);
			}
			// This is a separate if, not else-if, so after a DOWNLOADING event this test still
			// runs and fails, which is harmless.
			if ("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{				
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri == null || uri.length() <= 0)
					return;
				// The map is updated only for the current file or a known URI: the item is marked
				// cached, its state becomes DOWNLOADED, and any autoplay intent fires.
				if (isCurrentFile || AudioCacheService.this.cache.contains(uri))
				{
					final String path = intent.getStringExtra(EXTRA_TO_PATH);
					AudioCacheService.this.cache.setCached(uri, true);
					AudioCacheService.this.cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
					if (autoplay)
					{
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
	                        try
	                        {
	                            autoplayIntent.send();
	                        }
	                        catch (PendingIntent.CanceledException e)
	                        {
	                            // Ignore silently
	                        }							
						}
					}
					// This must be computed before the URI leaves downloadingUrls; afterwards
					// isDownloading would return false and the counter would never fall.
					boolean ourDownload = isCurrentFile || AudioCacheService.this.isDownloading(uri);
					if (AudioCacheService.this.downloadingUrls != null)
					{
						AudioCacheService.this.downloadingUrls.remove(uri);
						if (AudioCacheService.this.downloadingUrls.isEmpty())
							AudioCacheService.this.downloadingUrls = null;
					}
					AudioCacheService.this.broadcastDownloaded(uri, path);
					if (ourDownload)
					{
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;
	                        AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}				
				// For a download that belongs to another cache file, this forwards it to
				// AudioCacheUpdater as SET_DOWNLOADED, with all the incoming extras plus the file
				// name, KEY and PATH. It can run after the block above when the URI is also in the
				// active map.
				if (!isCurrentFile)
				{
					final String path = intent.getStringExtra(EXTRA_TO_PATH);
					if (fileName == null || fileName.isEmpty() || uri == null || uri.isEmpty() || path == null || path.isEmpty())
						return;
					Intent i = new Intent("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null,
							AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
	                if (intent != null)
	                	i.putExtras(intent.getExtras());
					i.putExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", fileName);
					i.putExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", uri);
					i.putExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);
	                android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
				}
			}
			else if ("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri == null || uri.length() <= 0 || (!isCurrentFile && !AudioCacheService.this.cache.contains(uri)))
					return;
				final long bytesRead = intent.getLongExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0L);
				final long contentLength = intent.getLongExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0L);
				String path = intent.getStringExtra(EXTRA_TO_PATH);
				if (path == null)
					path = "";
				// Keeps only the last path segment for display, trying '/' first and then '\'.
				// Example: "/data/a/song.mp3" gives "song.mp3", and a path with no separator stays
				// whole.
				int j = path.lastIndexOf('/');
				if (j < 0)
					j =path.lastIndexOf('\\');
				if (j >= 0)
					path = path.substring(j+1);
				// A missing TOTAL_BYTES gives a maximum of 0. Example: 1,000,000 of 4,000,000
				// bytes draws the bar at a quarter.
				final Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(path).setProgress((int)contentLength, (int)bytesRead, false).build();
				// Reusing the foreground notification id replaces the notification that
				// startForeground showed, rather than adding another.
				AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
			}
			else if ("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri == null || uri.length() <= 0 || (!isCurrentFile && !AudioCacheService.this.cache.contains(uri)))
					return;
				// The item is marked CANCELLED first; the counter moves only for the current file
				// or a tracked URI.
				AudioCacheService.this.cache.setState(uri, CacheItem.CacheState.CANCELLED);
	    	    if (!isCurrentFile && !AudioCacheService.this.isDownloading(uri))
	    	    	return;
				if (AudioCacheService.this.downloadingUrls != null)
				{
					AudioCacheService.this.downloadingUrls.remove(uri);
					if (AudioCacheService.this.downloadingUrls.isEmpty())
						AudioCacheService.this.downloadingUrls = null;
				}
				--activeDownloads;
				if (activeDownloads <= 0)
				{
					AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
					AudioCacheService.this.stopForeground(true);
				}
			}
			else if ("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri == null || uri.length() <= 0 || (!isCurrentFile && !AudioCacheService.this.cache.contains(uri)))
					return;
				AudioCacheService.this.cache.setState(uri, CacheItem.CacheState.ERROR);
				// A downloader message, when present, goes out in EXTRA_FILE of the ERROR
				// broadcast; otherwise the generic error is sent.
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Intent i = new Intent();
					i.setAction(BROADCAST_ERROR);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILE, errorMessage);
					AudioCacheService.this.broadcastManager.sendBroadcast(i);
				}
				else
					AudioCacheService.this.broadcastError();
	    	    if (!isCurrentFile && !AudioCacheService.this.isDownloading(uri))
	    	    	return;
				if (AudioCacheService.this.downloadingUrls != null)
				{
					AudioCacheService.this.downloadingUrls.remove(uri);
					if (AudioCacheService.this.downloadingUrls.isEmpty())
						AudioCacheService.this.downloadingUrls = null;
				}
				--activeDownloads;
				if (activeDownloads <= 0)
				{
					AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
					AudioCacheService.this.stopForeground(true);
				}
			}
		}
	}
	
	/**
	 * Download with no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean queueDownload(String uri)
	{
    	return download(uri, false, false, null);
	}	
	
	/**
	 * Returns false with no map, an empty URI, no connectivity, or an uncached URI. It returns
	 * true when the path is empty (nothing changes), when the file is already gone (the item is
	 * marked uncached and READY right away), or when async deletion has started. That last outcome
	 * arrives later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCached(final String uri)
	{
		if (cache == null || uri == null || uri.length() <= 0 || !ConnectivityChecker.isAvailable())
			return false;
        if (!cache.isCached(uri))
            return false;
		final String path = cache.getPath(uri);
		if (path == null || path.length() <= 0)
			return true;
		File file = new File(path);
		if (!file.exists())
		{				
			cache.setCached(uri, false);
		    cache.setState(uri, CacheItem.CacheState.READY);
		    return true;
		}
		new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
		{
			@Override
			public void onComplete(boolean success)
			{
				if (success)
				{
					cache.setCached(uri, false);
					cache.setState(uri, CacheItem.CacheState.READY);
					AudioCacheService.this.broadcastDeleted(uri, path);
				}
				else
					AudioCacheService.this.broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}).execute(path);
		return true;
	}
	
	/**
	 * These accessors fall back to an empty item, false or "" once onDestroy has cleared cache.
	 */
	public final CacheItem getItem(String fileName)
	{
		if (cache != null)
			return cache.getItem(fileName);
        return CacheItem.createEmpty();
	}	
	
	public final boolean containsItem(String fileName)
	{
		if (cache != null)
			return cache.contains(fileName);
		return false;
	}
	
	public final boolean isCached(String fileName)
	{
		if (cache != null)
			return cache.isCached(fileName);
		return false;
	}	
	
	public final String getFilePath(String fileName)
	{
		if (cache != null)
			return cache.getPath(fileName);
		return "";
	}	
	
	public final String getPendingPath(String fileName)
	{
		if (cache != null)
			return cache.getPendingPath(fileName);
		return "";
	}	
	
    /**
     * Binders get this instance through ServiceBinder and call its public methods directly.
     */
    @Override
	public IBinder onBind(Intent intent)
	{
        return new ServiceBinder<AudioCacheService>(this);
	}

    /**
     * On API 26 and later, creates the low-importance "audio_cache" channel that the download
     * notification needs, hidden on the lock screen, with no badge, lights or vibration. It then
     * ensures a usable map and registers each of the four receivers once with the local broadcast
     * manager.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if	(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
			NotificationChannel notificationChannel = 
					new NotificationChannel("audio_cache"
							,getString(R.string.audio_manager_notification_channel)
							,NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
        }
    	// AudioCacheMap.empty is replaced by a real map, so the listener can be attached.
    	if (cache == null || cache == AudioCacheMap.empty)
    		cache = new AudioCacheMap(defaultCacheSize(), mapListener);
		cache.statusListener = statusListener;
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
	   if (saverReceiver == null)
	   {
	       IntentFilter filter = new IntentFilter("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
	       filter.addAction("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
	       filter.addAction("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
	       filter.addCategory(Intent.CATEGORY_DEFAULT);
	       saverReceiver = new AudioCacheSaverReceiver();
	       if (saverReceiver != null)
	       {
	    	   broadcastManager.registerReceiver(saverReceiver, filter);
	    	   savingFileName = "";
	       }
	   }
	   if (loaderReceiver == null)
	   {
	       IntentFilter filter = new IntentFilter("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
	       filter.addAction("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	       filter.addAction("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
	       filter.addAction("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
	       filter.addCategory(Intent.CATEGORY_DEFAULT);
	       loaderReceiver = new AudioCacheLoaderReceiver();
	       if (loaderReceiver != null)
	       {
	    	   broadcastManager.registerReceiver(loaderReceiver, filter);
	    	   loadingFileName = "";
	       }			
	   }
	   if (updaterReceiver == null)
	   {
			IntentFilter filter = new IntentFilter("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
	   }		
    }
    
    /**
     * Receivers are unregistered first, so no callback reaches cache after it is cleared.
     * saveIfChanged runs while cache is still set and, through startSaving, registers the map by
     * name. The listeners are then detached, so a map kept in the registry no longer calls into
     * this service.
     */
    @Override
    public void onDestroy()
    {
    	if (downloaderReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
    	if (saverReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		savingFileName = "";
    	}
    	if (loaderReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loadingFileName = "";
    	}		
    	if (updaterReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(updaterReceiver);
    		updaterReceiver = null;
    	}
        saveIfChanged();
    	if (cache != null)
    	{
    		cache.statusListener = null;
    		cache.deleteListener = null;
    	}
    	cache = null;
        super.onDestroy();
    }
    
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	/**
	 * Every path returns START_NOT_STICKY, so the system does not restart the service with a null
	 * intent after killing it. The intent and its action must be non-null here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    final String action = intent.getAction();
	    if (action.equals(ACTION_START))
	    {
    		return START_NOT_STICKY;
	    }

	    if (action.equals(ACTION_SAVE_CACHE))
	    {
	    	String fileName = intent.getStringExtra(EXTRA_FILENAME);
	    	// A missing or empty name falls back to currentFileName when that is set; if both are
	    	// empty, startSaving ignores the call.
	    	if     ((fileName == null || fileName.length() == 0)
	    		 && currentFileName != null && currentFileName.length() > 0)
	    		fileName = currentFileName;
	    	// With EXTRA_ONLY_IF_CHANGED, the save is skipped unless a status change came after
	    	// the last SAVED.
	    	boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
	    	if     (!onlyIfChanged
	    		 || hasChanged())
	    		this.saveCache(fileName);
	    }
    	else if (action.equals(ACTION_LOAD_CACHE))
    	{
    		// Uses the same fallback to currentFileName; load ignores an empty name or one that is
    		// already loading.
    		String fileName = intent.getStringExtra(EXTRA_FILENAME);
	    	if     ((fileName == null || fileName.length() == 0)
		    		&& currentFileName != null && currentFileName.length() > 0)
		    		fileName = currentFileName;
    		this.load(fileName);
    	}
    	else if (action.equals(ACTION_SET_ITEM))
	    {
	    }
	    else if (action.equals(ACTION_DOWNLOAD))
	    {
	    	final String uri = intent.getStringExtra(EXTRA_FROM_URI);
	    	boolean overwrite = intent.getBooleanExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
	    	boolean autoplay = intent.getBooleanExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
	    	this.download(uri, overwrite, autoplay, autoplayIntent);
	    }
	    else if (action.equals(ACTION_DELETE))
	    {
	    	final String uri = intent.getStringExtra(EXTRA_FROM_URI);
	    	this.deleteCached(uri);
	    }
	    return START_NOT_STICKY;
	}
	
    @Override 
    public void onTaskRemoved(Intent rootIntent)
    {
    	super.onTaskRemoved(rootIntent);
    }
    
    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }
	
}
