/*
 * Keeps a set of asset file names that a web view caller requires, groups them into zip bundles,
 * and for each bundle asks a server for a hash and size, downloads it and unpacks it into the
 * app's private assets directory. requireAsset and requireAssets only queue names in
 * newRequiredAssets. iteration(), run every two seconds by a Handler and also right after
 * requireAssets, turns queued names into BundleInfo objects and moves each bundle through its
 * flags: serverHash "" to "preparing" to a hash, then downloadStarted, downloaded, unpacking and
 * unpacked. Bundle state is written as JSON under bundleInfos and reloaded at construction, so
 * work continues after a restart. serviceLock guards the bundle set and counters across the
 * handler, the HTTP callbacks and the unzip task, while newRequiredAssetsLock guards the queue.
 * Progress is pushed, at most five times per second, to registered receivers and as a document
 * event in the web view.
 */
package de.albetia.apps.fahrschulapp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service to download and manage bundles of assets in the background.
 * 
 * Calling the requireAssets-method will lead to a set of bundles being required.
 * These bundles are downloaded from the server in AssetBundleHandler and placed
 * into the android app's private directory. Progress can be observed by the
 * caller.
 *
 */
public class BundleDownloaderService {
	/**
	 * Set once by the constructor and used for the files directory, the Wi-Fi service and the HTTP
	 * requests.
	 */
	protected Context context = null;
	/**
	 * Created by the first getInstance call, and the Context given to later calls is ignored.
	 */
	private static BundleDownloaderService instance; // Singleton
	
	/**
	 * Only its write lock is used in the shown code. iteration, cancel, and each HTTP and unzip
	 * callback hold it while they change bundle flags and counters.
	 */
	protected final ReentrantReadWriteLock serviceLock = new ReentrantReadWriteLock();
	/**
	 * Guards newRequiredAssets. Where both locks are held, serviceLock is always taken first
	 * (iteration and the unzip task).
	 */
	protected final ReentrantReadWriteLock newRequiredAssetsLock = new ReentrantReadWriteLock();
	/**
	 * Replaced by a new client at the start of each iteration. Requests started earlier keep their
	 * handles in BundleInfo.requestHandle, so they can still be cancelled.
	 */
	protected AsyncHttpClient httpClient = new AsyncHttpClient();
	/**
	 * Counts finished runs of iteration().
	 */
	protected int iterationCounter = 0;
	// address of the AssetBundleHandler web service, set by the system property "assetBundleHandler"
	protected String assetBundleHandler = System.getProperty("assetBundleHandler", "https://www.bundles.example/dttwebservice/AssetBundleHandler");
	
	/**
	 * Singleton, use getInstance() to instantiate this class.
	 * @param context
	 * @return instance of BundleDownloaderService
	 */
	public static BundleDownloaderService getInstance(Context context) {
		// The first call creates the instance, which also loads saved bundles and runs a first
		// iteration synchronously through the constructor.
		if (instance == null) {
			instance = new BundleDownloaderService(context);
		}
		return instance;
	}
	
	/**
	 * loadBundleInfos must run before setupHandler, because setupHandler runs iteration at once.
	 * That iteration needs the reloaded bundles and allRequiredAssets, or it would bundle known
	 * assets a second time.
	 */
	BundleDownloaderService(Context context) {
		super();
		
		this.context = context;

		this.loadBundleInfos();
		this.setupHandler();
	}
	
	/**
	 * Invoke this service via javascript in WebView
	 * @param arguments JSONObject with the fields "name" and "assets", the latter containing an array of strings
	 * @param response unused
	 */
	public void invoke(JSONObject arguments, JSONObject response) {
		// Only the name "requireAssets" has an effect. Example:
		// {"name":"requireAssets","assets":["a.lo.png"]} queues one asset and runs an iteration.
		// Any exception, such as a missing "assets" key or a non-string element, is swallowed, so
		// nothing is queued.
		try {
			if (arguments.has("name")) {
				if (arguments.getString("name").equals("requireAssets")) {
					JSONArray iArray = arguments.getJSONArray("assets");
					if (iArray != null) {
						List<String> assetArray = new ArrayList<String>();
				        for (int i = 0; i < iArray.length(); i++) {
				        	assetArray.add(iArray.getString(i));
				        }
				        this.requireAssets(assetArray);
					}
				} 
			}
		} catch (Exception e) {
		}
	}
	
	/*
	 *  The calling service can register a receiver to get updates about download progress.
	 */
	public interface NotificationReceiver {
		/**
		 * invoked at most five times per second while downloading is active
		 * 
		 * @param progress roughly bytesDownloaded/totalBytes
		 * @param timeSinceLastProgress number of seconds since last download activity
		 * @param bytesDownloaded bytes downloaded so far
		 * @param totalBytes total bytes of all bundles required by the caller. filled after the total size is acquired from the server
		 */
		public void receiveNotification(Double progress, Double timeSinceLastProgress, long bytesDownloaded, long totalBytes);
	}
	
	/**
	 * Fraction from 0 to 1 set by updateAndPublishStats. It is held at 0.0001 while any bundle is
	 * pending, and reaching 1.0 is what makes iteration release the Wi-Fi lock.
	 */
	protected Double progress = 0.0;
	protected Double oldProgress = 0.0;
	/**
	 * Seconds since the epoch of the last download activity. It starts at 0.0, so the first
	 * iteration after launch always exceeds the 10 second timeout and resets every bundle that is
	 * not downloaded.
	 */
	protected Double lastProgressTime = 0.0;
	/**
	 * Set from the first asset name containing ".lo.", ".med." or ".hi.". It is never changed
	 * again in the shown code, not even by cancel, and it is sent with each progress event.
	 */
	protected String qualityInfo = "";
	
