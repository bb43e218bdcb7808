/*
 * Keeps a player's coin balance in step between the in-app billing helper, a remote coins service
 * and local preferences, and draws the coin counter and a coins shop popup on the bound activity.
 * Setup creates an IabHelper and queries owned items. Unless the query was made for the coins
 * shop, a successful query consumes any owned coin packs and then calls back into the activity
 * chosen by callBackMethodIndex. Balance reads and writes run through UploadCoinsWebTask, whose
 * JSON replies come back into updateUiFromRemote, which may chain further tasks, such as a
 * first-coins check before each load or save. mCoins holds the balance, or -1 while it is unknown;
 * coins earned while offline or with an unknown balance are kept encrypted in preferences and
 * merged after the next successful load.
 */
package com.brilenia.clubs.util.bill;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brilenia.clubs.BaseActivity;
import com.brilenia.clubs.ClubsMainActivity;
import com.brilenia.clubs.R;
import com.brilenia.clubs.log.LocalLog;
import com.brilenia.clubs.multipl.MultiplRealTimeActivity;
import com.brilenia.clubs.multipl.util.BaseGameUtils;
import com.brilenia.clubs.util.Utilities;
import com.brilenia.clubs.util.bill.util.IabHelper;
import com.brilenia.clubs.util.bill.util.IabResult;
import com.brilenia.clubs.util.bill.util.Inventory;
import com.brilenia.clubs.util.bill.util.Purchase;
import com.brilenia.clubs.util.crypt.AESCryptingUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one activity. The runtime type of that activity (BaseActivity,
 * ClubsMainActivity or MultiplRealTimeActivity) decides which views are touched and which
 * callbacks run; any other activity type gets no callbacks from the listeners.
 */
