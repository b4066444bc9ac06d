/*
 * Hosts a web app in either a Crosswalk view, below Android Q, or the platform WebView, from Q on,
 * and bridges it to native modules. onCreate picks the engine and builds its view. onXWalkReady
 * then creates the module singletons, exposes this activity to the page's JavaScript as
 * "dttNativeFunctions" and loads index.html from the assets once storage permission has been
 * settled. Lifecycle changes and the back button reach the page as DOM CustomEvents, while the
 * page calls postMessage with JSON that is routed to a module by its "module" field.
 */
package de.albetia.apps.fahrschulapp;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;

import org.json.JSONObject;
import org.xwalk.core.XWalkActivity;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;

public class MainActivity extends XWalkActivity {
	/**
	 * Modules read this field to reach the activity, so it has to be set before any of them is
	 * constructed.
	 */
	public static MainActivity instance; 
	
	private XWalkView xWalkWebView;
    private WebView androidWebView;
    private VideoView videoView; 
    /**
     * Decided once in onCreate; every later method branches on it to choose between xWalkWebView
     * and androidWebView.
     */
    public boolean useXWalk = true;
    private CertificatesResourceClient certificatesResourceClient;
    /**
     * Until onXWalkReady sets this, scripts sent to the Crosswalk view are dropped rather than
     * queued.
     */
    private boolean xWalkReady = false;
    /**
     * onRequestPermissionsResult can be reached both from askPermissionsThenLoad and from the
     * system callback; this flag makes the page load only on the first call.
     */
    protected boolean permissionResultReceived = false;
        
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		//check android api version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
        	useXWalk = false;
        }
        
        // Assigned before onXWalkReady creates the modules, whose constructors read it.
        instance = this;
        
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
        wifiLock.acquire();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Follows requestWindowFeature, because Android rejects window features once content has
        // been set.
        setContentView(R.layout.activity_main);
        
        FrameLayout layout_webview = findViewById(R.id.frameLayout);	      
        if (useXWalk)        {
	        //initialise XWalkView
	        xWalkWebView = new XWalkView(this, this);
	        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	        xWalkWebView.setLayoutParams(params);   
	        // Index 0 puts the web view behind any other children of the frame.
	        layout_webview.addView(xWalkWebView,0);
	        
	        // this is just for debugging with chrome:inspect
	        XWalkPreferences.setValue("remote-debugging", true);
	        XWalkPreferences.setValue("allow-universal-access-from-file", true);
	        XWalkPreferences.setValue("enable-javascript", true);
	        
	        // The certificate flag stays false here, so pages with SSL errors are cancelled.
	        certificatesResourceClient = new CertificatesResourceClient(xWalkWebView);
	        xWalkWebView.setResourceClient(certificatesResourceClient);				
        }
        else {
        			// this is just for debugging with chrome:inspect
		        	WebView.setWebContentsDebuggingEnabled(true);				
			
			        androidWebView = new WebView(this);
					androidWebView.getSettings().setDatabaseEnabled(true);
					// On the platform path every navigation passes through URLOpener: non-file
					// urls open outside the app, file urls load in this view. Returning true means
					// WebView never loads a url on its own.
					androidWebView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(final WebView view, String url) {
							if (!URLOpener.getInstance().openUnlessLocal(url))
								view.loadUrl(url);
							return true;
						}
					});


		        FrameLayout.LayoutParams paramsAndroidWebView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		        androidWebView.setLayoutParams(paramsAndroidWebView);

				layout_webview.addView(androidWebView,0);		        
        }

	}

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onXWalkReady() {
    	// Both engines finish setup in this callback, so the platform WebView also loads only
    	// after XWalkActivity reports that it is ready.
    	if (useXWalk) {
    		xWalkReady = true;
    		
    		//initialise basic services and modules
	    	BundleDownloaderService downloaderService = BundleDownloaderService.getInstance(this);
	    	VideoPlayer videoPlayer = new VideoPlayer();
	    	LoadScreen loadScreen = new LoadScreen();
	    	SoftKeyboardDetector softKeyboardDetector = new SoftKeyboardDetector();
	    	PersistentStore persistentStore = new PersistentStore();
	        	        
	        // Makes the @JavascriptInterface methods of this class, such as postMessage, callable
	        // from the page.
	        xWalkWebView.addJavascriptInterface(this, "dttNativeFunctions");
    	    	    		       
	        askPermissionsThenLoad();
    	}
    	else {
	    	//initialise basic services and modules
	    	BundleDownloaderService downloaderService = BundleDownloaderService.getInstance(this);
	    	VideoPlayer videoPlayer = new VideoPlayer();
	    	LoadScreen loadScreen = new LoadScreen();
	    	SoftKeyboardDetector softKeyboardDetector = new SoftKeyboardDetector();
	    	
	    	//init android webview	    	
	    	androidWebView.getSettings().setJavaScriptEnabled(true);		
			// These settings let index.html, loaded from a file url, read other files and reach
			// other origins.
			androidWebView.getSettings().setAllowFileAccess(true);
			androidWebView.getSettings().setAllowContentAccess(true);
			androidWebView.getSettings().setAllowFileAccessFromFileURLs(true);
			androidWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);	    		
			androidWebView.getSettings().setDomStorageEnabled(true);
			androidWebView.getSettings().setDatabaseEnabled(true);//normal sqlite for local storage

	        androidWebView.addJavascriptInterface(this, "dttNativeFunctions");
    	    
	        askPermissionsThenLoad();
	    }
    }
    
    /**
     * Only the write permission is checked, but both storage permissions are requested, with
     * request code 3. If write access is already granted, the result handler is called directly
     * with null arrays; that is safe because it ignores its arguments. If an exception is thrown
     * here it is swallowed and the page does not load.
     */
    public void askPermissionsThenLoad() {
    	try
    	{
	    	String perm_list[] = {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};        		
	    	int writeExternalCheck = ActivityCompat.checkSelfPermission(MainActivity.instance,Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (writeExternalCheck!=PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(MainActivity.instance, perm_list, 3);
			}
			else {
				onRequestPermissionsResult(0, null, null);
			}
    	}
    	catch(Exception e) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and grant results are ignored, so the page loads whether the user
        // allowed or denied access.
        if (permissionResultReceived==false) {
        	permissionResultReceived = true;
            // Builds a new store that replaces the singleton and reads its files again, this time
            // with whatever storage access was just granted.
            PersistentStore persistentStore = new PersistentStore();
            	        	
        	if (useXWalk){
	        	xWalkWebView.loadUrl("file:///android_asset/www/app/index.html");
	        }
	        else {
	        	androidWebView.loadUrl("file:///android_asset/www/app/index.html");
        	}
        }
    }

    @Override
    protected void onPause() {
  	  	super.onPause();
  	  	fireDocumentEventInXWalkWebView("pause",null,true);
  	}
      
    @Override
    protected void onResume() {
  	  	super.onResume();
  	  	fireDocumentEventInXWalkWebView("resume",null,true);
  	}

    @Override
	public void onBackPressed() {
    	fireDocumentEventInXWalkWebView("backbutton",null,true);
    }
    
    /**
     * For eventName "pause" with null data, the script is: var detail=null; var e=new
     * CustomEvent("pause", { "detail": null } ); document.dispatchEvent(e); Non-null data is
     * spliced in as its JSON text. eventName is placed between double quotes as it is, so it must
     * not contain quotes or backslashes.
     */
    public void fireDocumentEventInXWalkWebView(String eventName, JSONObject data, Boolean force) {
		String executeEvent = "";
		if (data!=null) {
			executeEvent += "var detail="+data.toString()+"; ";
		}
		else
		{
			executeEvent += "var detail=null; ";
		}
		executeEvent += "var e=new CustomEvent(\""+eventName+"\", { \"detail\": "+data+" } ); document.dispatchEvent(e);";
		evaluateInXWalkWebView(executeEvent,force);
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void evaluateInXWalkWebView(final String message, Boolean evaluateAnyway) {
    	if (useXWalk) {
	    	if (!xWalkWebView.isShown() && !evaluateAnyway)
	    		return;

	        if (xWalkReady) {
	            runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
                        xWalkWebView.evaluateJavascript(message, null);
	                }
	            });
	        }
    	}
    	else {
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
                    androidWebView.evaluateJavascript(message, null);
	            }
	        });
    	}
    }

    //dispatches a JSON call from the web page to the named module and returns its response as JSON
	@JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String postMessage(String message) {
		// JavaScript-interface calls arrive off the UI thread, which is why modules post their
		// view work with runOnUiThread.
		Log.d("MainActivity", "postMessage: " + message);
		JSONObject response = new JSONObject();
		try {
			JSONObject myJson = new JSONObject(message);
			// A missing module or name becomes an empty string, which matches no module, so the
			// reply is "{}". For example, {"module":"PersistentStore","name":"getValue","key":"k"}
			// returns {"result":...} when k is stored.
			String sModule = "";
			if (myJson.has("module"))
				sModule = myJson.getString("module");
			String sName = "";
			if (myJson.has("name"))
				sName = myJson.getString("name");
			
			Log.d("MainActivity", "Call to "+sModule+"."+sName);

			if (sModule.equals("BundleDownloaderService"))	{
				BundleDownloaderService downloaderService = BundleDownloaderService.getInstance(this);
				downloaderService.invoke(myJson, response);
			}
			else if (sModule.equals("VideoPlayer")) {
				VideoPlayer videoPlayer = VideoPlayer.getInstance();
				videoPlayer.invoke(myJson, response);
			}
			else if (sModule.equals("LoadScreen")) {
				LoadScreen loadscreen = LoadScreen.getInstance();
				loadscreen.invoke(myJson, response);
			}
			else if (sModule.equals("URLOpener")) {
				URLOpener urlopener = URLOpener.getInstance();
				urlopener.invoke(myJson, response);
			}
			else if (sModule.equals("SoftKeyboardDetector")) {
				SoftKeyboardDetector softKeyboardDetector = SoftKeyboardDetector.getInstance();
				softKeyboardDetector.invoke(myJson, response);
			}
			if (sModule.equals("PersistentStore")) {
				PersistentStore persistentStore = PersistentStore.getInstance();
				persistentStore.invoke(myJson, response);
			}
		}
		catch(Exception e) {
			// A parse or module error is only printed; the reply holds whatever the module wrote
			// before the failure, often just "{}".
			e.printStackTrace();
		}
		return response.toString();
    }
}
