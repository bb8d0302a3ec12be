/*
 * Shows the home screen: a grid of game thumbnails, a row of share buttons, and prompts for
 * rating, a first-run notice and an interstitial ad. onCreate sends the user to SplashActivity
 * when there is no network, the restart extra is set, or Common.GAMES is null; otherwise startMain
 * wires up the views. Tapping a grid cell records a visit, calls Common.setAdsAvailable, opens
 * PlayActivity with the cell position as gameID, and finishes this activity. Visit counts, the
 * rated state and the rate-later count live in Common and decide whether the rate dialog appears
 * on later launches.
 */
package com.miredex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.koushikdutta.ion.Ion;
import com.miredex.R;
import com.miredex.utils.Common;

public class MainActivity extends Activity {

	/**
	 * Holds this activity so the anonymous listeners can pass it as a Context and call finish on
	 * it.
	 */
	private Activity mActivity;

	/**
	 * Thumbnail URLs from Common.getGamesImages, set in startMain. The adapter reads this array
	 * for both its cell count and each cell's image, and a grid position also serves as the gameID
	 * index.
	 */
	private String[] imageUrls;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;

		// The restart extra is set by PlayActivity.restartApp, so a play screen that lost its
		// network or game data comes back through here to the splash screen.
		if (!Common.isNetworkAvailable(mActivity) || getIntent().getBooleanExtra("restart", false) || Common.GAMES == null) {
			restartApp();

		} else {

			// The layout must be in place before startMain, which looks up its views by id.
			setContentView(R.layout.activity_main);
			startMain();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onBackPressed() {
		// Back never exits directly; the user must confirm in the dialog.
		backDialog();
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

	/**
	 * Finishing removes this activity from the back stack, so pressing back on the splash screen
	 * does not return here.
	 */
	private void restartApp() {
		final Intent intent = new Intent(mActivity, SplashActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Yes finishes the activity, More opens the developer page through Common, and No only closes
	 * the dialog. Because the dialog is not cancelable, tapping outside it or pressing back does
	 * not dismiss it.
	 */
	private void backDialog() {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		alertDialogBuilder.setIcon(R.drawable.ic_launcher);
		alertDialogBuilder.setTitle(R.string.app_name);
		alertDialogBuilder.setCancelable(false);
		// set dialog message
		alertDialogBuilder.setMessage(R.string.exit_message).setCancelable(false).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {

				mActivity.finish();
			}
		}).setNeutralButton(R.string.dialog_more, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Common.gotoAppDeveloper(mActivity);
			}
		}).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Now marks the app as rated before opening the store, which makes the check in startMain skip
	 * this dialog from then on. Later raises the postpone count and resets visits, so the dialog
	 * waits for another full round of visits.
	 */
	private void rateDialog() {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		alertDialogBuilder.setIcon(R.drawable.share_rate);
		alertDialogBuilder.setTitle(R.string.app_name);
		alertDialogBuilder.setCancelable(false);
		// set dialog message
		alertDialogBuilder.setMessage(R.string.rate_message).setCancelable(false).setPositiveButton(R.string.dialog_now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				Common.updateRatedState(mActivity);
				Common.gotoAppStore(mActivity);
			}
		}).setNeutralButton(R.string.dialog_more, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Common.gotoAppDeveloper(mActivity);
			}
		}).setNegativeButton(R.string.dialog_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				Common.addRateLater(mActivity);
				Common.resetVisits(mActivity);
				// restart the visit count, if user clicks "Later"

				dialog.cancel();
			}
		});
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Uses a TextView as the dialog view instead of setMessage so the HTML anchor can be tapped;
	 * LinkMovementMethod is what makes the link respond.
	 */
	private void showFirstRunDialog() {

		final TextView message = new TextView(mActivity);

		message.setMovementMethod(LinkMovementMethod.getInstance());
		message.setText(Html.fromHtml("We use device identifiers to personalise content, ads and analyse our traffic. <a href=\"http://www.google.com/intl/en/policies/privacy/partners/\">Details</a>"));
		new AlertDialog.Builder(mActivity).setTitle("Cookies").setCancelable(false).setIcon(android.R.drawable.ic_dialog_info).setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Marks the first run as done so isFirstRun stops returning true and the notice is
				// not shown again.
				Common.updateFirstRun(mActivity);

				dialog.dismiss();
			}
		}).setView(message).create().show();
	}

	/**
	 * Creates a new ad on each call and shows it as soon as it loads. Unlike the PlayActivity
	 * version, nothing waits for the ad to close or fail, so no handlers are set for those events.
	 */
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
		});
		interstitial.loadAd(adRequest);
	}

	/**
	 * Wires the share row, the grid and the prompts, then records a visit. The rate check reads
	 * the visit count before this method adds to it.
	 */
	private void startMain() {
		final ImageView arrow = findViewById(R.id.share_arrow);

		final ImageView gplus = findViewById(R.id.share_gplus);
		final ImageView fbook = findViewById(R.id.share_facebook);
		final ImageView twitter = findViewById(R.id.share_twitter);
		final ImageView rate = findViewById(R.id.share_rate);
		final ImageView more = findViewById(R.id.share_more);

		// animation

		final TranslateAnimation slide = new TranslateAnimation(0, 10, 0, 0);
		// The loop comes from onAnimationEnd restarting the same animation, so the arrow keeps
		// sliding from its start position to 10 pixels right, 250 ms at a time, for as long as it
		// is on screen.
		slide.setDuration(250);
		slide.setRepeatMode(Animation.REVERSE);
		slide.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Restarting from inside the end callback is what makes the arrow animate without
				// stopping.
				arrow.startAnimation(slide);
			}
		});
		arrow.startAnimation(slide);

		// Rating from the share row also marks the app as rated, so the automatic rate dialog will
		// not appear afterward.
		rate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Common.updateRatedState(mActivity);
				Common.gotoAppStore(mActivity);
			}
		});

		// All four share buttons send the same plain-text chooser intent with the store URL. The
		// user picks the target app in the chooser; the button pressed does not decide it.
		gplus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent gplusIntent = new Intent();
				gplusIntent.setAction(Intent.ACTION_SEND);
				gplusIntent.setType("text/plain");
				gplusIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
				gplusIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text) + " " + Common.GOOGLE_APP_URL);
				startActivity(Intent.createChooser(gplusIntent, getResources().getString(R.string.share)));
			}
		});

		fbook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent fbookIntent = new Intent();
				fbookIntent.setAction(Intent.ACTION_SEND);
				fbookIntent.setType("text/plain");
				fbookIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
				fbookIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text) + " " + Common.GOOGLE_APP_URL);
				startActivity(Intent.createChooser(fbookIntent, getResources().getString(R.string.share)));
			}
		});
		twitter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent twitterIntent = new Intent();
				twitterIntent.setAction(Intent.ACTION_SEND);
				twitterIntent.setType("text/plain");
				twitterIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
				twitterIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text) + " " + Common.GOOGLE_APP_URL);
				startActivity(Intent.createChooser(twitterIntent, getResources().getString(R.string.share)));
			}
		});

		more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent moreIntent = new Intent();
				moreIntent.setAction(Intent.ACTION_SEND);
				moreIntent.setType("text/plain");
				moreIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
				moreIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text) + " " + Common.GOOGLE_APP_URL);
				startActivity(Intent.createChooser(moreIntent, getResources().getString(R.string.share)));
			}
		});

		// Loaded before the adapter is attached because getCount reads imageUrls as soon as the
		// grid lays out.
		imageUrls = Common.getGamesImages();

		final GridView gridView = findViewById(R.id.game_grid);
		final ImageAdapter imageAdapter = new ImageAdapter(mActivity);
		gridView.setAdapter(imageAdapter);
		// A transparent selector hides the default highlight on pressed cells.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Click event for single GridView Item
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The position is passed as gameID, so thumbnail order must match the order of
			// Common.GAMES that PlayActivity indexes. setAdsAvailable runs before PlayActivity
			// starts, and its onCreate then checks isAdAvailable. Finishing here means that back
			// in PlayActivity starts this activity again rather than returning to this instance.
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Common.addVisit(mActivity);
				Common.setAdsAvailable();

				final Intent intent = new Intent(mActivity, PlayActivity.class);
				intent.putExtra("gameID", position);
				mActivity.startActivity(intent);

				mActivity.finish();

			}
		});

		// Rate this: not yet rated, enough visits and not postponed too often
		if (!Common.getRatedState(mActivity) && (Common.getVisitCount(mActivity) >= Common.VIEWS_COUNT) && (Common.getRateLater(mActivity) <= Common.RATE_LATER_COUNT))
		{
			// The dialog shows only while all three hold: not yet rated, visits at or above
			// VIEWS_COUNT, and postpones at most RATE_LATER_COUNT. Once Later pushes the postpone
			// count above RATE_LATER_COUNT, the condition fails.
			rateDialog();
		}

		// Runs independently of the rate check, so both dialogs can open on the same launch.
		if (Common.isFirstRun(mActivity)) {
			showFirstRunDialog();
		}
		// Interstitial
		if (Common.isAdAvailable(mActivity)) {
			loadInterstitialAd();
		}
		// Counted after the rate check, so this launch's visit only affects the check on the next
		// launch.
		Common.addVisit(mActivity);

	}

	/**
	 * An inner class, so it reads the activity's imageUrls directly; it reuses recycled cell views
	 * through ViewHolder.
	 */
	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public ImageAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * The Method returns the length of Image Url Array.
		 */
		@Override
		public int getCount() {
			return imageUrls.length;
		}

		/**
		 * Items are not used; always returns null.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		/**
		 * The Method returns the Id. This Id is same as the index of Image Url
		 * Array.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;

			// A null view means there is no recycled cell, so one is inflated and its ImageView is
			// cached as the view's tag. Recycled views reuse that holder and skip findViewById.
			if (view == null) {
				view = inflater.inflate(R.layout.grid_image, parent, false);
				holder = new ViewHolder();

				holder.imageView = view.findViewById(R.id.game_thumb);

				view.setTag(holder);

			} else {

				holder = (ViewHolder) view.getTag();
			}

			// Loads the URL into the holder's ImageView on every call, so a recycled cell is
			// pointed at the image for its new position.
			Ion.with(holder.imageView).load(imageUrls[position]);

			return view;
		}

	}

	/**
	 * Holds the thumbnail view of one grid cell, stored as that cell's tag.
	 */
	public class ViewHolder {
		ImageView imageView;
	}
}