	/**
	 * Called from updateAndPublishStats while serviceLock is held.
	 */
	protected List<NotificationReceiver> receivers = new ArrayList<NotificationReceiver>();
	
	/**
	 * Duplicates are not checked, so a receiver added twice is notified twice per update.
	 */
	public void addNotificationReceiver(NotificationReceiver receiver) {
		receivers.add(receiver);
	}
	
	/**
	 * Rebuilds bundleInfosById from every .json file in bundleInfos. A missing directory makes
	 * listFiles return null, and then nothing is loaded.
	 */
	protected void loadBundleInfos() {
		Log.d("BundleDownloaderService", "loading bundleinfos");
		File[] listOfFiles = new File[0];
		try {
			listOfFiles = new File(context.getFilesDir() + "/bundleInfos/").listFiles();
		} catch (Exception e) {
			// do nothing
		}
		if (listOfFiles != null)
			for (File file : listOfFiles) {
			    if (!file.isDirectory()) {
			    	if (file.getName().endsWith(".json")) {
						Log.d("BundleDownloaderService", "found bundleInfo " + file.getName());

				    	// The constructor assigns a random id, which loadState then replaces with
				    	// the stored id. If the file cannot be read, the bundle keeps the random
				    	// id and no file names, and it is still added to the set.
				    	BundleInfo b = new BundleInfo();
				    	b.loadState(context.getFilesDir() + "/bundleInfos/" + file.getName());
				    	this.bundleInfosById.add(b);
			    	}
			    }
			}
		
	}
	
	/**
	 * Per-bundle download state. hashCode uses id but equals is not overridden, so HashSet
	 * compares bundles by identity and two objects with the same id stay separate entries.
	 */
	private class BundleInfo {
		BundleInfo() {
			this.id = UUID.randomUUID().toString();
		}
		
		@Override
		public int hashCode() {
			return this.id.hashCode();
		}
		
		/**
		 * "" means the hash is unknown, "preparing" means the size request is in flight, and any
		 * other value is appended to the handler address as the download path.
		 */
		public String serverHash = "";
		public Boolean downloaded = false;
		public Boolean downloadStarted = false;
		public Boolean unpacked = false;
		public Boolean unpacking = false;
		public Boolean erroneous = false;
		/**
		 * Set by onProgress and reset to 0 when a download fails.
		 */
		public long bytesDownloaded = 0;
		public long totalBytes = 0;
		public Set<String> fileNames = new HashSet<String>();
		/**
		 * Marks bundles that the end of iteration must write to disk with saveState.
		 */
		public Boolean updated = false;
		/**
		 * Kept so that cancel and the timeout can abort the request in flight.
		 */
		public RequestHandle requestHandle = null;
		public Date earliestRequeueTime = null;
		
		/*
		 * persist/reload bundle instances from disk for duration of individual apps/app launches
		 */
		public String id;
		
