/*
 * Runs one game from Common.GAMES, chosen by the gameID extra, inside an embedded web view.
 * onCreate shows a loading layout, then either loads an interstitial ad whose close or load
 * failure calls startGame, or calls startGame directly. startGame prefers an XWalkView and falls
 * back to the system WebView on API levels below 14 or when XWalk setup throws. A spinner covers
 * the view until the page finishes or reports an error. The lifecycle methods pause, resume and
 * tear down whichever view was created.
 */
package com.miredex.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.miredex.R;
import com.miredex.layouts.ProgressWheelView;
import com.miredex.utils.Common;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class PlayActivity extends Activity {
	/**
	 * Only one of mWebView and mXWalkView is set, depending on the path startGame took; the other
	 * stays null, and the lifecycle methods check for null before using either.
	 */
	protected WebView mWebView;

	private Activity mActivity;
	/**
	 * Index into Common.GAMES; it is 0 when the extra is missing.
	 */
	private int gameID;

	private ProgressWheelView progressWheelView;

	protected XWalkView mXWalkView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;

		// Without network or game data, goes back to MainActivity with the restart extra, and
		// MainActivity forwards to the splash screen.
		if (!Common.isNetworkAvailable(mActivity) || Common.GAMES == null) {

			restartApp();

		} else {
			setContentView(R.layout.activity_play_loading);
			gameID = getIntent().getIntExtra("gameID", 0);

			// On both branches the game starts through startGame, after the ad closes or fails to
			// load when ads are available.
			if (Common.isAdAvailable(mActivity)) {
				loadInterstitialAd();
			} else {

				startGame();
			}

		}

	}

	@Override
	public void onBackPressed() {
		final Intent intent = new Intent(mActivity, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP clears anything above an existing MainActivity and reuses that
		// instance instead of stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		mActivity.finish();

	}

	private void loadInterstitialAd() {
		final AdRequest adRequest = new AdRequest.Builder().build();

		final InterstitialAd interstitial = new InterstitialAd(mActivity);
		interstitial.setAdUnitId(Common.INTERSTITIAL_AD_PUB_ID);
		interstitial.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {

				if (interstitial.isLoaded()) {
					interstitial.show();
				}
			}

			@Override
			public void onAdClosed() {
				// Starting the game when the ad closes and when it fails to load keeps the loading
				// screen from waiting for an ad that will not come.
				startGame();

			}

			@Override
			public void onAdFailedToLoad(int error) {
				startGame();
			}

		});

		interstitial.loadAd(adRequest);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Pause the game content
		if (mWebView != null) {
			// WebView.onPause and onResume exist only from Honeycomb on, hence the version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mWebView.onPause();

			}
		}
		if (mXWalkView != null) {
			// Pauses timers and hides the content so the game stops running while the activity is
			// not in the foreground; onResume reverses both.
			mXWalkView.pauseTimers();
			mXWalkView.onHide();

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Resume the game content
		if (mWebView != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mWebView.onResume();

			}
		}
		if (mXWalkView != null) {
			mXWalkView.resumeTimers();
			mXWalkView.onShow();

		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// GA
		GoogleAnalytics.getInstance(mActivity).reportActivityStart(mActivity);

	}

	@Override
	public void onStop() {
		super.onStop();
		// GA
		GoogleAnalytics.getInstance(mActivity).reportActivityStop(mActivity);
	}

	@Override
	public void onDestroy() {

		if (mWebView != null) {
			// Clean up the WebView by loading a blank page.
			mWebView.loadUrl("about:blank");
			mWebView.destroy();
		}
		if (mXWalkView != null) {
			//Cleanup XWalkView
			mXWalkView.load("about:blank", null);
			mXWalkView.onDestroy();
		}

		// Stops the spinner in case the page never finished or failed to load before the activity
		// was destroyed.
		if (progressWheelView != null && progressWheelView.isSpinning()) {
			progressWheelView.stopSpinning();
		}
		super.onDestroy();
	}

	private void restartApp() {
		final Intent intent = new Intent(mActivity, MainActivity.class);
		// The restart extra makes MainActivity send the user on to the splash screen.
		intent.putExtra("restart", true);
		startActivity(intent);
		finish();
	}

	private void startGame() {
		// Use the system WebView below API 14 or if the XWalkView fails to start
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			initializeWebView();
		} else {
			try {
				// Any exception thrown during XWalk setup falls back to the WebView path, which
				// sets its own layout and spinner again.
				initializeXWalkView();
			} catch (Exception e) {
				initializeWebView();
			}
		}
	}

	private void initializeWebView() {
		// With AUTO_SIZED set, the sensor picks the orientation; otherwise an orientation of 2
		// forces portrait and any other value forces landscape.
		if (Common.AUTO_SIZED) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			if (Common.GAMES.get(gameID).orientation == 2) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

		}

		// A spinner left by a failed XWalk attempt is stopped before its layout is replaced.
		if (progressWheelView != null && progressWheelView.isSpinning()) {
			progressWheelView.stopSpinning();
		}
		// Inflate our UI from its XML layout description.
		setContentView(R.layout.activity_play);
		// spinner
		progressWheelView = findViewById(R.id.pwv_spinner);
		progressWheelView.setVisibility(View.VISIBLE);
		progressWheelView.setSpinSpeed(5);
		progressWheelView.spin();

		mWebView = findViewById(R.id.game_webview);
		// Stays hidden until GameWebViewClient reports that the page finished or failed, so the
		// spinner shows instead of an empty view.
		mWebView.setVisibility(View.GONE);
		mWebView.setWebViewClient(new GameWebViewClient());
		mWebView.setWebChromeClient(new GameWebChromeClient());

		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		mWebView.getSettings().setSupportMultipleWindows(true);
		mWebView.getSettings().setDomStorageEnabled(true);

		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.loadUrl(Common.GAMES.get(gameID).link);
		// When startGame runs after the ad closes, onResume has already run while mWebView was
		// still null, so the view is resumed here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.onResume();
		}
		CookieManager.getInstance().setAcceptCookie(true);

	}

	/**
	 * Adds no behavior of its own.
	 */
	class GameWebChromeClient extends WebChromeClient {

	}

	class GameWebViewClient extends WebViewClient {

		public GameWebViewClient() {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// The isSpinning guard makes only the first finish or error event swap the spinner for
			// the page; later events change nothing.
			if (progressWheelView.isSpinning()) {
				progressWheelView.stopSpinning();
				progressWheelView.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (progressWheelView.isSpinning()) {
				progressWheelView.stopSpinning();
				progressWheelView.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
			}
		}

	}

	// XWalkView
	class GameXWalkResourceClient extends XWalkResourceClient {
		public GameXWalkResourceClient(XWalkView view) {
			super(view);
		}

		/**
		 * Does the same spinner-to-page swap as GameWebViewClient, for the XWalk path.
		 */
		@Override
		public void onLoadFinished(XWalkView view, String url) {
			super.onLoadFinished(view, url);

			if (progressWheelView.isSpinning()) {
				progressWheelView.stopSpinning();
				progressWheelView.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
			super.onReceivedLoadError(view, errorCode, description, failingUrl);
			if (progressWheelView.isSpinning()) {
				progressWheelView.stopSpinning();
				progressWheelView.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	private void initializeXWalkView() {
		// With AUTO_SIZE set, the game's own orientation is used, 2 for portrait and any other
		// value for landscape; with it unset, the sensor decides.
		if (Common.AUTO_SIZE) {
			if (Common.GAMES.get(gameID).orientation == 2) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		setContentView(R.layout.activity_play_xwalk);
		// spinner
		progressWheelView = findViewById(R.id.pwv_spinner);
		progressWheelView.setVisibility(View.VISIBLE);
		progressWheelView.setSpinSpeed(5);
		progressWheelView.spin();
		mXWalkView = findViewById(R.id.game_webview);
		mXWalkView.setVisibility(View.GONE);
		mXWalkView.setFocusable(true);
		mXWalkView.setFocusableInTouchMode(true);
		mXWalkView.setVerticalScrollBarEnabled(false);
		mXWalkView.setResourceClient(new GameXWalkResourceClient(mXWalkView));
		// Passing null content makes load fetch the game URL itself.
		mXWalkView.load(Common.GAMES.get(gameID).link, null);
		// Resumed and shown here for the same reason as in initializeWebView: onResume may have
		// run before this view existed.
		mXWalkView.resumeTimers();
		mXWalkView.onShow();

	}

}
