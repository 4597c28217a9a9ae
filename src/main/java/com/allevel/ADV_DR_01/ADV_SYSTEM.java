/*
 * Runs the game's host activity. It restores masked counters from shared preferences, then either
 * shows a confirmation dialog or carries save data over from a linked package, and finally puts a
 * View_FLAME game view into a full-screen FrameLayout. Ads (a bottom banner and interstitials),
 * info downloads and the licensing-service check are driven by codes posted to handleMessage
 * through mainHandler. Billing is set up in onStart from decoded raw resources. saveStatus and
 * loadStatus share the persisted fields, and save carry-over goes through AppUtil's shared buffer
 * in a fixed load, position, read or write, save order.
 */
package com.allevel.ADV_DR_01;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.vending.licensing.ResponseData;
import com.android.vending.licensing.util.Base64;
import com.android.vending.licensing.util.Base64DecoderException;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.allevel.ADV_DR_HG_G0.R;
import com.allevel.billing.util.BillingHelper;
import com.allevel.billing.util.InventoryCallback;
import com.allevel.billing.util.PurchaseListener;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.HashMap;

public class ADV_SYSTEM extends Activity implements Handler.Callback
{
	/**
	 * Message codes read by handleMessage. The AD codes add or remove the banner, the INTERSTITIAL
	 * codes show an interstitial or start SS_AT, and the KEEP_SCREEN codes set or clear the
	 * window's keep-screen-on flag.
	 */
	private static final int AD_SET_FLAG = 100;
	private static final int AD_REMOVE_FLAG = 101;
	private static final int INTERSTITIAL_AD_FLAG = 102;
	private static final int INTERSTITIAL_AD_FLAG2 = 103;
	private static final int KEEP_SCREEN_ON = 200;
	private static final int KEEP_SCREEN_LOW = 201;

	/**
	 * Request code for the MODAL_DIALOG started when dataFlag1 is 1; onActivityResult builds the
	 * game view or offers save carry-over depending on its "return" extra.
	 */
	private static final int LICENSE_ASK = 256;

	public static int statusFlag = 0;

	private static final int TOAST_LICENSE = 400;

	/**
	 * TOAST_NET, SERVER_GOOD, SERVER_BAD and INFO_CLEAR make handleMessage call fetchInfo with
	 * flag 1, 2, 3 and 5 respectively.
	 */
	private static final int TOAST_NET = 500;
	private static final int SERVER_GOOD = 501;
	private static final int SERVER_BAD = 502;
	private static final int INFO_CLEAR = 503;

	private static final int SHOW_STATUS_TOAST = 600;

	/**
	 * Decode key passed to loadDecodedResource for R.raw.system, whose decoded text becomes the
	 * BillingHelper key string.
	 */
	private static final int PAPAMETER_KEY = 11;

	/**
	 * Decode key passed to loadDecodedResource for R.raw.data01, the item-name to product-id
	 * table.
	 */
	private static final int DECODE_FILTER_BUFFER_KEY = 14;

	/**
	 * Request code for the save-selection MODAL_DIALOG; every "return" value it can send is
	 * handled in onActivityResult.
	 */
	private static final int ADV_SYSTEM_RSM = 128;

	/**
	 * onCreate sets this to 1, the only value the ad methods' switches act on; resumeAds and
	 * onDestroy skip ad work when it is 0.
	 */
	public static int adType = 3;
	/**
	 * Set in onCreate when the OPT_Param1 string contains "Debug"; logDebug writes nothing while
	 * it is 0.
	 */
	public static int debugEnabled = 0;
	/**
	 * onCreate shows the downloaded info toast only while this is 0 and the activity is not being
	 * recreated.
	 */
	public static int startupDone = 0;

	private AdView bannerAd;

	private InterstitialAd interstitialAd;

	private AdRequest adRequest;

	static FrameLayout rootLayout;

	View_FLAME gameView = null;

	/**
	 * Incremented on every create without saved state, persisted as "data4" and sent in the
	 * fetchInfo query.
	 */
	public int launchCount;

	/**
	 * Persisted as "data1"; when 1, onCreate shows the LICENSE_ASK dialog instead of building the
	 * game view at once.
	 */
	public int dataFlag1;

	/**
	 * Persisted as "data2"; counts how often the LICENSE_ASK dialog path was taken, and onCreate
	 * clears both flags once it reaches 2.
	 */
	public int dataFlag2;

	/**
	 * Random on first load (loadStatus default), then kept as "data5" and sent in the query as
	 * eight hex digits, e.g. 255 becomes 000000ff.
	 */
	public int seedValue;

	/**
	 * Counts interstitials actually shown; persisted as "data6" and sent as the last query field.
	 */
	public int adShownCount;

	private int interstitialTries = 0;
	private View placeholderView = null;
	/**
	 * 1 means a banner existed when last destroyed, so resumeAds recreates it; handleMessage's
	 * AD_REMOVE_FLAG forces 0 so the banner stays gone.
	 */
	private int adState = 0;

	final ADV_SYSTEM activity = this;

	/**
	 * Item name mapped to the string "True" or "False", written by recordFlag and read by hasItem.
	 */
	public HashMap flagMap;

	public int screenWidth;

	/**
	 * 1 when onCreate ran with saved state (recreation); the info toast and checkBootTrap run only
	 * when it is 0.
	 */
	public int freshStart;
	public int orientation;

	/**
	 * Header value last accepted for link source 1, stored XOR-masked as "param4"; slot1Time to
	 * slot3Time follow the same scheme as param5 to param7.
	 */
	public long slot0Time;

	/**
	 * 0 when no linked package was accepted, otherwise 1 to 4 for LINK_Param0 to LINK_Param3;
	 * restoreLinkTime switches on it.
	 */
	public int linkIndex;

	public int pendingFlag = 0;
	String pendingText;

	/**
	 * Mean of horizontal and vertical dpi, e.g. xdpi 320 and ydpi 318 give 319.
	 */
	public int screenDpi;

	public int screenState;

	public int retryCounter;

	private static String systemText;
	/**
	 * Item name mapped to store product id, filled by setupBilling from data01 and looked up by
	 * buyItem.
	 */
	public HashMap productIds;

	protected Handler mainHandler;

	BillingHelper billingHelper;
	String selectedProduct;
	Toast toast;
	/**
	 * Context of the other installed package chosen by selectLinkSource, or null when none
	 * qualifies; most carry-over paths check it before acting.
	 */
	public Context linkedContext;

	public long slot1Time;

	public long slot2Time;

	public long slot3Time;

	/**
	 * Scratch space for moving 4096 values out of one loaded buffer before the next loadBuffer
	 * replaces it.
	 */
	public static int[] keyTable = new int[4096];