		/**
		 * Writes the flags, counters and file names to bundleInfos/<id>.json. downloadStarted,
		 * unpacking and requestHandle are not stored, so after a restart a bundle that was
		 * mid-download or mid-unzip is treated as not started.
		 */
		public void saveState() {
			try {
				JSONObject bundleInfoJson = new JSONObject();
				bundleInfoJson.put("id", this.id);
				bundleInfoJson.put("serverHash", this.serverHash);
				bundleInfoJson.put("downloaded", this.downloaded);
				bundleInfoJson.put("unpacked", this.unpacked);
				bundleInfoJson.put("erroneous", this.erroneous);
				bundleInfoJson.put("bytesDownloaded", this.bytesDownloaded);
				bundleInfoJson.put("totalBytes", this.totalBytes);
				JSONArray fileNames = new JSONArray();
				for (String e : this.fileNames) {
					fileNames.put(e);
				}
				bundleInfoJson.put("fileNames", fileNames);

				// The parent directory is created first because FileWriter does not create missing
				// directories.
				String targetPath = BundleDownloaderService.this.context.getFilesDir() + "/bundleInfos/" + this.id + ".json";
				File f = new File(targetPath);
				File dirs = new File(f.getParent());
				if (!dirs.exists())
					dirs.mkdirs();
				try {
					FileWriter file = new FileWriter(new File(targetPath));
					file.write(bundleInfoJson.toString());
					file.close();
				} catch (IOException e) {
					Log.d("BundleDownloaderService", "IOException when write bundleInfo: " + e.getMessage());
				}
				this.updated = false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Reads the whole file, joining lines without separators, which JSON tolerates. Keys that
		 * are missing keep their defaults. Each file name is also added to allRequiredAssets, so
		 * assets required again after a restart are filtered out instead of bundled twice.
		 */
		public void loadState(String path) {
			try {
				InputStream inputStream = new FileInputStream(path);
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				StringBuilder result = new StringBuilder();
				String receiveString = "";

				while ( (receiveString = bufferedReader.readLine()) != null ) {
				    result.append(receiveString);
				}

				inputStream.close();

				String jsonText = result.toString();
				JSONObject bundleInfoJson = new JSONObject(jsonText);
				if (bundleInfoJson.has("id"))
					this.id = bundleInfoJson.getString("id");
				if (bundleInfoJson.has("serverHash"))
					this.serverHash = bundleInfoJson.getString("serverHash");
				if (bundleInfoJson.has("downloaded"))
					this.downloaded = bundleInfoJson.getBoolean("downloaded");
				if (bundleInfoJson.has("unpacked"))
					this.unpacked = bundleInfoJson.getBoolean("unpacked");
				if (bundleInfoJson.has("erroneous"))
					this.erroneous = bundleInfoJson.getBoolean("erroneous");
				if (bundleInfoJson.has("bytesDownloaded"))
					this.bytesDownloaded = bundleInfoJson.getLong("bytesDownloaded");
				if (bundleInfoJson.has("totalBytes"))
					this.totalBytes = bundleInfoJson.getLong("totalBytes");
				if (bundleInfoJson.has("fileNames")) {
					JSONArray names = bundleInfoJson.getJSONArray("fileNames");
					for (int i = 0; i < names.length(); i++) {
						// Duplicate names in the stored array are added only once.
						String newValue = names.get(i).toString();
						if (!this.fileNames.contains(newValue))
							this.fileNames.add(newValue);
						if (!BundleDownloaderService.this.allRequiredAssets.contains(newValue))
							BundleDownloaderService.this.allRequiredAssets.add(newValue);
						
						// Uses the same quality detection as requireAsset, so saved bundles can
						// set qualityInfo before any new request arrives.
						if (BundleDownloaderService.this.qualityInfo.isEmpty()) {
							if (newValue.contains(".lo.")) {
								BundleDownloaderService.this.qualityInfo = "lo";
							} else if (newValue.contains(".med.")) {
								BundleDownloaderService.this.qualityInfo = "med";
							} else if (newValue.contains(".hi.")) {
								BundleDownloaderService.this.qualityInfo = "hi";
							}
						}
					}
				}
				Log.e("BundleDownloaderService", "Loaded bundleInfo: " + this.id);
			} catch (Exception e) {
				Log.e("BundleDownloaderService", "Error loading bundleInfo: " + e.toString());
			}
		}
	}
	
	/**
	 * Files maintained by this handler
	 */
	protected HashSet<BundleInfo> bundleInfosById = new HashSet<BundleInfo>();
	/**
	 * Every asset name already assigned to some bundle. iteration uses it to drop repeated
	 * requests.
	 */
	protected HashSet<String> allRequiredAssets = new HashSet<String>();
	/**
	 * Queue filled by requireAsset, requireAssets and the unzip task, which requeues files a zip
	 * did not contain. Each iteration drains it.
	 */
	protected HashSet<String> newRequiredAssets = new HashSet<String>();
	
	/**
	 * Info for notification on progress
	 */
	protected int numPresent = 0, oldNumPresent = 0, numRequired = 0, oldNumRequired = 0;
	/**
	 * The old values hold what was last published, so updateAndPublishStats can publish only when
	 * something changed.
	 */
	protected long totalBytes = 0, oldTotalBytes = 0, bytesDownloaded = 0, oldBytesDownloaded = 0;

	/**
	 * Set by iteration when a download was held back for lack of free space, and published as 0 or
	 * 1.
	 */
	protected boolean downloadStoppedNoSpace = false, oldDownloadStoppedNoSpace = false;
	
	/*
	 *  iteratively download required bundles
	 */
	protected Handler iterationHandler;
	/**
	 * Reposts itself, so the loop runs for the life of the process. Nothing in the shown code
	 * removes it from iterationHandler.
	 */
	protected Runnable iterationRunnable;
	
	// kept across iterations so that it can be released again
	protected WifiManager.WifiLock wifiLock;
	
	
	/*
	 * The caller passes strings of files it requires in form of bundles. 
	 * The existence of these files is taken care of by the service (download, unpack)
	 */
	public void requireAsset(String value) {
		
		/*
		 * just add it to the list of missing assets. It will be bundled in the next iteration
		 */
		newRequiredAssetsLock.writeLock().lock();
		// Duplicates are checked only against the queue. Assets already in a bundle are filtered
		// later, in iteration. No iteration is started here, so the handler picks the asset up
		// within two seconds.
		if (!this.newRequiredAssets.contains(value)) {
			this.newRequiredAssets.add(value);
			if (this.qualityInfo.isEmpty()) {
				if (value.contains(".lo.")) {
					this.qualityInfo = "lo";
				} else if (value.contains(".med.")) {
					this.qualityInfo = "med";
				} else if (value.contains(".hi.")) {
					this.qualityInfo = "hi";
				}
			}
		}
		newRequiredAssetsLock.writeLock().unlock();
	}
	
	/*
	 * Accepts a list of required assets. Bulk call of requireAsset, followed by an iteration.
	 */
	public void requireAssets(List<String> values) {
		// Queues every name under one lock acquisition, using the same rules as requireAsset.
		newRequiredAssetsLock.writeLock().lock();
		for (String value : values) {
			if (!this.newRequiredAssets.contains(value)) {
				this.newRequiredAssets.add(value);
				if (this.qualityInfo.isEmpty()) {
					if (value.contains(".lo.")) {
						this.qualityInfo = "lo";
					} else if (value.contains(".med.")) {
						this.qualityInfo = "med";
					} else if (value.contains(".hi.")) {
						this.qualityInfo = "hi";
					}
				}
			}
		}
		newRequiredAssetsLock.writeLock().unlock();

		// Runs the iteration right away on the caller's thread and blocks until serviceLock is
		// free.
		this.iteration();
	}
	
	/**
	 * Aborts requests in flight, deletes all saved bundle state and unpacked assets, and forgets
	 * every known and queued asset. Counters and qualityInfo are not reset, and the next iteration
	 * recomputes the counts.
	 */
	public void cancel() {
		this.serviceLock.writeLock().lock();
		for (BundleInfo bundleInfo : this.bundleInfosById) {
			if (bundleInfo.requestHandle != null) {
				bundleInfo.requestHandle.cancel(true);
			}
		}
		File bundleInfoDir = new File(context.getFilesDir() + "/bundleInfos");
		deleteRecursive(bundleInfoDir);
		File assetsDir = new File(context.getFilesDir() + "/assets");
		deleteRecursive(assetsDir);
		this.bundleInfosById.clear();
		this.allRequiredAssets.clear();
		this.newRequiredAssets.clear();
		this.serviceLock.writeLock().unlock();
	}
	
	/**
	 * Children are deleted first because File.delete removes only empty directories.
	 */
	private void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    fileOrDirectory.delete();
	}
	
