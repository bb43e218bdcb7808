/*
 * Static helpers for an Android card game: screen and image sizes, ready-made popup dialogs,
 * Google Play Games leaderboard and achievement calls, a network check, name shortening, coin
 * formatting and the capture search that matches hand cards against sets of table cards.
 * getCombinations drives the card logic: it asks combinations() for every subset of the table
 * cards, reads each card's suit and number through getSwitFromCardName and getCardNFromName,
 * scores each match and returns the matches in sorted order. Each popup builder returns a Dialog
 * that is built but not shown; the caller fills in handlers and calls show(). The methods share no
 * state beyond the static logger and constants, so they can be called in any order.
 */
package com.brilenia.clubs.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.brilenia.clubs.ClubsMainActivity;
import com.brilenia.clubs.R;
import com.brilenia.clubs.deck.Card;
import com.brilenia.clubs.log.LocalLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Utilities.
 *
 */
public class Utilities {

	/**
	 * Single static logger used by every method here that traces its start and end or reports
	 * errors.
	 */
	private static final LocalLog log = new LocalLog(Utilities.class);
	
	/**
	 * Play Services game request
	 */
	public static final int REQUEST_LEADERBOARD_SNGLPL = 1;
	/**
	 * Each request code has its own value, 1 to 3, so the codes can be told apart where one is
	 * matched against another.
	 */
	public static final int REQUEST_LEADERBOARD_MLTPL = 2;
	public static final int REQUEST_LEADERBOARD_SCORE = 3;
	
	/**
	 * Key and flag strings shared with other classes; a value must match exactly wherever it is
	 * read back, so changing one here changes what the readers see.
	 */
	public static final String COMING_FROM = "comingFrom";
	public static final String INVITE_FROM_EXTERNAL = "inviteFromExt";
	public static final String GAME_CLIENT_CONNECTED_FLAG = "gameConectedFlag";
	public static final String Y_FLAG = "Y";
	public static final String N_FLAG = "N";
	
	/**
	 * Preference keys carry the full package prefix, so they do not clash with keys stored by
	 * libraries in the same preferences.
	 */
	public static final String MUSIC_PREFERENCE_KEY = "com.brilenia.clubs.MUSIC.PREFERENCE";
	public static final String SOUNDS_PREFERENCE_KEY = "com.brilenia.clubs.SOUNDS.PREFERENCE";
	
	public static final String MUSIC_VOL_PREFERENCE_KEY = "com.brilenia.clubs.MUSIC.VOL.PREFERENCE";
	public static final String SOUNDS_VOL_PREFERENCE_KEY = "com.brilenia.clubs.SOUNDS.VOL.PREFERENCE";
	
	public static final String SELECTED_ACCOUNT_PREFERENCE_KEY = "com.brilenia.clubs.ACCOUNT.PREFERENCE";
	
	/**
	 * Read by getRoundedPlName: a name longer than this many characters is cut to this length and
	 * gets "..." appended.
	 */
	public static final int PLAYER_NAME_LETTERS_LIMIT = 8;
	public static final int COINS_KEEPER_LIMIT = 2;
	public static final int COLLECT_MUCH_POINTS_LIMIT = 7800;
	
	public static final String INVITE_ID = "inviteId";
	
	public static final int ACHIEVEMENT_INCREMENT_SIZE = 1;
	
	// clubs
	public static final String CLUBS_SWIT = "c";
	// ten of diamonds card name
	public static final String TEN_OF_DIAMONDS = "d10";
	
	// Event to send to Firebase
	public static final String FIREBASE_EVENT_GO_TO_FACEBOOK_ID = "go_to_facebook";
	/**
	 * Each analytics event is defined as a pair, an id constant and a readable name constant; add
	 * or rename them together.
	 */
	public static final String FIREBASE_EVENT_GO_TO_FACEBOOK_NAME = "Go to facebook";
	
	public static final String FIREBASE_EVENT_GO_TO_WEB_PAGE_ID = "go_to_web_page";
	public static final String FIREBASE_EVENT_GO_TO_WEB_PAGE_NAME = "Go to web page";
	
	public static final String FIREBASE_EVENT_OPEN_MULTIPLAYER_ID = "OPEN_MULTIPLAYER";
	public static final String FIREBASE_EVENT_OPEN_MULTIPLAYER_NAME = "Open multiplayer";
	
	public static final String FIREBASE_EVENT_OPEN_SETTINGS_ID = "OPEN_SETTINGS";
	public static final String FIREBASE_EVENT_OPEN_SETTINGS_NAME = "Open settings";
	
	public static final String FIREBASE_EVENT_ADD_COIN_ID = "add_coin";
	public static final String FIREBASE_EVENT_ADD_COIN_NAME = "Ad a coin in Single Player";
	
	/**
	 * Get the application directory.
	 * @param aClass Class
	 * @return String
	 */
	public static String getAppDirectory(Class aClass) {
		log.debug("[getAppDirectory] INIT with class: " + aClass.getName());
		String thisClassDirectory = "";
		try {
			InputStream resource = aClass.getResourceAsStream(aClass.getSimpleName() + ".class");
			log.debug("[getAppDirectory] " + aClass.getSimpleName() + " resource: " + resource);
			String replaceRegex = aClass.getPackage().toString();
			log.debug("[getAppDirectory]  replaceRegex: " + replaceRegex);
		
			thisClassDirectory = thisClassDirectory.replace("file:/", "");
		} finally {
			log.debug("[getAppDirectory] END with: " + thisClassDirectory);
		}
		return thisClassDirectory;
	}
	