	/**
	 * Holds the key last given to verifyLicense.
	 */
	public static String publicKey;

	/**
	 * Loads the native library that provides DecodeFilter3; it runs when the class is initialised,
	 * before any decode can be attempted.
	 */
	static
	{
		System.loadLibrary("NDK-SUPPORT");
	}

	/**
	 * Returns 0 when the package info lookup fails. Callers store and compare versionCode + 1, so
	 * versionCode 12 is kept as 13 and an absent preference (default 0) never matches.
	 */
	public static int getVersionCode(Context context)
	{
		int nVersionCode = 0;
		PackageManager packageManager = context.getPackageManager();
		try
		{
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0 /* no flags */);
			nVersionCode = packageInfo.versionCode;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return nVersionCode;
	}

	/**
	 * loadDecodedResource treats a return of 0 as success and discards the output for any other
	 * value.
	 */
	public static native int DecodeFilter3(byte[] srcBuffer, int srcLen, int decodeRate, byte[] dstBuffer, int dstLen, int calcKey);

	public static void logDebug(String text)
	{
		if (debugEnabled != 0)
			Log.e("ADV_SYSTEM", text);
	}

	/**
	 * Each handler and listener is built around this activity, so the billing and licensing
	 * callbacks can reach its fields.
	 */
	public ADV_SYSTEM()
	{
		fallbackHandler = new LoadSuccessHandler(this);
		retryHandler = new ErrorMessageHandler(this);
		timeoutHandler = new SuccessMessageHandler(this);
		adHandler = new PurchasedToastHandler(this);
		purchaseHandler = new CancelToastHandler(this);
		billingErrorHandler = new ErrorToastHandler(this);
		readyHandler = new LicenseErrorHandler(this);
		delayedReadyHandler = new ExitHandler(this);
		licenseChecker = new InventoryQueryListener(this);
		billingListener = new InventoryListener(this);
	}

	/**
	 * Modulus for bootCount in checkBootTrap.
	 */
	private final int maxTries = 4;
	private final int maxBoots = 6;
	int attempts;
	/**
	 * Persisted XOR-masked as "param0" by saveStatus and unmasked by loadStatus.
	 */
	int bootCount;
	/**
	 * checkBootTrap does anything only while this is 0.
	 */
	public int trapLevel = 0;
	Handler fallbackHandler;
	Handler retryHandler;
	Handler timeoutHandler;
	Handler adHandler;
	Handler purchaseHandler;
	Handler billingErrorHandler;
	Handler readyHandler;
	Handler delayedReadyHandler;
	InventoryCallback licenseChecker;
	private PurchaseListener billingListener;

	/**
	 * Returns true only when responseCode is 0, the signature verifies, and the parsed response
	 * matches code, nonce, package name and installed versionCode with a non-empty user id. Every
	 * exception or mismatch returns false. As a side effect it stores pk in publicKey.
	 */
	public static boolean verifyLicense(int responseCode, String signedMessage, String signature, Context linkedContext, String packageName, int nonce, String pk)
	{
		boolean licensed = false;

		publicKey = pk;
		if (responseCode != 0)
		{

			logDebug("not valid licensing status!");

		}
		else
		{
			try
			{
				// Construct the public key
				Signature sig = Signature.getInstance("SHA1withRSA");

				// pk is Base64 text of an X.509 encoded RSA key; a malformed value lands in the
				// Base64DecoderException or InvalidKeySpecException handler and returns false.
				byte[] decodedKey = Base64.decode(publicKey);

				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
				sig.initVerify(key);
				// Verifies the message's bytes in the platform default charset, so the signed text
				// must encode to the same bytes the signer used.
				sig.update(signedMessage.getBytes());

				if (!sig.verify(Base64.decode(signature)))
				{
					logDebug("Signature verification failed.");
					return licensed;
				}

			}
			catch (NoSuchAlgorithmException e)
			{
				logDebug(e.getMessage() + ":" + e);
				return licensed;
			}
			catch (Base64DecoderException e)
			{
				// "Base64 decoding failed."
				logDebug(e.getMessage() + ":" + e);
				return licensed;
			}
			catch (InvalidKeyException e)
			{
				logDebug(e.getMessage() + ":" + e);
				return licensed;
			}
			catch (InvalidKeySpecException e)
			{
				logDebug(e.getMessage() + ":" + e);
				return licensed;
			}
			catch (SignatureException e)
			{
				logDebug(e.getMessage() + ":" + e);
				return licensed;
			}

			ResponseData response = null;
			try
			{
				response = ResponseData.parse(signedMessage);
			}
			catch (IllegalArgumentException e)
			{
				logDebug("Could not parse response.");
				return licensed;
			}

			// Checks run in order and the first mismatch only logs, leaving licensed false.
			if (response.responseCode != responseCode)
			{
				logDebug("Response codes don't match.");
			}
			else if (response.nonce != nonce)
			{
				logDebug("Nonce doesn't match.");
			}
			else if (!response.packageName.equals(packageName))
			{
				logDebug("Package name doesn't match.");
			}
			else
			{
				// Check the version code.
				try
				{
					// Version codes are compared as decimal strings, so the installed code 12 must
					// appear in the response as exactly "12".
					String versionString = String.valueOf(linkedContext.getPackageManager().getPackageInfo(packageName, 0).versionCode);

					if (!response.versionCode.equals(versionString))
					{
						logDebug("Version codes don't match.");
						return licensed;
					}

				}
				catch (PackageManager.NameNotFoundException e)
				{
					logDebug(e.getMessage() + ":" + e);
					return licensed;
				}
				// The response is accepted only after every earlier check passed and the user id
				// is non-empty.
				if (TextUtils.isEmpty(response.userId))
				{
					logDebug("User identifier is empty.");
				}
				else
				{
					logDebug("This user is valid user!!");
					licensed = true;
				}
			}
		}
		return licensed;
	}

	/**
	 * Reads a whole raw resource and passes it through DecodeFilter3. The output size is srcLength
	 * - srcLength / (decodeKey + 1); for 1200 bytes with key 11 that is 1200 - 100 = 1100 bytes.
	 * Returns null when the native call reports failure.
	 */
	byte[] loadDecodedResource(int resourceId, int decodeKey)
	{
		byte[] dataBuffer = new byte[0];
		byte[] decodeBuffer;

		final Resources resources = this.getResources();
		InputStream dataFile = null;

		// A read failure is swallowed, leaving an empty buffer, so the output buffer also has
		// length 0 and the outcome rests on DecodeFilter3's status.
		try
		{
			dataFile = resources.openRawResource(resourceId);
			// Buffer size comes from available(), the byte count the stream reports for the
			// resource.
			dataBuffer = new byte[dataFile.available()];
			dataFile.read(dataBuffer);
			dataFile.close();
		}
		catch (Exception e)
		{
		}

		int dstLength = dataBuffer.length;
		int srcLength = dataBuffer.length;
		decodeBuffer = new byte[srcLength - (srcLength / (decodeKey + 1))];
		int status;

		status = DecodeFilter3(dataBuffer, srcLength, dstLength, decodeBuffer, decodeBuffer.length, decodeKey);

		if (status != 0)
			decodeBuffer = null;

		return decodeBuffer;
	}