public class ActivityInappBillUtil {
    // Debug tag, for logging
    private static final LocalLog log = new LocalLog(ActivityInappBillUtil.class);
    /**
     * Request code passed to both purchase flows; the activity's result is matched against it when
     * it is forwarded through handleActivityResult.
     */
    static final int RC_REQUEST = 10001; // request code
    /**
     * Text the coin counter shows when no balance is known; canPlayMultiplayer refuses to start a
     * game when it finds this text in the counter.
     */
    private static final String NO_COINS_INFO_SIMBOL = "-";
    /**
     * Action names serve as task arguments and as the action value that a remote reply is branched
     * on: doInBackground maps each one to a URL resource, and updateUiFromRemote maps it to a
     * follow-up step.
     */
    private static final String SAVE_COINS_ACTION = "uploadCoins";
    private static final String SAVE_COINS_MULTIPL_ACTION = "uploadCoinsFromMultipl";
    private static final String SAVE_COINS_PURCHASED_ACTION = "uploadCoinsPurchased";
    private static final String SAVE_COINS_POST_PURCHASE_ACTION = "uploadCoinsPostPurchase";
    private static final String GET_COINS_ACTION = "getCoins";
    private static final String SAVE_FIRST_COINS_ACTION = "uploadFirstCoins";
    private static final String GET_FIRST_COINS_ACTION = "getFirstCoins";
    /**
     * Prefix the remote first_done_flag value must start with; the rest is compared with N_FLAG,
     * so first_coins_N means the free starting coins were not yet given.
     */
    private static final String FIRST_COINS_PREFIX = "first_coins_";
    private static final String Y_FLAG = "Y";
    private static final String N_FLAG = "N";
    /**
     * Prefix wrapped around each coin count sent or received, e.g. 42 coins travel as
     * coins_number_42 before encryption; a balance reply without it is rejected.
     */
    private static final String COINS_NUMBER_PREFIX = "coins_number_";
    /**
     * Value of the reply's success field that means the request worked; any other value is handled
     * as a failure.
     */
    private static final int OK = 0;
    /**
     * Starting balance granted once to a player whose remote first-coins flag is still N.
     */
    static final int COINS_DEFAULT = 30;
    /**
     * Static, so the no-ads state is shared by all instances; it is set from the owned inventory
     * after setup and set to true after a no-ads purchase.
     */
    public static boolean mNoAdsPurchased = false;
    public static final int MAX_COINS_GAINED = 35;
    /**
     * Kinds of element that prepareShopItemEl can build for a shop row.
     */
    public static final int IMAGE_VIEW_TYPE = 1;
    public static final int TEXT_VIEW_TYPE = 2;
    public static final int TEXT_VIEW_PRICE_TYPE = 3;
    /**
     * Fewest coins canPlayMultiplayer accepts, e.g. a balance of 2 is refused and a balance of 3
     * is allowed.
     */
    private static final int MINIMUM_COINS_4_MULTIPLAYER = 3;
    private JSONArray skuArray;
    /**
     * Form field names of the POST body: account id, encrypted coin count, follow-up action and
     * encrypted order id.
     */
    private static final String COINS_ID_REQ_NAME = "ci";
    private static final String COINS_REQ_NAME = "c";
    private static final String POST_ACTION_REQ_NAME = "pa";
    private static final String POST_ORDER_ID_REQ_NAME = "o";
    /**
     * Values for callBackMethodIndex that choose what happens once the inventory is known: start
     * the activity, open its shop cart, or open this class's coins shop popup.
     */
    public static final int START_APP_METTHOD = 1;
    public static final int OPEN_CART_APP_METTHOD = 2;
    public static final int OPEN_COINS_CART_APP_METHOD = 3;
    /**
     * Set by init and initInventory and read later by the asynchronous listeners, so the value
     * held when a query finishes decides which callback runs.
     */
    private int callBackMethodIndex;
    /**
     * While this is false, alert shows nothing; complain still logs.
     */
    private boolean showAlerts = false;
    /**
     * True from a coins purchase until the upload chain after it ends. While it is true,
     * loadDataAndUpdateUi skips reloading, so no remote fetch replaces mCoins during that time.
     */
    private boolean buying = false;
    /**
     * Current balance; -1 means unknown (not loaded yet, or offline), and the code that adds coins
     * checks for it before adding.
     */
    private int mCoins = -1;
    /**
     * Coins of the latest purchase, read by UploadCoinsWebTask on its background thread when it
     * builds an uploadCoinsPurchased request.
     */
    private int mCoinsPurchased = 0;
    /**
     * Coins earned while the balance was unknown or the device was offline. It mirrors the
     * encrypted copy in preferences and is added to mCoins after the next successful remote load.
     */
    private int mNotUploadedTm = 0;
    // The helper object
    public IabHelper mHelper;
    private Activity activity;
    /**
     * Content and window of the coins shop popup; created by initCoinsShop and needed by
     * openCoinsShop, showCoinsShopMenu and closeCoinsShopMenu.
     */
    private View layoutShop;
    private PopupWindow shopPopupWindow;
    /**
     * Coins taken as a multiplayer stake; restoreWinnerCoins gives them back and
     * forfeitCoinsRemoved drops them.
     */
    private int mCoinsRemoved = 0;
    /**
     * SKUs offered in the coins shop, filled by initCoinsShop; openCoinsShop builds no rows while
     * it is null.
     */
    private ArrayList<String> skuListTShop = null;
    /**
     * Tracks whether the popup is showing, so showCoinsShopMenu can toggle it.
     */
    public boolean coinsShopOpened = false;
    public Dialog dialogWinnerCoinsRefund = null;
    /**
     * Invite waiting for the balance to load; updateUi accepts it after a successful display and
     * then clears it.
     */
    String multiplayerInviteId = null;
    /**
     * Stops loadData from sending a second balance request while one is pending; cleared by
     * updateUi, by resetFlags and by empty task replies.
     */
    public boolean loadDataCalled = false;
    // Called when the inventory query is complete
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs when an inventory query ends. On failure it still calls the activity's callback, so
        // start-up or the cart can go on with whatever inventory came back;
        // OPEN_COINS_CART_APP_METHOD has no failure callback, so in that case the coins shop stays
        // closed.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            log.debug("Query inventory finished.");
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                if (activity instanceof BaseActivity) {
                    switch (callBackMethodIndex) {
                        case START_APP_METTHOD: ((BaseActivity) activity).startApp(inventory); break;
                        case OPEN_CART_APP_METTHOD: ((BaseActivity) activity).doOpenShopCart(inventory); break;
                    }
                }  else if (activity instanceof MultiplRealTimeActivity) {
                    if (callBackMethodIndex == START_APP_METTHOD) {
                        ((MultiplRealTimeActivity) activity).postOnCreate(inventory);
                    }
                }
                return;
            }
            log.debug("Query inventory was successful.");
            // The coins shop path only draws the popup; it neither refreshes the no-ads flag nor
            // consumes owned coins.
            if (OPEN_COINS_CART_APP_METHOD == callBackMethodIndex) {
                openCoinsShop(inventory);
            } else {
                // Ownership of the no-ads item decides the flag, so the flag is also turned off
                // when the item is not owned.
                mNoAdsPurchased = inventory.hasPurchase(activity.getString(R.string.prod_no_ads_in_game_key));
                log.debug("User has " + (mNoAdsPurchased ? "" : "NOT ") + "purchased no ads");
                // Check for coins consumption
                if (inventory.hasPurchase(activity.getString(R.string.prod_coins_low_key))) {
                    log.debug("We have coins low. Consuming it.");
                    mHelper.consumeAsync(inventory.getPurchase(activity.getString(R.string.prod_coins_low_key)), mConsumeFinishedListener);
                }
                // Check for coins consumption
                if (inventory.hasPurchase(activity.getString(R.string.prod_coins_medium_key))) {
                    log.debug("We have coins medium. Consuming it.");
                    mHelper.consumeAsync(inventory.getPurchase(activity.getString(R.string.prod_coins_medium_key)), mConsumeFinishedListener);
                }
                // Check for coins consumption
                if (inventory.hasPurchase(activity.getString(R.string.prod_coins_high_key))) {
                    log.debug("We have coins high. Consuming it.");
                    mHelper.consumeAsync(inventory.getPurchase(activity.getString(R.string.prod_coins_high_key)), mConsumeFinishedListener);
                }
                // Check for coins consumption
                if (inventory.hasPurchase(activity.getString(R.string.prod_coins_super_key))) {
                    log.debug("We have coins super. Consuming it.");
                    mHelper.consumeAsync(inventory.getPurchase(activity.getString(R.string.prod_coins_super_key)), mConsumeFinishedListener);
                }
                // The callback runs right after the consume calls start, so the credits from those
                // consumptions may arrive after the activity has started.
                if (activity instanceof BaseActivity) {
                    switch (callBackMethodIndex) {
                        case START_APP_METTHOD: ((BaseActivity) activity).startApp(inventory); break;
                        case OPEN_CART_APP_METTHOD: ((BaseActivity) activity).doOpenShopCart(inventory); break;
                    }
                } else if (activity instanceof MultiplRealTimeActivity) {
                    if (callBackMethodIndex == START_APP_METTHOD) {
                        ((MultiplRealTimeActivity) activity).postOnCreate(inventory);
                    }
                }
                log.debug("Initial inventory query finished; enabling main UI.");
            }
        }
    };
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // On failure it only complains. The no-ads item is permanent and is recorded at once; any
        // other SKU is treated as a coins pack and consumed, and its coins are credited only when
        // consumption succeeds.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            log.debug("Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }

            log.debug("Purchase successful.");
            if (purchase.getSku().equals(activity.getString(R.string.prod_no_ads_in_game_key))) {
                // bought the no ads upgrade
                log.debug("Purchase is premium upgrade. Congratulating user.");
                alert("Thank you for upgrading to premium!");
                mNoAdsPurchased = true;
                // Persists the flag as the string true under the no-ads key; commit writes
                // synchronously.
                activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                        .putString(activity.getString(R.string.no_ads_key), String.valueOf(mNoAdsPurchased)).commit();

                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).dontShowAds = true;

                    // When the shop menu is open, it is closed and opened again, so it is built
                    // anew with the new purchase state.
                    if (((BaseActivity) activity).shopOpened) {
                        // Close the menu
                        ((BaseActivity) activity).closeShopMenu();

                        // Open again the cart
                        ((BaseActivity) activity).executeOpenShopCart();
                    }
                }

            } else {
                // bought one of the coins bundles. We consume it immediately
                log.debug("Purchase is coins. Starting coins consumption.");
                // Buying in progress
                buying = true;
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };
    // Callback that notifies when a consumption is finished
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Credits a consumed coins pack. The amount comes from an integer resource chosen by the
        // ending of the SKU, e.g. a SKU ending in _medium adds the medium amount; a SKU that
        // matches none of the four endings adds 0. A failed consumption only complains and credits
        // nothing.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            log.debug("Consumption finished. Purchase: " + purchase + ", result: " + result);

            // We know this is the coins type, so no need to verify.
            int coinsEarned = 0;
            // Captured before the balance is touched, because mCoins is set to 0 below and the
            // unknown state would otherwise be lost.
            boolean balanceUnknown = mCoins < 0;
            if (result.isSuccess()) {
                // successfully consumed, so we apply the effects of the item in our
                // game world's logic, which in our case means filling the coins
                log.debug("Consumption successful. Provisioning.");
                if (mCoins < 0) {
                    mCoins = 0;
                }
                if (purchase.getSku().endsWith("_low")) {
                    coinsEarned = activity.getResources().getInteger(R.integer.prod_coins_low_amount_key);
                } else if (purchase.getSku().endsWith("_medium")) {
                    coinsEarned = activity.getResources().getInteger(R.integer.prod_coins_medium_amount_key);
                } else if (purchase.getSku().endsWith("_high")) {
                    coinsEarned = activity.getResources().getInteger(R.integer.prod_coins_high_amount_key);
                } else if (purchase.getSku().endsWith("_super")) {
                    coinsEarned = activity.getResources().getInteger(R.integer.prod_coins_super_amount_key);
                }
                if (mCoins < 0) {
                    mCoins = 0;
                }
                log.debug("coinsEarned " + coinsEarned + " minutes. Your actual coins is " + String.valueOf(mCoins));
                // With an unknown balance the credit goes to addToCoins, which sees mCoins back at
                // -1 and stores the coins as pending until the next load. With a known balance the
                // coins are added directly, e.g. 40 plus a 100 pack gives 140.
                if (balanceUnknown) {
                    // the balance is not loaded yet: the coins wait aside for the next load to add and upload
                    mCoins = -1;
                    addToCoins(coinsEarned);
                } else {
                    mCoins += coinsEarned;
                }
                // Upload the purchased coins
                saveCoinsPurchased(coinsEarned, purchase.getOrderId());
                log.debug("Got " + coinsEarned + " minutes. Your coins now is " + String.valueOf(mCoins));
                alert("You get " + coinsEarned + " minutes. Your coins now is " + String.valueOf(mCoins));
            } else {
                complain("Error while consuming: " + result);
            }

            log.debug("End consumption flow.");
        }
    };
    String mOrderId = "";

    /**
     * Initialization by constructor
     */
    public ActivityInappBillUtil(Activity activity, int callBackMethodIndex) {
        // The activity is bound before init because init reads its views, strings and network
        // state right away.
        this.activity = activity;
        this.init(callBackMethodIndex);
    }

    /**
     * Initialization it should be called from constructor
     */
    public void init(int callBackMethodIndex) {
        // Starts the remote balance load first, then the billing helper. Setup and the inventory
        // query are asynchronous, so the activity callback chosen by callBackMethodIndex runs
        // later from the helper's listeners; a failed setup calls that callback with a null
        // inventory.
        log.debug("[init] Called...");
        this.callBackMethodIndex = callBackMethodIndex;

        loadData();

        String base64EncodedPublicKey = activity.getString(R.string.b64Key);
        // Create the helper, passing it our context and the public key to verify signatures with
        log.debug("Creating IAB helper.");
        mHelper = new IabHelper(activity, base64EncodedPublicKey);
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        log.debug("Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                log.debug("Setup finished.");
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    if (activity instanceof BaseActivity) {
                        // The field is read when setup finishes, so a call to initInventory in
                        // between changes which callback runs.
                        switch (ActivityInappBillUtil.this.callBackMethodIndex) {
                            case START_APP_METTHOD: ((BaseActivity) activity).startApp(null); break;
                            case OPEN_CART_APP_METTHOD: ((BaseActivity) activity).doOpenShopCart(null); break;
                        }
                    }  else if (activity instanceof MultiplRealTimeActivity) {
                        if (ActivityInappBillUtil.this.callBackMethodIndex == START_APP_METTHOD) {
                            ((MultiplRealTimeActivity) activity).postOnCreate(null);
                        }
                    }
                    return;
                }
                log.debug("Setup successful. Querying inventory.");
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                ArrayList<String> skuList = new ArrayList<String>();
                // The SKU list comes from the activity; for any other activity type the query runs
                // with the empty list created above.
                if (activity instanceof BaseActivity) {
                    skuList = ((BaseActivity) activity).skuList;
                } else if (activity instanceof MultiplRealTimeActivity) {
                    skuList = ((MultiplRealTimeActivity) activity).skuList;
                }
                skuArray = new JSONArray(skuList);
                // onDestroyBillOperations can set mHelper to null before setup finishes. In that
                // case the listener is called directly with a failure result, so the activity
                // still gets its callback.
                if (mHelper != null) {
                    mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
                } else {
                    log.debug("mHelper is null!!!");
                    mGotInventoryListener.onQueryInventoryFinished(new IabResult(-1008, "mHelper is null."), null);
                }
            }
        });
    }

    /**
     * Queries the inventory when it is not available yet
     */
    void initInventory(final int _callBackMethodIndex, ArrayList<String> skuList) {
        // Runs the inventory query again with a new callback choice. The choice stays in
        // callBackMethodIndex afterwards, so later queries through the same listener use it too;
        // nothing happens once the helper is gone.
        log.debug("[initInventory] INIT with _callBackMethodIndex: " + _callBackMethodIndex);
        try {
            callBackMethodIndex = _callBackMethodIndex;
            if (mHelper != null) {
                mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
            }
        } finally {
            log.debug("[initInventory] " + "END");
        }
    }

    // User clicked a "Buy coins" item
    public void buyCoins(View view) {
        // The clicked view's tag is the SKU to buy, as set on each coins shop row; the helper must
        // still exist at this point.
        log.debug("Buy coins button clicked.");

        log.debug("Launching purchase flow for coins.");
        mHelper.launchPurchaseFlow(activity, String.valueOf(view.getTag()), RC_REQUEST,
                mPurchaseFinishedListener);

    }

    // User clicked the "Upgrade to no ads" button.
    public void buyNoAds(View view) {
        // Launches the no-ads purchase; its result arrives in mPurchaseFinishedListener.
        log.debug("No ads required; launching purchase flow for no ads.");

        mHelper.launchPurchaseFlow(activity, activity.getString(R.string.prod_no_ads_in_game_key), RC_REQUEST,
                mPurchaseFinishedListener);
    }

    /**
     * The activity must forward its activity results here for purchase flows to finish; returns
     * whether the helper took the result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the amount and order id in fields, because the background task reads them when it
     * builds the request, then sends uploadCoinsPurchased.
     */
    private void saveCoinsPurchased(int coins, String orderId) {
        log.debug("[saveCoinsPurchased] INIT with coins: " + coins + " orderId: " + orderId);
        try {
            mCoinsPurchased = coins;
            mOrderId = orderId;
            new UploadCoinsWebTask().execute(SAVE_COINS_PURCHASED_ACTION);
        } finally {
            log.debug("[saveCoinsPurchased] " + "INIT");
        }
    }

    /**
     * Takes a stake and records how much was really taken, which is capped at the balance. E.g.
     * with a balance of 2 and a stake of 3, removed rises by 3 and the balance goes to -1; removed
     * then drops by 1 to 2 and the balance is set to 0. The new balance is uploaded at once.
     */
    public void removeCoinsAmount(int coinsAmount) {
        log.debug("Removing coins. coins: " + coinsAmount);
        mCoinsRemoved += coinsAmount;
        mCoins -= coinsAmount;
        if (mCoins < 0) {
            mCoinsRemoved += mCoins;
            mCoins = 0;
        }
        log.debug("Play. Coins now is " + mCoins);
        saveCoinsFromMultiplayer();
    }

    /**
     * Adds back everything removed since the last reset, uploads the result, shows the refund and
     * clears the counter, so a second call adds nothing more.
     */
    public void restoreWinnerCoins() {
        log.debug("[restoreWinnerCoins] INIT with mCoinsRemoved: " + mCoinsRemoved);
        try {
            log.debug("[restoreWinnerCoins] mCoins before restored: " + mCoins);
            this.mCoins = mCoins + mCoinsRemoved;
            log.debug("[restoreWinnerCoins] mCoins restored: " + mCoins);
            saveCoinsFromMultiplayer();
            alertWinnerCoinsRefunded(mCoinsRemoved);
            mCoinsRemoved = 0;
        } finally {
            log.debug("[restoreWinnerCoins] " + "END");
        }
    }

    /**
     * Drops the record of removed coins, so a later restoreWinnerCoins adds back 0.
     */
    public void forfeitCoinsRemoved() {
        log.debug("[forfeitCoinsRemoved] INIT with mCoinsRemoved: " + mCoinsRemoved);
        try {
            mCoinsRemoved = 0;
        } finally {
            log.debug("[forfeitCoinsRemoved] " + "END");
        }
    }

    /**
     * Returns false with an information dialog when the counter view is missing or shows the
     * no-info symbol. Returns false and opens the coins shop when the balance is below the
     * minimum, with the minimum written over the #coins_number# marker, e.g. 3. Otherwise returns
     * true.
     */
    public boolean canPlayMultiplayer() {
        // Check coins to play multiplayer. If the user have not minimum coins this method will show a warning dialog.
        TextView coinsAmountTxt = null;
        if (activity instanceof ClubsMainActivity) {
            coinsAmountTxt = ((ClubsMainActivity) activity).findViewById(R.id.coins_amount_txt);
        } else if (activity instanceof MultiplRealTimeActivity) {
            coinsAmountTxt = ((MultiplRealTimeActivity) activity).findViewById(R.id.coins_amount_txt);
        }
        if (coinsAmountTxt == null || coinsAmountTxt.getText().equals(NO_COINS_INFO_SIMBOL)) {
            alertNoCoinsInfo(activity.getString(R.string.no_info_for_coins_msg));
            return false;
        } else if (mCoins < MINIMUM_COINS_4_MULTIPLAYER) {
            alertNotEnoughCoins(activity.getString(R.string.not_enough_coins_msg).replace("#coins_number#", String.valueOf(MINIMUM_COINS_4_MULTIPLAYER)));
            return false;
        }
        return true;
    }

    /**
     * We're being destroyed. It's important to dispose of the helper here!
     */
    public void onDestroyBillOperations() {
        // very important:
        log.debug("Destroying helper.");
        // Disposes the helper and clears the field. buyCoins, buyNoAds and handleActivityResult
        // use mHelper without a check, so they must not be called after this.
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }

    /**
     * Reloads the balance unless buying is set; the purchase upload chain clears that flag when it
     * ends.
     */
    public void loadDataAndUpdateUi() {
        log.debug("[loadDataAndUpdateUi] " + "INIT");
        try {
            // Load data if buying is not started
            if (!buying) {
                // Load data from remote
                loadData();
            } else {
                log.debug("[loadDataAndUpdateUi] " + "Buying process! Returning!");
            }
        } finally {
            log.debug("[loadDataAndUpdateUi] " + "END");
        }
    }

    /**
     * Shows the balance only when a coin view exists. An unknown balance only clears
     * loadDataCalled, so the next loadData can ask again. Going offline turns the balance back to
     * unknown and shows the no-internet text. After a successful display, any pending multiplayer
     * invite is accepted once.
     */
    public void updateUi() {
        log.debug("[updateUi] " + "INIT");
        if (activity.findViewById(R.id.coins_amount_txt) != null || activity.findViewById(R.id.coins_in_game) != null) {
            // If we could not determine the real mCoins status we return
            if (mCoins < 0) {
                log.debug("[updateUi] mCoins minor of 0: " + mCoins);
                resetFlags();
            } else {
                if (!Utilities.isNetworkAvailable(activity)) {
                    log.debug("[updateUi] " + "no internet setting mCoins to -1:");
                    mCoins = -1;
                    refreshCoinsView("", activity.getString(R.string.my_coins_no_internet_msg));
                    loadDataCalled = false;
                    return;
                }
                // Display our mCoins
                doUpdateUI();

                loadDataCalled = false;

                // The invite is cleared only for the two activity types that can accept it; for
                // any other type it stays pending.
                if (multiplayerInviteId != null && !multiplayerInviteId.isEmpty()) {
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).acceptInviteToRoom(multiplayerInviteId);
                        multiplayerInviteId = null;
                    } else if (activity instanceof MultiplRealTimeActivity) {
                        ((MultiplRealTimeActivity) activity).acceptInvitePosted(multiplayerInviteId);
                        multiplayerInviteId = null;
                    }
                }
            }
        }
        log.debug("[updateUi] " + "END");
    }

    // Upload the current mCoins after a multiplayer change
    public void saveCoinsFromMultiplayer() {
        // Saves nothing unless the counter view is on screen. Online, it starts the upload and
        // refreshes the counter at once without waiting for the reply; a failed reply reaches
        // updateUiFromRemote, which falls back to saveData. Offline, nothing is saved and the
        // no-internet text is shown.
        log.debug("[saveCoinsFromMultiplayer] " + "INIT");
        try {
            // If the status activity is not visible returns without save
            if (activity.findViewById(R.id.coins_amount_txt) == null) {
                return;
            }
            if (Utilities.isNetworkAvailable(activity)) {
                new UploadCoinsWebTask().execute(SAVE_COINS_MULTIPL_ACTION);
                doUpdateUI();
            } else {
                log.debug("[saveCoinsFromMultiplayer] " + "no internet");
                refreshCoinsView("", activity.getString(R.string.my_coins_no_internet_msg));
            }
        } finally {
            log.debug("[saveCoinsFromMultiplayer] " + "INIT");
        }
    }

    /**
     * Formats mCoins with Utilities.getCoinsAmount and writes it, together with the coins label,
     * when either coin view exists.
     */
    private void doUpdateUI() {
        log.debug("[doUpdateUI] " + "INIT");
        try {
            if (activity.findViewById(R.id.coins_amount_txt) != null || activity.findViewById(R.id.coins_in_game) != null) {
                log.debug("[doUpdateUI] updating ui with mCoins: " + mCoins + "...");
                // mCoins format
                String formattedCoins = Utilities.getCoinsAmount(mCoins);
                String kindOfCoins = activity.getString(R.string.coins_lbl);
                log.debug("[doUpdateUI] setting coins text: " + formattedCoins);
                refreshCoinsView(formattedCoins, kindOfCoins);
            }
        } finally {
            log.debug("[doUpdateUI] " + "END");
        }
    }

    /**
     * Writes the count and label into whichever coin views the current layout has. Each view is
     * checked before it is written, so a layout with only one of them still works; for
     * MultiplRealTimeActivity the coins section is also made visible.
     */
    private void refreshCoinsView(String formattedCoins, String kindOfCoins) {
        log.debug("[refreshCoinsView] " + "INIT");
        try {
            if (activity.findViewById(R.id.coins_amount_txt) != null) {
                ((TextView) activity.findViewById(R.id.coins_amount_txt)).setText(formattedCoins);
                ((TextView) activity.findViewById(R.id.coins_kind_txt)).setText(kindOfCoins);
            }
            if (activity.findViewById(R.id.coins_in_game) != null) {
                ((TextView) activity.findViewById(R.id.coins_in_game)).setText(formattedCoins);
            }
            if (activity instanceof MultiplRealTimeActivity) {
                activity.findViewById(R.id.coins_section).setVisibility(View.VISIBLE);
            }
        } finally {
            log.debug("[refreshCoinsView] " + "END");
        }
    }

    // Enables or disables the "please wait" screen.
    public void setWaitScreen(boolean set) {
        // While a BaseActivity sign-in is in progress, the screens are left as they are.
        if (activity instanceof BaseActivity) {
            if (((BaseActivity) activity).mSignInClicked) {
                return;
            }
        }
        // The main and wait screens are set opposite to each other: set true shows the wait screen
        // and hides the main one.
        activity.findViewById(R.id.screen_main).setVisibility(set ? View.GONE : View.VISIBLE);
        // The leaderboards and cart icons follow the main screen only on ClubsMainActivity, and
        // only outside its first-time settings.
        if (activity instanceof ClubsMainActivity && !((ClubsMainActivity)activity).isFirstTimeSettings) {
            activity.findViewById(R.id.leaderboards_icon).setVisibility(set ? View.GONE : View.VISIBLE);
            activity.findViewById(R.id.shoping_cart_icon).setVisibility(set ? View.GONE : View.VISIBLE);
        }
        activity.findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
    }
    /**
     * Errors are logged at error level and passed to alert, which may suppress the dialog.
     */
    void complain(String message) {
        log.error("**** Clubs Error: " + message);
        alert("Error: " + message);
    }

    /**
     * Shows a dialog with only the OK button, and that button dismisses it.
     */
    void alertNoCoinsInfo(String message) {
        log.debug("[alertNoCoinsInfo] INIT with message: " + message);
        try {
            final Dialog dialog = Utilities.prepareYesNoPopup(activity, message);
            ImageView ko = dialog.findViewById(R.id.ko_image);
            ImageView ok = dialog.findViewById(R.id.ok_image);

            ko.setVisibility(View.INVISIBLE);
            ok.setVisibility(View.VISIBLE);
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();

                }
            });
            dialog.show();
        } finally {
            log.debug("[alertNoCoinsInfo] " + "END");
        }
    }

    /**
     * The not-enough-coins warning is shown as the coins shop itself, with the message at its top.
     */
    void alertNotEnoughCoins(String message) {
        log.debug("[alertNotEnoughCoins] " + "EXECUTE");
        initCoinsShop(message);
    }

    /**
     * Builds a fresh popup on each call and lists only the low, medium and high packs. With the
     * activity's stored inventory (BaseActivity only) the shop opens right away; otherwise an
     * inventory query starts, and mGotInventoryListener opens the shop when that query succeeds.
     */
    public void initCoinsShop(String message) {
        log.debug("[initCoinsShop] " + "INIT");
        try {
            layoutShop = LayoutInflater.from(activity).inflate(R.layout.shoping_coins_popup, null);
            shopPopupWindow = new PopupWindow(layoutShop, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ((TextView) layoutShop.findViewById(R.id.msgText)).setText(message);
            ImageView ko = layoutShop.findViewById(R.id.ko_image);
            ko.setVisibility(View.VISIBLE);
            ko.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closeCoinsShopMenu();
                }
            });

            skuListTShop = new ArrayList<String>();
            skuListTShop.add(activity.getString(R.string.prod_coins_low_key));
            skuListTShop.add(activity.getString(R.string.prod_coins_medium_key));
            skuListTShop.add(activity.getString(R.string.prod_coins_high_key));

            Inventory inventory = null;
            if (activity instanceof BaseActivity) {
                inventory = ((BaseActivity) activity).inventory;
            }

            if (inventory == null) {
                initInventory(OPEN_COINS_CART_APP_METHOD, skuListTShop);
            } else {
                openCoinsShop(inventory);
            }
        } finally {
            log.debug("[initCoinsShop] " + "END");
        }
    }

    /**
     * Fills the popup with one tappable row per SKU plus the free coins row, then shows it; it
     * needs the layoutShop built by initCoinsShop. Each row's tag holds its SKU, which buyCoins
     * reads on tap, and a SKU without details in the inventory shows NA for title and price.
     */
    void openCoinsShop(Inventory inventory) {
        log.debug("[openCoinsShop] " + "INIT");
        try {
            LinearLayout layoutList = layoutShop.findViewById(R.id.itemsList);
            // Rows from an earlier fill are cleared first, so the list is not doubled.
            layoutList.removeAllViews();
            if (skuListTShop != null) {
                LinearLayout itemLayout;
                LinearLayout.LayoutParams layoutParams;
                for (String item : skuListTShop) {
                    itemLayout = new LinearLayout(layoutShop.getContext());
                    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 0, 0, 5);
                    itemLayout.setLayoutParams(layoutParams);
                    itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                    itemLayout.setBackground(activity.getResources().getDrawable(R.drawable.btn_wood_thin));
                    itemLayout.setTag(item);
                    // Add image
                    int shopItemIcon = getShopItemIcon(item);
                    itemLayout.addView(prepareShopItemEl(layoutShop, IMAGE_VIEW_TYPE, shopItemIcon, null, null));
                    // Add text
                    String title = "NA";
                    String price = "NA";
                    if (inventory.hasDetails(item)) {
                        title = inventory.getSkuDetails(item).getTitle();
                        price = inventory.getSkuDetails(item).getPrice();
                    }
                    itemLayout.addView(prepareShopItemEl(layoutShop, TEXT_VIEW_TYPE, -1, title, null));
                    // Add price
                    itemLayout.addView(prepareShopItemEl(layoutShop, TEXT_VIEW_PRICE_TYPE, -1, price, Gravity.RIGHT));
                    // Add onClick event
                    itemLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            buyCoins(v);
                        }
                    });
                    layoutList.addView(itemLayout);
                }
                // Adding free coins element
                layoutList.addView(prepareFreeCoinsEl(layoutShop));
                // showCoinsShopMenu toggles, so if the popup is already marked open, this call
                // closes it instead.
                showCoinsShopMenu();
            }
        } finally {
            log.debug("[openCoinsShop] " + "END");
        }
    }

    /**
     * Builds the last shop row, which offers a rewarded ad and reuses the low pack icon and tag.
     * It is clickable only when the activity reports a loaded rewarded ad; otherwise it gets the
     * disabled background and no click handler.
     */
    public LinearLayout prepareFreeCoinsEl(View layoutShop) {
        log.debug("[prepareFreeCoinsEl] " + "INIT");
        // Creating element
        LinearLayout el = new LinearLayout(layoutShop.getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 5);
        el.setLayoutParams(layoutParams);
        el.setOrientation(LinearLayout.HORIZONTAL);
        el.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_wood_thin));
        el.setTag(activity.getString(R.string.prod_coins_low_key));
        // Add image
        el.addView(prepareShopItemEl(layoutShop, IMAGE_VIEW_TYPE, getShopItemIcon(activity.getString(R.string.prod_coins_low_key)), null, null));
        // Add text
        el.addView(prepareShopItemEl(layoutShop, TEXT_VIEW_TYPE, -1, activity.getString(R.string.gainFreeCoinsTitle), null));
        if ((activity instanceof ClubsMainActivity && ((ClubsMainActivity) activity).rewardedAdLoaded) ||
            (activity instanceof MultiplRealTimeActivity && ((MultiplRealTimeActivity) activity).rewardedAdLoaded)) {
            log.debug("[prepareFreeCoinsEl] " + "rewardedAdLoaded: true");
            // Set enabled
            el.setEnabled(true);
            // Add onClick event
            el.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showRewardAd(v);
                }
            });
        } else {
            log.debug("[prepareFreeCoinsEl] " + "rewardedAdLoaded: false");
            el.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_wood_disabled_thin));
            // Set disabled
            el.setEnabled(false);
        }
        log.debug("[prepareFreeCoinsEl] " + "END");
        return el;
    }

    /**
     * Hands the tap to the activity's own rewarded ad method; other activity types do nothing.
     */
    public void showRewardAd(View view) {
        if (activity instanceof ClubsMainActivity) {
            ((ClubsMainActivity) activity).showRewardedAd(view);
        } else if (activity instanceof MultiplRealTimeActivity) {
            ((MultiplRealTimeActivity) activity).showRewardedAd(view);
        }
    }

    /**
     * Toggles the popup. The popup fills the screen at 0,0, so showAtLocation uses the anchor view
     * only for its window; BaseActivity anchors to its cart icon and other activities to the menu
     * frame.
     */
    public void showCoinsShopMenu() {
        if (!coinsShopOpened) {
            shopPopupWindow.setAnimationStyle(R.style.PopupAnimation);
            int whereToHook = R.id.menuFrame;
            if (activity instanceof BaseActivity) {
                whereToHook = R.id.shoping_cart_icon;
            }
            shopPopupWindow.showAtLocation((View) activity.findViewById(whereToHook), Gravity.NO_GRAVITY, 0, 0);
            // Focusability changed on a popup that is already showing takes effect only after
            // update, which is why update is called next.
            shopPopupWindow.setFocusable(true);
            shopPopupWindow.update();
            coinsShopOpened = true;
        } else {
            closeCoinsShopMenu();
        }
    }

    /**
     * Needs the popup built by initCoinsShop; it clears the open flag, so the next
     * showCoinsShopMenu shows the popup again.
     */
    public void closeCoinsShopMenu() {
        shopPopupWindow.dismiss();
        shopPopupWindow.setFocusable(false);
        coinsShopOpened = false;
    }

    /**
     * Maps a SKU to its icon, with high and super sharing the large icon. An unknown SKU gives -1,
     * which prepareShopItemEl cannot load as a drawable.
     */
    public int getShopItemIcon(String item) {
        log.debug("[getShopItemIcon] INIT with sku: " + item);
        int shopItemIcon = -1;
        try {
            if (item.equals(activity.getString(R.string.prod_coins_low_key))) {
                shopItemIcon = R.drawable.coins_small;
            } else if (item.equals(activity.getString(R.string.prod_coins_medium_key))) {
                shopItemIcon = R.drawable.coins_medium;
            } else if (item.equals(activity.getString(R.string.prod_coins_high_key)) ||
                    item.equals(activity.getString(R.string.prod_coins_super_key))) {
                shopItemIcon = R.drawable.coins_large;
            } else if (item.equals(activity.getString(R.string.prod_no_ads_in_game_key))) {
                shopItemIcon = R.drawable.no_ads_icon;
            }
        } finally {
            log.debug("[getShopItemIcon] END");
        }
        return shopItemIcon;
    }

    /**
     * Builds one row element by type: an icon, a label or a price. The price text sits in its own
     * full-width layout with right gravity, so it lands at the right end of the row. Null text
     * becomes empty, gravity applies only when given, and an unknown type returns null.
     */
    public View prepareShopItemEl(View layoutShop, int type, int drawable, String text, Integer gravity) {
        log.debug("[prepareShopItemEl] type: " + type);
        View el = null;
        LinearLayout.LayoutParams layoutParams;
        switch (type) {
            case IMAGE_VIEW_TYPE:
                ImageView image = new ImageView(layoutShop.getContext());
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                layoutParams.leftMargin = 5;
                image.setLayoutParams(layoutParams);
                image.setImageDrawable(activity.getResources().getDrawable(drawable));
                el = image;
                break;
            case TEXT_VIEW_TYPE:
                TextView textView = new TextView(layoutShop.getContext());
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                layoutParams.leftMargin = 5;
                textView.setLayoutParams(layoutParams);
                textView.setText(text == null ? "" : text);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                if (gravity != null) {
                    textView.setGravity(gravity);
                }
                el = textView;
                break;
            case TEXT_VIEW_PRICE_TYPE:
                LinearLayout layout = new LinearLayout(activity);
                // set the LayoutParams on LinearLayout
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                layout.setLayoutParams(layoutParams);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setGravity(Gravity.RIGHT);
                // Creating text view
                TextView textPriceView = new TextView(layoutShop.getContext());
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                layoutParams.leftMargin = 5;
                layoutParams.rightMargin = 5;
                textPriceView.setLayoutParams(layoutParams);
                textPriceView.setText(text == null ? "" : text);
                textPriceView.setTextColor(Color.WHITE);
                textPriceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                if (gravity != null) {
                    textPriceView.setGravity(gravity);
                }

                layout.addView(textPriceView);
                el = layout;
        }
        return el;
    }
    /**
     * Shows a message in which OK and cancel both dismiss the dialog, but only when showAlerts is
     * set.
     */
    void alert(String message) {
        log.debug("[alert] showAlerts: " + showAlerts);
        if (!showAlerts) {
            return;
        }
        final Dialog dialog = Utilities.prepareYesNoPopup(activity, message);
        ImageView ko = dialog.findViewById(R.id.ko_image);
        ImageView ok = dialog.findViewById(R.id.ok_image);

        ko.setVisibility(View.VISIBLE);
        ok.setVisibility(View.VISIBLE);
        ko.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        log.debug("Showing alert dialog: " + message);
        dialog.show();
    }

    /**
     * Builds a titleless dialog on a transparent background, with a winner line added to its list
     * and the refund text, e.g. the restore message, then 5, then the coins label. The dialog is
     * kept in a public field, so it can be reached from outside after it is shown.
     */
    void alertWinnerCoinsRefunded(int coinsRefunded) {
        log.debug("[" + "] INIT with coinsRefunded: " + coinsRefunded);
        try {
            dialogWinnerCoinsRefund = new Dialog(activity);
            // custom dialog
            dialogWinnerCoinsRefund.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogWinnerCoinsRefund.setContentView(R.layout.custom_msg_popup);
            dialogWinnerCoinsRefund.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            LinearLayout layoutList = dialogWinnerCoinsRefund.findViewById(R.id.msgListView);
            TextView winnerText = new TextView(activity);
            winnerText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            winnerText.setTextColor(Color.parseColor("#FFFFFF"));
            winnerText.setText(activity.getString(R.string.you_are_the_winner));
            layoutList.addView(winnerText);
            TextView msgText = dialogWinnerCoinsRefund.findViewById(R.id.msgText);
            msgText.setText(activity.getString(R.string.restore_coins_msg) + " " + coinsRefunded + " " + activity.getString(R.string.coins_lbl));
            dialogWinnerCoinsRefund.getWindow().getAttributes().windowAnimations = R.anim.popupanim;

            dialogWinnerCoinsRefund.show();
        } finally {
            log.debug("[" + "] " + "END");
        }
    }

    /**
     * Stores an invite id for updateUi to accept after the next successful balance display.
     */
    public void setInvitePending(String multiplayerInviteId) {
        log.debug("[setInvitePending] " + "INIT");
        try {
            this.multiplayerInviteId = multiplayerInviteId;
        } finally {
            log.debug("[setInvitePending] " + "END");
        }
    }

    // Save data
    void saveData() {
        // Upload to remote when online with a known balance, otherwise keep the not uploaded coins locally
        if (Utilities.isNetworkAvailable(activity) && mCoins >= 0) {
            log.debug("Saving data to remote: coins = " + String.valueOf(mCoins));
            // The save goes through the first-coins check, and that reply forwards to uploadCoins,
            // which sends the current mCoins.
            updatePostCoinsFirstDone(SAVE_COINS_ACTION);
        } else {
            log.debug("Saved data to local: mNotUploadedTm = " + String.valueOf(mNotUploadedTm));
            final SharedPreferences mSharedPreferencesGame = activity.getSharedPreferences(
                    activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mSharedPreferencesGame.edit();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("encrypt.iv", activity.getString(R.string.aes_crypt_iv));
            params.put("encrypt.key", activity.getString(R.string.aes_crypt_key));
            // Only the pending count mNotUploadedTm is stored here, encrypted without URL
            // encoding; the not-uploaded flag is set after the value is written.
            String encodedData = encryptAES(String.valueOf(mNotUploadedTm), params, false);
            mEditor.putString(activity.getString(R.string.prod_coins_amount_key), encodedData);

            mEditor.commit();
            saveNotUploaded(true);
        }
    }

    void saveDataDirectly() {
        // Uploads mCoins straight away, skipping the first-coins check. Its only caller here is
        // the balance reply after pending coins are merged; offline it does nothing.
        log.debug("[saveDataDirectly] " + "INIT");
        try {
            if (!Utilities.isNetworkAvailable(activity)) {
                log.debug("[saveDataDirectly] " + "No internet...");
                return;
            }
            // Upload the mCoins
            new UploadCoinsWebTask().execute(SAVE_COINS_ACTION);
        } finally {
            log.debug("[saveDataDirectly] " + "END");
        }

    }
    // Save not uploaded flag to preferences
    void saveNotUploaded(boolean notUploaded) {
        // The flag tells a later balance load that the stored encrypted amount must be merged.
        final SharedPreferences mSharedPreferencesGame = activity.getSharedPreferences(
                activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPreferencesGame.edit();
        mEditor.putBoolean(activity.getString(R.string.prod_coins_not_uploaded_key), notUploaded);
        mEditor.commit();
        log.debug("Saved not uploaded flag = " + notUploaded);
    }
    /**
     * Reads the not-uploaded flag, which defaults to false when it was never written.
     */
    boolean haveNotUploadedInMemory() {
        log.debug("haveNotUploadedInMemory Execute...");
        final boolean haveNotUploaded = activity.getSharedPreferences(
                activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE).
                getBoolean(activity.getString(R.string.prod_coins_not_uploaded_key), false);
        log.debug("haveNotUploadedInMemory END with result: " + haveNotUploaded);
        return haveNotUploaded;
    }

    /**
     * Offline, the balance becomes unknown and, if the counter view exists, the counter shows the
     * no-internet text. Online, one request chain starts per loadDataCalled cycle: a first-coins
     * check whose reply then asks for the balance.
     */
    void loadData() {
        log.debug("[loadData] " + "loadDataCalled: " + loadDataCalled);
        if (!Utilities.isNetworkAvailable(activity)) {
            log.debug("[loadData] " + "no internet setting mCoins to -1:");
            mCoins = -1;
            if (activity.findViewById(R.id.coins_amount_txt) != null) {
                refreshCoinsView("", activity.getString(R.string.my_coins_no_internet_msg));
            }
            return;
        }

        if (!loadDataCalled) {
            log.debug("[loadData] " + "Loading coins from remote...");
            loadDataCalled = true;
            updatePostCoinsFirstDone(GET_COINS_ACTION);
        }
    }

    /**
     * Clearing this flag is what lets the next loadData send a new request.
     */
    public void resetFlags() {
        log.debug("[resetFlags] " + "INIT");
        try {
            loadDataCalled = false;
        } finally {
            log.debug("[resetFlags] " + "END");
        }
    }

    /**
     * Restores mNotUploadedTm from preferences. An absent value means 0; a value that fails to
     * decrypt or parse is logged, and the field keeps its previous value.
     */
    void loadNotUploadedTm() {
        log.debug("Loading not uploaded from memory...");
        String encodedData = activity.getSharedPreferences(
                activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getString(activity.getString(R.string.prod_coins_amount_key), null);
        if (encodedData == null) {
            // There is nothing in memory to load
            mNotUploadedTm = 0;
            log.debug("[loadNotUploadedTm] mNotUploadedTm: " + mNotUploadedTm);
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("encrypt.iv", activity.getString(R.string.aes_crypt_iv));
            params.put("encrypt.key", activity.getString(R.string.aes_crypt_key));
            try {
                final String timStr = decryptAES(encodedData, params, false);
                // decryptAES returns null on failure, and Integer.valueOf of null throws, which
                // lands in the catch below.
                mNotUploadedTm = Integer.valueOf(timStr);
                log.debug("[loadNotUploadedTm] mNotUploadedTm: " + mNotUploadedTm);
            } catch (Exception e) {
                log.error("loadNotUploadedTm error", e);
            }
        }
    }

    /**
     * Removes only the stored amount; saveNotUploaded(false) clears the flag separately.
     */
    void removeNotUploadedTm() {
        log.debug("Removing not uploaded from memory...");
        final SharedPreferences.Editor mEditor = activity.getSharedPreferences(
                activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
        mEditor.remove(activity.getString(R.string.prod_coins_amount_key)).commit();
    }

    /**
     * Each balance load or save started here first asks whether the free starting coins were
     * given. postAction is sent along with the request, and the reply decides what runs next;
     * offline it does nothing.
     */
    void updatePostCoinsFirstDone(String postAction) {
        log.debug("[updatePostCoinsFirstDone] " + "Loading first coins from remote...");
        if (!Utilities.isNetworkAvailable(activity)) {
            log.debug("[updatePostCoinsFirstDone] " + "No internet...");
            return;
        }
        new UploadCoinsWebTask().execute(GET_FIRST_COINS_ACTION, postAction);
    }

    /**
     * Marks the starting coins as given on the server; the reply then starts postAction, which
     * here is the upload of the new balance.
     */
    void setRemoteCoinsFirstDone(String postAction) {
        log.debug("Setting first coins from remote...");
        if (!Utilities.isNetworkAvailable(activity)) {
            log.debug("No internet...");
            return;
        }
        new UploadCoinsWebTask().execute(SAVE_FIRST_COINS_ACTION, postAction);
    }

    /**
     * Online with a known balance, the coins are added to mCoins. Otherwise they are added to the
     * pending count reloaded from preferences, e.g. a stored 5 plus 10 gives 15. saveData then
     * uploads or stores, checking the same conditions again.
     */
    public void addToCoins(int tm) {
        if (Utilities.isNetworkAvailable(activity) && mCoins >= 0) {
            if (mCoins < 0) {
                this.mCoins = 0;
            }
            this.mCoins += tm;
        } else {
           loadNotUploadedTm();
           mNotUploadedTm += tm;
        }
        saveData();
    }

    public int getMCoins() {
        // Return the coins
        return mCoins;
    }

    /**
     * Handles a decrypted JSON reply by reading success, message and action and branching on the
     * action. A missing field throws JSONException, which is only logged; a null or empty reply
     * does nothing.
     */
    public void updateUiFromRemote(String _src) {
        log.debug("[updateUiFromRemote] " + "INIT with src: " + _src);
        try {
            if (_src != null && !_src.isEmpty()) {
                JSONObject src = new JSONObject(_src);
                int errorCode = src.getInt("success");
                String errorMsg = src.getString("message");
                log.debug("[updateUiFromRemote] errorCode: " + errorCode + " | errorMsg: " + errorMsg);
                String action = src.getString("action");
                log.debug("[updateUiFromRemote] action: " + action);

                if (errorCode == OK) {
                    // Balance reply: coins_obj[0].coins must be coins_number_<n>, e.g.
                    // coins_number_42 sets mCoins to 42. An empty, unprefixed or non-numeric value
                    // leaves mCoins unchanged and shows nothing.
                    if (action.equals(GET_COINS_ACTION)) {
                        // JSON Array
                        JSONArray getCoinsObj = src.getJSONArray("coins_obj");
                        // Get the first json object from the array
                        JSONObject coinsObj = getCoinsObj.getJSONObject(0);
                        // Fetch data as String from json array
                        final String coinsStr = coinsObj.getString("coins");
                        if (coinsStr == null || coinsStr.isEmpty()) {
                            log.error("[updateUiFromRemote] coinsStr null or empty!. timStr: [" + coinsStr + "]", new Throwable("coinsStr null or empty!"));
                            return;
                        }
                        if (!coinsStr.startsWith(COINS_NUMBER_PREFIX)) {
                            log.error("[updateUiFromRemote] coinsStr is malformed!. timStr: [" + coinsStr + "]", new Throwable("coinsStr is malformed!"));
                            return;
                        }
                        // Here we obtain the coins number removing the prefix part
                        final String coinsInfo = coinsStr.substring(COINS_NUMBER_PREFIX.length());
                        try {
                            mCoins = Integer.parseInt(coinsInfo);
                        } catch (Exception e) {
                            log.error("[updateUiFromRemote] coins is not a number!. coins: [" + coinsInfo + "]", e);
                            return;
                        }
                        boolean updateUiNow = true;
                        // Pending coins are merged, e.g. 42 loaded plus 8 pending gives 50. The
                        // local copy and flag are cleared and the sum is uploaded, and the display
                        // waits for that upload's reply, which reaches updateUi through the final
                        // else when it names uploadCoins.
                        if (haveNotUploadedInMemory()) {
                            // We check if here we have coins not uploaded
                            loadNotUploadedTm();
                            log.debug("Coins not uploaded. Updating mCoins now with " + mNotUploadedTm + "...");
                            // Adding coins not uploaded
                            if (mCoins < 0) {
                                this.mCoins = 0;
                            }
                            this.mCoins += mNotUploadedTm;
                            saveNotUploaded(false);
                            removeNotUploadedTm();
                            // Upload the mCoins
                            saveDataDirectly();
                            updateUiNow = false;
                        }
                        if (updateUiNow) {
                            updateUi();
                        }
                    } else if (action.equals(GET_FIRST_COINS_ACTION)) {
                        // JSON Array
                        JSONArray getCoinsObj = src.getJSONArray("coins_obj");
                        // First-coins reply: a first_coins_N flag with a balance of 0 or less
                        // (including the unknown -1) grants COINS_DEFAULT plus any pending coins,
                        // e.g. 30 plus 5 gives 35, then chains the mark-as-given step and the
                        // upload. Every other case, including a missing or malformed flag, runs
                        // the post_action carried by the reply.
                        final String postAction = src.getString("post_action");
                        log.debug("[updateUiFromRemote] GET_FIRST_COINS_ACTION postAction: " + postAction);
                        JSONObject coinsObj = getCoinsObj.getJSONObject(0);
                        final String firstDoneFlag = coinsObj.getString("first_done_flag");
                        log.debug("[updateUiFromRemote] firstDoneFlag: [" + firstDoneFlag + "]");
                        if (firstDoneFlag == null || firstDoneFlag.isEmpty()) {
                            // log
                            log.error("[updateUiFromRemote] " + "firstDoneFlag is null or empty!", new Throwable("firstDoneFlag is null or empty!"));
                        } else if (!firstDoneFlag.startsWith(FIRST_COINS_PREFIX)) {
                            // log
                            log.error("[updateUiFromRemote] " + "firstDoneFlag is malformed!", new Throwable("firstDoneFlag is malformed!"));
                        } else {
                            // Here we obtain the firsDoneFlag removing the prefix part
                            final String firstDone = firstDoneFlag.substring(FIRST_COINS_PREFIX.length());
                            log.debug("[updateUiFromRemote] firstDoneFlag [" + firstDone + "]");
                            if (mCoins <= 0 && firstDone.equals(N_FLAG)) {
                                // Is the first time for this user to obtain the coins, so we give it
                                mCoins = COINS_DEFAULT;
                                if (haveNotUploadedInMemory()) {
                                    // We check if here we have coins not uploaded
                                    loadNotUploadedTm();
                                    // Adding coins not uploaded
                                    if (mCoins < 0) {
                                        this.mCoins = 0;
                                    }
                                    this.mCoins += mNotUploadedTm;
                                    saveNotUploaded(false);
                                    removeNotUploadedTm();
                                }
                                // Mark the first coins as given, then upload the mCoins
                                setRemoteCoinsFirstDone(SAVE_COINS_ACTION);
                                // Returning here skips the post_action, so the balance is not
                                // fetched in this case; the locally granted balance is what gets
                                // uploaded.
                                return;
                            }
                        }
                        new UploadCoinsWebTask().execute(postAction);
                    } else if (action.equals(SAVE_FIRST_COINS_ACTION)) {
                        // Once the flag is saved, the reply's post_action runs, for example
                        // uploadCoins.
                        final String postAction = src.getString("post_action");
                        log.debug("[updateUiFromRemote] SAVE_FIRST_COINS_ACTION postAction: " + postAction);
                        new UploadCoinsWebTask().execute(postAction);
                    } else if (action.equals(SAVE_COINS_MULTIPL_ACTION)) {
                        // Update action finished
                        log.debug("[updateUiFromRemote] " + "Update was done before. Returning.");
                    } else if (action.equals(SAVE_COINS_PURCHASED_ACTION)) {
                        log.debug("[updateUiFromRemote] " + "Upload coins purchased done.");
                        // After a purchase upload, a known balance is uploaded next with the
                        // post-purchase action, whose task clears buying when it gets a non-empty
                        // reply. With an unknown balance the purchased coins are already pending,
                        // so buying is cleared here.
                        if (mCoins >= 0) {
                            new UploadCoinsWebTask().execute(SAVE_COINS_POST_PURCHASE_ACTION);
                        } else {
                            buying = false;
                        }
                    } else {
                        // Any other successful action, such as uploadCoins, ends by refreshing the
                        // display.
                        updateUi();
                    }
                } else if (action.equals(SAVE_COINS_MULTIPL_ACTION)) {
                    // A failed multiplayer save falls back to saveData; for other actions a
                    // failure is only logged above.
                    log.debug("[updateUiFromRemote] " + "Something goes wrong saving multiplayer coins. Saving to not uploaded.");
                    saveData();
                }
            }
        } catch (JSONException e) {
            log.error("[updateUiFromRemote] ", e);
        } finally {
            log.debug("[updateUiFromRemote] " + "END");
        }
    }

    /**
     * Encrypts with the IV and key from params, converts the bytes with AESCryptingUtil.bytesToHex
     * and URL-encodes the result when asked; any failure is logged and returns null.
     */
    private String encryptAES(String str, HashMap<String, String> params, boolean urlEncode) {
        log.debug("[encryptAES] INIT with str: " + str);
        try {
            String encrypt_iv = params.get("encrypt.iv");
            String encrypt_key = params.get("encrypt.key");
            AESCryptingUtil crypting = new AESCryptingUtil(encrypt_iv, encrypt_key);
            byte[] encrypted = crypting.encrypt(str);
            String hexString = AESCryptingUtil.bytesToHex(encrypted);
            return (urlEncode ? URLEncoder.encode(hexString, "UTF-8") : hexString);
        } catch (Exception e) {
            log.error("[encryptAES] ", e);
            return null;
        } finally {
            log.debug("[encryptAES] " + "END");
        }
    }
    /**
     * Reverses encryptAES: optionally URL-decodes the input, decrypts it, reads the bytes as UTF-8
     * and then URL-decodes the plain text in every case, which leaves plain digits unchanged. Any
     * failure returns null.
     */
    private String decryptAES(String encrypted, HashMap<String, String> params, boolean urlDecode) {
        log.debug("[decryptAES] " + "INIT");
        try {
            String encodedString = (urlDecode ? URLDecoder.decode(encrypted, "UTF-8") : encrypted);
            String encrypt_iv = params.get("encrypt.iv");
            String encrypt_key = params.get("encrypt.key");
            AESCryptingUtil crypting = new AESCryptingUtil(encrypt_iv, encrypt_key);
            byte[] decrypted = crypting.decrypt(encodedString);

            String decrypted_str = new String(decrypted, "UTF-8");

            return URLDecoder.decode(decrypted_str, "UTF-8");
        } catch (Exception e) {
            log.error("[decryptAES] ", e);
            return null;
        } finally {
            log.debug("[decryptAES] " + "END");
        }
    }
    /**
     * Runs one remote request per execute call. The first argument picks the URL and which fields
     * go into the form body, and the optional second is passed on as the follow-up action. The
     * decrypted reply goes to updateUiFromRemote on the main thread; an empty reply only clears
     * loadDataCalled.
     */
    private class UploadCoinsWebTask extends AsyncTask<String, Void, String> {
        // Debug tag, for logging
        private final LocalLog log = new LocalLog(UploadCoinsWebTask.class);
        /**
         * Builds and sends one form POST on a background thread and returns the decrypted reply,
         * or null when any step fails.
         */
        @Override
        protected String doInBackground(String... urls) {
            log.debug("[doInBackground] " + "INIT");
            String result = null;
            InputStream is = null;
            HashMap<String, String> params = null;
            try {
                if (urls == null || urls.length == 0) {
                    log.debug("[doInBackground] " + "urls null or empty");
                    return result;
                }
                // The arguments are action names, not addresses; the real URL comes from a string
                // resource chosen below.
                String url2Call = urls[0];
                String postAction = null;
                if (urls.length > 1) {
                    postAction = urls[1];
                }
                String urlStr = null;
                // saveCoins adds the current balance to the body, and savePurchasedCoins adds the
                // purchase amount and order id instead; no action sets both.
                boolean saveCoins = false;
                boolean savePurchasedCoins = false;
                if (url2Call.equals(SAVE_COINS_ACTION) || url2Call.equals(SAVE_COINS_MULTIPL_ACTION) || url2Call.equals(SAVE_COINS_POST_PURCHASE_ACTION)) {
                    urlStr = activity.getString(R.string.upload_coins_url);
                    saveCoins = true;
                } else if (url2Call.equals(GET_COINS_ACTION)) {
                    urlStr = activity.getString(R.string.get_coins_url);
                } else if (url2Call.equals(SAVE_FIRST_COINS_ACTION)) {
                    urlStr = activity.getString(R.string.upload_first_coins_url);
                } else if (url2Call.equals(GET_FIRST_COINS_ACTION)) {
                    urlStr = activity.getString(R.string.get_first_coins_url);
                } else if (url2Call.equals(SAVE_COINS_PURCHASED_ACTION)) {
                    urlStr = activity.getString(R.string.upload_coins_purchased_url);
                    savePurchasedCoins = true;
                }
                // An action that matches none of the five branches leaves urlStr null and ends the
                // task with a null result.
                if (urlStr == null || urlStr.isEmpty()) {
                    log.debug("[doInBackground] " + "urlStr null or empty");
                    return result;
                }
                // Without an account id no request is sent, and the null result clears
                // loadDataCalled.
                String coins_id = BaseGameUtils.getPrincipalAccount(activity, log);
                log.debug("[doInBackground] coins_id: " + coins_id);
                if (coins_id == null || coins_id.isEmpty()) {
                    log.debug("[doInBackground] " + "coins_id null or empty");
                    return result;
                }
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are 60 seconds.
                conn.setReadTimeout(60000 /* milliseconds */);
                conn.setConnectTimeout(60000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                params = new HashMap<String, String>();
                params.put("encrypt.iv", activity.getString(R.string.aes_crypt_iv));
                params.put("encrypt.key", activity.getString(R.string.aes_crypt_key));

                HashMap<String, String> postDataParams = new HashMap<String, String>();
                postDataParams.put(COINS_ID_REQ_NAME, URLEncoder.encode(coins_id, "UTF-8"));
                if (saveCoins) {
                    log.debug("[doInBackground] mCoins: " + mCoins);
                    // mCoins is read here on the background thread, so the value sent is the one
                    // at send time, e.g. 42 becomes coins_number_42 before encryption. If
                    // encryption fails and returns null, the body builder throws and no request
                    // goes out.
                    postDataParams.put(COINS_REQ_NAME, encryptAES(COINS_NUMBER_PREFIX + mCoins, params, true));
                }
                if (postAction != null && !postAction.isEmpty()) {
                    postDataParams.put(POST_ACTION_REQ_NAME, URLEncoder.encode(postAction, "UTF-8"));
                }
                if (savePurchasedCoins) {
                    log.debug("[doInBackground] mCoinsPurchased: " + mCoinsPurchased);
                    postDataParams.put(COINS_REQ_NAME, encryptAES(COINS_NUMBER_PREFIX + mCoinsPurchased, params, true));
                    if (mOrderId == null || mOrderId.isEmpty()) {
                        mOrderId = "testtesttest";
                    }
                    log.debug("[doInBackground] mOrderId: " + mOrderId);
                    postDataParams.put(POST_ORDER_ID_REQ_NAME, encryptAES(String.valueOf(mOrderId), params, true));
                }

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // getPostDataString URL-encodes every key and value again, so values already
                // encoded above go out encoded twice. The field order follows the HashMap and is
                // not fixed.
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                // For an HTTP error status getInputStream throws; the catch logs it and the task
                // returns null.
                int response = conn.getResponseCode();
                log.debug("[doInBackground] The response is: " + response);

                is = conn.getInputStream();

                // Convert the InputStream to String
                if (is != null) {
                    // Convert the InputStream into a string
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder response1 = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Each line is kept with a newline appended, so the body reaches
                        // decryptAES with a trailing newline.
                        response1.append(line+"\n");
                    }
                    reader.close();
                    result = response1.toString();
                }

                if (result != null && !result.isEmpty()) {
                    // The reply is decrypted before it leaves the task. buying is cleared only
                    // when the post-purchase upload got a non-empty raw reply.
                    result = decryptAES(result, params, true);
                    log.debug("[doInBackground] Decrypted String:\n" + result);
                    if (url2Call.equals(SAVE_COINS_POST_PURCHASE_ACTION)) {
                        buying = false;
                    }
                }
            } catch (Exception e){
                log.error("[doInBackground] " + "Unable to get page url...", e);
            }
            finally {
                log.debug("[doInBackground] END with result: " + result);
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        log.warn("[doInBackground] " + "Error closing InputStream", e);
                    }
                }
            }
            return result;
        }
        /**
         * Joins the entries as key=value pairs separated by &, e.g. two fields give a=1&b=2.
         */
        private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            for(Map.Entry<String, String> entry : params.entrySet()){
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread. An empty result, from any failure above, only resets
            // loadDataCalled so that loadData can try again; any other result is handled by
            // updateUiFromRemote.
            log.debug("[onPostExecute] INIT with: " + result);
            try {
                if (result == null || result.isEmpty()) {
                    resetFlags();
                    return;
                }
                updateUiFromRemote(result);
            } catch (Exception e) {
                log.error("[onPostExecute] ", e);
            } finally {
                log.debug("[onPostExecute] " + "END");
            }
        }
    }
}