	/**
	 * Get the directory of the given class.
	 * @param aClass Class
	 * @return String
	 */
	public static String getThisClassDirectory(Class aClass) {
		log.debug("[getThisClassDirectory] " + "INIT");
		String thisClassDirectory = "";
		try {
			// The class file's own URL is found by its simple name, looked up relative to its
			// package, so the result includes the package folders.
			URL resource = aClass.getResource(aClass.getSimpleName() + ".class");
			log.debug("[getThisClassDirectory] " + aClass.getSimpleName() + " resource: " + resource);
			String replaceRegex = aClass.getSimpleName() + ".class";
		
			// String.replace is literal, not a regex, despite the variable name. Example:
			// "file:/app/classes/com/x/Foo.class" loses "Foo.class" here and "file:/" on the next
			// line, giving "app/classes/com/x/". If the class file is not found, resource is null,
			// the finally block logs, and a NullPointerException reaches the caller.
			thisClassDirectory = resource.toString().replace(replaceRegex, "");
			thisClassDirectory = thisClassDirectory.replace("file:/", "");
		} finally {
			log.debug("[getThisClassDirectory] END with: " + thisClassDirectory);
		}
		return thisClassDirectory;
	}
	
	/**
	 * Get drawable from drawable image name .
	 * @param context Context
	 * @param name String
	 * @return int
	 */
	public static int getDrawable(Context context, String name) {
	    // Looks the drawable up by its resource name at run time; getIdentifier returns 0 when no
	    // drawable of that name exists in this package.
	    return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
	
	/**
	 * Get drawable object from drawable image name .
	 * @param context Context
	 * @param name String
	 * @return Drawable
	 */
	public static Drawable getDrawableObj(Context context, String name) {
		// An id of 0 from a name that does not exist makes Resources.getDrawable throw
		// Resources.NotFoundException.
		return context.getResources().getDrawable(Utilities.getDrawable(context, name));
	}
	
	/**
	 * Get image file .
	 * @param f File
	 * @return Bitmap
	 */
	public static Bitmap decodeFile(File f) {
		log.debug("[decodeFile] " + "INIT");
		try {
		    //Decode image size
		    BitmapFactory.Options o = new BitmapFactory.Options();
		    // First pass reads only the image's width and height into o; no pixel memory is
		    // allocated and the returned bitmap is null.
		    o.inJustDecodeBounds = true;
		    BitmapFactory.decodeStream(new FileInputStream(f), null, o);

		    //The new size we want to scale to
		    final int REQUIRED_SIZE = 70;

		    //Find the correct scale value. It should be the power of 2.
		    int scale = 1;
		    // Doubles the sample size while both sides would still be at least 70 pixels after
		    // another halving. Example: a 500x300 image gives 250x150 (scale 2), then 125x75
		    // (scale 4); at the next step 62 is below 70, so decoding uses scale 4 and yields
		    // about 125x75. If the first pass could not read a size, outWidth is -1 and scale
		    // stays 1.
		    while (o.outWidth / scale / 2 >= REQUIRED_SIZE &&
		            o.outHeight / scale / 2 >= REQUIRED_SIZE) {
		        scale *= 2;
		    }

		    //Decode with inSampleSize
		    BitmapFactory.Options o2 = new BitmapFactory.Options();
		    // The second pass decodes the real pixels, reading one pixel in every scale pixels
		    // along each side.
		    o2.inSampleSize = scale;
		    return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
		} catch (FileNotFoundException e) {
			// A missing file is logged and the method falls through to return null instead of
			// throwing.
			log.error("[decodeFile] ", e);
		} finally {
			log.debug("[decodeFile] " + "END");
		}
		return null;
	}
	
	/**
	 * Returns the display size in pixels, width at index 0 and height at index 1; a failure leaves
	 * the exception to the caller after the END log.
	 */
	@SuppressWarnings("deprecation")
	public static int[] getDisplayDimensions(Activity context) {
		log.debug("[getDisplayDimensions] " + "INIT");
		int dimensions[] = new int[2];
		try {
		
			//create a display
			Display display = context.getWindowManager().getDefaultDisplay();
			//display the size of display
			Point size = new Point();
			//get the size of screen
			display.getSize(size);
			//get the width
			int width = size.x;
			//get the height
			int height = size.y;
		
			dimensions[0] = width;
			dimensions[1] = height;
		} finally {
			log.debug("[getDisplayDimensions] " + "END");
		}
		return dimensions;
	}
	
	/**
	 * Get Card N from Card Name
	 * @param cardName String
	 */
	public static int getCardNFromName(String cardName) {
		// Everything after the first character is the card number, parsed as a decimal int: "c02"
		// gives 2 and "d10" gives 10. A name of one character yields an empty string and a
		// NumberFormatException; an empty name throws StringIndexOutOfBoundsException.
		return Integer.valueOf(cardName.substring(1));
	}
	
	/**
	 * Get Switch from Card Name
	 * @param cardName String
	 */
	public static String getSwitFromCardName(String cardName) {
		// The first character is the suit letter: "d10" gives "d". getCombinations compares it
		// with CLUBS_SWIT.
		return cardName.substring(0, 1);
	}
	
	/**
	 * @return Screen Inches
	 */
	public static double getScreenInches(Activity actv) {
		log.debug("[getScreenInches] " + "INIT");
		int width=0, height=0, dpi=0;
		double wi=0, hi=0, screenInches = 0;
		try {
			DisplayMetrics dm = new DisplayMetrics();
			actv.getWindowManager().getDefaultDisplay().getMetrics(dm);
	
			width = dm.widthPixels;
			height = dm.heightPixels;
			dpi = dm.densityDpi;
			// Width and height are turned into inches with the single densityDpi bucket value,
			// then combined with Pythagoras for the diagonal. Example: 1080x1920 at 480 dpi gives
			// 2.25 and 4.0 inches, and sqrt(5.0625 + 16) is about 4.59.
			wi = (double)width / (double)dpi;
			hi = (double) height / (double)dpi;
			screenInches = Math.sqrt(Math.pow(wi, 2) + Math.pow(hi, 2));
		} finally {
			log.debug("[getScreenInches] " + "END with screenInches: " + screenInches);
		}
		return screenInches;
	}
	
	/**
	 * @return Screen Density
	 */
	public static int getDensity(Activity actv) {
		log.debug("[getDensity] " + "INIT");
		int density=0;
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			actv.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// densityDpi is the screen's density bucket in dots per inch, such as 160, 320 or 480,
			// not the exact physical value.
			density = metrics.densityDpi;
		} finally {
			log.debug("[getDensity] " + "END with density: " + density);
		}
		
		return density;
	}
	
