/*
 * Shows a full-screen WebView that loads the URL from the "webview_url" extra and returns a close
 * state to the activity that started it. onCreate builds the container layout, then calls
 * displayWebView and updateURL in that order; both go through runOnUiThread, which runs at once on
 * the UI thread, so the WebView exists before loadUrl uses it. JavaScript alert and confirm calls
 * are shown as native dialogs through wClient, and links ending in ".apk" are handed to the system
 * DownloadManager instead of being opened. Page scripts reach native code through the NativeBridge
 * object, whose execClose sets the result and finishes the activity.
 */
package net.obnerio.matgo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import java.util.Locale;

public class PayActivity extends Activity {
	   // 웹뷰를 선언합니다
    private WebView m_webView;
    /**
     * Full-screen container created in onCreate; the WebView is its only child.
     */
    private LinearLayout m_webLayout;
    /**
     * Set to the newest instance in each onCreate, so an older instance is replaced here; it is
     * also the Context for the WebView, toasts and the download service.
     */
    public static Activity actInstance;
    
	@SuppressLint("SetJavaScriptEnabled") 
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);  
        
        actInstance = this;
       
    	//웹 레이아웃 설정
        m_webLayout = new LinearLayout(this);
        actInstance.addContentView(m_webLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        //웹뷰 설정
        WindowManager winMan=getWindowManager();
        Display disp = winMan.getDefaultDisplay();
        // The WebView below is sized with MATCH_PARENT, so these measured values do not change its
        // layout.
        int display_width = disp.getWidth();
        int display_height = disp.getHeight();
        
        displayWebView(0, 0, display_width, display_height);
        
        // Same key that TestProj.openWebView writes.
        String strUrl = getIntent().getStringExtra("webview_url");
        updateURL(strUrl);
    }	
	
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @SuppressLint("SetJavaScriptEnabled") 
    public static Object getJavaActivity() {
    	return actInstance;
    }
    
	WebChromeClient wClient=new WebChromeClient(){
		
	    @Override
	    public boolean onJsAlert(WebView view, String url,final String message, final android.webkit.JsResult result)
	    {
	    	// Returning true tells the WebView the alert is handled; the page's script waits until
	    	// result.confirm() runs, and setCancelable(false) keeps the back key from closing the
	    	// dialog without resolving it.
	    	new AlertDialog.Builder(PayActivity.this)
	    	.setMessage(message)
	    	.setPositiveButton("确认", new DialogInterface.OnClickListener()
	    	{
	    		@Override
				public void onClick(DialogInterface dialog, int which)
	    		{
	    			result.confirm();
	    		}
	    	})
	    	.setCancelable(false)
	    	.create()
	    	.show();
	    	return true;
	    }
	    
	    //자바스크립트 confirm 대화창을 등록한다.
	    public boolean onJsConfirm(WebView view, String url,final String message, final android.webkit.JsResult result) {
	    	// The positive button makes the page's confirm() return true and the negative one
	    	// makes it return false; neither can be skipped because the dialog is not cancelable.
	    	new AlertDialog.Builder(PayActivity.this)
				.setMessage(message)
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				})
				.setCancelable(false)
				.create()
				.show();  
				return true;
	    }
	};
	
	//웹뷰 생성
    public void displayWebView(final int screenx,final int screeny,final int width,final int height)
    {
		// Views must be created and changed on the UI thread; when called from another thread the
		// runnable is queued, so a later updateURL still runs after it.
		runOnUiThread(new Runnable() {
			public void run() {
				m_webView = new WebView(actInstance);
				m_webLayout.addView(m_webView); 
				m_webView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
 
				m_webView.setBackgroundColor(Color.rgb(241, 241, 241));
				
   		        // Every load goes to the network instead of using cached pages.
   		        m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
  			    m_webView.getSettings().setAppCacheEnabled(false);
  			    
  			    m_webView.getSettings().setJavaScriptEnabled(true);
  			    
  			// 확대 및 축소 제스처를 사용할 수 있도록 setBuiltInZoomControls 의 값을 true 로 수정합니
  			    m_webView.getSettings().setSupportZoom(true);
  			    m_webView.getSettings().setBuiltInZoomControls(true);
      
  			// 배율을 최소단위로 고정합니다.
  			    m_webView.getSettings().setDefaultZoom(ZoomDensity.FAR);
  			    
  			 // WebView 가 제공하는 화면에 맞추도록 지정합니다.
  			    m_webView.getSettings().setLoadWithOverviewMode(true);
  			    // With wide viewport and overview mode, the page is laid out at its own viewport
  			    // width and then zoomed out to fit the screen.
  			    m_webView.getSettings().setUseWideViewPort(true);
  			    
  			    // Without this client the dialogs above would not be used for alert and confirm.
  			    m_webView.setWebChromeClient(wClient);			    
  			    
  			  m_webView.setWebViewClient(new WebViewClient(){
  				  
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
  				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					
					if(url.toLowerCase(Locale.getDefault()).endsWith(".apk") == true){//다운로드 파일이 apk와 같은 모바일 프로그램일 경우   
  						Toast.makeText(actInstance, "正在开始下载...", Toast.LENGTH_LONG).show();
  						String filename = url.substring(url.lastIndexOf('/')+1);
  						Uri source = Uri.parse(url);
  						
  						DownloadManager.Request request = new DownloadManager.Request(source);
  						request.setDescription(source.getHost());
  						request.setTitle(filename);
  						
  					    // The media-scanner and completion-notification calls are made only above
  					    // API level 11.
  					    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
 					        request.allowScanningByMediaScanner();
 				            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
 					    }
						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);					
						// Creates the public Downloads directory if it is absent before the
						// request is queued.
						Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
						DownloadManager manager = (DownloadManager)actInstance.getSystemService(Context.DOWNLOAD_SERVICE);

						manager.enqueue(request);   
  						// True stops the WebView from loading the URL; the false below lets it
  						// navigate normally.
  						return true;
  					}
					
					return false;
  				}
  			    });
 				
 				// Only the @JavascriptInterface methods are callable from script, as
 				// window.NativeBridge.
 				NativeBridge rb = new NativeBridge();
 	 	        m_webView.addJavascriptInterface(rb, "NativeBridge");
 				
			}
		});	
    }
    
    /**
     * Script-facing object; the first two methods only write a log line.
     */
    public class NativeBridge
    {
    	@JavascriptInterface
    	public void nativeMethod() 
    	{
    		Log.e("NativeBride", "nativeMethod()가 호출되었습니다.");
    	}  

    	@JavascriptInterface
    	public void getMessage(String str) 
    	{
    		Log.e("NativeBride", "getMessage()가 호출되었습니다.");
    	}  
    	
    	@JavascriptInterface
    	public void execClose(String str) 
    	{
    		// Only the exact string "1" is passed through; any other value is reported as "0".
    		Intent intent =new Intent();
    		
    		if(str.equals("1")){
    			intent.putExtra("close_state", str);    			
    		}else{
    			intent.putExtra("close_state", "0");
    		}
    		
    		// RESULT_OK is returned for both states, so the caller tells them apart by the
    		// "close_state" extra.
    		setResult(RESULT_OK, intent);
    		finish();
    	}    	
    }
    
	//url 업데이트를 합니다
    public void updateURL(final String url)
    {
		runOnUiThread(new Runnable() {
			public void run() {
				m_webView.loadUrl(url);
			}
		});	
    }
    
	//웹뷰 제거
    public void removeWebView()
    {
		runOnUiThread(new Runnable() {
			public void run() {
				// Detaching the view before destroy() removes it from the layout first; m_webView
				// still holds the destroyed view afterward.
				m_webLayout.removeView(m_webView);
				m_webView.destroy();
			}
		});	
    }
}
