/*
 * Game activity for the Cocos2d-x engine that loads the native "matgo" library and gives callers
 * two kinds of web page. openWebView starts PayActivity for a result, and onActivityResult records
 * the outcome of a charge request in mStrResult, which isCharge returns. showWebView instead lays
 * a dimmed WebView with a close button over the game inside this activity, setting mTouchResult to
 * 1, which isNotice returns and onBackPressed checks; removeWebView removes the overlay and resets
 * both flags. A full wake lock is acquired in onResume and released in onPause so the screen stays
 * on while the game is in front.
 */
package net.obnerio.matgo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class TestProj extends Cocos2dxActivity{
	//웹 호출관련
	private static final int REQUEST_CHARGE = 0;
	/**
	 * REQUEST_CHARGE is used when webtype is 0 and REQUEST_GENERAL for any other value; only
	 * charge results change mStrResult.
	 */
	private static final int REQUEST_GENERAL = 1;
	public static Activity actInstance;
	/**
	 * "0" after openWebView resets it, "1" when a charge page is cancelled, otherwise the
	 * "close_state" that PayActivity returned.
	 */
	public static String mStrResult="0";
	/**
	 * 1 while the overlay from showWebView is up, 0 before it is shown and after removeWebView.
	 */
	public static int mTouchResult = 0;
	
	// 웹뷰를 선언합니다
    private WebView mShowWebView;
    private LinearLayout mShowWebLayout;
    private ImageButton mImageButton;
    /**
     * Returned by the overlay's touch listener; true consumes touches on the layout so they do not
     * reach the game view beneath it.
     */
    private boolean mBlockTouch = false;
    
	PowerManager mPm;
	PowerManager.WakeLock mWakeLock;
    
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        
        actInstance = this;
        
       //웹 레이아웃 설정
      mShowWebLayout = new LinearLayout(this);
      // The overlay layout sits above the game view and stays empty and transparent until
      // showWebView fills it.
      actInstance.addContentView(mShowWebLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
              
      // Hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      mPm = (PowerManager)getSystemService(Context.POWER_SERVICE);
	  // Created unheld; onResume and onPause take and drop it.
	  mWakeLock = mPm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "hard_WakeAlways");
    }    
        
    //화면이 켜질때마다 wakelock을 합니다(화면 꺼짐 방지)
    @Override
    protected void onResume() {
    	super.onResume();
    	// Each resume acquires it once, matching the single release in onPause.
    	mWakeLock.acquire();
	}

    //화면이 꺼질때마다 wakelock을 취소합니다(화면 꺼짐 허용)
	@Override
	protected void onPause() {
		super.onPause();
		// The isHeld check avoids releasing a wake lock that is not held, which would throw
		// because wake locks are reference counted by default.
		if(mWakeLock.isHeld())mWakeLock.release();
	}  
	
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
    	final Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
    	//TestProj should create stencil buffer
    	glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
    	
    	return glSurfaceView;
    }
    
    static {
        // Runs when the class loads, before any instance exists, so the native library is present
        // before the engine starts.
        System.loadLibrary("matgo");
    }
    
	//버튼 안드로이드 백버튼 
	@Override
	public void onBackPressed() {
		//getWebView의 값이 1일때만 webView 뒤로가기 허용
		if(isNotice()==1){
				// While the overlay is flagged, back closes it instead of leaving the activity.
				removeWebView();
		}else{
			 super.onBackPressed();
		}
	}    
    
    public static Object getJavaActivity() {
    	return actInstance;
    }
    
    public static String isCharge() {
    	return mStrResult;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		
		// Leaving PayActivity with back sets no result, which arrives as RESULT_CANCELED and is
		// stored as "1". For example, a page calling execClose("1") yields "1", and execClose("x")
		// yields "0".
		if(resultCode == RESULT_CANCELED){
			if (requestCode == REQUEST_CHARGE){
				mStrResult="1";
			}
		}else if(resultCode == RESULT_OK){
			if (requestCode == REQUEST_CHARGE){
	    		mStrResult=data.getStringExtra("close_state");
			}
		}
	}	
	
	/**
	 * The position and size arguments are not used on this path, since PayActivity fills the
	 * screen.
	 */
	public void openWebView(int webtype,final String url,final int x,final int y,final int width,final int height){
		
		// Cleared before launch so a result from an earlier page is not read as the new one.
		mStrResult="0";
		Intent intent = new Intent(getContext(), PayActivity.class);
		intent.putExtra("webview_url", url);
		
		if(webtype==0){
			startActivityForResult(intent, REQUEST_CHARGE);
		}else{
			startActivityForResult(intent, REQUEST_GENERAL);
		}
	}
	
	public static int isNotice(){
		return mTouchResult;
	}
	
	//웹뷰함수
	//웹뷰 생성
   public void showWebView(final int x,final int y,final int width,final int height)
   {
		runOnUiThread(new Runnable() {
		public void run() {			
				
			 // Touches are blocked and the flag is raised before the views are added, so back
			 // presses already go to removeWebView.
			 mBlockTouch = true;			 	
			 mTouchResult = 1;
	      
			 // Half-transparent black dims the game behind the page.
			 mShowWebLayout.setBackgroundColor(Color.argb(128, 0, 0, 0));
			 mShowWebLayout.setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return mBlockTouch;
				}
			 	
			 });
			 
				// A second call before removeWebView adds further views, and the fields then refer
				// only to the newest ones.
				mShowWebView = new WebView(actInstance);
				mShowWebLayout.addView(mShowWebView);
				
				mImageButton = new ImageButton(actInstance);
				mImageButton.setBackgroundResource(R.drawable.quick_launcher_x);
				
				mShowWebLayout.addView(mImageButton);
			
				mImageButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						removeWebView();
					}
				});
				
				WindowManager winMan=getWindowManager();
		        Display disp = winMan.getDefaultDisplay();
		        // Equal margins on both sides center the page; on a 1280x720 display with x=100
		        // and y=50 the WebView is 1080x620.
		        int newwidth = disp.getWidth()-(x*2);
		        int newheight = disp.getHeight()-(y*2);
		        
		        // addView gave both children LinearLayout parameters, which makes these casts
		        // hold.
		        LayoutParams webViewParams = (LayoutParams)mShowWebView.getLayoutParams();
		        webViewParams.leftMargin = x;
		        webViewParams.topMargin = y;
		        webViewParams.width = newwidth;
		        webViewParams.height = newheight;
		        mShowWebView.setLayoutParams(webViewParams);
		        
		        BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(R.drawable.quick_launcher_x);
		        
		        LayoutParams buttonParams = (LayoutParams)mImageButton.getLayoutParams();
		        // The layout is horizontal, so the button follows the WebView; a negative left
		        // margin of half the bitmap width pulls it over the page's right edge, and the top
		        // margin centers it on y=150. A 60x60 bitmap gives -30 and 120.
		        buttonParams.leftMargin = -bd.getBitmap().getWidth()/2;
		        buttonParams.topMargin = 150-(bd.getBitmap().getHeight()/2);
		        buttonParams.width = LayoutParams.WRAP_CONTENT;
		        buttonParams.height = LayoutParams.WRAP_CONTENT;
		        mImageButton.setLayoutParams(buttonParams);
				
				mShowWebView.setBackgroundColor(Color.rgb(241, 241, 241));
				
				// Same settings as in PayActivity, but this WebView gets no WebChromeClient and no
				// NativeBridge.
				mShowWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				mShowWebView.getSettings().setAppCacheEnabled(false);
				  
				mShowWebView.getSettings().setJavaScriptEnabled(true);
				  
				// 확대 및 축소 제스처를 사용할 수 있도록 setBuiltInZoomControls 의 값을 true 로 수정합니
				mShowWebView.getSettings().setSupportZoom(true);
				mShowWebView.getSettings().setBuiltInZoomControls(true);
	  
				// 배율을 최소단위로 고정합니다.
				mShowWebView.getSettings().setDefaultZoom(ZoomDensity.FAR);
				  
				// WebView 가 제공하는 화면에 맞추도록 지정합니다.
				mShowWebView.getSettings().setLoadWithOverviewMode(true);
				mShowWebView.getSettings().setUseWideViewPort(true);
				
				mShowWebView.setWebViewClient(new WebViewClient(){
					  
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						
						// The same ".apk" handling as in PayActivity: matching links are
						// downloaded and not opened.
						if(url.toLowerCase(Locale.getDefault()).endsWith(".apk") == true){//다운로드 파일이 apk와 같은 모바일 프로그램일 경우   
							Toast.makeText(actInstance, "正在开始下载...", Toast.LENGTH_LONG).show();
							String filename = url.substring(url.lastIndexOf('/')+1);
							Uri source = Uri.parse(url);
							
							DownloadManager.Request request = new DownloadManager.Request(source);
							request.setDescription(source.getHost());
							request.setTitle(filename);
							
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
						        request.allowScanningByMediaScanner();
			                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						  }
								request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);					
								Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
								DownloadManager manager = (DownloadManager)actInstance.getSystemService(Context.DOWNLOAD_SERVICE);

								manager.enqueue(request);   
							return true;
						}
						
						return false;
					}
				 });
		}	
	});	
   }
   
  //url 업데이트를 합니다
   public void updateURL(final String url)
   {
		runOnUiThread(new Runnable() {
			public void run() {
				// Uses the WebView from the latest showWebView, so that call must come first; both
				// are queued on the UI thread in call order.
				mShowWebView.loadUrl(url);
			}
		});	
   }
   
	//웹뷰 제거
    public void removeWebView()
   {
		runOnUiThread(new Runnable() {
			public void run() {
				// Besides removing both views, this clears the dim background, stops touches from
				// being consumed and resets the back-key flag to 0.
				mShowWebLayout.removeView(mShowWebView);
				mShowWebLayout.removeView(mImageButton);
				mShowWebView.destroy();
				mShowWebLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
				mBlockTouch = false;
				mTouchResult = 0;
			}
		});	
   }
    
}