	/**
	 * Get Image Size from Drawable Image
	 * @param context
	 * @param imageView
	 */
	public static int[] getImageViewDimensions(Activity context, ImageView imageView) {
		log.debug("[getImageViewDimensions] " + "INIT");
		try {
		Drawable dr = imageView.getDrawable();
		// Delegates to the Drawable overload; an ImageView with no drawable passes null on, and
		// that overload throws a NullPointerException.
		return Utilities.getImageViewDimensions(context, dr);
		} finally {
			log.debug("[getImageViewDimensions] " + "END");
		}
	}
	
	/**
	 * Get Image Size from Drawable Image
	 * @param context
	 * @param dr Drawable
	 * @return int[]
	 */
	public static int[] getImageViewDimensions(Activity context, Drawable dr) {
		log.debug("[getImageViewDimensions] " + "INIT");
		
		int dimensions[] = new int[2];
		try {
		//create instance of metrics
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		//get pixel size of the image
		float heightPx = dr.getIntrinsicHeight();
		// Intrinsic sizes are the drawable's natural size in pixels; drawables without one, such
		// as plain colours, report -1 on both sides.
		dimensions[0] = Math.round(dr.getIntrinsicWidth());
		dimensions[1] = Math.round(heightPx);

		} finally {
			log.debug("[getImageViewDimensions] " + "END");
		}
		
		return dimensions;
	}
	
	/**
	 * Get Image Size in dp from Image View
	 * @param context
	 * @param imageView ImageView
	 * @return int[]
	 */
	public static int[] getDPImageViewDimensions(Activity context, ImageView imageView) {
		log.debug("[getDPImageViewDimensions] " + "INIT");
		
		int dimensions[] = new int[2];
		try {
		//create instance of metrics
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		//get density
		float density = metrics.density;
		//get dp value of the image
		float heightDp = imageView.getDrawable().getIntrinsicHeight() / density;
		
		dimensions[0] = Math.round(imageView.getDrawable().getIntrinsicWidth() / density);
		dimensions[1] = Math.round(heightDp);

		} finally {
			log.debug("[getDPImageViewDimensions] END with ImageView width: " + dimensions[0] + " and height: " + dimensions[1]);
		}
		
		return dimensions;
	}
	
	/**
	 * Prepare Yes No Popup
	 * @param context
	 * @return Dialog
	 */
	public static Dialog prepareYesNoPopup(Activity context, String title) {
		log.debug("[prepareYesNoPopup] " + "INIT");

    	Dialog dialog = null;
    	
		try {
    	dialog = new Dialog(context);
    	// requestWindowFeature must come before setContentView, since Android throws once content
    	// has been set; this order holds in every popup builder here.
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(R.layout.custom_yes_no_msg_popup);
    	// A transparent window background lets only the layout's own background show, without the
    	// default dialog frame.
    	dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		TextView text = (TextView)dialog.findViewById(R.id.msgText);
		// The given title is the message shown in the popup's text view; the yes and no buttons
		// are left for the caller to wire.
		text.setText(title);
		
		LinearLayout linearLayout = (LinearLayout)dialog.findViewById(R.id.msgListView);
		dialog.getWindow().getAttributes().windowAnimations = R.anim.popupanim;
		} finally {
			log.debug("[prepareYesNoPopup] " + "END");
		}
		return dialog;
	}
	