	private void prepareState()
	{
	}

	private void prepareViews()
	{
	}

	/**
	 * Order matters: loadStatus must run before the data flags are tested, and
	 * requestWindowFeature must come before setContentView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		prepareState();

		adType = 1;

		final Resources resources = this.getResources();

		if (resources.getString(R.string.OPT_Param1).indexOf("Debug") != -1)
			debugEnabled = 1;
		else
			debugEnabled = 0;

		logDebug("onCreate: " + savedInstanceState);

		mainHandler = new Handler(this);

		loadStatus();

		if (savedInstanceState == null)
		{
			launchCount++;
			statusLog = "";
		}
		else
		{
			// Keeps only the last 160 characters, e.g. a 200-character log keeps characters 40 to
			// 199.
			if (statusLog != null && statusLog.length() - 160 > 0)
				statusLog = statusLog.substring(statusLog.length() - 160);
		}

		if (dataFlag1 == 1)
		{
			// If the per-code_name preferences were not written by this version, both flags are
			// cleared so the dialog is skipped.
			if (checkSavedData() == false)
			{
				statusLog += "S9:";
				dataFlag1 = 0;
				dataFlag2 = 0;
				saveStatus();
			}
		}

		// The dialog is shown only on a fresh create; dataFlag2 is saved first so the count
		// survives if the process ends while the dialog is open.
		if (dataFlag1 == 1 && savedInstanceState == null)
		{
			statusLog += "S8(RSM_DG):";
			dataFlag2++;
			saveStatus();
			try
			{
				Intent intent = new Intent(this, MODAL_DIALOG.class);
				startActivityForResult(intent, LICENSE_ASK);
			}
			catch (Exception e)
			{
				dataFlag1 = 0;
				dataFlag2 = 0;
				saveStatus();
			}
		}
		else
		{
			statusLog += "S10:";

			// Once the dialog path has been counted twice, both flags are reset and normal startup
			// follows.
			if (dataFlag2 >= 2)
			{
				dataFlag1 = 0;
				dataFlag2 = 0;
			}

			saveStatus();
			// selectLinkSource sets linkedContext, which decides whether save carry-over is
			// offered at all.
			selectLinkSource();
			if (linkedContext != null)
			{
				// リンク可能
				statusLog += "S1(OA_RD):";

				// loadBuffer returning 0 for the local save file means no local save loaded; that
				// case copies from the linked package automatically, and any other case asks the
				// user.
				AppUtil.bufferPos = 0x40;
				if (AppUtil.loadBuffer(this, "advd" + resources.getString(R.string.code_name) + "_" + resources.getString(R.string.scr_name)) == 0)
				{
					statusLog += "S2(FB_INH):";
					logDebug("初回起動:自動引き継ぎ");

					// restoreLinkTime reselects the source and loads the linked package's buffer,
					// which the saveBuffer below writes under the local name.
					restoreLinkTime();
					if (linkedContext != null)
					{
						statusLog += "S3(INH_SV):";
						saveStatus();

						AppUtil.saveBuffer(this, "advd" + resources.getString(R.string.code_name) + "_" + resources.getString(R.string.scr_name));

						toast = Toast.makeText(activity, "初回起動\nセーブデータを引き継ぎました", Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else
				{
					statusLog += "S4(INH_DG):";
					try
					{
						Intent intent = new Intent(this, MODAL_DIALOG.class);
						intent.putExtra("data", "select");
						startActivityForResult(intent, ADV_SYSTEM_RSM);
					}
					catch (Exception e1)
					{
						// do nothing
					}
				}
			}

		}

		// Requested before setContentView, which the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (savedInstanceState != null)
		{
			freshStart = 1;
		}
		else
		{
			freshStart = 0;
		}

		final Configuration config = resources.getConfiguration();
		// 画面の向きを判定する。
		orientation = 0;
		// Only landscape sets 1; portrait and every other orientation leave 0.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			orientation = 1; // 横向き
		}
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			orientation = 0; // 縦向き
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.screenDpi = (int)((metrics.xdpi + metrics.ydpi) / 2.0f);
		this.screenWidth = metrics.widthPixels;

		rootLayout = new FrameLayout(this);
		setContentView(rootLayout);

		prepareViews();

		// The info toast appears only on a fresh create and when fetchInfo returns a due notice.
		if (freshStart == 0 && startupDone == 0)
		{
			String info = fetchInfo(this, 0);
			if (info != null)
			{
				toast = Toast.makeText(this, info, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		// With dataFlag1 still 1 the view is deferred; onActivityResult creates it after the
		// dialog returns.
		if (dataFlag1 == 0)
		{
			gameView = new View_FLAME(this);
			rootLayout.addView(gameView);
		}

	}

	/**
	 * With maxTries 4, bootCount 1, 5, 9 and so on bind the licensing service. Otherwise, if
	 * lastBootTime lies within the last 6 hours (21,600,000 ms) and not in the future, the count
	 * is incremented and saved; any other lastBootTime also binds the service. Neither binding
	 * branch changes bootCount.
	 */
	private void checkBootTrap()
	{
		if (trapLevel == 0)
		{
			if ((bootCount - 1) % maxTries == 0)
			{
				// トラップ発動！

				statusLog += "L0(BNT):";

				logDebug("BOOT_NUM Trap");
				new LicenseServiceConnection(this).bindToLicensingService();
			}
			else if (lastBootTime + (1000 * 60 * 60 * 6) >= System.currentTimeMillis() && lastBootTime <= System.currentTimeMillis())
			{
				bootCount++;
				saveStatus();
			}
			else
			{
				statusLog += "L1(BCT):";
				logDebug("BOOT_CLOCK Trap");
				new LicenseServiceConnection(this).bindToLicensingService();
			}

		}

	}