	/**
	 * Seconds at the last publish, used to throttle updates to one per 0.2 seconds.
	 */
	protected Double lastStatsTime = 0.0;

	
	/*
	 * setup a handler that runs iteration() every two seconds
	 */
	protected void setupHandler() {
	      // Create the Handler object (on the current thread's looper)
	      iterationHandler = new Handler();
	      // Define the code block to be executed
	      iterationRunnable = new Runnable() {
	          @Override
	          public void run() {
		    	  // Catching every exception keeps the two-second repost running even when an
		    	  // iteration fails. The first run happens synchronously in setupHandler, and the
		    	  // Handler uses the looper of the thread that built the service.
		    	  try {
		    		  BundleDownloaderService.this.iteration();
		    	  } catch (Exception e) {
		    		  Log.d("BundleDownloaderService", "exception in iteration: " + e.getMessage());
		    	  }
	              // repeat
	              iterationHandler.postDelayed(iterationRunnable, 2000);
	          }
	      };
	      // Start initial run
	      iterationRunnable.run();
	}

	/**
	 * Each run drains the queue into new bundles, advances every bundle by one step, restarts
	 * stalled downloads, saves changed bundles and publishes progress, all while serviceLock is
	 * held. Unzips and HTTP callbacks finish later and leave their results in the flags for the
	 * next run.
	 */
	protected void iteration() {
		Log.d("BundleDownloaderService", "iteration");
		this.serviceLock.writeLock().lock();
		// Requests started by earlier iterations still run on the old client.
		this.httpClient = new AsyncHttpClient();
		
		// Tells the page where unpacked assets live. This is repeated every iteration.
		MainActivity.instance.evaluateInXWalkWebView("window.assetPath=\"file://" + this.context.getFilesDir() + "/assets" + "\";", true);
		
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Created once and reused. It is held while progress is below 1.0 and released when
		// progress reaches 1.0.
		if (this.wifiLock == null) {
			this.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
		}
		if (this.progress < 1.0d) {
			if (!wifiLock.isHeld()) {
				wifiLock.acquire();
			}
		} else {
			if (wifiLock.isHeld()) {
				wifiLock.release();
				Log.d("BundleDownloaderService", "Wifi Lock released");
			}
		}

		 // gather new required assets (minus those already required)
		Set<String> unknownNewAssets = new HashSet<String>();
		// Keeps only names not yet in any bundle. For example, if "a" is already bundled and "b"
		// is new, "b" is bundled and one asset is counted as ignored.
		this.newRequiredAssetsLock.writeLock().lock();
		long numIgnored = 0;
		for (String newRequiredAsset : this.newRequiredAssets) {
			
			if (!this.allRequiredAssets.contains(newRequiredAsset)) {
				unknownNewAssets.add(newRequiredAsset);
			} else {
				numIgnored++;
			}
		}
		if (numIgnored > 0) {
			Log.d("BundleDownloaderService", "skipped " + numIgnored + " Assets because they were already in bundles");
		}
		
		// Cleared under the same lock acquisition as the scan, so a name queued by another thread
		// is either bundled now or kept for the next run.
		this.newRequiredAssets.clear();
		this.newRequiredAssetsLock.writeLock().unlock();

		// bundle them (only unknown new assets)
		if (!unknownNewAssets.isEmpty()) {
			
			Log.d("BundleDownloaderService", "queueing " + unknownNewAssets.size() + " assets");
			// The bundle count is the number of new assets divided by 200 with integer division,
			// clamped to between 1 and 20. For example, 100 assets give 0, raised to 1; 450 give
			// 2; 5000 give 25, lowered to 20 bundles of about 250 each.
			Integer maxBundleSize = 200;
			Integer requiredNumBundles = (unknownNewAssets.size()) / maxBundleSize;
			
			Integer minBundles = 1;
			Integer maxBundles = 20;
			
			if (requiredNumBundles < minBundles)
				requiredNumBundles = minBundles;
			if (requiredNumBundles > maxBundles)
				requiredNumBundles = maxBundles;

			List<BundleInfo> newBundles = new ArrayList<BundleInfo>();
			for (int i = 0; i < requiredNumBundles; i++) {
				BundleInfo bi = new BundleInfo();
				newBundles.add(bi);
				bi.updated = true;
			}
			
			for (String fileName : unknownNewAssets) {
				// The hash code modulo the count picks the bundle, and a negative remainder is
				// made positive. For example, hash -7 with 2 bundles gives -1, so the asset goes
				// to bundle 1.
				int bundleId = fileName.hashCode() % requiredNumBundles;
				if (bundleId < 0)
					bundleId = -bundleId;
				newBundles.get(bundleId).fileNames.add(fileName);
				this.allRequiredAssets.add(fileName);
				newBundles.get(bundleId).updated = true;
			}
			// The hash spread can leave a bundle empty. Empty bundles are dropped so they are
			// never saved or requested.
			for (BundleInfo newBundle : newBundles) {
				boolean containsElements = !newBundle.fileNames.isEmpty(); 
				if (containsElements) {
					this.bundleInfosById.add(newBundle);
				}
			}
		}
		
		// update progress bookkeeping
		this.recalculateSizes();

		// The sizes are recalculated just before this loop, so numSizesFetched and
		// bytesRemainingForDownload used in the download checks below are current.
		boolean noSpace = false;
		for (final BundleInfo bundleInfo : bundleInfosById) {
			
			// unpack if necessary
			if (bundleInfo.downloaded && (!bundleInfo.unpacked) && (!bundleInfo.unpacking)) {
				// unpack here
				final File destination = new File(context.getFilesDir() + "/bundleInfos/" + bundleInfo.id + ".zip");
				

				// Set before the task starts so later iterations do not start a second unzip of
				// the same bundle.
				bundleInfo.unpacking = true;

				// Extraction runs off the iteration thread and takes serviceLock only after
				// unpackZip returns, so a long unzip does not block iteration.
				new AsyncTask() {
		            @Override
		            protected Object doInBackground(Object[] params) {
		    			Log.d("BundleDownloaderService", "unzipping in the background");

		            	File assetDir = new File(BundleDownloaderService.this.context.getFilesDir() + "/assets");
		            	if (!assetDir.exists()) {
		            		assetDir.mkdirs();
		            	} 
		                // On failure the zip is deleted and every flag goes back to its initial
		                // state, so the bundle is fetched again from the size request onward.
		                if (!BundleDownloaderService.this.unpackZip(BundleDownloaderService.this.context.getFilesDir() + "/assets", destination.getAbsolutePath())) {
		                	// mark as failed
		                	BundleDownloaderService.this.serviceLock.writeLock().lock();
		                	destination.delete();
		                	// Clearing serverHash, downloaded and downloadStarted makes the next iteration ask the
		                	// server for hash and size again and then download the bundle anew.
		                	bundleInfo.serverHash = "";
		        			bundleInfo.downloaded = false;
		        			bundleInfo.downloadStarted = false;
		                	bundleInfo.unpacked = false;
		                	bundleInfo.unpacking = false;
		                	bundleInfo.requestHandle = null;
		        			bundleInfo.updated = true;
		                	BundleDownloaderService.this.lastProgressTime = System.currentTimeMillis()/1000.0;
		    				BundleDownloaderService.this.updateAndPublishStats();

		        			// the main loop will trigger saveState()
		                	BundleDownloaderService.this.serviceLock.writeLock().unlock();
		        			Log.d("BundleDownloaderService", "unzipping " + bundleInfo.id + " in the background FAILED");
		                } else {
		                	BundleDownloaderService.this.serviceLock.writeLock().lock();
		                	destination.delete();
		                	bundleInfo.downloaded = true;
		                	bundleInfo.unpacked = true;
		                	bundleInfo.unpacking = false;
		                	bundleInfo.requestHandle = null;
		        			bundleInfo.updated = true;
		        			BundleDownloaderService.this.lastProgressTime = System.currentTimeMillis()/1000.0;
		    				BundleDownloaderService.this.updateAndPublishStats();
		                	
		                	// delete references to files that do not exist after unzipping
		                	Set<String> toDelete = new HashSet<String>();
		                	// Names listed in the bundle but absent after extraction are removed
		                	// from it and from allRequiredAssets, then requeued. The next
		                	// iteration places them in a fresh bundle.
		                	for (String e : bundleInfo.fileNames) {
		                		File targetFile = new File(BundleDownloaderService.this.context.getFilesDir() + "/assets/" + e);
		                		if (!targetFile.exists()) {
		                			toDelete.add(e);
		                		}
			                }
		                	// Taken after serviceLock, the same order iteration uses.
		                	BundleDownloaderService.this.newRequiredAssetsLock.writeLock().lock();
		                	for (String e : toDelete) {
		                		bundleInfo.fileNames.remove(e);
		                		BundleDownloaderService.this.allRequiredAssets.remove(e);
		                		BundleDownloaderService.this.newRequiredAssets.add(e);
		                	}
		                	BundleDownloaderService.this.newRequiredAssetsLock.writeLock().unlock();
		        			// will trigger saveState()
		                	BundleDownloaderService.this.serviceLock.writeLock().unlock();
		        			Log.d("BundleDownloaderService", "unzipping " + bundleInfo.id + " in the background DONE");

		                }
		                return null;
		            }
				}.execute();
			}

			// download if required and resources available
			if ((!bundleInfo.downloaded) && (!bundleInfo.downloadStarted)) {
				// only schedule downloads if sizes are known and enough space is available
				if (bundleInfo.fileNames.isEmpty()) {
					// empty bundles must not start downloading
				} else if (bundleInfo.serverHash.isEmpty()) {
					// Reached when the bundle has file names but no hash. It POSTs
					// {"fileNames":[...],"mode":"prepare"} and expects a JSON reply with "hash"
					// and "size".
					Log.d("BundleDownloaderService", "getting id and size of bundle " + bundleInfo.id);
		        	StringEntity requestEntity = null;
		        	
		        	try {
		        		JSONArray fileNames = new JSONArray();
		        		for (String s : bundleInfo.fileNames) {
		        			fileNames.put(s);
		        		}
		        		JSONObject fileNameData = new JSONObject();
		        		fileNameData.put("fileNames", fileNames);
		        		fileNameData.put("mode", "prepare");
		        		requestEntity = new StringEntity(fileNameData.toString());
		        	} catch (Exception e) {
		              e.printStackTrace();
		        	}

		        	
		    		Log.d("BundleDownloaderService", "getting hash and size for bundle " + bundleInfo.id);
		        	
		        	// The callbacks take serviceLock and save the bundle themselves, because they
		        	// finish after this iteration has ended.
		        	RequestHandle requestHandle = this.httpClient.post(
		        		this.context, this.assetBundleHandler, 
		        		requestEntity, "application/json", new JsonHttpResponseHandler() {
					    
					    @Override
					    public void onFailure(int statusCode, Header[] headers, String responseString, java.lang.Throwable throwable) {
							// Clearing the hash sends the bundle back to the size request on the
							// next iteration.
							BundleDownloaderService.this.serviceLock.writeLock().lock();
					    	bundleInfo.serverHash = "";
		        			bundleInfo.updated = true;
		        			bundleInfo.saveState();
		        			bundleInfo.updated = false;
		        			BundleDownloaderService.this.serviceLock.writeLock().unlock();
					    }

					    @Override
					    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					    	BundleDownloaderService.this.serviceLock.writeLock().lock();
					    	// A missing key leaves the old value in place. A missing "hash" leaves
					    	// "preparing", which only the timeout clears.
					    	try {
					    		bundleInfo.serverHash = response.getString("hash");
					    	} catch (Exception e) {
					    		
					    	}
					    	try {
					    		bundleInfo.totalBytes = response.getLong("size");
					    	} catch (Exception e) {
					    		
					    	}
		        			bundleInfo.updated = true;
		        			bundleInfo.saveState();
		        			bundleInfo.updated = false;
		        			Log.d("BundleDownloaderService", "got hash and size for bundle " + bundleInfo.id);
		        			BundleDownloaderService.this.serviceLock.writeLock().unlock();
					    }
		        	});
					// Set after the post is issued, so later iterations reach the "preparing"
					// branch and wait instead of asking again.
					bundleInfo.serverHash = "preparing";
					bundleInfo.updated = true;
					bundleInfo.requestHandle = requestHandle;
					// will get addressed by next call to "iteration()"
				} else if (bundleInfo.serverHash.equals("preparing")) {
		    		// While the hash request is in flight the bundle waits. The next branch also
		    		// holds back every download until each bundle has a nonzero size.
		    		Log.d("BundleDownloaderService", bundleInfo.id + "is still preparing, not doing anything");
				} else if (this.numSizesFetched < this.numRequired) {
					// do nothing until the sizes of all bundles are known
				} else if (this.getFreeSpace() <= this.bytesRemainingForDownload * 1.3) {
					// Free space must exceed 1.3 times the bytes still to download. For example,
					// 100 MB remaining needs more than 130 MB free.
					noSpace = true;
				} else { 
					// make sure not too many downloads run in parallel
					int numConcurrentDownloads = 0;
					// Bundles that have started but not finished downloading count toward the
					// limit of 3 parallel downloads, so more bundles start on later iterations.
					for (BundleInfo currentBundleInfo : this.bundleInfosById) {
						if (currentBundleInfo.downloadStarted && !currentBundleInfo.downloaded) 
							numConcurrentDownloads++;
					}
					Log.d("BundleDownloaderService", "found " + numConcurrentDownloads + " concurrent downloads");
					if (numConcurrentDownloads < 3) {
						// The download address is the handler address, a slash, and the hash
						// returned by the size request.
						String spec = this.assetBundleHandler + "/" + bundleInfo.serverHash;
		
			        	RequestHandle requestHandle = this.httpClient.get(
			        			this.context, spec, new FileAsyncHttpResponseHandler(this.context) {
							    
							    @Override
							    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
					        		// The bundle keeps its hash, so the next iteration retries the
					        		// download from zero without asking for the size again.
					        		BundleDownloaderService.this.serviceLock.writeLock().lock();
					    			Log.d("BundleDownloaderService", "bundle " + bundleInfo.id + " failed");
					    			Log.d("BundleDownloaderService", "reason: " + throwable.getMessage());
					    			Log.d("BundleDownloaderService", "statusCode: " + statusCode);
					    			bundleInfo.downloaded = false;
					    			bundleInfo.downloadStarted = false;
					    			bundleInfo.bytesDownloaded = 0;
				                	bundleInfo.requestHandle = null;
				        			bundleInfo.updated = true;
				    				BundleDownloaderService.this.lastProgressTime = System.currentTimeMillis()/1000.0;
				    				BundleDownloaderService.this.updateAndPublishStats();
				                	
					    			// will trigger saveState()
					        		BundleDownloaderService.this.serviceLock.writeLock().unlock();
							    }
			
							    @Override
							    public void onSuccess(int statusCode, Header[] headers, File file) {
					        		// The downloaded temporary file is moved to
					        		// bundleInfos/<id>.zip, the path the unpack step reads. The
					        		// unzip starts on a later iteration because downloaded is now
					        		// true.
					        		BundleDownloaderService.this.serviceLock.writeLock().lock();
					    			Log.d("BundleDownloaderService", " bundle " + bundleInfo.id + " succeeded. Downlaoded to " + file.getAbsolutePath());
					            	File destination = new File(BundleDownloaderService.this.context.getFilesDir() + "/bundleInfos/" + bundleInfo.id + ".zip");
					            	File destinationDir = new File(destination.getParent());
					            	if (!destinationDir.exists())
					            		destinationDir.mkdirs();
					            	file.renameTo(destination);
				            	
					            	bundleInfo.downloaded = true;
					            	bundleInfo.updated = true;
				    				BundleDownloaderService.this.lastProgressTime = System.currentTimeMillis()/1000.0;
				    				BundleDownloaderService.this.updateAndPublishStats();
				                	
					    			// will trigger saveState()
					        		BundleDownloaderService.this.serviceLock.writeLock().unlock();
							    }
							    
							    @Override
						        public void onProgress(long bytesRead, long totalBytes) {
							    	
					        		// Only records the byte count and the time. Stats are
					        		// published by the next iteration, which also saves the
					        		// bundle.
					        		BundleDownloaderService.this.serviceLock.writeLock().lock();
				    				bundleInfo.bytesDownloaded = bytesRead;
				        			bundleInfo.updated = true;
					                                            				
				    				BundleDownloaderService.this.lastProgressTime = System.currentTimeMillis()/1000.0;

				                	// the main loop will trigger saveState() later

					        		BundleDownloaderService.this.serviceLock.writeLock().unlock();
				            	
						        }
					            
					
					    });
			        	
						bundleInfo.downloadStarted = true;
						bundleInfo.updated = true;
						bundleInfo.requestHandle = requestHandle;
						Log.d("BundleDownloaderService", "started downloading " + bundleInfo.id + " in the background");
					}
				}
			}
				

		}
		
