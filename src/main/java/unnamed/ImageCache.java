package unnamed;

import com.flurry.agent.Agent;
import com.flurry.agent.WrappedHttpConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * An asynchronous cache for downloading and storing files and images.
 * 
 */
public class ImageCache
{
	// internal states
	public static final int UNLOADED = 0;
	public static final int PENDING_LOAD = 1;	// queued for loading
	public static final int LOADED = 3;		// loaded and ready to use
	public static final int FAILED = 4;		// already tried to load but failed
	public static final int LOAD_FROM_STORE = 5;
	public static final int INVALID = 6;
	public static final int ERROR_LOADING = 7;
	public static final int PENDING_DOWNLOAD = 8;

	// some simple stats
	public static int bytesSent = 0;
	public static int bytesReceived = 0;

	// instance state
	public int state = UNLOADED;
	public String url = "";
	public String cacheKey = "";
	public byte[] data = null;
	private ImageCache backup = null; // used when we are already loaded
										// and need to reload a resource
	public Vector listeners = new Vector();

	private String postData = null;
	public int recordId = -1;
	public Object attachment = null;
	private String fileName = null;
	private boolean discardAfterLoad = false;
	public int responseCode = 200; // default to success
	public int useCount = 0;

	private String headerValue = null;
	private String altHeader = null;

	// static state
	public static Hashtable cacheMap = new Hashtable(); // url -> ImageCache
	private static final Vector recordKeys = new Vector();
	private static final Vector pendingLoads = new Vector();

	// thread management members
	private static boolean running = false;
	private static Object gcLock = new Object();
	public static boolean gcPending = false;
	public static Thread workerThread = null;

	public int refCount = 0; // used to manage Image objects

	private boolean isImage = false;
	private Image image = null;

	private static final Vector globalListenerList = new Vector();
	private static final StatsListener globalListener = new StatsListener() {
		public void loadFinished(ImageCache stats) {
			for (Enumeration e = getGlobalListeners().elements(); e.hasMoreElements();) {
				((StatsListener) e.nextElement()).loadFinished(stats);
			}
		}
	};

	// static RMS state
	private static Callback handler = null;
	private static RecordStore cacheMapStore = null;
	private static RecordStore cacheStore = null;
	private static int rmsErrorCount = 0;
	
	// map of combined ids (BB), to simple ids (non-bb) used by the cache map to index into records
	private static final Hashtable idMap = new Hashtable();
	
	// track the sizes of each cache store => these must be less than 64K
	private static final int[] sizes = new int[12];
	private static int maxStoreIndex = 0;
	static
	{
		for (int i = 0; i < 12; i++) sizes[i] = 0;
	}

	public static String requestPrefix = "";

	/**
	 * The RMS storage constructor, use the static get method instead.
	 * 
	 * @param key
	 */
	private ImageCache(String key)
	{
		// A new entry registers itself in cacheMap under its encoded URL, which is also its key.
		state = PENDING_LOAD;
		url = UiHelper.encodeSpaces(key);
		this.cacheKey = url;
		cacheMap.put(url, this);
	}

	/**
	 * Backup holder only. It is never put in cacheMap.
	 */
	private ImageCache(byte[] data, Image img, int refCount)
	{
		state = UNLOADED;
		url = "";
		this.data = data;
		this.image = img;
		this.refCount = refCount;
	}

	// =================
	// begin threading
	// =================

	/**
	 * Runs garbage collection and waits until notifyGcDone() is called.
	 */
	private static void runGcAndWait()
	{
		// The worker calls this when it is idle and stays blocked on gcLock until notifyGcDone,
		// which getFull calls when it queues new work. An interrupt clears the flag and backs off
		// for 500 ms.
		if (gcPending == true) return;
		synchronized (gcLock)
		{
			try
			{
				System.gc();
				gcPending = true;
				// Work queued since the worker last looked would otherwise wait for the next request.
				if (getPendingLoads().isEmpty() && getPendingDownloads().isEmpty()) gcLock.wait();
				gcPending = false;
			} catch (InterruptedException e)
			{
				gcPending = false;
				try
				{
					Thread.sleep(500);
				} catch (Exception ex)
				{
					Thread.yield();
				}
			}
		}
	}

	private static void notifyGcDone()
	{
		// Does nothing unless the worker is parked in runGcAndWait.
		if (gcPending == true)
		{
			synchronized (gcLock)
			{
				gcPending = false;
				gcLock.notify();
			}
		}
	}