	/**
	 * True only when there is an active network and it reports connected.
	 */
	public boolean isNetworkAvailable()
	{
		ConnectivityManager connectionManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectionManager.getActiveNetworkInfo() != null)
		{
			return connectionManager.getActiveNetworkInfo().isConnected();
		}
		else
		{
			return false;
		}
	}

	/**
	 * Short codes appended along startup and result paths; trimmed to 160 characters in onCreate
	 * and fetchInfo and sent in the query when the save values are out of range.
	 */
	public String statusLog;

	/**
	 * Tries only the first LINK_Param that is non-empty and does not contain "NONE"; later params
	 * are not tried even if that package is missing. E.g. LINK_Param0 "NONE" with LINK_Param1 set
	 * checks only Param1 and gives linkIndex 2. A compareHeader result of -1 rejects the package.
	 * State is saved at the end in every case.
	 */
	private void selectLinkSource()
	{
		final Resources resources = this.getResources();

		linkIndex = 0;

		if (resources.getString(R.string.LINK_Param0).indexOf("NONE") == -1 && resources.getString(R.string.LINK_Param0).length() != 0)
		{
			linkedContext = AppUtil.contextFor(this, resources.getString(R.string.LINK_Param0));

			if (linkedContext != null)
			{
				long compared;
				compared = AppUtil.compareHeader(linkedContext, resources.getString(R.string.LINK_Param0B), slot0Time);
				if (compared == -1)
				{
					linkedContext = null;
					statusLog += "C24:";
				}
				else
				{
					// リンク可能
					linkIndex = 1;
				}
			}
		}
		else if (resources.getString(R.string.LINK_Param1).indexOf("NONE") == -1 && resources.getString(R.string.LINK_Param1).length() != 0)
		{
			linkedContext = AppUtil.contextFor(this, resources.getString(R.string.LINK_Param1));

			if (linkedContext != null)
			{
				long compared;
				compared = AppUtil.compareHeader(linkedContext, resources.getString(R.string.LINK_Param1B), slot1Time);
				if (compared == -1)
				{
					linkedContext = null;
					statusLog += "C25:";
				}
				else
				{
					// リンク可能
					linkIndex = 2;
				}
			}
		}
		else if (resources.getString(R.string.LINK_Param2).indexOf("NONE") == -1 && resources.getString(R.string.LINK_Param2).length() != 0)
		{
			linkedContext = AppUtil.contextFor(this, resources.getString(R.string.LINK_Param2));

			if (linkedContext != null)
			{
				long compared;
				compared = AppUtil.compareHeader(linkedContext, resources.getString(R.string.LINK_Param2B), slot2Time);
				if (compared == -1)
				{
					linkedContext = null;
					statusLog += "C26:";
				}
				else
				{
					// リンク可能
					linkIndex = 3;
				}
			}
		}
		else if (resources.getString(R.string.LINK_Param3).indexOf("NONE") == -1 && resources.getString(R.string.LINK_Param3).length() != 0)
		{
			linkedContext = AppUtil.contextFor(this, resources.getString(R.string.LINK_Param3));

			if (linkedContext != null)
			{
				long compared;
				compared = AppUtil.compareHeader(linkedContext, resources.getString(R.string.LINK_Param3B), slot3Time);
				if (compared == -1)
				{
					linkedContext = null;
					statusLog += "C27:";
				}
				else
				{
					linkIndex = 4;
				}
			}
		}
		saveStatus();
	}

	/**
	 * After reselecting, stores the header value compareHeader returns for the chosen source
	 * unless it is -1. It then loads that package's save into AppUtil's buffer for callers to
	 * read, appending an L code when the load returns 0.
	 */
	private void restoreLinkTime()
	{
		selectLinkSource();

		final Resources resources = this.getResources();

		switch (linkIndex)
		{
			case 0:
				break;

			case 1:
				if (linkedContext != null)
				{
					long compared;
					compared = AppUtil.compareHeader(linkedContext, resources.getString(R.string.LINK_Param0B), slot0Time);
					if (compared != -1)
						slot0Time = compared;
					if (AppUtil.loadBuffer(linkedContext, resources.getString(R.string.LINK_Param0B)) == 0)
						statusLog += "L32:";
				}
				break;

			case 2:
				if (linkedContext != null)
				{
					long compared;
					compared = AppUtil.compareHeader(linkedContext, resources.getString(R.string.LINK_Param1B), slot1Time);
					if (compared != -1)
						slot1Time = compared;
					if (AppUtil.loadBuffer(linkedContext, resources.getString(R.string.LINK_Param1B)) == 0)
						statusLog += "L33:";
				}
				break;

			case 3:
			{
				if (linkedContext != null)
				{
					long compared;
					compared = AppUtil.compareHeader(linkedContext, resources.getString(R.string.LINK_Param2B), slot2Time);
					if (compared != -1)
						slot2Time = compared;
					if (AppUtil.loadBuffer(linkedContext, resources.getString(R.string.LINK_Param2B)) == 0)
						statusLog += "L34:";
				}
			}
				break;

			case 4:
			{
				if (linkedContext != null)
				{
					long compared;
					compared = AppUtil.compareHeader(linkedContext, resources.getString(R.string.LINK_Param3B), slot3Time);
					if (compared != -1)
						slot3Time = compared;
					if (AppUtil.loadBuffer(linkedContext, resources.getString(R.string.LINK_Param3B)) == 0)
						statusLog += "L35:";
				}
			}
				break;
		}

	}

	/**
	 * Adds a full-width banner at the bottom only when none exists, and marks adState 1.
	 */
	private void createBannerAd()
	{
		switch (adType)
		{
			case 1:
				if (bannerAd == null && !"".equals("ca-app-pub-0000000000000000/0000000000"))
				{
					bannerAd = new AdView(this);
					bannerAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
					bannerAd.setAdSize(AdSize.BANNER);

					adRequest = new AdRequest.Builder().build();
					bannerAd.loadAd(adRequest);

					final FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

					rootLayout.addView(bannerAd, param);
					adState = 1;
				}
				logDebug("createAd :ADMob");
				break;

		}
	}

	/**
	 * Leaves adState 1 only if a banner was actually removed, so resumeAds brings it back; with no
	 * banner it stays 0.
	 */
	private void destroyBannerAd()
	{
		adState = 0;
		switch (adType)
		{
			case 1:
				if (bannerAd != null)
				{
					rootLayout.removeView(bannerAd);
					bannerAd.destroy();
					bannerAd = null;
					adState = 1;
				}
				break;
		}

	}

	/**
	 * Every resume resets interstitialTries and loads a new interstitial.
	 */
	private void resumeAds()
	{
		if (adType != 0)
		{
			if (adState == 1)
				createBannerAd();
		}
		interstitialTries = 0;
		loadInterstitial();
	}

	private void pauseAds()
	{
		destroyBannerAd();
	}

	private void releaseAds()
	{
		switch (adType)
		{
			case 1:
				break;
		}
	}

	/**
	 * A new InterstitialAd is created and loaded on each call, replacing the previous one.
	 */
	private void loadInterstitial()
	{
		switch (adType)
		{
			case 1:
				if (!"".equals("ca-app-pub-0000000000000000/0000000000"))
				{
					interstitialAd = new InterstitialAd(this);
					interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
					AdRequest adRequest = new AdRequest.Builder().build();
					interstitialAd.loadAd(adRequest);
				}
				logDebug("create_I_Ad()");
				break;
		}
	}

	/**
	 * Returns false only for adType 1 when no ad is loaded yet, and true for any other adType. It
	 * reloads after each attempt so the next call has a fresh ad.
	 */
	private boolean showInterstitial()
	{
		boolean result = true;
		switch (adType)
		{
			case 1:
				if (interstitialAd.isLoaded())
				{
					interstitialAd.show();
					adShownCount++;
				}
				else
				{
					result = false;
				}

				loadInterstitial();
				break;

		}
		return result;
	}

	/**
	 * Runs on every onStart. The decoded system resource becomes the BillingHelper key text, and
	 * data01 holds CRLF-separated "name,id" lines, e.g. "coins,item_001" maps coins to item_001.
	 * If either decode fails, readyHandler fires at once and delayedReadyHandler after 3000 ms.
	 */
	private void setupBilling()
	{
		logDebug("setupBilling");

		byte[] systemBuffer = loadDecodedResource(R.raw.system, PAPAMETER_KEY);

		if (systemBuffer != null)
		{
			System.gc();
			try
			{
				systemText = new String(systemBuffer, "SJIS");
			}
			catch (Exception e)
			{
			}
			productIds = new HashMap();
			flagMap = new HashMap();
			byte[] dataBuffer = loadDecodedResource(R.raw.data01, DECODE_FILTER_BUFFER_KEY);
			if (dataBuffer != null)
			{
				System.gc();
				String lineString = "";
				try
				{
					lineString = new String(dataBuffer, "SJIS");
				}
				catch (Exception e)
				{
				}
				String[] splitBuffer;
				String[] tmpBuffer;
				// Lines must be separated by CRLF; a line without a comma has no second field.
				splitBuffer = lineString.split("\r\n");
				for (int strCount = 0; strCount < splitBuffer.length; strCount++)
				{
					tmpBuffer = splitBuffer[strCount].split(",");
					logDebug("[" + tmpBuffer[0] + ":" + tmpBuffer[1] + "]");
					productIds.put(tmpBuffer[0], tmpBuffer[1]);
				}

				// startSetup begins the billing connection and ConnectionCallback gets the result,
				// so buyItem needs setup to have finished.
				billingHelper = new BillingHelper(this, systemText);

				billingHelper.startSetup(new ConnectionCallback(this));
			}
			else
			{
				logDebug("error");
				readyHandler.sendEmptyMessage(0);
				delayedReadyHandler.sendEmptyMessageDelayed(0, 3000);
			}
		}
		else
		{
			readyHandler.sendEmptyMessage(0);
			delayedReadyHandler.sendEmptyMessageDelayed(0, 3000);
		}
	}

	/**
	 * Writes the counters in plain form and the boot and link times XOR-masked with mask = key ^
	 * (key >>> 3). Key 8 gives 8 >>> 3 = 1 and mask 9, so bootCount 5 is stored as 12; loadStatus
	 * computes 12 ^ 8 ^ 1 = 5. "sf_boot" 2 tells loadStatus this format is present.
	 */
	final void saveStatus()
	{
		logDebug("Save_SYSTEM_Status");

		SharedPreferences sp = getSharedPreferences("ADV_SYSTEM", MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putInt("f_boot", getVersionCode(this) + 1);
		e.putInt("data1", dataFlag1);
		e.putInt("data2", dataFlag2);
		e.putLong("data3", lastFetchTime);

		e.putInt("data4", launchCount);

		e.putInt("data5", seedValue);
		e.putInt("data6", adShownCount);
		e.putInt("sf_boot", 2);
		SecureRandom r = new SecureRandom();
		int key = r.nextInt();
		// The key is never 0; 0 is bumped to 1.
		if (key == 0)
			key++;
		int keyVal = 0;
		// fill all slots with noise before writing the masked values
		for (int count = 0; count < 24; count++)
		{
			e.putInt("param" + keyVal, (r.nextInt() ^ (key ^ (key >>> 3))));
			keyVal++;
		}

		keyVal = 0;

		e.putInt("param" + keyVal, (bootCount ^ (key ^ (key >>> 3))));
		keyVal++;
		e.putLong("param" + keyVal, (lastBootTime ^ (key ^ (key >>> 3))));
		keyVal = 3;
		// The key itself is stored in param3 so loadStatus can rebuild the same mask.
		e.putInt("param" + keyVal, key);

		e.putLong("param" + (4), (slot0Time ^ (key ^ (key >>> 3))));
		e.putLong("param" + (5), (slot1Time ^ (key ^ (key >>> 3))));

		e.putLong("param" + (6), (slot2Time ^ (key ^ (key >>> 3))));

		e.putLong("param" + (7), (slot3Time ^ (key ^ (key >>> 3))));
		e.commit();
	}

	String infoUrl = "https://studio.example/info/info.cgi";
	String infoFileName = "info.txt";
	String charsetName = "UTF-8";
	/**
	 * Cache lifetime in hours: 86400 * 1000 * 3 / 24 = 10,800,000 ms, three hours.
	 */
	int cacheHours = 3;
	byte[] tmpBuffer;
	String requestUrl;
	long lastBootTime;
	long lastFetchTime;

	/**
	 * Builds a query from the counters and save values, downloads the info text when needed or
	 * reads the cached copy, and returns the text of the first due DATE entry. Returns null on
	 * read failure, at an EOF token, or when no entry is due. The flag value is sent in the query;
	 * flag 3 also sends selectedProduct.
	 */
	public String fetchInfo(Context context, int flag)
	{
		String url;
		String infoParam;
		String packageVersion;
		Resources res = this.getResources();
		int[] info = new int[5];

		// -100 stays in the query when the "_SYS" buffer cannot be loaded.
		info[0] = -100;

		if (AppUtil.loadBuffer(this, "advd" + res.getString(R.string.code_name) + "_SYS") != 0)
		{
			AppUtil.bufferPos = 0x38;
			info[0] = AppUtil.readInt();
		}

		int check2 = 0;

		// info[1] to info[3] are ints read from three fixed offsets of the local save buffer, and
		// stay 0 when it cannot be loaded.
		check2 = AppUtil.loadBuffer(this, "advd"+res.getString(R.string.code_name)+ "_"+res.getString(R.string.scr_name));
		if( check2 != 0)
		{
    	    AppUtil.bufferPos = 0x40;
    	    info[1] = AppUtil.readInt();
    	    AppUtil.bufferPos = 0x4040;
    	    info[2] = AppUtil.readInt();
    	    AppUtil.bufferPos = 0x8040;
    	    info[3] = AppUtil.readInt();
        }

		if (statusLog != null && statusLog.length() - 160 > 0)
			statusLog = statusLog.substring(statusLog.length() - 160);

		String scrName = "";

		if (flag >= 1)
		{
			scrName = View_FLAME.resourceName;
			// E.g. resourceName "dr_ab01.dat" gives ":AB01", the text between "dr_" and the first
			// dot, upper-cased.
			scrName = ":" + scrName.substring(scrName.indexOf("dr_") + 3, scrName.indexOf(".")).toUpperCase();
		}

		url = infoUrl;

		packageVersion = String.valueOf(ADV_SYSTEM.getVersionCode(this));

		// Comma-separated fields: code name with screen suffix, versionCode, Ver string,
		// launchCount, seed in hex, bootCount, info[0] to info[3], flag and adShownCount.
		infoParam = res.getString(R.string.code_name) + scrName + "," + packageVersion + "," + res.getString(R.string.Ver) + "," + launchCount
				+ "," + String.format("%08x", seedValue) + "," + bootCount + "," + info[0] + "," + info[1] + "," + info[2] + "," + info[3] + ","
				+ flag + "," + adShownCount;

		// Any save value outside 0 to 1023 switches flag to 4 and appends statusLog.
		if (info[1] < 0 || info[1] >= 1024 || info[2] < 0 || info[2] >= 1024
				|| info[3] < 0 || info[3] >= 1024)
		{
			flag = 4;
			info[0] = check2;

			infoParam += "," + statusLog;
		}

		if(flag == 3)
			infoParam += "," + selectedProduct;
		
		url += "?" + infoParam;

		requestUrl = url;

		logDebug(url + "");

		String s;
		// Downloads when flag is 1 or more, when the last fetch is older than the cache lifetime,
		// or when lastFetchTime lies in the future because the clock moved back.
		if (flag >= 1 || lastFetchTime + ((86400 * 1000) * cacheHours) / 24 < System.currentTimeMillis()
				|| lastFetchTime > System.currentTimeMillis())
		{
			// cache expired: download in the background, wait at most 3.9 seconds
			tmpBuffer = null;
			Thread t = new Thread(new DataLoadRunnable(this));
			t.start();
			try
			{
				// Waits up to 3900 ms; if tmpBuffer is still null afterwards, the cached file is
				// used instead.
				t.join(3900);
			}
			catch (Exception e)
			{
			}

			if (tmpBuffer == null)
			{
				try
				{
					s = new String(AppUtil.readScrambledFile(context, infoFileName), charsetName);
				}
				catch (Exception e)
				{
					logDebug("" + e);
					return null;
				}
			}
			else
			{
				try
				{
					s = new String(tmpBuffer, charsetName);
					// A successful download replaces the cache and restarts the cache timer, which
					// saveStatus persists as "data3".
					AppUtil.writeScrambledFile(context, s.getBytes(), infoFileName);
					lastFetchTime = System.currentTimeMillis();
					saveStatus();

					logDebug("INFO_Data_Load");
				}
				catch (Exception e)
				{
					logDebug("" + e);
					try
					{
						s = new String(AppUtil.readScrambledFile(context, infoFileName), charsetName);
					}
					catch (Exception e2)
					{
						logDebug("" + e2);
						return null;
					}
				}
			}
		}
		else
		{
			try
			{
				s = new String(AppUtil.readScrambledFile(context, infoFileName), charsetName);
			}
			catch (Exception e)
			{
				logDebug("" + e);
				return null;
			}
		}
		Calendar cal = Calendar.getInstance();
		String r[] = AppUtil.splitCommas(s);

		String parsedData = null;

		int i; // 抽出ループカウンタ

		int year = 0, month = 0, day = 0, hour = 0;

		// Entries take the form DATE,year,month,day,hour,text,EOL; an entry is read only when six
		// more tokens follow DATE.
		for (i = 0; i < r.length; i++)
		{
			if (r[i].indexOf("EOF") != -1)
			{
				logDebug("EOF");
				parsedData = null;
				break;
			}

			if (r[i].indexOf("DATE") != -1 && i + 6 < r.length)
			{
				logDebug("FOUND ID:DATE");
				i++;
				year = Integer.parseInt(r[i]);
				i++;
				month = Integer.parseInt(r[i]);
				i++;
				day = Integer.parseInt(r[i]);
				i++;
				hour = Integer.parseInt(r[i]);

				logDebug("DATE:" + year + ":" + month + ":" + day + ":" + hour);

				i++;
				parsedData = r[i];

				i++;
				if (r[i].indexOf("EOL") != -1)
				{
					logDebug("FOUND ID:EOL");

					// Dates are encoded as hours with 12*32*24 = 9216 per year and 768 per month.
					// Calendar.MONTH is zero-based, which matches the month - 1 used for the file
					// value. Month 3, day 2, hour 9 give 2*768 + 1*24 + 9 = 1569 plus the year
					// part.
					long currentDate = cal.get(Calendar.YEAR) * 12 * 32 * 24 + cal.get(Calendar.MONTH) * 32 * 24 + (cal.get(Calendar.DATE) - 1)
							* 24 + cal.get(Calendar.HOUR_OF_DAY);
					long requestedDate = year * 12 * 32 * 24 + (month - 1) * 32 * 24 + (day - 1) * 24 + hour;

					logDebug("now:" + currentDate + "src:" + requestedDate);
					// An entry not yet due is skipped and the scan continues after its EOL token.
					if (currentDate >= requestedDate)
					{
						// turn literal "\n" sequences into line breaks
						for (int pos = 0; pos < parsedData.length(); pos++)
						{
							if (parsedData.charAt(pos) == '\\' && parsedData.charAt(pos + 1) == 'n')
							{
								StringBuffer sb = new StringBuffer(parsedData);
								sb.delete(pos, pos + 2);
								sb.insert(pos, "\n");
								parsedData = sb.toString();
							}

						}

						// Stops at the first due entry; i is then below r.length, so parsedData
						// survives the check below.
						break;
					}
				}

			}

		}
		// no entry was due
		if (i >= r.length)
			parsedData = null;
		logDebug(parsedData + "");
		return parsedData;
	}

	/**
	 * Returns the value given, so a caller can record a flag and test it in one expression.
	 */
	protected boolean recordFlag(String flagName, boolean flagValue)
	{
		if (flagValue == true)
			flagMap.put(flagName, "True");
		else
			flagMap.put(flagName, "False");
		return flagValue;
	}

	/**
	 * dataFlag1 and dataFlag2 are restored only when "f_boot" matches this version + 1, so an
	 * update resets them. seedValue gets a fresh random default until saveStatus stores it. The
	 * masked values are read only when "sf_boot" is 2, and a stored key of 1 restores bootCount as
	 * 1 and nothing else.
	 */
	public void loadStatus()
	{

		logDebug("Load_SYSTEM_Status");
		SecureRandom r = new SecureRandom();

		SharedPreferences sp = getSharedPreferences("ADV_SYSTEM", MODE_PRIVATE);

		int bootCode = getVersionCode(this) + 1;

		int oldBoot = sp.getInt("f_boot", 0);

		logDebug("f_boot:" + oldBoot);

		if (oldBoot == bootCode)
		{
			dataFlag1 = sp.getInt("data1", 0);
			dataFlag2 = sp.getInt("data2", 0);
		}

		lastFetchTime = sp.getLong("data3", 0);
		launchCount = sp.getInt("data4", 0);

		seedValue = sp.getInt("data5", r.nextInt());
		adShownCount = sp.getInt("data6", 0);

		int residue = sp.getInt("sf_boot", 0);

		if (residue == 2)
		{
			int objKey = sp.getInt("param" + 3, 0);
			if (objKey == 1)
			{
				bootCount = 1;
			}
			else
			{
				bootCount = sp.getInt("param" + 0, 1) ^ objKey ^ (objKey >>> 3);

				lastBootTime = sp.getLong("param" + 1, 0) ^ objKey ^ (objKey >>> 3);

				slot0Time = sp.getLong("param" + 4, 0) ^ objKey ^ (objKey >>> 3);

				slot1Time = sp.getLong("param" + 5, 0) ^ objKey ^ (objKey >>> 3);

				slot2Time = sp.getLong("param" + 6, 0) ^ objKey ^ (objKey >>> 3);

				slot3Time = sp.getLong("param" + 7, 0) ^ objKey ^ (objKey >>> 3);

			}
		}

	}

	/**
	 * Looks up the product id for the item name and starts a purchase with request code 0xFFFF
	 * (65535); any exception posts to billingErrorHandler.
	 */
	protected void buyItem(String pItem)
	{
		selectedProduct = pItem;

		try
		{

			logDebug((String)productIds.get(selectedProduct));

			billingHelper.launchPurchaseFlow(this, (String)productIds.get(selectedProduct), 0xFFFF, billingListener);
		}
		catch (Exception e)
		{
			if (debugEnabled != 0)
				logDebug("requestBilling_BL4_ERROR:" + e);
			billingErrorHandler.sendEmptyMessage(0);
		}

	}

	/**
	 * True only when the "ADV_SYSTEM_" + code_name preferences hold "f_boot" equal to this version
	 * + 1.
	 */
	public boolean checkSavedData()
	{

		boolean result;

		logDebug("Chaek_SYSTEM_DATA");
		int bootCode = getVersionCode(this) + 1;

		if (getSharedPreferences("ADV_SYSTEM_" + getResources().getString(R.string.code_name), MODE_PRIVATE).getInt("f_boot", 0) == bootCode)
		{
			result = true;
			logDebug("C_S:true");
		}
		else
		{
			result = false;
			logDebug("C_S:false");
		}

		return result;
	}

	/**
	 * Absent names give null, so they read as false.
	 */
	protected boolean hasItem(String flagName)
	{
		return "True".equals((String)flagMap.get(flagName));
	}

	/**
	 * Runs on the main thread through mainHandler and always reports the message handled. Codes
	 * not listed run checkBootTrap, but only when the activity was not recreated.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case INTERSTITIAL_AD_FLAG:
				// With no interstitial ready, the game view gets exitFlag 4 and SS_AT starts
				// instead, with a "plate" extra from AppUtil.randomInt.
				if (showInterstitial() == false)
				{
					gameView.exitFlag = 4;
					try
					{
						Intent intent = new Intent(this, SS_AT.class);
						intent.putExtra("plate", String.valueOf(AppUtil.randomInt(0x04)));
						startActivity(intent);
					}
					catch (Exception e)
					{
					}

					if (debugEnabled != 0)
						logDebug("KICK INTERSTITIAL_Ad:INNER:" + interstitialTries);
				}

				break;
			case INTERSTITIAL_AD_FLAG2:
				gameView.exitFlag = 4;
				try
				{
					Intent intent = new Intent(this, SS_AT.class);
					intent.putExtra("plate", String.valueOf(AppUtil.randomInt(0x04)));
					startActivity(intent);
				}
				catch (Exception e)
				{
				}
				if (debugEnabled != 0)
					logDebug("KICK INTERSTITIAL_Ad:INNER");
				break;
			case AD_SET_FLAG:
				statusLog += "H0(Ad_C):";
				createBannerAd();
				if (debugEnabled != 0)
					logDebug("KICK createAd");
				break;
			// Forcing adState to 0 after the destroy keeps resumeAds from restoring the banner.
			case AD_REMOVE_FLAG:
				statusLog += "H1(Ad_D)):";
				destroyBannerAd();
				adState = 0;
				if (debugEnabled != 0)
					logDebug("KICK removeAd");
				break;
			case KEEP_SCREEN_ON:
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case KEEP_SCREEN_LOW:
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case TOAST_NET:
				fetchInfo(this, 1);
				break;
			case INFO_CLEAR:
				fetchInfo(this, 5);
				break;
			case SERVER_BAD:
				fetchInfo(this, 3);
				break;

			case SERVER_GOOD:
				fetchInfo(this, 2);
				break;

			case TOAST_LICENSE:
				break;

			case SHOW_STATUS_TOAST:
				toast = Toast.makeText(this, View_FLAME.statusText, Toast.LENGTH_LONG);
				toast.show();
				break;

			default:
				if (freshStart == 0)
					checkBootTrap();
				break;
		}

		return true;
	}

	/**
	 * BillingHelper sees each result first and consumes its own purchase results. Other results
	 * are handled only when resultCode is RESULT_OK, for LICENSE_ASK and ADV_SYSTEM_RSM.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
			logDebug("onActivityResult");

			if (requestCode == LICENSE_ASK)
			{
				if (resultCode == RESULT_OK)
				{
					statusLog += "R9(R_RST):";

					String zu = data.getStringExtra("return");
					// "true" keeps dataFlag1, resets the counter and builds the game view; any
					// other answer clears both flags and offers carry-over when a linked package
					// exists.
					if (zu != null && zu.contentEquals("true"))
					{
						dataFlag2 = 0;
						saveStatus();
						gameView = new View_FLAME(this);
						rootLayout.addView(gameView);
					}
					else
					{
						dataFlag1 = 0;
						dataFlag2 = 0;
						saveStatus();
						selectLinkSource();

						if (linkedContext != null)
						{
							try
							{
								Intent intent = new Intent(this, MODAL_DIALOG.class);
								intent.putExtra("data", "select");
								startActivityForResult(intent, ADV_SYSTEM_RSM);
							}
							catch (Exception e)
							{
							}
						}
						else
						{
							gameView = new View_FLAME(this);
							rootLayout.addView(gameView);
						}
					}
				}
			}
			if (requestCode == ADV_SYSTEM_RSM)
			{
				if (resultCode == RESULT_OK)
				{
					String zu = data.getStringExtra("return");

					// "felse" only logs, then falls through to building the game view.
					if (zu != null && zu.contentEquals("felse"))
					{
						statusLog += "R12:";

						logDebug("felse:");

					}
					else if (zu != null && zu.contentEquals("cansel"))
					{
						statusLog += "R13:";

						// "cansel" refreshes and saves the link time without copying save data.
						restoreLinkTime();
						if (linkedContext != null)
						{
							statusLog += "R14:";

							saveStatus();
						}
						logDebug("cansel:" + linkIndex);
					}
					else if (zu != null && zu.contentEquals("auto"))
					{
						statusLog += "R15:";

						restoreLinkTime();
						if (linkedContext != null)
						{
							statusLog += "R16:";

							saveStatus();

							// copy the loaded slot into the local save file
							final Resources resources = this.getResources();
							// Order matters: restoreLinkTime left the linked save in AppUtil's
							// buffer, so its 4096 values from offset 0x40 are copied out before
							// loadBuffer replaces it with the local save. They are written back at
							// the same offset, then saved and reloaded into the view.
							AppUtil.bufferPos = 0x40;
							for (int keyCount = 0; keyCount < 4096; keyCount++)
							{
								keyTable[keyCount] = AppUtil.readInt();
							}
							AppUtil.loadBuffer(this, "advd" + resources.getString(R.string.code_name) + "_" + resources.getString(R.string.scr_name));

							AppUtil.bufferPos = 0x40;
							for (int keyCount = 0; keyCount < 4096; keyCount++)
							{
								AppUtil.writeInt(keyTable[keyCount]);
							}
							AppUtil.saveBuffer(this, "advd" + resources.getString(R.string.code_name) + "_" + resources.getString(R.string.scr_name));
							if (gameView != null)
							{
								View_FLAME.reloadData();
							}

						}
						logDebug("auto:" + linkIndex);

					}
					else if (zu != null && zu.contentEquals("book1"))
					{
						statusLog += "R17:";

						restoreLinkTime();
						if (linkedContext != null)
						{
							statusLog += "R18:";

							saveStatus();

							final Resources resources = this.getResources();

							// Same copy as "auto" but for the values starting at offset 0x4040.
							AppUtil.bufferPos = 0x4040;
							for (int keyCount = 0; keyCount < 4096; keyCount++)
							{
								keyTable[keyCount] = AppUtil.readInt();
							}
							AppUtil.loadBuffer(this, "advd" + resources.getString(R.string.code_name) + "_" + resources.getString(R.string.scr_name));

							AppUtil.bufferPos = 0x4040;
							for (int keyCount = 0; keyCount < 4096; keyCount++)
							{
								AppUtil.writeInt(keyTable[keyCount]);
							}
							AppUtil.saveBuffer(this, "advd" + resources.getString(R.string.code_name) + "_" + resources.getString(R.string.scr_name));
							if (gameView != null)
							{
								View_FLAME.reloadData();
							}

						}
						logDebug("book1:" + linkIndex);
					}
					else if (zu != null && zu.contentEquals("book2"))
					{
						statusLog += "R19:";

						restoreLinkTime();
						if (linkedContext != null)
						{
							statusLog += "R20:";

							saveStatus();

							final Resources resources = this.getResources();

							// Same copy as "auto" but for the values starting at offset 0x8040.
							AppUtil.bufferPos = 0x8040;
							for (int keyCount = 0; keyCount < 4096; keyCount++)
							{
								keyTable[keyCount] = AppUtil.readInt();
							}
							AppUtil.loadBuffer(this, "advd" + resources.getString(R.string.code_name) + "_" + resources.getString(R.string.scr_name));

							AppUtil.bufferPos = 0x8040;
							for (int keyCount = 0; keyCount < 4096; keyCount++)
							{
								AppUtil.writeInt(keyTable[keyCount]);
							}
							AppUtil.saveBuffer(this, "advd" + resources.getString(R.string.code_name) + "_" + resources.getString(R.string.scr_name));
							if (gameView != null)
							{
								View_FLAME.reloadData();
							}

						}
						logDebug("book2:" + linkIndex);
					}
					else if (zu != null && zu.contentEquals("books"))
					{
						// "books" opens the second selection dialog and returns early, so the game
						// view is built only after that dialog answers.
						try
						{
							Intent intent = new Intent(this, MODAL_DIALOG.class);
							intent.putExtra("data", "select2");
							startActivityForResult(intent, ADV_SYSTEM_RSM);
						}
						catch (Exception e)
						{
						}
						return;
					}
					else if (zu != null && zu.contentEquals("b_cansel"))
					{
						// "b_cansel" returns to the first selection dialog, again without building
						// the view.
						try
						{
							Intent intent = new Intent(this, MODAL_DIALOG.class);
							intent.putExtra("data", "select");
							startActivityForResult(intent, ADV_SYSTEM_RSM);
						}
						catch (Exception e)
						{
						}
						return;
					}

					// Reached by every other ADV_SYSTEM_RSM answer, including a null one.
					gameView = new View_FLAME(this);
					rootLayout.addView(gameView);

				}
			}

		}

	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Billing is set up again on every start, rebuilding productIds, flagMap and the helper.
		setupBilling();

		logDebug("onStart");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		logDebug("onStop");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		logDebug("onDestroy");

		if (adType != 0)
		{
			releaseAds();
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Non-zero when the activity is being destroyed for a configuration change; the game view
		// receives it.
		int changingConfigurations = this.getChangingConfigurations();

		if (gameView != null)
			gameView.processKeyFlags(changingConfigurations);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back asks the game view for its menu and still passes the key to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (debugEnabled != 0)
				logDebug("PRESSED:BACK KEY:");

			if (gameView != null)
				gameView.requestMenu();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		logDebug("onPause");

		// The engine stops and the banner is removed on pause; onResume restarts both.
		if (gameView != null)
			gameView.stopEngine();

		pauseAds();

	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		logDebug("onRestart");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		logDebug("onResume");

		if (gameView != null)
		{
			gameView.startLoop();
		}

		// Recreates the banner if one was removed on pause and loads a fresh interstitial.
		resumeAds();
	}

}