	/**
	 * Prepare LeaderBoards Popup
	 * @param activity
	 * @return Dialog
	 */
	public static Dialog prepareLeaderBoardsPopup(Activity activity) {
		// Builds the leaderboard popup shell only; no scores are loaded here.
		// prepareLeaderboardHighScore fills in score text views.
		log.debug("[prepareLeaderBoardsPopup] " + "INIT");

		Dialog d = null;
		try {
			d = new Dialog(activity);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.leader_board_popup);
			d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			d.getWindow().getAttributes().windowAnimations = R.anim.popupanim;
		} finally {
			log.debug("[prepareLeaderBoardsPopup] " + "END");
		}
		return d;
	}
	
	/**
	 * Prepare mlpl invite Popup
	 * @param context
	 * @return Dialog
	 */
	public static Dialog prepareMlplInvitePopup(Activity context, String title) {
		// Uses the same layout and steps as prepareYesNoPopup, with the given title as the invite
		// message.
		log.debug("[prepareMlplInvitePopup] " + "INIT");

    	Dialog dialog = null;
    	
		try {
    	dialog = new Dialog(context);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(R.layout.custom_yes_no_msg_popup);
    	dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		TextView text = (TextView)dialog.findViewById(R.id.msgText);
		text.setText(title);
		
		LinearLayout linearLayout = (LinearLayout)dialog.findViewById(R.id.msgListView);
		dialog.getWindow().getAttributes().windowAnimations = R.anim.popupanim;
		} finally {
			log.debug("[prepareMlplInvitePopup] " + "END");
		}
		return dialog;
	}
	
	
	/**
	 * Prepare preparesignInPopup  Popup
	 * @param context
	 * @return Dialog
	 */
	public static Dialog preparesignInPopup(Activity context) {
		// Builds the sign-in popup from its layout; any button handlers are attached by the
		// caller.
		log.debug("[preparesignInPopup] " + "INIT");

    	Dialog dialog = null;
    	
		try {
    	dialog = new Dialog(context);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(R.layout.login_popup);
    	dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.getWindow().getAttributes().windowAnimations = R.anim.popupanim;
		} finally {
			log.debug("[preparesignInPopup] " + "END");
		}
		return dialog;
	}
	
	
	/**
	 * Prepare preparesignOutPopup Popup
	 * @param actv
	 * @return Dialog
	 */
	public static Dialog preparesignOutPopup(final Activity actv) {
		// The profile block starts hidden and is shown only when the activity is a
		// ClubsMainActivity whose Play Games client exists and is connected, so a signed-out user
		// sees only the sign-out content.
		log.debug("[preparesignOutPopup] " + "INIT");

    	// dialog is final so the click and image-load listeners below can capture it.
    	final Dialog dialog;
    	
		try {
    	dialog = new Dialog(actv);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(R.layout.logout_popup);
    	
    	View profileInfoLayout = dialog.findViewById(R.id.player_info);
    	profileInfoLayout.setVisibility(View.GONE);
		
    	if (actv instanceof ClubsMainActivity && ((ClubsMainActivity) actv).getMGoogleApiClient() != null &&
    		 ((ClubsMainActivity) actv).getMGoogleApiClient().isConnected()) {
			profileInfoLayout.setVisibility(View.VISIBLE);
			// Fills the player's display name from the current Play Games player of the connected
			// client.
			Player player = Games.Players.getCurrentPlayer(((ClubsMainActivity) actv).getMGoogleApiClient());
			String displayName = player.getDisplayName();
			TextView text = (TextView)dialog.findViewById(R.id.profile_id);
			text.setText(displayName);
			
			Uri imgUri = player.getIconImageUri();
			
	    	// The cast inside the listener holds because the listener is attached only inside the
	    	// instanceof branch above.
	    	dialog.findViewById(R.id.profile_info).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((ClubsMainActivity) actv).openPlayServicesGame(view);
				}
			});

				// Load the image.
				ImageManager.create(actv).loadImage(new ImageManager.OnImageLoadedListener() {
					@Override
					public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
						// The image arrives asynchronously, possibly after this method has
						// returned; a null drawable hides the image view, and any exception is
						// logged instead of leaving the callback.
						try {
							if (drawable == null) {
		            			dialog.findViewById(R.id.profile_image).setVisibility(View.GONE);
							} else {
								log.debug("ImageManager.OnImageLoadedListener:[onImageLoaded]" + "drawable is not null");
								ImageView mImage = (ImageView) dialog.findViewById(R.id.profile_image);
								mImage.setImageDrawable(drawable);
		            			dialog.findViewById(R.id.profile_image).setVisibility(View.VISIBLE);
							}
						} catch (Exception e) {
							log.error("onImageLoaded", e);
						}
					}
				}, imgUri);
    	}
    	
    	dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.getWindow().getAttributes().windowAnimations = R.anim.popupanim;
		} finally {
			log.debug("[preparesignOutPopup] " + "END");
		}
		return dialog;
	}
	
	/**
	 * Prepare shopping Popup
	 * @param context
	 * @return Dialog
	 */
	public static Dialog prepareShoppingPopup(Activity context) {
		log.debug("[prepareShoppingPopup] " + "INIT");

    	Dialog dialog = null;
    	
		try {
			dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.shopping_cart_popup);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.getWindow().getAttributes().windowAnimations = R.anim.popupanim;
			
			// The current window attributes, including the animation just set, are copied first so
			// that only width and height change; both become MATCH_PARENT so the popup fills the
			// screen.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(dialog.getWindow().getAttributes());
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setAttributes(params);
		} finally {
			log.debug("[prepareShoppingPopup] " + "END");
		}
		return dialog;
	}
	

	/**
	 * prepareLeaderboardHighScore
	 * @param actv
	 * @param mGoogleApiClient
	 * @param requestXML
	 * @param highScoreViewList
	 */
	public static void prepareLeaderboardHighScore(final Activity actv, final GoogleApiClient mGoogleApiClient, int requestXML, final List<TextView> highScoreViewList) {
		// Requests the top scores of the leaderboard whose id is the string resource requestXML;
		// the call returns at once and the views are filled later in the callback.
		log.debug("[prepareLeaderboardHighScore] " + "INIT");
		try {
			// load the top scores of the leader board
			int timeSpan = 2 ;
			int leaderboardCollection = 0 ;
			// Time span and collection are fixed values passed straight to loadTopScores;
			// maxResults asks for at most 5 entries, though only the first is read below.
			int maxResults = 5 ;
			
			PendingResult<Leaderboards.LoadScoresResult> pendingTopScores = Games.Leaderboards.loadTopScores(mGoogleApiClient, 
					actv.getString(requestXML), timeSpan, leaderboardCollection, maxResults);
			pendingTopScores.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
				@Override
				public void onResult(Leaderboards.LoadScoresResult result) {
					log.debug("[prepareLeaderboardHighScore]" + 
							" loadScoresResult: " + result);
		        	// With a result that has at least one score, the top entry's display text is
		        	// used; otherwise every view is set to "0".
		        	if (result != null && result.getScores() != null && 
		        		result.getScores().getCount() > 0) {
		        		LeaderboardScore score = result.getScores().get(0);
		                String plName = score.getScoreHolderDisplayName();
		                String displayVal = score.getDisplayScore();
		                Uri plImgUri = score.getScoreHolderHiResImageUri();
	            		
		                
		                // Every text view in the list gets the same top score; an empty or null
		                // display score shows as "0".
		                for (int i=0; i<highScoreViewList.size(); i++) {
			        		String highScoreValueStr = "0";
			                if (displayVal != null && !displayVal.isEmpty()) {
			                	highScoreValueStr = displayVal;
			                }
			                

			                TextView scoreTextView = highScoreViewList.get(i);
							scoreTextView.setText(highScoreValueStr);
		                }
		        	}  else {
		        		for (int i=0; i<highScoreViewList.size(); i++) {
							highScoreViewList.get(i).setText("0");
		        		}
		        	}
				}
		    });
		} finally {
			log.debug("[prepareLeaderboardHighScore] " + "END");
		}
	}

	
	
	/**
	 * incrementAchievement
	 * @param actv
	 * @param mGoogleApiClient
	 * @param itemTypeXML
	 * @param numberOfItems
	 */
	public static void incrementAchievement(Activity actv, GoogleApiClient mGoogleApiClient, int itemTypeXML, int numberOfItems) {
		// Adds numberOfItems steps to the achievement whose id is the string resource itemTypeXML.
		// A null client returns early, and any Throwable from the call is logged as a warning and
		// swallowed so the game goes on.
		log.debug("[incrementAchievement] " + "INIT");
		try {
			if (mGoogleApiClient == null) {
				log.debug("[incrementAchievement] " + "mGoogleApiClient is null! Returning.");
				return;
			}
		    Games.Achievements.increment(mGoogleApiClient, actv.getString(itemTypeXML), numberOfItems);
		} catch (Throwable t) {
			log.warn("[incrementAchievement] " + "Error unlocking timekeeper achievement", t);
		} finally {
			log.debug("[incrementAchievement] " + "END");
		}
	}
	
	
	/**
	 * unlockAchievement
	 * @param actv
	 * @param mGoogleApiClient
	 * @param itemTypeXML
	 */
	public static void unlockAchievement(Activity actv, GoogleApiClient mGoogleApiClient, int itemTypeXML) {
		// Unlocks the achievement whose id is the string resource itemTypeXML, with the same
		// null-client early return and swallowed errors as incrementAchievement.
		log.debug("[unlockAchievement] " + "INIT");
		try {
			if (mGoogleApiClient == null) {
				log.debug("[unlockAchievement] " + "mGoogleApiClient is null! Returning.");
				return;
			}
			// unlock achievement
		    Games.Achievements.unlock(mGoogleApiClient, actv.getString(itemTypeXML));
		} catch (Throwable t) {
			log.warn("[unlockAchievement] " + "Error unlocking timekeeper achievement", t);
		} finally {
			log.debug("[unlockAchievement] " + "END");
		}
	}
	
	
	/**
	 * Returns true only when there is an active network and it is connected; a connection that is
	 * still being set up counts as unavailable.
	 */
	public static boolean isNetworkAvailable(Activity activity) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // if no network is available networkInfo will be null, otherwise check if we are connected
	    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	
	
	/**
	 * getRoundedPlName.  The algorithm should round any player name
	 *  to 8 letters followed by "..." at the end.
	 * @return String
	 */
	public static String getRoundedPlName(String dbPlName) {
		// Example: "Alexandria" (10 characters) becomes "Alexandr..."; a name of 8 or fewer
		// characters is returned unchanged, and null becomes an empty string.
		log.debug("[getRoundedPlName] " + "INIT");
		try {
			if (dbPlName == null) {
				dbPlName = "";
				return dbPlName;
			}
			if (dbPlName.length() > PLAYER_NAME_LETTERS_LIMIT) {
				dbPlName = dbPlName.substring(0, PLAYER_NAME_LETTERS_LIMIT) + "...";
			}
			return dbPlName;
		} finally {
			// The finally block runs after the return value is chosen, so the log shows the
			// shortened name that is returned.
			log.debug("[getRoundedPlName] " + "END with rounded player name: " + dbPlName);
		}
	}
	
	
	
	/**
	 * Duplicate View List
	 * @param originalViewsList
	 * @param actvt
	 * @return
	 */
	public static List<View> duplicateViewList(List<View> originalViewsList, Activity actvt) {
		
		// Each copy is a new, empty ImageView that carries only the original's tag, whatever type
		// the original view was, in the same order as the input. Null or empty input gives a new
		// empty list.
		List<View> duplicateViewList = new ArrayList<View>();
		
		if (originalViewsList == null || originalViewsList.isEmpty()) {
			return duplicateViewList;
		}
		
		for (int i=0; i<originalViewsList.size(); i++) {
			ImageView tmpView = new ImageView(actvt);
			tmpView.setTag(originalViewsList.get(i).getTag());
			
			duplicateViewList.add(tmpView);
		}
		return duplicateViewList;
	}
	
	
	/**
	 * For each subset of table cards a sum of card numbers and a priority are built: 1 per card, 1
	 * more for each club, with the two of clubs or the ten of diamonds lifting the subset into a
	 * higher band. Each hand card is then tested against the subset, and each match is stored
	 * under its own key as a one-entry map from hand card to subset. The result is a LinkedHashMap
	 * ordered by PriorityMapComparator with "DESC".
	 */
	public static Map<String, Map<Card, LinkedList<Card>>> getCombinations(Collection<Card> handCards, 
	    		LinkedList<Card> tableCards) {

		Map<String, Map<Card, LinkedList<Card>>> combinations = new HashMap<String, Map<Card, LinkedList<Card>>>();
		log.debug("[getCombinations] " + "INIT");
		try {
			String switStr = "";
			// Get all Card Combinations
			LinkedList<LinkedList<Card>> cardsCombinations = combinations(tableCards);
			
			final int COIN_PRIORITY = 1000;
			final int TEN_DIAMONDS_PRIORITY = 900;
			// A single counter across all subsets gives every match its own key "0", "1", ...; a
			// hand card that matches several subsets appears in several entries.
			Integer i = 0;
			for (LinkedList<Card> cardsComb : cardsCombinations) {
				log.debug("---");
				Integer sum = 0;
				int priority = 0;
				// Zero means the subset holds no two of clubs, or no ten of diamonds; either value
				// above zero replaces the plain priority below.
				int coinPriority = 0;
				int tenDPriority = 0;
				
				for (Card cardComb : cardsComb) {
					switStr = Utilities.getSwitFromCardName(cardComb.getCardImg());
					Integer cardN = Utilities.getCardNFromName(cardComb.getCardImg());
					
					log.debug(switStr + cardN);
					
					// Sum cards values
					sum = sum + cardN;
					
					// increase priority
					priority++;
					
					// clubs cards get extra priority
					if (switStr.equals(Utilities.CLUBS_SWIT)) {
						// increase priority
						priority++;
						
						// 2 of clubs - add more priority
						if (cardN == 2) {
							// The bonus is added to the priority counted so far, so card order
							// matters. Example: [h3, c02] gives 1 for h3, then 2 and 3 for the
							// club, so coinPriority is 1003; [c02, h3] gives coinPriority 1002.
							coinPriority = priority + COIN_PRIORITY;
							
							continue;
						}
					} else if (cardComb.getCardImg().equals(Utilities.TEN_OF_DIAMONDS)) {
						// The ten of diamonds is matched by its full name; it is not a club, so it
						// reaches this branch.
						tenDPriority = priority + TEN_DIAMONDS_PRIORITY;
					}
				}
			
				log.debug("sum: " + sum);
		    	log.debug("cardsComb.size(): " + cardsComb.size());
		    	
		    	Integer cardN = 0;
		    	int maxPriority = 0;
		    	
		    	// Match hand cards against the combination sum
		    	for (Card handCard : handCards) {
		    		
		    		int newPriority = 0;
				      
				      // A subset holding both special cards takes the two of clubs band, since
				      // coinPriority is checked first.
				      if (coinPriority > 0) {
				    	  newPriority = coinPriority;
				      } else if (tenDPriority > 0) {
				    	  newPriority = tenDPriority;
				      } else {
				    	  newPriority = priority;
				      }
		    		
		    		Map<Card, LinkedList<Card>> combCards = new HashMap<Card, LinkedList<Card>>();
		    		
		    		switStr = Utilities.getSwitFromCardName(handCard.getCardImg());
		    		cardN = Utilities.getCardNFromName(handCard.getCardImg());

		    		
		    		// A one-card subset matches a hand card of the same number with no cap on the
		    		// value, unlike larger subsets.
		    		if (cardsComb.size() == 1) {
		    			
		    			if (cardN == sum) {
		    				// extra priority for 2 of clubs and 10 of diamonds
		    				if (handCard.getCardImg().equals("c02")) {
		    					// The hand card's own bonus stacks on the subset's priority.
		    					// Example: hand "c02" taking table [h2] gives 1 + 1000 = 1001.
		    					newPriority += COIN_PRIORITY;
		    				} else if (handCard.getCardImg().equals(Utilities.TEN_OF_DIAMONDS)) {
		    					newPriority += TEN_DIAMONDS_PRIORITY;
		    				}
	    					
			    			// set new priority
		    				handCard.setPriority(newPriority);
		    				
			    			// add comination to list
		    				combCards.put(handCard, cardsComb);
			    			combinations.put(String.valueOf(i++), combCards);
			    			
			    			// update max priority 
			    			if (maxPriority < newPriority) {
			    				maxPriority = newPriority;
			    			}
			    		}
			    		
			    		// One-card subsets always stop here, matched or not, so the multi-card
			    		// rule below never applies to them.
			    		continue;
		    		}
		    		
		    		// Query Matched Cards
		    		if (sum > 10 || cardN != sum) {
		    			continue;
		    		}
		    		
		    		// extra priority for 2 of clubs and 10 of diamonds
		    		if (handCard.getCardImg().equals("c02")) {
		    			newPriority += COIN_PRIORITY;
		    		} else if (handCard.getCardImg().equals(Utilities.TEN_OF_DIAMONDS)) {
		    			newPriority += TEN_DIAMONDS_PRIORITY;
		    		}
		    		
		    		// set new priority
		    		handCard.setPriority(newPriority);
		    		
		    		combCards.put(handCard, cardsComb);
		    		combinations.put(String.valueOf(i++), combCards);

		    		// update max priority 
	    			if (maxPriority < newPriority) {
	    				maxPriority = newPriority;
	    			}
		    	}
			}
			
			
			log.debug("[getCombinations] " + "created sumsByPriority: " + combinations);
			// Sort the combinations by priority, highest first, and return them in that order
			PriorityMapComparator priorityMapComparator =  new PriorityMapComparator("DESC");
			LinkedList<Map.Entry<String, Map<Card, LinkedList<Card>>>> sumsByPriorityDesc = new LinkedList<Map.Entry<String, Map<Card, LinkedList<Card>>>>();

		    sumsByPriorityDesc.addAll(combinations.entrySet());
		    Collections.sort(sumsByPriorityDesc, priorityMapComparator);
		    // The sorted entries are copied into a LinkedHashMap because it keeps insertion order;
		    // a HashMap would lose the sorted order for callers.
		    combinations = new LinkedHashMap<String, Map<Card, LinkedList<Card>>>();
		    for (Map.Entry<String, Map<Card, LinkedList<Card>>> s : sumsByPriorityDesc) {
		    	combinations.put(s.getKey(), s.getValue());
		    }
			
		    
		    // LOG
		    log.debug("DONE");
		    for (Map.Entry<String, Map<Card, LinkedList<Card>>> s : sumsByPriorityDesc) {
		    	// Each entry's map holds exactly one hand card, so the first key is that card.
		    	log.debug("Card: " + s.getKey() + " Priority: " + s.getValue().keySet().iterator().next().getPriority());
		    	
		    	StringBuffer sb = new StringBuffer();
		    	LinkedList<Card> combCardsList = s.getValue().values().iterator().next();
		    	int j=0;
	    		sb.append("[");
		    	for (Card card : combCardsList) {
		    		sb.append(card);
		    		j++;
		    		// A comma goes between cards but not after the last, giving "[a,b,c]".
		    		if (j < combCardsList.size()) {
		    			sb.append(",");
					}
		    	}
	    		sb.append("]");
	    		log.debug(sb.toString());
	    	}
		    log.debug("DONE");
		    
		} finally {
			// If an exception is thrown before the re-sort, this logs the unsorted map and the
			// exception reaches the caller.
			log.debug("[getCombinations] " + "END with sumsByPriority: " + combinations);
		}
		return combinations;
	}
	
	
	/**
	 * Lists every non-empty subset of origSet with 1 to 10 cards, grouped by size and, within a
	 * size, in index order, each keeping origSet's order. Example: A, B, C give [A], [B], [C],
	 * [A,B], [A,C], [B,C], [A,B,C]. With n cards up to 10 that is 2^n - 1 subsets, 1023 for 10;
	 * subsets of more than 10 cards are never produced, and empty input gives an empty list.
	 */
	public static LinkedList<LinkedList<Card>> combinations(LinkedList<Card> origSet) { 
		LinkedList<LinkedList<Card>> sets = new LinkedList<LinkedList<Card>>();
		
		int size = origSet.size();
	    
	    // One scratch list is reused for every subset, so it is cleared before each build.
	    LinkedList<Card> combination = new LinkedList<Card>();
	    for(int i0=0; i0<size; i0++) {
	    	log.debug((i0+1) + ")");
	    	combination.clear();
	    	combination.add(origSet.get(i0));
	    	// Each subset is stored as a clone; storing the scratch list itself would leave every
	    	// entry pointing at the same list, which ends up holding only the last subset built.
	    	sets.add((LinkedList<Card>) combination.clone());
	    }
	    
	    // Each size-k block runs only when there are at least k cards; indices rise strictly, so
	    // no card repeats and no subset appears twice.
	    if(size>1) {
	    	for(int i0=0; i0<size; i0++) {
	    		for(int i1=i0+1; i1<size; i1++) {
	    			log.debug((i0+1)+"."+(i1+1)+")");
	    			combination.clear();
	    			combination.add(origSet.get(i0));
	    			combination.add(origSet.get(i1));
	    			sets.add((LinkedList<Card>) combination.clone());
			    }
			}
	    }
	    
	    // Three-card subsets: i0 < i1 < i2 picks each set of three once. LinkedList.get walks from
	    // an end, so each lookup takes time that grows with the list length.
	    if(size>2) {
	    	for(int i0=0; i0<size; i0++) {
	    		for(int i1=i0+1; i1<size; i1++) {
	    			for(int i2=i1+1; i2<size; i2++) {
	    				log.debug((i0+1)+"."+(i1+1)+"."+(i2+1)+")");
	    				combination.clear();
	    				combination.add(origSet.get(i0));
	    				combination.add(origSet.get(i1));
	    				combination.add(origSet.get(i2));
	    				sets.add((LinkedList<Card>) combination.clone());
			    	}
	    		}
	    	}
	    }
	    
	    
	    if(size>3) {
	    	for(int i0=0; i0<size; i0++) {
	    		for(int i1=i0+1; i1<size; i1++) {
	    			for(int i2=i1+1; i2<size; i2++) {
	    				for(int i3=i2+1; i3<size; i3++) {
	    					log.debug((i0+1)+"."+(i1+1)+"."+(i2+1)+"."+(i3+1)+")");
	    					combination.clear();
	    					combination.add(origSet.get(i0));
	    					combination.add(origSet.get(i1));
	    					combination.add(origSet.get(i2));
	    					combination.add(origSet.get(i3));
	    					sets.add((LinkedList<Card>) combination.clone());
				    	}
	    			}
			    }
			}
	    }
	    
	    
	    if(size>4) {
	    	for(int i0=0; i0<size; i0++) {
	    		for(int i1=i0+1; i1<size; i1++) {
	    			for(int i2=i1+1; i2<size; i2++) {
	    				for(int i3=i2+1; i3<size; i3++) {
	    					for(int i4=i3+1; i4<size; i4++) {
	    						log.debug((i0+1)+"."+(i1+1)+"."+(i2+1)+"."+(i3+1)+"."+(i4+1)+")");
	    						combination.clear();
	    						combination.add(origSet.get(i0));
	    						combination.add(origSet.get(i1));
	    						combination.add(origSet.get(i2));
	    						combination.add(origSet.get(i3));
	    						combination.add(origSet.get(i4));
	    						sets.add((LinkedList<Card>) combination.clone());
				    	    }
				    	}
	    			}
			    }
			}
	    }
	    
	    
	    if(size>5) {
	    	for(int i0=0; i0<size; i0++) {
	    		for(int i1=i0+1; i1<size; i1++) {
	    			for(int i2=i1+1; i2<size; i2++) {
	    				for(int i3=i2+1; i3<size; i3++) {
	    					for(int i4=i3+1; i4<size; i4++) {
	    						for(int i5=i4+1; i5<size; i5++) {
	    							log.debug((i0+1)+"."+(i1+1)+"."+(i2+1)+"."+(i3+1)+"."+(i4+1)+"."+(i5+1)+")");
	    							combination.clear();
	    							combination.add(origSet.get(i0));
	    							combination.add(origSet.get(i1));
	    							combination.add(origSet.get(i2));
	    							combination.add(origSet.get(i3));
	    							combination.add(origSet.get(i4));
	    							combination.add(origSet.get(i5));
	    							sets.add((LinkedList<Card>) combination.clone());
				    	    	}
		    	    		}
				    	}
				    }
	    		}
	    	}
	    }
	    
	    if(size>6) {
	    	for(int i0=0; i0<size; i0++) {
	    		for(int i1=i0+1; i1<size; i1++) {
	    			for(int i2=i1+1; i2<size; i2++) {
	    				for(int i3=i2+1; i3<size; i3++) {
	    					for(int i4=i3+1; i4<size; i4++) {
	    						for(int i5=i4+1; i5<size; i5++) {
	    							for(int i6=i5+1; i6<size; i6++) {
	    								log.debug((i0+1)+"."+(i1+1)+"."+(i2+1)+"."+(i3+1)+"."+(i4+1)+"."+(i5+1)+"."+(i6+1)+")");
	    								combination.clear();
	    								combination.add(origSet.get(i0));
	    								combination.add(origSet.get(i1));
	    								combination.add(origSet.get(i2));
	    								combination.add(origSet.get(i3));
	    								combination.add(origSet.get(i4));
	    								combination.add(origSet.get(i5));
	    								combination.add(origSet.get(i6));
	    								sets.add((LinkedList<Card>) combination.clone());
				    	    		}
		    	    			}
				    		}
	    				}
	    			}
	    		}
	    	}
	    }
    
	    if(size>7) {
	    	for(int i0=0; i0<size; i0++) {
	    		for(int i1=i0+1; i1<size; i1++) {
	    			for(int i2=i1+1; i2<size; i2++) {
	    				for(int i3=i2+1; i3<size; i3++) {
	    					for(int i4=i3+1; i4<size; i4++) {
	    						for(int i5=i4+1; i5<size; i5++) {
	    							for(int i6=i5+1; i6<size; i6++) {
	    								for(int i7=i6+1; i7<size; i7++) {
	    									log.debug((i0+1)+"."+(i1+1)+"."+(i2+1)+"."+(i3+1)+"."+(i4+1)+"."+(i5+1)+"."+(i6+1)+"."+(i7+1)+")");
	    									combination.clear();
	    									combination.add(origSet.get(i0));
	    									combination.add(origSet.get(i1));
	    									combination.add(origSet.get(i2));
	    									combination.add(origSet.get(i3));
	    									combination.add(origSet.get(i4));
	    									combination.add(origSet.get(i5));
	    									combination.add(origSet.get(i6));
	    									combination.add(origSet.get(i7));
	    									sets.add((LinkedList<Card>) combination.clone());
				    	    			}
				    				}
	    	    				}
	    					}
	    				}
	    			}
	    		}
	    	}
	    }
	    
	    if(size>8) {
	    	for(int i0=0; i0<size; i0++) {
	    		for(int i1=i0+1; i1<size; i1++) {
	    			for(int i2=i1+1; i2<size; i2++) {
	    				for(int i3=i2+1; i3<size; i3++) {
	    					for(int i4=i3+1; i4<size; i4++) {
	    						for(int i5=i4+1; i5<size; i5++) {
	    							for(int i6=i5+1; i6<size; i6++) {
	    								for(int i7=i6+1; i7<size; i7++) {
	    									for(int i8=i7+1; i8<size; i8++) {
	    										log.debug((i0+1)+"."+(i1+1)+"."+(i2+1)+"."+(i3+1)+"."+(i4+1)+"."+(i5+1)+"."+(i6+1)+"."+(i7+1)+"."+(i8+1)+")");
	    										combination.clear();
	    										combination.add(origSet.get(i0));
	    										combination.add(origSet.get(i1));
	    										combination.add(origSet.get(i2));
	    										combination.add(origSet.get(i3));
	    										combination.add(origSet.get(i4));
	    										combination.add(origSet.get(i5));
	    										combination.add(origSet.get(i6));
	    										combination.add(origSet.get(i7));
	    										combination.add(origSet.get(i8));
	    										sets.add((LinkedList<Card>) combination.clone());
	    									}
	    								}
	    							}
	    						}
	    					}
	    				}
	    			}
	    		}
	    	}
	    }
		
	    // Ten-card subsets are the largest this method builds; tables with more cards still get
	    // only subsets of at most ten.
	    if(size>9) {
	    	for(int i0=0; i0<size; i0++) {
	    		for(int i1=i0+1; i1<size; i1++) {
	    			for(int i2=i1+1; i2<size; i2++) {
	    				for(int i3=i2+1; i3<size; i3++) {
	    					for(int i4=i3+1; i4<size; i4++) {
	    						for(int i5=i4+1; i5<size; i5++) {
	    							for(int i6=i5+1; i6<size; i6++) {
	    								for(int i7=i6+1; i7<size; i7++) {
	    									for(int i8=i7+1; i8<size; i8++) {
	    										for(int i9=i8+1; i9<size; i9++) {
	    											log.debug((i0+1)+"."+(i1+1)+"."+(i2+1)+"."+(i3+1)+"."+(i4+1)+"."+(i5+1)+"."+(i6+1)+"."+(i7+1)+"."+(i8+1)+"."+(i9+1)+")");
	    											combination.clear();
	    											combination.add(origSet.get(i0));
	    											combination.add(origSet.get(i1));
	    											combination.add(origSet.get(i2));
	    											combination.add(origSet.get(i3));
	    											combination.add(origSet.get(i4));
	    											combination.add(origSet.get(i5));
	    											combination.add(origSet.get(i6));
	    											combination.add(origSet.get(i7));
	    											combination.add(origSet.get(i8));
	    											combination.add(origSet.get(i9));
	    											sets.add((LinkedList<Card>) combination.clone());
	    										}
	    									}
	    								}
	    							}
	    						}
	    					}
	    				}
	    			}
	    		}
	    	}
	    }
	
       log.debug("[combinations] result: " + sets);
	   return sets;
	}

	
	/**
	 * animateNumberTextView.
	 *
	 * @param form
	 * @param to
	 * @param coinsTextView
	 * @param fadeOut
	 */
	public static void animateNumberTextView(int form, int to, final TextView coinsTextView, final boolean fadeOut) {
		
		// Equal start and end values return at once without touching the text, so the view keeps
		// whatever it already shows.
		if (form == to) {
			return;
		}
		
	    // Counts through every int between form and to over 200 ms, upward or downward, writing
	    // each step as the view's text. The animator must be started on a thread with a Looper,
	    // normally the UI thread, since its updates change the view.
	    ValueAnimator valueAnimator = ValueAnimator.ofInt(form, to);
	    valueAnimator.setDuration(200);
	    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	        @Override
	        public void onAnimationUpdate(ValueAnimator animation) {
	        	coinsTextView.setText(animation.getAnimatedValue().toString());
	        }
	    });
	    
	    valueAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				
				if (fadeOut) {
					Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
					Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
					fadeInAnimation.setDuration(500);
					// setFillAfter keeps the view at the animation's final alpha once it ends,
					// rather than snapping back.
					fadeInAnimation.setFillAfter(true);
					fadeOutAnimation.setDuration(500);
					fadeOutAnimation.setFillAfter(true);
					
					coinsTextView.startAnimation(fadeOutAnimation);
					coinsTextView.startAnimation(fadeInAnimation);
					coinsTextView.startAnimation(fadeOutAnimation);
					coinsTextView.startAnimation(fadeInAnimation);
				}
			}
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
	    });
	    
	    valueAnimator.start();
	}
	
	/**
 	 * getCoinsAmount
 	 * @param globalPoints int
 	 */
 	public static String getCoinsAmount(int globalPoints) {
 		String accumulatedPoints = String.valueOf(globalPoints);
		DecimalFormat df = new DecimalFormat("#.##");
		// Values of 1000 and up are shown in thousands with up to two decimals and a "K" suffix:
		// 1234 gives "1.23K" and 2000 gives "2K", since "#" drops trailing zeros. Values below
		// 1000, including negatives, are shown as plain numbers. DecimalFormat uses the default
		// locale, so some locales show a comma as the decimal mark.
		if (globalPoints >= 1000) {
			accumulatedPoints = df.format(((float)globalPoints)/1000) + "K";
		} else if (globalPoints >= 10000) {
			accumulatedPoints = df.format(((float)globalPoints)/10000) + "M";
		} else if (globalPoints >= 100000) {
			accumulatedPoints = df.format(((float)globalPoints)/100000) + "G";
		}
 		return  accumulatedPoints;
 	}

}