	public static void startWorker()
	{
		initRms();
		running = true;
		workerThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					while (isRunning())
					{
						try
						{
							// process any load requests
							if (getPendingLoads().size() > 0)
							{
								// Loads are handled before downloads, and each pass restarts the
								// loop, so loads already queued are served first.
								getHandler().onBusy();
								runPendingLoads();
								continue;
							}

							// download any resources required
							if (getPendingDownloads().size() > 0)
							{
								getHandler().onBusy();
								runDownloads();
								continue;
							}

							getHandler().onIdle();
	
							// if a script is running, wait a few cycles
							if (WidgetScriptThread.running)
							{
								// While a script runs, the worker polls every 100 ms instead of
								// parking for GC, which would need a new request to wake it.
								Thread.sleep(100);
								continue;
							}

							// nothing left to load, so run GC and wait
							if (getPendingLoads().isEmpty() && getPendingDownloads().isEmpty())
							{
								triggerGc();
							}
						} 
						catch (OutOfMemoryError e)
						{
							UiHelper.shutDown();
						}
						catch (Exception e1)
						{
						}
						catch (Throwable t)
						{
							if (t instanceof OutOfMemoryError)
							{
								UiHelper.shutDown();
							}
						}
					}
					
				} catch (final Throwable e)
				{
					Agent.doLogException(e, 485);
				}
			}
		});
		workerThread.setPriority(Thread.MAX_PRIORITY);
		workerThread.start();
	}

	public static void stopWorker()
	{
		running = false;
	}

	/**
	 * The image is acquired by the caller. Images that are not available return a null value.
	 * The image is ref counted so each call to get image can be matched by one call to return image.
	 * 
	 * @return the Image for this source file.
	 */
	public final Image getImage() 
	{
		if (image != null)
			refCount++;
		return image;
	}
	
	/**
	 * When the image is returned by the caller, we can update the ref count and release the image 
	 * if there are no more users of the resource.
	 * 
	 * @param i - the Image previously retrieved.
	 */
	public static final void releaseImage(Image i)
	{
		if (i == null) return;
		for (Enumeration e = cacheMap.elements(); e.hasMoreElements(); )
		{
			ImageCache next = (ImageCache)(e.nextElement());
			if (next.image == i)
			{
				releaseEntry(next);
				return;
			}
		}
	}

	public static final void releaseByKey(String key)
	{
		if (key == null) return;
		
		ImageCache entry = (ImageCache)(cacheMap.get(key));
		if (entry != null) 
		{
			releaseEntry(entry);
		}
	}
	
	public static final void releaseEntry(ImageCache cache)
	{
		// releaseEntry pairs with getImage. When the count reaches zero the image is dropped; the
		// entry can reload from RMS if it has a record, and is otherwise marked INVALID so
		// processPending removes it.
		if (cache != null)
		{
			// entries still pending a load keep their reference count
			if (cache.state == PENDING_LOAD)
			{
				// Releases are ignored while a load is pending, so the count built up for the
				// coming image is kept.
				return;
			}
			
			cache.refCount--;
			// Extra releases are clamped at zero.
			if (cache.refCount <= 0)
			{
				cache.refCount = 0;
				cache.image = null;
				if (cache.recordId != -1) // we have a record on disk, just reset state
				{
					cache.state = LOAD_FROM_STORE;
				}
				else
				{
					cache.state = INVALID;
				}
			}
		}
	}
	
	public static final ImageCache get(String url, boolean forceReload)
	{
		return getFull(url, null, null, null, null, false, forceReload, true);		
	}
	
	public boolean addListener(StatsListener l)
	{
		if (l == null) return false;
		
		boolean result = false;
		if (!listeners.contains(l))
		{
			listeners.addElement(l);
			result = true;
		}

		// A listener added to an entry that is already loaded is told right away, and false is
		// returned because no future callback will come.
		if (state == LOADED && (isImage && image != null || !isImage && data != null))
		{
			l.loadFinished(this);
			return false;
		}
		
		return result;
	}

	public void removeListener(StatsListener l)
	{
		if (listeners.contains(l))
			listeners.removeElement(l);
	}

	public void clearListeners()
	{
		listeners.removeAllElements();
	}

	public static void removeListenerFromAll(StatsListener l)
	{
		Enumeration e = cacheMap.elements();
		while (e.hasMoreElements())
		{
			ImageCache fc = (ImageCache) e.nextElement();
			fc.removeListener(l);
		}
	}

	/**
	 * Add a global listener. The listeners will be called each time any resource is loaded by this class.
	 * 
	 * @param l - a listener to be notified when any resource gets loaded.
	 */
	public static final void addGlobalListener(StatsListener l)
	{
		globalListenerList.addElement(l);
	}

	public static final void setHandler(Callback h)
	{
		handler = h;
	}
	
	// ==================
	//  RMS I/O methods
	// ==================
	public static final void initRms()
	{
		if (UiHelper.isRim())
		{
			loadRimIndex();
			return;
		}
		
		RecordEnumeration recs = null;
		try
		{
			if (cacheMapStore == null) 
				cacheMapStore = RecordStore.openRecordStore("CACHE_MAP", true);
			recs = cacheMapStore.enumerateRecords(null, null, false);
		}
		catch (Exception e)
		{
			UiHelper.logError("Error in initRMS(...), could not open" + e);
			handleRmsError();
		}
		if (recs != null)
		{
			int id = 0;
			while (recs.hasNextElement()) 
			{
				try
				{
					id = recs.nextRecordId();
					byte[] saved = cacheMapStore.getRecord(id);
					
					String url = new String(saved);
					// When a URL appears more than once, the first record wins and later
					// duplicates are deleted from the store.
					if (getEntry(url) == null)
					{
						ImageCache fc = new ImageCache(url);
						recordKeys.addElement(url);
						fc.recordId = id;
						fc.state = LOAD_FROM_STORE;
					}
					else
					{
						deleteCacheEntry(id);
					}
				}
				catch (Exception e)
				{
					UiHelper.logError("Error in initRMS(...), could not read id " + id );
					deleteCacheEntry(id);
				}
			}
		}
	}
	
	/**
	 * Removes a corresponding entry from the backing store. Only the store, not the runtime cache is changed.
	 * @param cacheId
	 */
	private static final void deleteCacheEntry(int cacheId)
	{
		if (UiHelper.isRim())
		{
			deleteRimEntry(cacheId);
			return;
		}
		if (!ensureOpenRecords()) return;
		try 
		{
			cacheMapStore.deleteRecord(cacheId);
			cacheStore.deleteRecord(cacheId);
		}
		catch (Exception e)
		{
			UiHelper.logError("Error in deleteCacheEntry(...) " + e);
			handleRmsError();
		}
	}

	private static final boolean isSpaceAvailable(int spaceNeeded)
	{
		boolean result = false;
		try
		{
			if (cacheStore == null) cacheStore = RecordStore.openRecordStore("CACHE", true);
			// Keeps 5000 bytes of slack in the device store and caps the CACHE store at 524288
			// bytes (512 KB) in total.
			result = spaceNeeded + 5000 < cacheStore.getSizeAvailable() &&
					cacheStore.getSize() + spaceNeeded < 524288; 
		}
		catch (Exception e)
		{
			UiHelper.logError("Error in isSpaceAvailable(...) could not open " + e);
			handleRmsError();
		}
		return result;
	}
	
	private static final int addCacheEntry(String url, byte[] data)
	{
		if (UiHelper.isRim()) 
		{
			return addRimEntry(url, data);
		}
		
		int id = -1;
		boolean ok = false;
		byte[] saved;
		try
		{
			saved = url.getBytes("UTF-8"); // since URL's handled with encodings,
											// we need the byte array
		}
		catch (Exception e)
		{
			saved = url.getBytes();
		}

		if (!isSpaceAvailable(data.length))
		{
			// Frees the new entry's size plus the larger of 30 KB or a quarter of the current
			// store size. For example, a 400000-byte store and a 10000-byte entry ask for 10000 +
			// 100000 = 110000 bytes.
			int availableSpace = 0;
			try { availableSpace = cacheStore.getSize(); } catch (Exception e) { }
			availableSpace = Math.max(30 * 1024, availableSpace / 4);
			freeCache(data.length + availableSpace); // we have to make some room...
		}
		
		if (!ensureOpenRecords()) return -1;
		try
		{
			// CACHE_MAP and CACHE are expected to hand out the same record id for each pair. A
			// mismatch means the two stores no longer line up, so both are wiped.
			id = cacheMapStore.addRecord(saved, 0, saved.length);
			ok = true;
			if (ok && cacheStore.addRecord(data, 0, data.length) != id)
			{
				UiHelper.logError("Error in addCacheEntry(...), ids are corrupted.");
				removeCache(); // the ids of the two stores are out of sync
			}
		}
		catch (Exception e)
		{
			UiHelper.logError("Error in addCacheEntry(...) while adding record " + e);
			if (id != -1)
			{
				deleteCacheEntry(id);
				id = -1;
			}
		}
		return id;
	}

	private static final void setCacheEntry(int cacheId, byte[] data)
	{
		try
		{
			if (cacheStore == null) cacheStore = RecordStore.openRecordStore("CACHE", true);
			cacheStore.setRecord(cacheId, data, 0, data.length);
		}
		catch (Exception e)
		{
			UiHelper.logError("Error in setCacheEntry(...) " + e);
			deleteCacheEntry(cacheId);
		}
	}
	
	private static final byte[] getCacheEntry(int cacheId)
	{
		if (UiHelper.isRim())
		{
			return getRimEntry(cacheId);
		}
		
		try
		{
			if (cacheStore == null) cacheStore = RecordStore.openRecordStore("CACHE", true);
		}
		catch (Exception e)
		{
			UiHelper.logError("Error in getCacheEntry(...), could not open " + e);
		}
		byte[] data = null;
		try
		{
			data = cacheStore.getRecord(cacheId);
		}
		catch (Exception e)
		{
			UiHelper.logError("Error in getCacheEntry(...), could not read " + e);
			deleteCacheEntry(cacheId);
			handleRmsError();
		}
		return data;
	}

	private static final void closeRecordStores()
	{
		if (cacheMapStore != null)
		{
			try
			{
				cacheMapStore.closeRecordStore();
			} catch (Exception e)
			{
				UiHelper.logError("Error in closeRecordStores(...) while closing cacheMap " + e);
			}
			cacheMapStore = null;
		}
		if (cacheStore != null)
		{
			try
			{
				cacheStore.closeRecordStore();
			} catch (Exception e)
			{
				UiHelper.logError("Error in closeRecordStores(...) while closing cache " + e);
			}
			cacheStore = null;
		}
	}

	private static final boolean ensureOpenRecords()
	{
		try
		{
			if (cacheMapStore == null) cacheMapStore = RecordStore.openRecordStore("CACHE_MAP", true);
			if (cacheStore == null) cacheStore = RecordStore.openRecordStore("CACHE", true);
			return true;
		}
		catch (Exception e)
		{
			UiHelper.logError("Error in ensureOpenRecords(...) " + e);
			handleRmsError();
		}
		return false;
	}
	
	// Removes all stored values.
	private static final void removeCache()
	{
		if (UiHelper.isRim())
		{
			removeRimCache();
			return;
		}
		// The stores are closed before they are deleted. Entries that existed only in the store
		// are removed, and all others lose their record id.
		closeRecordStores();
		try
		{
			RecordStore.deleteRecordStore("CACHE_MAP");
		} catch (Exception e)
		{
			UiHelper.logError("Error in removeCache(...) with cacheMap, could not delete" + e);
		}
		try
		{
			RecordStore.deleteRecordStore("CACHE");
		} catch (Exception e)
		{
			UiHelper.logError("Error in removeCache(...) with cache, could not delete" + e);
		}
		
		for (Enumeration e = cacheMap.elements(); e.hasMoreElements(); )
		{
			ImageCache fc = (ImageCache) e.nextElement();
			fc.recordId = -1;
			if (fc.state == LOAD_FROM_STORE)
			{
				removeEntry(fc);
			} 
		}
	}

	/**
	 * Frees up as close to the given number of bytes as possible, evicting the least
	 * recently requested entries first.
	 * 
	 * @param freeUpBytes - the number of bytes we want to recover.
	 */
	private static final void freeCache(int freeUpBytes)
	{
		if (UiHelper.isRim())
		{
			freeRimSpace(freeUpBytes);
			return;
		}
		
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		try 
		{
			int byteCount = 0;

			String[] keys = new String[recordKeys.size()];
			recordKeys.copyInto(keys);
			try
			{
				if (cacheStore == null) cacheStore = RecordStore.openRecordStore("CACHE", true);
			}
			catch (Exception e) { }
			
			ImageCache fc = null;
			// Walks recordKeys from the end. getFull moves each requested key to the front, so the
			// entries at the end were requested least recently and are evicted first.
			for (int i = keys.length - 1; i >= 0; i--)
			{
				fc = (ImageCache)(cacheMap.get(keys[i]));
				if (fc != null && fc.recordId != -1)
				{
					try
					{
						byteCount += cacheStore.getRecordSize(fc.recordId);
					} 
					catch (Exception e)
					{
						e.printStackTrace();
					}
					fc.evict();

					// byteCount is summed from record sizes before eviction, so the loop stops
					// once the requested amount has been dropped.
					if (byteCount >= freeUpBytes) break;
				}
			}
			
			// Closing after mass deletes releases the store. Later callers reopen it lazily.
			if (cacheStore != null)
			{
				try
				{
					cacheStore.closeRecordStore();
				}
				catch (Exception e)
				{
					UiHelper.logError("Error in freeCache(...) while closing cache " + e);
					handleRmsError();
				}
				cacheStore = null;
			}
			
			fc = null;
			System.gc();
		}
		finally
		{
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		}
	}
	
	private static final void handleRmsError()
	{
		rmsErrorCount++;
		UiHelper.logError("New RMS fatal error, count=" + rmsErrorCount);
		// The third RMS error in a row wipes both stores and resets the counter. Entries that
		// lived only in the store are dropped from the map.
		if (rmsErrorCount >= 3)
		{
			removeCache();
			rmsErrorCount = 0;
		}
	}
	
	public void evict()
	{
		if (recordId != -1)
		{
			deleteCacheEntry(recordId);
		}
		recordId = -1;
	}
	
	// ======================================================
	// BlackBerry methods to manage persistent storage -
	// the data is split over several smaller record stores.
	// ======================================================

	/**
	 * Load the index, where the map is loaded into RAM and store sizes
	 * are calculated.
	 */
	private static final void loadRimIndex()
	{
		int id = -1;
		
		// read the map and prepare idMap
		RecordStore map = null;
		try
		{
			map = RecordStore.openRecordStore("CACHE_MAP", true);
			RecordEnumeration recs = map.enumerateRecords(null, null, false);
			if (recs != null)
			{
				int recordId = 0;
				while (recs.hasNextElement())
				{
					try
					{
						recordId = recs.nextRecordId();
						byte[] saved = map.getRecord(recordId);
						
						// Each RIM map record starts with three bytes written by addRimEntry: the
						// store index, then the record index high byte and low byte, then the URL.
						// The packed id puts the store index in bits 16 and up; for example, store
						// 2 and record 5 give 0x20005.
						int storeIndex = saved[0];
						if (storeIndex > maxStoreIndex) maxStoreIndex = storeIndex;
						// first byte is the store index, the next two the record index
						id = (((int)(saved[0])) << 16) | UiHelper.readInt(saved, 1, 2);
						idMap.put(new Integer(id), new Integer(recordId));
						
						String url = new String(saved, 3, saved.length - 3);
						if (getEntry(url) == null)
						{
							ImageCache fc = new ImageCache(url);
							recordKeys.addElement(url);
							fc.recordId = id;
							fc.state = LOAD_FROM_STORE;
						}
						else
						{
							deleteRimEntry(id);
						}
					}
					catch (Exception e)
					{
						UiHelper.logError("Error in initRMS(...), could not read id " + recordId);
						deleteRimEntry(id);
					}
				}
			}
		}
		catch (Exception e)
		{
			UiHelper.logError("Error in RIM_initRMS(...) " + e);
		}
		finally
		{
			try
			{
				map.closeRecordStore();
			}
			catch (Exception e)
			{
				UiHelper.logError("Error in RIM_initRMS(...) while closing cacheMap " + e);
			}
		}
		
		// loop over each byte store to compute the size
		RecordStore store = null;
		// Store sizes are read again on start so findStoreWithSpace sees the space already in use.
		for (int i = 0; i <= maxStoreIndex; i++)
		{
			try
			{
				store = RecordStore.openRecordStore("CACHE" + i, true);
				sizes[i] = store.getSize();
			}
			catch (Exception e)
			{
				UiHelper.logError("Error in RIM_initRMS(...) while computing sizes " + e);
			}
			finally
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception e)
				{
					UiHelper.logError("Error in RIM_initRMS(...) while closing cache " + e);
				}
			}
		}
	}
	
	// short waits are made around each record store access
	private static final synchronized void deleteRimEntry(int cacheId)
	{
		// Splits the packed id into the store index and the record index within that store.
		int store = (cacheId >> 16);
		int index = cacheId & 0x0000FFFF;
		
		RecordStore mapStore = null;
		RecordStore cache = null;
		try 
		{
			try { Thread.sleep(50); } catch (Exception e) { };
			mapStore = RecordStore.openRecordStore("CACHE_MAP", false);
			try { Thread.sleep(20); } catch (Exception e) { };
			cache = RecordStore.openRecordStore("CACHE" + store, false);
			Integer id = new Integer(cacheId);
			mapStore.deleteRecord(((Integer)idMap.get(id)).intValue());
			idMap.remove(id);
			int size = cache.getRecordSize(index);
			cache.deleteRecord(index);
			// Keeps sizes[] in step so findStoreWithSpace and freeRimSpace see the freed bytes.
			sizes[store] -= size;
		}
 		catch (Exception e)
 		{
 			UiHelper.logError("Error in RIM_deleteCacheEntry(...) " + e);
 		}
 		finally
 		{
 			try
 			{
 				mapStore.closeRecordStore();
 			}
 			catch (Exception e)
 			{
 				UiHelper.logError("Error in RIM_deleteCacheEntry(...) while closing cacheMap " + e);
 			}
 			try
 			{
 				cache.closeRecordStore();
 			}
 			catch (Exception e)
 			{
 				UiHelper.logError("Error in RIM_deleteCacheEntry(...) while closing cache " + e);
 			}
      		try { Thread.sleep(50); } catch (Exception e) { };
 		}
	}
	
	private static final int findStoreWithSpace(int size)
	{
		for (int i = 0; i < 12; i++)
		{
			// 60000 leaves headroom below the 64K limit of each store. The first of the 12 stores
			// with room is used, and -1 means none has room.
			if (sizes[i] + size < 60000)
			{
				return i;
			}
		}
		return -1;
	}
	
	private static final synchronized int addRimEntry(String url, byte[] data)
	{
		int id = -1, mapRecordId = -1;
		int store = findStoreWithSpace(data.length);
		// If no store has room, about 200000 bytes are evicted and the search runs again. If it
		// still returns -1, the entry is not stored.
		if (store == -1)
		{
			freeRimSpace(200000);
			store = findStoreWithSpace(data.length);
			if (store == -1) return -1;
		}
		if (store > maxStoreIndex) maxStoreIndex = store;
		
		RecordStore cache = null;
		try
		{
			try { Thread.sleep(50); } catch (Exception e) { };
			cache = RecordStore.openRecordStore("CACHE" + store, true);
			id = cache.addRecord(data, 0, data.length);
			sizes[store] += data.length;
		}
		catch (Exception e)
		{
			UiHelper.logError("Error in RIM_addCacheEntry(...) while adding data " + e);
		}
		finally
		{
			try
			{
				cache.closeRecordStore();
			}
			catch (Exception e)
			{
				UiHelper.logError("Error in RIM_addCacheEntry(...) while closing cache " + e);
			}
			try { Thread.sleep(50); } catch (Exception e) { }
		}
		byte[] saved;
		try
		{
			saved = url.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			saved = url.getBytes();
		}
		
		// The map record holds the store index and the two low bytes of the record id, followed by
		// the URL bytes. loadRimIndex reads this same layout back.
		byte[] mapRecord = new byte[saved.length + 3];
		mapRecord[0] = (byte) store;
		mapRecord[1] = (byte) (id >> 8);
		mapRecord[2] = (byte) (id & 0x000000FF);
		System.arraycopy(saved, 0, mapRecord, 3, saved.length);
		
		RecordStore mapStore = null;
		try 
		{
			try { Thread.sleep(50); } catch (Exception e) { }
			mapStore = RecordStore.openRecordStore("CACHE_MAP", true);
			mapRecordId = mapStore.addRecord(mapRecord, 0, mapRecord.length);
		}
 		catch (Exception e)
 		{
 			UiHelper.logError("Error in RIM_addCacheEntry(...) while adding map entry " + e);
 		}
 		finally
 		{
 			try
 			{
 				mapStore.closeRecordStore();
 			}
 			catch (Exception e)
 			{
 				UiHelper.logError("Error in RIM_addCacheEntry(...) while closing cacheMap " + e);
 			}
       		try { Thread.sleep(50); } catch (Exception e) { };
 		}
 		
 		// Packs the store index above the 16-bit record index, as deleteRimEntry and
 		// getRimEntry expect when they split it with >> 16 and & 0xFFFF. For example, store 3 and
 		// record 7 give 196615.
 		id = (store << 16) | id;
 		// idMap links the packed data id to the CACHE_MAP record id, so deleteRimEntry can
 		// find and delete the matching map record.
 		idMap.put(new Integer(id), new Integer(mapRecordId));
 		return id;
	}
	
	private static final synchronized byte[] getRimEntry(int cacheId)
	{
		int store = (cacheId >> 16);
		int index = cacheId & 0x0000FFFF;
		
		byte[] result = null;
		RecordStore cache = null;
		
        try { Thread.sleep(50); } catch (Exception e) { };
		try
		{
			cache = RecordStore.openRecordStore("CACHE" + store, false);
			result = cache.getRecord(index);
		}
		catch (Exception e)
		{
			UiHelper.logError("Error in RIM_getCacheEntry(...) " + e);
		}
		finally
		{
			try
			{
				cache.closeRecordStore();
			}
			catch (Exception e)
			{
				UiHelper.logError("Error in RIM_getCacheEntry(...) while closing cache " + e);
			}
        	try { Thread.sleep(50); } catch (Exception e) { };
		}
		return result;
	}
	
	private static final void removeRimCache()
	{
		try
		{
			RecordStore.deleteRecordStore("CACHE_MAP");
		}
		catch (Exception e)
		{
			UiHelper.logError("Error in RIM_removeCache(...) while removing map " + e);
		}
		for (int i = 0; i <= maxStoreIndex; i++)
		{
			try
			{
				RecordStore.deleteRecordStore("CACHE" + i);
			}
			catch (Exception e)
			{
				UiHelper.logError("Error in RIM_removeCache(...) " + e);
			}
		}
		maxStoreIndex = 0;
		for (int i = 0; i < 12; i++) sizes[i] = 0;
		
		return;
	}
	
	private static final void freeRimSpace(int freeUpBytes)
	{
		String[] keys = new String[recordKeys.size()];
		recordKeys.copyInto(keys);
		
		int removed = 0, size = 0, i = keys.length - 1;
		ImageCache fc = null;
		for (; i >= 0; i--)
		{
			fc = (ImageCache)(cacheMap.get(keys[i]));
			if (fc != null && fc.recordId != -1)
			{
				int store = (fc.recordId >> 16);
				size = sizes[store];
				fc.evict();
				// The bytes freed are measured as the drop in sizes[store], which
				// deleteRimEntry lowers. A failed delete counts as zero.
				removed += (size - sizes[store]);
				if (removed >= freeUpBytes) return;
			}
		}
	}
	
	// =====
	//  end
	// =====

	// ============================
	//  methods that manage cache
	//  user space
	// ============================
	
	/**
	 * This method retrieves an entry from the layer above storage. If the entry is not found,
	 * null is returned. This does not check for empty Strings, etc. and this does not check for errors.
	 * @param key
	 * @return the value of the entry with that key, if it exists in this resource cache.
	 */
	public static ImageCache getEntry(String key)
	{
		return (ImageCache)(cacheMap.get(key));
	}
	
	/**
	 * Generic entry point for asking for a resource, non forced loading. 
	 */
	public static ImageCache getCached(final String url)
	{
		return getWithOptions(url, null, null, false, false);
	}	
	
	public static ImageCache getWithOptions(String url, String postData, String fileName, boolean discardAfterLoad, 
			boolean forceLoad)
	{
		return getFull(url, postData, null, null, fileName, discardAfterLoad, forceLoad, false);
	}
	
	public static ImageCache getFull(String url, String postData, String header, String altHeader, 
			String fileName, boolean discardAfterLoad, boolean forceLoad, boolean wantsImage)
	{
		url = UiHelper.encodeSpaces(url);
		// A leading slash is dropped so "/a.png" and "a.png" map to the same key.
		if (url.startsWith("/")) url = url.substring(1);
		
		String key = url;
		ImageCache fc = null;
		ImageCache existing = (ImageCache)(cacheMap.get(key));
		if (existing != null)
		{
			fc = existing;
		}
		else
		{
			fc = new ImageCache(key);
		}

		// Moves the key to the front of recordKeys, which marks it as most recently requested for
		// eviction order.
		recordKeys.removeElement(fc.url);
		recordKeys.insertElementAt(fc.url, 0);
		
		fc.isImage = wantsImage;
		fc.headerValue = header;
		fc.altHeader = altHeader;
		fc.fileName = fileName;
		fc.discardAfterLoad = discardAfterLoad;
		fc.postData = postData;
		fc.useCount++;

		// A stored entry is loaded again from RMS. Any entry missing the representation asked for
		// (image or bytes) is queued as well.
		if (fc.state == LOAD_FROM_STORE) fc.state = PENDING_LOAD;
		if ( (fc.data == null && !fc.isImage) || (fc.isImage && fc.image == null)) 
		{
			fc.state = PENDING_LOAD;
		}
		
		// Forced loads and POST requests always go to the network and skip the local store.
		if (forceLoad || postData != null) 
		{
			fc.state = PENDING_DOWNLOAD;
		}
		
		if (fc.state == PENDING_LOAD || fc.state == PENDING_DOWNLOAD) 
		{
			// we are already loaded, make a backup if needed
			if (fc.backup == null && (fc.data != null || fc.image != null))
			{
				// An entry that is already loaded keeps its old data, image and refCount in backup
				// while it reloads. finishLoad(false) restores them, so a failed refresh still
				// leaves usable content.
				fc.backup = new ImageCache(fc.data, fc.image, fc.refCount);
				fc.data = null;
				fc.image = null;
				fc.refCount = 0;
			}
			
			// pendingLoads holds URL keys, not entries. A key is queued only once, and the idle
			// worker is woken.
			if (!pendingLoads.contains(fc.url))
			{
				pendingLoads.addElement(fc.url);
				notifyGcDone();
			}
		}
		return fc;
	}
	
	public String asString()
	{
		if (data != null)
		{
			try
			{
				return new String(data, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				return new String(data);
			}
			catch (Exception e)
			{
				return new String(data);
			}
		}
		return null;
	}

	/**
	 * Fetch a resource from storage.
	 * 
	 * @return true if a value was successfully loaded and cached, false otherwise (note that 
	 * false here does not eliminate a state change, just that the file did not load)
	 */
	public boolean loadFromStore()
	{
		// When a file name is set, file storage is used instead of RMS. An empty file counts as
		// not loaded.
		if (fileName != null) // then get the file from file storage
		{
			data = UiHelper.loadRecord(fileName);
			if (data != null && data.length > 0)
			{
				state = LOADED;
				return true;
			}
			return false;
		} 

		// else, load from local storage
		if (recordId != -1 && data == null && state != PENDING_DOWNLOAD)
		{
			data = getCacheEntry(recordId);
			if (data != null)
			{
				state = LOADED;
				return true;
			} 
			else
			{
				// A record that cannot be read is forgotten, and getCacheEntry has already tried
				// to delete it.
				recordId = -1;
			}
		}
		return false;
	}

	/**
	 * Call this before save to make it a file on disk.
	 */
	public void setFileName(String f)
	{
		fileName = f;
		UiHelper.saveRecord(fileName, data);
	}

	public void save()
	{
		if (fileName != null)
		{
			if (data != null && data.length > 0)
			{
				UiHelper.saveRecord(fileName, data);
			}
			return;
		}
		
		// On RIM a record cannot be rewritten in place under its packed id, so the old record is
		// deleted and a new one is added, possibly in another store.
		if (UiHelper.isRim() && recordId != -1)
		{
			deleteRimEntry(recordId);
			recordId = -1;
		}
		
		if (recordId != -1)
		{
			setCacheEntry(recordId, data);
		} 
		else
		{
			// store the url and the data, and keep the record id
			recordId = addCacheEntry(url, data);
		}
	}

	// Open an HTTP connection (w/ error handling), and also write the post 
	// data if required.
	public static final HttpConnection openConnection(String url, String postData) 
		throws IOException, SecurityException, ConnectionNotFoundException
	{
		HttpConnection c = null;
		try // catch security exceptions
		{
			c = (HttpConnection) (WrappedHttpConnection.open(url, Connector.READ_WRITE, true));
			if (postData != null)
			{
				c.setRequestMethod("POST");
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF8");
				
				DataOutputStream out = c.openDataOutputStream();
				byte[] postBytes = postData.getBytes("UTF-8");
				// The byte count includes the POST body plus the URL length in characters.
				bytesSent += (postBytes.length + url.length());
				out.write(postBytes);
				out.close();
				out = null;
			} 
			else
			{
				c.setRequestMethod("GET");
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF8");
			}
			return c;
		} 
		catch (SecurityException e)
		{
			UiHelper.showTimedAlert(Localizer.getLine(75), Localizer.getLine(76), AlertType.ALARM, Alert.FOREVER);
			try
			{
				if (c!=null) c.close();
			}
			catch (Throwable ignore) 
			{
				throw e;
			}
			throw e;
		}
	}

	private boolean loadFromResource()
	{
		// POST requests and discard-after-load entries are never read from RMS.
		if (postData==null && !discardAfterLoad)
		{
			if (loadFromStore())
			{
				finishLoad(true);
				return true;
			}
		}
		
		try
		{
			// Maps the URL to a path inside the application JAR by dropping the scheme and adding
			// a leading slash. For example, "img/a.png" becomes "/img/a.png".
			String picname = url;
			if (url.startsWith("http://")) picname = picname.substring("http://".length());
			if (url.startsWith("https://")) picname = picname.substring("https://".length());
			if (!picname.startsWith("/")) picname = "/" + picname;
			
			data = null;
			image = null;
			if (isImage)
			{
				image = Image.createImage(picname);
			}
			else
			{
				InputStream in = getClass().getResourceAsStream(picname);
				data = new byte[in.available()];
				in.read(data);
			}
			state = LOADED;
			finishLoad(true);
			return true;
		} catch (OutOfMemoryError e)
		{
			UiHelper.shutDown();
		}
		catch (Exception e) 
		{
		}
		catch (Throwable t)
		{
			if (t instanceof OutOfMemoryError)
			{
				UiHelper.shutDown();
			}
		}
		if (data==null && image == null)
		{
			return false;
		}
		return true;
	}
	
	private String getFullUrl()
	{
		String fullUrl = url;
		if (!url.startsWith("http://") && !url.startsWith("https://"))
		{
			if (url.startsWith("/")) url = url.substring(1);
			String baseUrl = DashboardCanvas.widgetBaseUrl;
			fullUrl = baseUrl + url;
		}		

		if (fullUrl.startsWith("http://"))
		{
			fullUrl = fullUrl.substring("http://".length());
		}
		return fullUrl;
	}

	/**
	 * Does the work of loading multiple resources in one request through the proxy.
	 */
	private static final void downloadBatch()
	{
		// load a batch of at most 8 resources per round trip
		Object[] toLoad = new Object[pendingDownloads.size() < 8 ? pendingDownloads.size() : 8];
		// Takes up to 8 entries from the head of pendingDownloads and sends them in one proxy
		// request.
		for (int i = 0; i < toLoad.length; i++)
		{
			toLoad[i] = pendingDownloads.elementAt(0);
			pendingDownloads.removeElementAt(0);
		}

		boolean problem = false;
		ImageCache fc = null;

		int entryIndex = 0;
		DataInputStream in = null;
		HttpConnection c = null;
		try
		{
			StringBuffer data = new StringBuffer();
			data.append(requestPrefix);
			
			for (int i = 0; i < toLoad.length; i++)
			{
				fc = (ImageCache) toLoad[i];
				
				// Request fields are numbered per entry (url0, post0, url1, ...), and the response
				// is read back in this same order.
				data.append("&url");
				data.append(entryIndex);
				data.append("=");
				data.append(UiHelper.urlEncode(fc.getFullUrl()));
				
				if (fc.postData != null)
				{
					data.append("&post");
					data.append(entryIndex);
					data.append("=");
					data.append(UiHelper.urlEncode(fc.postData));
				}
				
				if (UiHelper.debugEnabled) UiHelper.appendError(UiHelper.urlEncode(fc.getFullUrl()) + (fc.postData != null ? 
						"\npost=" + UiHelper.urlEncode(fc.postData) : ""));
				entryIndex++;
			}
			c = openConnection(DashboardCanvas.proxyUrl, new String(data));
			int response = c.getResponseCode();
			if (response != HttpConnection.HTTP_OK)
			{ 
				problem = true;
				return;
			}
			
			in = c.openDataInputStream();
			// For each entry the response holds a 2-byte status, a 4-byte length, then that many
			// bytes. A status of -1 ends the response early.
			for (int i = 0; i < toLoad.length; i++)
			{
				fc = (ImageCache) toLoad[i];
				try
				{					
					int statusTest = in.readShort();
					bytesReceived += 2;
					// the status code is always first
					if (statusTest == -1) { problem = true; return; }
					else fc.responseCode = statusTest;
					if (statusTest != HttpConnection.HTTP_OK) 
					{
						fc.state = FAILED;
						if (UiHelper.debugEnabled) UiHelper.appendError("Failed " + statusTest + " " + fc.getFullUrl());
					}

					int b = 0, len = 0;
					len = in.readInt();
					bytesReceived += 4;
					// A body of 200 KB or more is skipped, not kept, so b stays 0 and the entry
					// fails; the next entry's status follows it.
					if (len < 200 * 1024) // safeguard, no files of 200K or more
					{
						fc.data = new byte[len];
						try
						{
							for (b = 0; b < len; b++)
							{
								fc.data[b] = in.readByte();
							}
							bytesReceived += b;
						} 
						catch (NullPointerException e) { }
					}
					else
					{
						in.skipBytes(len);
					}
					
					// Only a complete 200 body is stored. POST results and discard-after-load
					// entries are never saved to RMS.
					if (b == len && statusTest == HttpConnection.HTTP_OK)
					{
						fc.state = LOADED;
						if (fc.postData == null && !fc.discardAfterLoad) fc.save();
						fc.finishLoad(true);
					} 
					else
					{
						fc.data = new byte[0];
						fc.finishLoad(false);
					}
					// Entries handled here are cleared so the finally block does not finish them a
					// second time.
					toLoad[i] = null;
				} 
				catch (OutOfMemoryError ex)
				{
					UiHelper.shutDown();
				}
				catch (Exception e) 
				{
					UiHelper.logError("Exception in downloadGroupedRequests, file=" + fc.url + ", " + e);
					fc.failCount++;
					if (fc.failCount > 0)
					{
						UiHelper.logError("Failed to load " + fc.url);
						e.printStackTrace();
						fc.state = ERROR_LOADING;
						fc.failCount = 0;
					}
					problem = true;
					return;
				}
				catch (Throwable t)
				{
					if (t instanceof OutOfMemoryError)
					{
						UiHelper.shutDown();
					}
				}
			}
		} 
		catch (ConnectionNotFoundException e1)
		{
			UiHelper.logError("ConnectionNotFoundException in downloadGroupedRequests " + e1);
			UiHelper.showTimedAlert(Localizer.getLine(75), Localizer.getLine(78), AlertType.ALARM, Alert.FOREVER);
			problem = true;
		} 
		catch (IOException e1)
		{
			UiHelper.logError("IOException in downloadGroupedRequests " + e1);
			UiHelper.showTimedAlert(Localizer.getLine(75), Localizer.getLine(78), AlertType.ALARM, Alert.FOREVER);
			problem = true;
		} 
		catch (Exception e)
		{
			UiHelper.logError("Exception in downloadGroupedRequests, while opening connection " + e);
			problem = true;
		} 
		catch (OutOfMemoryError e)
		{
			UiHelper.shutDown();
		}
		catch (Throwable e)
		{
			if (e instanceof OutOfMemoryError)
			{
				UiHelper.shutDown();
			}
		}
		finally
		{
			// After a connection-level problem, every entry not yet handled is finished as failed
			// so its listeners still hear back.
			if (problem)
			{
				// finish loading entries and put them in the failed state
				if (fc != null)
				{
					fc.finishLoad(false);
				}

				for (int i = 0; i < toLoad.length; i++)
				{
					// fc, finished just above, is also in toLoad
					if (toLoad[i] != null && toLoad[i] != fc)
					{
						((ImageCache) toLoad[i]).finishLoad(false);
						toLoad[i] = null;
					}
				}
			}
			fc = null;
			try
			{
				if (in != null) 
				{
					in.close();
					in = null;
				}
				
				if (c != null)
				{
					c.close();
					c = null;
				}
			} 
			catch (IOException e1)
			{
				UiHelper.logError("IOException in downloadGroupedRequests : " + e1);
			}
		}
	}

	/**
	 * Loads pending entries from the store or from resources, and queues
	 * the rest for download.
	 */
	private static synchronized void processPending()
	{
		int i = 0;
		ImageCache fc = null;
		
		// Works on a copy of the keys because keys are removed from pendingLoads as the loop goes.
		String[] keys = new String[pendingLoads.size()];
		pendingLoads.copyInto(keys);
		for (i = 0; i < keys.length; i++)
		{
			fc = (ImageCache)(cacheMap.get(keys[i]));
			if (fc.state == PENDING_LOAD || fc.state == PENDING_DOWNLOAD)
			{
				// PENDING_DOWNLOAD skips both the RMS store and bundled resources. Otherwise the
				// entry is downloaded only when neither source has it.
				if (fc.state == PENDING_DOWNLOAD || !fc.loadFromResource()) // true if we don't need to download
				{
					if (fc.url == null)
					{
						removeEntry(fc);
					}
					else 
					{
						pendingDownloads.addElement(fc);
					}
				}
			}
			else if (fc.state == INVALID)
			{
				removeEntry(fc);
			}
			pendingLoads.removeElement(keys[i]);
		}
	}

	private void finishLoad(boolean success)
	{
		if (success && isImage && data != null)
		{
			try
			{
				// The bytes are decoded into an Image only if someone holds a reference or is
				// listening. Otherwise the raw bytes are kept and decoding waits.
				if (refCount > 0 || listeners.size() != 0)
				{
					image = Image.createImage(data, 0, data.length);
					data = null;
				}				
			} catch (OutOfMemoryError e)
			{
				UiHelper.shutDown();
			}
			catch (Exception e)
			{
				UiHelper.logError("Exception  while loading image " + url + " : " + e);
			}
			catch (Throwable t)
			{
				if (t instanceof OutOfMemoryError)
				{
					UiHelper.shutDown();
				}
				else
				{
					UiHelper.logError("Throwable while loading image " + url + " : "  + t);
				}
			}
		}
		
		// With a backup present the entry ends LOADED either way: with new content on success, or
		// with the restored old content on failure.
		if (backup != null)
		{
			if (success)
			{
				state = LOADED;
			}
			else
			{
				data = backup.data;
				image = backup.image;
				refCount = backup.refCount;
				state = LOADED;
			}
			backup = null;
		}
		
		// Failure leaves an empty array rather than null. A later non-forced getFull for bytes
		// then does not queue the entry again.
		if (data == null && image == null)
		{
			state = FAILED;
			data = new byte[0];
		}
		notifyListeners();
	}
	
	private void notifyListeners()
	{
		// Listeners are copied first so a callback can add or remove listeners without upsetting
		// the loop.
		Object[] toCall = new Object[listeners.size()];
		listeners.copyInto(toCall);
		for (int j = 0; j < toCall.length; j++)
		{
			((StatsListener) toCall[j]).loadFinished(this);
		}

		globalListener.loadFinished(this);
		toCall = null;

		// Discard-after-load entries leave the cache as soon as all listeners have been told.
		if (discardAfterLoad)
		{
			clearListeners();
			removeEntry(this);
		}
	}
	
	public static void discardByKey(String key)
	{
		ImageCache fc = getEntry(key);
		if (fc != null) removeEntry(fc);
	}
	
	public void invalidate()
	{
		clearListeners();
		// An entry with a stored record stays in the map and reloads from RMS later. All others
		// are removed.
		pendingLoads.removeElement(url);
		if (recordId != -1)
		{
			state = LOAD_FROM_STORE;
			image = null;
			data = null;
			useCount = 0;
			refCount = 0;
			postData = null;
		}
		else
		{
			removeEntry(this);
		}
	}

	public static final void removeEntry(ImageCache fc)
	{
		if (fc == null) return;
		cacheMap.remove(fc.url);
		// Removes the entry from every queue and index, and deletes its RMS record.
		fc.state = UNLOADED;
		pendingLoads.removeElement(fc.url);
		recordKeys.removeElement(fc.url);
		fc.evict();
		fc.image = null;
		fc.data = null;
		fc.useCount = 0;
		fc.refCount = 0;
		fc.postData = null;
		fc = null;
	}
	
	public static int getPendingCount()
	{
		return pendingLoads.size() + pendingDownloads.size();
	}

	public String bytesAsString()
	{
		StringBuffer out = new StringBuffer();
		// Each byte becomes one char with no charset decoding.
		for (int i = 0; i < data.length; i++)
		{
			out.append((char) data[i]);
		}
		return new String(out);
	}
	
	
	// thread methods to eliminate synthetic methods
	
	public static boolean isRunning()
	{
		return running;
	}
	
	public static Vector getPendingLoads()
	{
		return pendingLoads;
	}
	
	public static Callback getHandler()
	{
		return handler;
	}
	
	public static void runPendingLoads()
	{
		processPending();
	}
	
	public static Vector getPendingDownloads()
	{
		return pendingDownloads;
	}
	
	public static void runDownloads()
	{
		downloadBatch();
	}
	
	public static void triggerGc()
	{
		runGcAndWait();
	}
	
	public static Vector getGlobalListeners()
	{
		return globalListenerList;
	}
	
	// other members
	private int failCount = 0;
	private static final Vector pendingDownloads = new Vector();
}