		// make sure that downloads happen (timeout)
        if ((System.currentTimeMillis() / 1000.0)  - this.lastProgressTime > 10.0) {
        	// Reached when nothing has progressed for 10 seconds. Every bundle that is not
        	// downloaded has its request cancelled and its hash cleared, so it starts again from
        	// the size request.
        	Log.d("BundleDownloaderService", "Downloads have timed out. Restartting them now.");
        	this.lastProgressTime = System.currentTimeMillis() / 1000.0;
    		for (BundleInfo bundleInfo : this.bundleInfosById) {
    			if (!bundleInfo.downloaded) {
            		if (bundleInfo.requestHandle != null) {
                		bundleInfo.requestHandle.cancel(true);
            			bundleInfo.requestHandle = null;
            		}
        			bundleInfo.serverHash = "";
        			bundleInfo.downloadStarted = false;
        			bundleInfo.downloaded = false;
    			}
    		}
        }
		
		// All changes made by callbacks since the last run, and by this run, are written here.
		for (BundleInfo bundleInfo : this.bundleInfosById) {
			if (bundleInfo.updated) {
				bundleInfo.saveState();
			}
		}
		
		this.iterationCounter++;
		// The forced publish still obeys the 0.2 second throttle inside updateAndPublishStats.
		this.downloadStoppedNoSpace = noSpace;
		this.updateAndPublishStats(true);
		this.serviceLock.writeLock().unlock();
	}
	
	protected int numSizesFetched = 0, oldNumSizesFetched = 0;
	protected long bytesRemainingForDownload = 0, oldBytesRemainingForDownload = 0;
	
	/**
	 * Counts only bundles with a known, nonzero size. For example, sizes 1000 (500 bytes
	 * downloaded) and 0 give totalBytes 1000, bytesRemainingForDownload 500 and numSizesFetched 1.
	 */
	public void recalculateSizes() {
		this.numSizesFetched = 0;
		this.totalBytes = 0;
		this.bytesRemainingForDownload = 0;
		for (BundleInfo bundleInfo : this.bundleInfosById) {
			if (bundleInfo.totalBytes != 0) {
				this.totalBytes += bundleInfo.totalBytes;
				this.bytesRemainingForDownload += bundleInfo.totalBytes;
				this.bytesRemainingForDownload -= bundleInfo.bytesDownloaded;
				this.numSizesFetched++;
			}
		}
	}
	
	public void updateAndPublishStats() {
		this.updateAndPublishStats(false);
	}

	/**
	 * Reports the bytes available to the app on the data partition.
	 */
	public long getFreeSpace() {
	    StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
		// Both values are cast to long before multiplying so large partitions do not overflow int.
		return (long)stats.getAvailableBlocks() * (long)stats.getBlockSize();
	}
	
	/**
	 * Recounts bundles and bytes, derives progress, and publishes it only when something changed
	 * or force is set, and then at most every 0.2 seconds. Progress counts downloaded bundles, not
	 * unpacked ones.
	 */
	public void updateAndPublishStats(Boolean force) {
		this.numPresent = 0;
		this.numRequired = 0;
		this.totalBytes = 0;
		this.bytesDownloaded = 0;
		for (BundleInfo bundleInfo : this.bundleInfosById) {
			this.numRequired++;
			if (bundleInfo.downloaded) {
				this.numPresent++;
			}
			this.totalBytes += bundleInfo.totalBytes;
			this.bytesDownloaded += bundleInfo.bytesDownloaded;
		}
		// Progress is bytesDownloaded/totalBytes, or 1.0 when no sizes are known. For example, 300
		// of 1000 bytes gives 0.3, and with no bundles at all it gives 1.0, which releases the
		// Wi-Fi lock.
		if (this.numPresent == this.numRequired) {
			this.progress = 1.0d;
		}
		if (this.totalBytes == 0) {
			this.progress = 1.0d;
		} else {
			this.progress = ((double)this.bytesDownloaded)/((double)this.totalBytes);
		}
		// With bundles present but no bytes downloaded, progress shows 0.0001 instead of 0 or 1.
		if (this.bytesDownloaded == 0) {
			if (this.numRequired > 0) {
				this.progress = 0.0001;
			}
		}
		// If bytes read as complete but some bundle's success callback has not run yet, for
		// example 1000/1000 bytes with 1 of 2 bundles downloaded, progress shows 0.0001 instead of
		// 1.0.
		if (this.numRequired > this.numPresent) {
			if (this.progress == 1.0d) {
				this.progress = 0.0001;
			}
		} 
		
		if (this.bytesDownloaded == 0 && this.progress == 0) {
			this.progress = 0.0001;
		}
		
		// When everything is complete, lastProgressTime is kept current so timeSinceLastProgress
		// stays near zero.
		if (this.progress == 1.0d && this.bytesDownloaded >= this.totalBytes && this.numPresent >= this.numRequired) {
			this.lastProgressTime = System.currentTimeMillis()/1000.0;
		}

		// The old values are updated only when a publish actually happens, so a change skipped by
		// the throttle is still detected on the next call.
		if (this.oldNumPresent != this.numPresent || this.oldNumRequired != this.numRequired || this.oldTotalBytes != this.totalBytes || this.oldBytesDownloaded != this.bytesDownloaded || this.bytesRemainingForDownload != this.oldBytesRemainingForDownload || this.downloadStoppedNoSpace != this.oldDownloadStoppedNoSpace || force) {
			long bytesDownloadedInterval = bytesDownloaded - oldBytesDownloaded;
			Double now = System.currentTimeMillis()/1000.0;
			Double timeSinceLastStats = now - lastStatsTime;
			// display at most five updates per second 
			if (timeSinceLastStats > 0.2) {
				// The throttle uses wall-clock seconds. With lastStatsTime starting at 0.0, the
				// first check always passes.
				this.lastStatsTime = now;
				double bytesPerSecond = bytesDownloadedInterval / timeSinceLastStats / 1024.0;
		
		    	this.oldBytesDownloaded = this.bytesDownloaded;
		    	this.oldNumRequired = this.numRequired;
		    	this.oldNumPresent = this.numPresent;
		    	this.oldTotalBytes = this.totalBytes;
		    	this.oldProgress = this.progress;
		    	this.oldBytesRemainingForDownload = this.bytesRemainingForDownload;
		    	this.oldDownloadStoppedNoSpace = this.downloadStoppedNoSpace;
		    	// run hooks
				Double timeSinceLastProgress = System.currentTimeMillis()/1000.0 - this.lastProgressTime;
				Log.d("BundleDownloaderService", "update: progress = " + (Math.round(this.progress * 1000))/1000.0 + ", timeSinceLastProgress=" + (Math.round(timeSinceLastProgress * 1000))/1000.0);
				// Receivers are called while serviceLock is still held.
				for (NotificationReceiver receiver : this.receivers) {
					receiver.receiveNotification(this.progress, timeSinceLastProgress, bytesDownloaded, this.totalBytes);
				}
				
				// fire an event in the web view
				JSONObject progressInfo = new JSONObject();
				try {
					progressInfo.put("progress", this.progress);
					progressInfo.put("timeSinceLastProgress", timeSinceLastProgress);
					progressInfo.put("bytesDownloaded", bytesDownloaded);
					progressInfo.put("totalBytes", this.totalBytes);
					progressInfo.put("qualityInfo", this.qualityInfo);
					if (this.downloadStoppedNoSpace)
						 progressInfo.put("downloadStoppedNoSpace", 1);
					else
						progressInfo.put("downloadStoppedNoSpace", 0);
					// The same figures, plus qualityInfo and the no-space flag as 0 or 1, reach
					// the page as a BundleDownloaderService_progress document event.
					MainActivity.instance.fireDocumentEventInXWalkWebView("BundleDownloaderService_progress", progressInfo, false);
				} catch (Exception e) {
					
				}
			}
		}
	}
	
    /**
     * Extracts each entry of the zip file named by zipname under path. It returns false only when
     * opening the file or moving to the next entry throws an IOException. An error while copying
     * one entry is printed, the partly written file is kept, and extraction continues.
     */
    public boolean unpackZip(String path, String zipname)
    {
        InputStream is;
        ZipInputStream zis;
        try 
        {
            String filename;
            is = new FileInputStream(zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));          
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            // The trailing separator makes a sibling such as ".../assetsX/a" fail the prefix test
            // against ".../assets/".
            String targetRoot = new File(path).getCanonicalPath() + File.separator;

            while ((ze = zis.getNextEntry()) != null) 
            {
                // zapis do souboru
                filename = ze.getName();

                // skip entries that would end up outside the target directory
                if (!new File(path + "/" + filename).getCanonicalPath().startsWith(targetRoot)) {
                    // Entries whose canonical path resolves outside the target, such as names
                    // containing "../", are skipped and never written.
                    continue;
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                   // Directory entries only create directories, with any missing parents.
                   File fmd = new File(path + "/" + filename);
                   fmd.mkdirs();
                   continue;
                }

                File targetFile = new File(path + "/" + filename);
                File targetDir = targetFile.getParentFile();
                if (!targetDir.exists()) 
                	targetDir.mkdirs();
                
                // Parent directories were created above, because entries for files may come before
                // the entries for their directories, or without them.
                FileOutputStream fout = new FileOutputStream(path + "/" + filename);

                // cteni zipu a zapis
                try {              
                    // ZipInputStream.read returns -1 at the end of the current entry, so the file
                    // is copied in 1 KB chunks until that point.
                    while ((count = zis.read(buffer)) != -1) 
                    {
                        fout.write(buffer, 0, count);             
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                }
                
                fout.close();               
                // Closes the current entry so the next getNextEntry starts at the following one.
                zis.closeEntry();
            }

            zis.close();          
        }
        catch(IOException e)
        {
	        Log.d("BundleDownloaderSerive", "Exception unpacking: " + e.getMessage());
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
