/*
 * Central entry point of a game SDK, kept as one static instance that the game creates through
 * init and then reaches through get. Construction validates the game credentials, builds the
 * widget host, user context and request cache, and asks the server for settings that later switch
 * menu items, debug mode, logging and the share URL. The game forwards its activity and permission
 * results here, and a chain of checks routes them into screen recording, media sharing or the
 * login and share callback managers. Listeners for bind, gift, guest login, home, cafe and share
 * clicks are stored here and called when the widget reports the matching action. A repeating
 * login-continue timer, a questionnaire lookup, a server-code cache and the device-ID check-in are
 * driven from the same shared state.
 */
package com.obmevio.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.annotation.VisibleForTesting;
import androidx.core.util.Pair;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.OnDeviceIdsRead;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.widget.ShareDialog;
import com.obmevio.android.api.cache.RequestCache;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.response.BaseResponse;
import com.obmevio.android.api.response.CdnResponse;
import com.obmevio.android.api.response.PollData;
import com.obmevio.android.api.response.PollResponse;
import com.obmevio.android.api.services.ApiServices;
import com.obmevio.android.api.services.OnRequestListener;
import com.obmevio.android.auth.GuestIdCallback;
import com.obmevio.android.auth.GuestLoginClickListener;
import com.obmevio.android.auth.user.LoginType;
import com.obmevio.android.auth.user.UserContext;
import com.obmevio.android.billing.BeforePurchaseCallback;
import com.obmevio.android.billing.OneStoreBilling;
import com.obmevio.android.billing.PurchaseCallback;
import com.obmevio.android.event.AppEvent;
import com.obmevio.android.event.EventCallback;
import com.obmevio.android.event.EventError;
import com.obmevio.android.event.LoginContinueEvent;
import com.obmevio.android.home.bind.BindAccountListener;
import com.obmevio.android.home.bind.BindResultCallback;
import com.obmevio.android.home.gift.GiftClickListener;
import com.obmevio.android.home.gift.GiftResultCallback;
import com.obmevio.android.home.model.DeviceIDsBean;
import com.obmevio.android.record.service.ScreenRecordService;
import com.obmevio.android.utility.DeviceUtils;
import com.obmevio.android.utility.FileUtils;
import com.obmevio.android.utility.ImageUtils;
import com.obmevio.android.utility.StringUtils;
import com.obmevio.android.utility.SystemUtils;

import java.io.File;
import java.util.List;

import okhttp3.Request;

/**
 * Implements GuestIdCallback and GiftResultCallback so the game's guest and gift listeners receive
 * this object and call back into it with a guest ID or a gift result.
 */
public class WGSDK implements GuestIdCallback, GiftResultCallback {

	public static final String TAG = "WGSDK";

	/**
	 * Replaced on each init; get throws until the first init has run.
	 */
	private static WGSDK instance;

	private Activity activity;
	private Context appContext;

	/**
	 * Empty strings until set: gameCode and gameSecret come from init, and serverCode comes from
	 * setRoleInfo and is sent with the login-continue event.
	 */
	private String gameCode = "", gameSecret = "", serverCode = "";
	private String roleId;
	private String roleName;

	private WgActivity wgActivity;
	private RequestCache requestCache;
	private UserContext userContext;

	/**
	 * Created with the instance so share dialogs can register with it and onActivityResult can
	 * forward results to it.
	 */
	private CallbackManager callbackManager = CallbackManager.Factory.create();

	/**
	 * Last bind request (type, user ID, callback), kept so retryBind can replay it and
	 * removeCacheBind can drop it.
	 */
	private BindAccountListener bindAccountListener;
	private String bindType;
	private String bindData;
	private BindResultCallback bindCallback;

	private GiftClickListener giftClickListener;
	/**
	 * Set by clickGiftSend and read back by the gift listener through getGiftCode.
	 */
	private String giftCode;

	private OnClickListener shareClickListener;
	private OnClickListener homeClickListener;
	private OnClickListener cafeClickListener;
	/**
	 * Created in the constructor; when it ends, the login-continue event is posted and the result
	 * is passed to loginContinueCallback.
	 */
	private SimpleTimer loginContinueTimer;
	private EventCallback loginContinueCallback;
	/**
	 * Holds the callback while the media picker is open, because the shared media only arrive
	 * later in onActivityResult with request code 1008.
	 */
	private FacebookCallback<Sharer.Result> shareCallback;

    private boolean adjustEnabled = false;
    /**
     * Compared with the Adjust ID in reportDeviceIds; a mismatch is only logged.
     */
    private String deviceId = "";
    private GuestLoginClickListener guestLoginClickListener;
	/**
	 * One flag per menu position from the settings response; isEnable treats a position as on
	 * unless its value is something other than 1.
	 */
	private List<Integer> menu;
	private boolean bulletinEnabled;
	private int bulletinVersion;
	private int policyVersion;
	private String facebookShareUrl;

	/**
	 * Null until setOnRequestListener is called, so logRequest and logResponse do nothing before
	 * that.
	 */
	private Handler requestHandler;
	private boolean logEnabled = false;

	/**
	 * Overwritten in the constructor: only guestType 1 turns guest login off.
	 */
	private boolean guestEnabled = true;
	private boolean lineEnabled;

	/**
	 * Passed to ScreenRecordService as EXTRA_VIDEO_FORMAT when recording starts.
	 */
	private int videoFormat = 0;
	/**
	 * Set once the recording service is started and cleared on stop, so startScreenRecording acts
	 * as a toggle.
	 */
	private boolean screenRecording;
	private boolean multiRoleEnabled;
	//region static methods for library constructors
	@VisibleForTesting
	public static WGSDK init(Context context) {
		// Test-only path: sets only the context and ApiServices, leaves the activity, widget and
		// user context null, and does not release an earlier instance's widget.
		instance = new WGSDK(context);
		return instance;
	}

    //endregion
	public static WGSDK init(Activity activity, String gameCode, String gameSecret, String fbId) {
		// Short form: empty lineId turns LINE off, guestType 0 leaves guest login on, and
		// publicKey is empty.
		return init(activity, gameCode, gameSecret, fbId, "", 0, "");
	}
	/**
	 * A previous instance's widget is released once the new instance is made, so only one widget
	 * stays attached, and a failed init leaves the previous instance as it was.
	 */
	public static WGSDK init(Activity activity, String gameCode, String gameSecret, String fbId, String lineId, int guestType, String publicKey) {
		WGSDK previous = instance;
		instance = new WGSDK(activity, gameCode, gameSecret, fbId, lineId, guestType, publicKey);
        if(previous!=null && previous.wgActivity!=null) {
            previous.wgActivity.release();
        }
		return instance;
	}

	public static WGSDK get() {
		// Throws instead of returning null, so callers must run init first or check isInit.
		if (instance == null) {
			throw new NullPointerException("WGSDK need init");
		}
		return instance;
	}
	public static boolean isInit() {
		// Non-throwing check that only logs when init has not been called.
		if (instance == null) {
			Log.e(TAG, "WGSDK need init, please init ");
			return false;
		} else {
			return true;
		}
	}

	private WGSDK(final Activity activity, String gameCode, String gameSecret, String fbId, String lineId, int guestType, String publicKey) {
		// Arguments are checked before any state is set, so a bad call throws and leaves no partly
		// built object behind.
		if (TextUtils.isEmpty(gameCode) || TextUtils.isEmpty(gameSecret)) {
			throw new IllegalArgumentException("WGSDK require args to run");
		}
		if (activity == null) {
			throw new NullPointerException("WGSDK require context to run");
		}
		Log.d(TAG, "version 2.4.2-master");
		this.activity = activity;
		this.gameCode = gameCode;
		this.gameSecret  = gameSecret;
		// Example: guestType 1 gives false, while 0 or 2 gives true.
		guestEnabled = guestType != 1;
		// LINE login is on for any non-empty LINE ID.
		lineEnabled = !TextUtils.isEmpty(lineId);

        // Runs before anything else, so adjustEnabled is settled before any later Adjust call
        // through reportDeviceIds.
        detectAdjust();

		appContext = activity.getApplicationContext();
		requestCache = new RequestCache(appContext);
		// Must come before fetchSettings, which calls ApiServices.get().
		ApiServices.init(appContext);
		wgActivity = new WgActivity(activity, guestType, publicKey);
		userContext = new UserContext(appContext, fbId, lineId, callbackManager);

		// The end listener reads serverCode when it fires, not when it is set, so the event uses
		// whatever setRoleInfo last stored.
		loginContinueTimer = new SimpleTimer(600L);
		loginContinueTimer.setOnEndListener(new SimpleTimer.OnEndListener() {
			@Override
			public void onEnd() {
				final String day = StringUtils.getTodayDate();
				// The date is taken once and used both for the event and for the stored date, so
				// both match even if the request finishes after midnight.
				new LoginContinueEvent(serverCode, day).execute(new EventCallback() {
					@Override
					public void onEventResponse(EventError e) {
						// The continue date is stored only when the event succeeded; the game
						// callback is called either way, with the error or null.
						if (e == null) {
							userContext.setLoginContinueDate(day);
						}
						if (loginContinueCallback != null) {
							loginContinueCallback.onEventResponse(e);
						}
					}
				});
			}
		});
		// Called last, because its callback writes into userContext and requestCache, which must
		// already exist.
		fetchSettings();
	}
    private WGSDK(Context context) {
        // Leaves every other field at its default, so most instance methods need the test setters
        // below before use.
        appContext = context;
        ApiServices.init(appContext);
	}

    private void detectAdjust() {
        // Probes for the Adjust class by reflection so the SDK still runs when the Adjust library
        // is not bundled.
        try {
            Class.forName("com.adjust.sdk.Adjust");
            adjustEnabled = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            adjustEnabled = false;
        }
    }

    @VisibleForTesting
	public WGSDK setRequestCache(RequestCache requestCache) {
		this.requestCache = requestCache;
		return this;
	}

	@VisibleForTesting
	public WGSDK setWgActivity(WgActivity wgActivity) {
		this.wgActivity = wgActivity;
		return this;
	}

	@VisibleForTesting
	public WGSDK setUserContext(UserContext userContext) {
		this.userContext = userContext;
		return this;
	}

	public void useMultiRole() {
		Log.d(TAG, "use multi role");
		// Makes toServerCode map a server ID to a server code; without this call it returns the
		// server ID unchanged.
		multiRoleEnabled = true;
	}
	/** device ID supplied by the game, compared with the Adjust ID
     */
    public void setDeviceID(String deviceId) {
        this.deviceId = deviceId;
    }
	public String getGameCode() {
		return gameCode;
	}
	public String getGameSecret() {
		return gameSecret;
	}

	public UserContext getUserContext() {
		return userContext;
	}
	public void login(String bg, int requestCode) {
		login(bg, requestCode, "", "");
	}
	public void login(String bg, int requestCode, String user, String pass) {
		// The background and any prefilled credentials go to WGLoginActivity as extras; the result
		// returns to the game's activity under requestCode.
		Intent intent = new Intent(activity, WGLoginActivity.class);
		intent.putExtra("background", bg);
		intent.putExtra("account", user);
		intent.putExtra("password", pass);
		activity.startActivityForResult(intent, requestCode);
	}
	public void logout() {
		// Only the role name is cleared here; serverCode and roleId stay until the next
		// setRoleInfo.
		roleName = null;
		userContext.logout();
	}

	public void logEvent(AppEvent event, EventCallback callback) {
		event.execute(callback);
	}

    public void addWidget(String layoutName) {
        // Default placement: UI option 12 with bottom gravity.
        addWidget(12, layoutName, "bottom");
    }
    public void addWidget(int uiOption, String layoutName, String gravity) {
		wgActivity.setLayoutName(layoutName);
		wgActivity.setUiOption(uiOption);
		wgActivity.setGravity(gravity);
		wgActivity.showWidget();
    }
	public void removeWidget() {
		wgActivity.hideWidget();
	}

	//region bind account function
	public void setBindAccountListener(BindAccountListener listener) {
		bindAccountListener = listener;
	}
	public void onBindAccount(String type, String userId, String userPic, BindResultCallback callback) {
		// Nothing is stored when no listener is set, so a later retryBind then has nothing to
		// replay.
		if (bindAccountListener != null) {
			bindType = type;
			bindData = userId;
			bindCallback = callback;
			bindAccountListener.onBindAccount(type, userId, userPic, callback);
		}
	}
	public void retryBind() {
		if (bindAccountListener != null) {
			// Replays the stored type, ID and callback but takes the picture fresh from
			// userContext rather than the one first passed in.
			bindAccountListener.onBindAccount(bindType, bindData, userContext.getUserPic(), bindCallback);
		}
	}
	public void removeCacheBind() {
		// Drops the pending callback and asks userContext to remove the bind for the last stored
		// ID.
		bindCallback = null;
		userContext.removeBind(bindData);
	}

	//endregion
    //region share handle function

    public void setShareClickListener(OnClickListener listener) {
		shareClickListener = listener;
	}

	//endregion
    //region gift function
    public void setGiftClickListener(GiftClickListener giftClickListener) {
		this.giftClickListener = giftClickListener;
	}
	public void clickGiftSend(String giftCode) {
		// Shows loading before handing this object to the listener; the listener reads getGiftCode
		// and ends with setResult, which hides the loading view again.
		if (giftClickListener != null) {
			this.giftCode = giftCode;
			wgActivity.showLoading();
			giftClickListener.onSendClick(this);
		}
	}
	//endregion

	public void setGuestLoginClickListener(GuestLoginClickListener guestLoginListener) {
		this.guestLoginClickListener = guestLoginListener;
	}
	public boolean hasGuestLoginClickListener() {
		return guestLoginClickListener != null;
	}
	public void clickGuestLogin() {
		if (guestLoginClickListener != null) {
			guestLoginClickListener.onClick(this);
		}
	}
	@Override
	public void setGuestId(String guestId) {
		// A guest ID from the game's guest flow is saved as a Guest login with an empty second
		// value.
		userContext.saveLogin(LoginType.Guest, guestId, "");
	}
	/** home function
     */
    public void setHomeClickListener(OnClickListener listener) {
		homeClickListener = listener;
	}
	public void clickHome() {
		// Back-stack fragments are cleared and the widget reshown before the game's home handler
		// runs.
		if (homeClickListener != null) {
			clearFragmentsQuickly();
			homeClickListener.onClick();
		}
	}

    public void setCafeClickListener(OnClickListener listener) {
		cafeClickListener = listener;
	}
	public void clickCafe() {
		if (cafeClickListener != null) {
			cafeClickListener.onClick();
		}
	}

	//region activity result
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Checked in order, and an empty branch means the result was used: the widget host first,
		// then the share callback manager, then the SDK's own request codes.
		if (wgActivity.onActivityResult(requestCode, resultCode, data)) {
		} else if(callbackManager.onActivityResult(requestCode, resultCode, data)) {
		} else if (requestCode == 1005 && canDrawOverlays()) {
			startScreenRecording();
		} else if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1006) {
				// The projection result from the capture intent goes to the service as extras,
				// together with the chosen video format.
				Intent intent = new Intent(activity, ScreenRecordService.class);
				data.putExtra("EXTRA_VIDEO_FORMAT", videoFormat);
				intent.putExtras(data);
				activity.startService(intent);
				clearFragmentsQuickly();
				screenRecording = true;
				Log.d(TAG, "Start Screen Recording");
			} else if (requestCode == 1008) {
				// With several items picked, ClipData holds them all; a single pick arrives only
				// as getData.
				ClipData clipData = data.getClipData();
				if (clipData != null && clipData.getItemCount() > 0) {
					Uri[] uris = new Uri[clipData.getItemCount()];
					for (int i = 0; i < uris.length; i++) {
						uris[i] = clipData.getItemAt(i).getUri();
					}
					shareUris(uris, shareCallback);
				} else {
					shareUris(new Uri[] { data.getData() }, shareCallback);
				}
			}
		}
	}
	public void clearFragmentsQuickly() {
		// Shared with clickHome and with the start of recording, so the widget is back to its base
		// state.
		FragmentManager fm = activity.getFragmentManager();
		// A null name with POP_BACK_STACK_INCLUSIVE pops the whole back stack at once.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// The widget host's own fragment list is reset too, and the widget is shown again
		// afterwards.
		wgActivity.clearFragments();
		wgActivity.showWidget();
	}
	private boolean canDrawOverlays() {
		// Below Android M overlay drawing needs no runtime grant, so the check passes there.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
	}

	public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
		// The game must forward permission results; request code 1004 with every permission
		// granted retries the recording start.
		if (requestCode == 1004 && SystemUtils.isAllGranted(grantResults)) {
			startScreenRecording();
		}
	}

	//endregion
    //region Screen Recorder
	public void startScreenRecording() {
		// A second call while recording stops the service instead of starting a new capture.
		if (screenRecording) {
			stopScreenRecording();
		} else {
			Fragment fragment = wgActivity.getFragment();
			// Each missing step starts a request from the widget fragment and stops here; the
			// matching result (1005, 1004, then 1006) calls back into this method or into
			// onActivityResult.
			if (!canDrawOverlays()) {
				Intent permission = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + activity.getPackageName()));
				fragment.startActivityForResult(permission, 1005);
			} else if (SystemUtils.checkPermissions(activity, fragment, 1004)) {
				// Media projection exists from Lollipop on; older systems only get a toast.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					MediaProjectionManager projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
					Intent captureIntent = projectionManager.createScreenCaptureIntent();
					fragment.startActivityForResult(captureIntent, 1006);
				} else {
					Toast.makeText(activity, "SDK version doesn't support!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	private void stopScreenRecording() {
		// Resets the flag so the next startScreenRecording begins a new capture.
		activity.stopService(new Intent(activity, ScreenRecordService.class));
		screenRecording = false;
	}
	public void setVideoFormat(int format) {
		videoFormat = format;
	}

	//endregion

	public void startLoginContinueTimer() {
		// Starts only for a logged-in user; otherwise the call does nothing.
		if (userContext.isLoggedIn()) {
			loginContinueTimer.start();
		}
	}
	public void stopLoginContinueTimer() {
		loginContinueTimer.stop();
	}
	public void setLoginContinue(long finishSeconds) {
		// Changes the length of the login-continue timer that fires the event.
		loginContinueTimer.setFinishSeconds(finishSeconds);
	}
	public void setOnTickListener(SimpleTimer.OnTickListener onTickListener) {
		loginContinueTimer.setOnTickListener(onTickListener);
	}
	public void setLoginContinueCallback(EventCallback callback) {
		loginContinueCallback = callback;
	}

	/** log function
     * @param listener
     */
	public void setOnRequestListener(OnRequestListener listener) {
		// The Handler is built on the calling thread's looper, so the listener runs on that thread
		// even when logRequest is called from a network thread.
		requestHandler = new RequestLogHandler(listener);
	}
	public void logRequest(String url) {
		if (requestHandler != null) {
			// POST and RESPONSE tell handleMessage which listener method gets the string.
			requestHandler.sendMessage(requestHandler.obtainMessage(RequestLogHandler.POST, url));
		}
	}
	public void logResponse(String response) {
		if (requestHandler != null) {
			requestHandler.sendMessage(requestHandler.obtainMessage(RequestLogHandler.RESPONSE, response));
		}
	}

	/** share function
     */
    public String getFacebookShareUrl() {
		return facebookShareUrl;
	}

	public void shareOfWidget() {
		// The game's listener is told about the click even when the share URL is still missing.
		if (shareClickListener != null) {
			shareClickListener.onClick();
		}
		// No share URL until the settings have arrived: there is nothing to share yet.
		if (facebookShareUrl == null) {
			return;
		}
		ShareDialog shareDialog = new ShareDialog(wgActivity.getFragment());
		shareDialog.show(new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse(facebookShareUrl) )
				.build());
	}

	public void share(ShareContent content, FacebookCallback<Sharer.Result> callback) {
		// No content means the user picks media: the callback is kept until the picker result
		// reaches shareUris.
		if (content == null) {
			shareCallback = callback;
			openImagePicker();
		} else {
			ShareDialog dialog = new ShareDialog(wgActivity.getFragment());
			// Registering with callbackManager is what lets onActivityResult pass the dialog's
			// result back to this callback.
			dialog.registerCallback(callbackManager, callback);
			dialog.show(content);
		}
	}
	private void openImagePicker() {
		// Opens the system picker for local images and videos, with several items allowed.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
		Intent chooser = Intent.createChooser(intent, null);
		// Started from the widget fragment with request code 1008, which onActivityResult turns
		// into shareUris.
		wgActivity.getFragment().startActivityForResult(chooser, 1008);
	}

	public void shareLink(Uri linkUri, FacebookCallback<Sharer.Result> callback) {
		share(new ShareLinkContent.Builder().setContentUrl(linkUri).build(), callback);
	}

	public void shareMedia(String[] urls, FacebookCallback<Sharer.Result> callback) {
		// A null or empty array falls back to the picker, the same as share with null content.
		if (urls == null || urls.length == 0) {
			shareCallback = callback;
			openImagePicker();
		} else {
			ShareMediaContent.Builder builder = new ShareMediaContent.Builder();
			for (String url : urls) {
				File file = new File(url);
				Uri uri = file.exists() ? Uri.fromFile(file) : Uri.parse(url);

				// A string with no scheme is taken as Base64 image data and shared as a bitmap
				// photo.
				if (uri.getScheme() == null) {
					byte[] data = Base64.decode(url, Base64.NO_WRAP);
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

					SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
					builder.addMedium(photo);
				} else {
					addMediaFromUri(builder, uri);
				}
			}
			share(builder.build(), callback);
		}
	}

    private void shareUris(Uri[] uris, FacebookCallback<Sharer.Result> callback) {
        // Builds one media content from every picked Uri and shares it with the callback saved
        // before the picker opened.
        ShareMediaContent.Builder builder = new ShareMediaContent.Builder();
        for (Uri uri : uris) {
			addMediaFromUri(builder, uri);
		}
		share(builder.build(), callback);
	}

	private void addMediaFromUri(ShareMediaContent.Builder builder, Uri uri) {
		String mimeType;
		// File Uris get their type from the file extension, and other Uris from the content
		// resolver.
		if ("file".equals(uri.getScheme())) {
			String filename = uri.getLastPathSegment();
			String extension = FileUtils.getExtension(filename);
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		} else {
			mimeType = activity.getContentResolver().getType(uri);
		}
		// Types that are neither video nor image, and unknown types, are logged and skipped, so
		// the shared content can hold fewer items than were picked.
		if (mimeType == null) {
			Log.e(TAG, "choose media type failed");
		} else if (mimeType.contains("video")) {
			builder.addMedium(new ShareVideo.Builder().setLocalUrl(uri).build());
		} else if (mimeType.contains("image")) {
			builder.addMedium(new SharePhoto.Builder().setImageUrl(uri).build());
		} else {
			Log.e(TAG, "choose media type failed: " + mimeType);
		}
	}

	//region line function
	public void lineShareMessage(String msg) {
		// Any failure to start the view intent, such as no app handling the line scheme, shows the
		// not-found message.
		try {
			// msg is URL-encoded into the query.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/?" + Uri.encode(msg)));
			wgActivity.getFragment().startActivity(intent);
		} catch (Exception e) {
			wgActivity.showMessage(getString(R.string.wgstring_not_found_line));
		}
	}
	/**
	 * @param pictureURLPath a file path, a URI or a Base64-encoded image.
	 */
	public void lineSharePhoto(String pictureURLPath) {
		try {
			// The share goes straight to a fixed activity of the LINE app; if that activity cannot
			// start, the catch shows the not-found message.
			String packageName = "jp.naver.line.android";
			String className = "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity";
			ComponentName comp = new ComponentName(packageName, className);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			File file = new File(pictureURLPath);
			// An existing file goes as a content Uri: a file Uri can't be handed to another app.
			Uri uri = file.exists() ? FileUtils.getShareUri(appContext, file) : Uri.parse(pictureURLPath);
			// No scheme means Base64 data: it is decoded and saved through ImageUtils to get a
			// shareable Uri.
			if (uri.getScheme() == null) {
				uri = ImageUtils.saveToUri(appContext, Base64.decode(pictureURLPath, Base64.NO_WRAP));
			}
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.setComponent(comp);
			wgActivity.getFragment().startActivity(shareIntent);
		} catch (Exception e) {
			// Errors from decoding or saving land here too, and show the same not-found message.
			wgActivity.showMessage(getString(R.string.wgstring_not_found_line));
		}
	}
	//endregion

    //region purchase process
    public boolean isEnableAdjust() {
        return adjustEnabled;
    }
    public void setBeforePurchaseCallback(BeforePurchaseCallback callback) {
		wgActivity.setBeforePurchaseCallback(callback);
    }
	public void setPurchaseCallback(PurchaseCallback callback) {
		wgActivity.setPurchaseCallback(callback);
    }
	public void initialPurchaseFlow(String productId, String productName, String currency, String amount) {
		// Uses "inapp" as the default sku type.
		initialPurchaseFlow(productId, productName, currency, amount, "inapp");
	}
	public void initialPurchaseFlow(String productId, String productName, String currency, String amount, String sku) {
		wgActivity.initialPurchaseFlow(productId, productName, currency, amount, sku);
    }
	//endregion

	//region local cache
	public void storeCache(Request request) {
		requestCache.store(request);
	}
	public void deleteCache(Object tag) {
		requestCache.delete(tag);
	}
	public void loadCache() {
		requestCache.load();
	}
	public void clearCache() {
        requestCache.clear();
	}
	//endregion

	public void toServerCode(final String serverId, final String accountId, final ApiCallback<String> callback) {
		// Without multi-role mode or with an empty account ID, the server ID is handed back at
		// once as the code.
		if (!multiRoleEnabled || TextUtils.isEmpty(accountId)) {
			callback.onSuccess(serverId);
		} else {
			// Cached by the pair (serverId, accountId); the cache is filled from settings and from
			// each successful lookup.
			final Pair<String, String> pairKey = new Pair<>(serverId, accountId);
			if (userContext.getServerCodeMap().containsKey(pairKey)) {
				Log.d(TAG, "toServerCode containsKey");
				callback.onSuccess(userContext.getServerCodeMap().get(pairKey));
			} else {
				ApiCallback<ApiResponse> apiCallback = new ApiCallback<ApiResponse>() {
					@Override
					public void onSuccess(ApiResponse response) {
						// The fetched code is cached before the caller is told, so a second call
						// with the same pair is answered from the cache.
						String serverCode = response.getData().getServerCode();
						userContext.putServerCode(pairKey, serverCode);
						Log.d(TAG, "toServerCode getKey");
						callback.onSuccess(serverCode);
					}
					@Override
					public void onFailed(EventError error) {
						callback.onFailed(error);
					}
				};
				// Multi-role accounts use a separate endpoint; both feed the same callback.
				if (userContext.isMultiRoleAccount()) {
					ApiServices.get().getAccountService().getMultiRoleServerCode("", serverId, accountId).enqueue(apiCallback);
				} else {
					ApiServices.get().getAccountService().getServerCode("", serverId, accountId).enqueue(apiCallback);
				}
            }
        }
    }

	/** API function
     */
    public boolean isEnableLog() {
		return logEnabled;
	}

	public static void useDebugMode(boolean isDebug) {
		ApiServices.setDebug(isDebug);
	}

	// the server sends this hash in env when the game should run against the debug API
	private boolean isDebugSignature(String signature) {
		String raw = "2.4.2." + gameSecret + ".dev";
		return StringUtils.md5(raw).equals(signature);
	}
	private void fetchSettings() {
		// Asynchronous: until it succeeds, menu stays null (every item on), facebookShareUrl stays
		// null, and logEnabled stays false.
		ApiServices.get().getCdnService().getSettings(gameCode, "2.4.2")
				.enqueue(new ApiCallback<CdnResponse>() {
			@Override
			public void onSuccess(CdnResponse response) {
				menu = response.getMenu();
				// Debug mode is turned on only when env matches the signature; a missing env
				// forces release.
				if (response.getEnv() == null || !isDebugSignature(response.getEnv())) {
					Log.e(TAG, "with release");
					ApiServices.setDebug(false);
				} else {
					ApiServices.setDebug(true);
					Log.e(TAG, "with debug");
				}
				// Installs the server's role-ID map as the lookup table used by toServerCode.
				userContext.setServerCodeMap(response.getCache().getRoleIdMap());
				// Example: stored version 3, server version 4, so the request cache is cleared and
				// 4 is stored; with equal versions the cache is kept.
				if (response.getCache().getPurchase() > userContext.getPurchaseCacheVersion()) {
					clearCache();
					userContext.setPurchaseCacheVersion(response.getCache().getPurchase());
				}
				// Copies the remaining settings into fields that the getters below return.
				logEnabled = response.isLog();
				policyVersion = response.getPolicyVersion();
				bulletinEnabled = response.isBulletin();
				bulletinVersion = response.getBulletinVersion();
				facebookShareUrl = response.getFacebookShareUrl();
			}

            @Override
            public void onFailed(EventError e) {
                Log.e(TAG, "Settings of gameCode not found.");
            }
        });
	}
	public boolean isEnable(int position) {
		// Example: with menu [1, 0], position 0 is on, position 1 is off, and position 5 is on
		// because it lies past the end.
		return menu == null || menu.size() <= position || menu.get(position) == 1;
	}
	public int getPolicyVersion() {
		return policyVersion;
	}
	public boolean isBulletin() {
		return bulletinEnabled;
	}
	public int getBulletinVersion() {
		return bulletinVersion;
	}

    public OneStoreBilling getOneStoreIapManager() {
        // The cast throws ClassCastException if the widget's billing manager is not a
        // OneStoreBilling.
        return (OneStoreBilling) wgActivity.getIapManager();
    }
	public String getString(@StringRes int resId) {
		return appContext.getString(resId);
	}
	public boolean hasPurchaseCache() {
        return requestCache.hasPurchaseCache();
	}
	public void setHalfEnable(boolean halfEnable) {
		wgActivity.setHalfEnable(halfEnable);
	}
	public boolean isEnableGuest() {
		return guestEnabled;
	}
	public boolean isEnableLine() {
		return lineEnabled;
	}

	//region questionnaire
	public void showQuestionnaire(final String triggerCode) {
		// Fetches the answered poll IDs first, so handlePoll can tell which polls are done.
		ensurePolled(new Runnable() {
			@Override
			public void run() {
				ApiServices.get().getPollService().getPolls(gameCode).enqueue(new ApiCallback<PollResponse>() {
					@Override
					public void onSuccess(PollResponse data) {
						handlePoll(data, triggerCode);
					}

					@Override
					public void onFailed(EventError e) {
						Log.d(TAG, e.getMessage());
					}
				});
			}
		});
	}

	private void ensurePolled(final Runnable runnable) {
		// Fetched once and then kept in userContext; later calls run the action right away.
		if (userContext.getPolledIds() == null) {
			ApiServices.get().getAccountService().getUserInfo("", "").enqueue(new ApiCallback<ApiResponse>() {
				@Override
				public void onSuccess(ApiResponse response) {
					userContext.setPolledIds(response.getData().getPolledIds());
					runnable.run();
				}

				@Override
				public void onFailed(EventError e) {
					// On failure the action is not run, so no questionnaire is shown.
					Log.d(TAG, e.getMessage());
				}
			});
		} else {
			runnable.run();
		}
	}

	private void handlePoll(PollResponse data, String triggerCode) {
		if (data.getData() == null) {
			Log.w(TAG, "polls is empty.");
			return;
		}
		// Only the first poll whose trigger code matches is judged; the return below ends the
		// search whatever that poll's state.
		for (PollData poll : data.getData().values()) {
			if (poll.getTriggerCode().equals(triggerCode)) {
				// Depends on ensurePolled having filled the polled IDs before this runs.
				if (userContext.getPolledIds().contains(poll.getId())) {
					Log.w(TAG, "poll is done.");
				} else {
					// The current time is taken in whole seconds before being compared with the
					// poll's start and end.
					long now = System.currentTimeMillis() / 1000;
					if (now < poll.getStartDate() || now > poll.getEndDate()) {
						Log.w(TAG, "poll is closed.");
					} else {
						wgActivity.showPoll(poll);
					}
				}
				// A poll that is done or closed still ends the search, so a later poll with the
				// same trigger code is never reached.
				return;
			}
		}
		Log.w(TAG, "poll is undefine.");
	}
	//endregion

	/** game function
     * @param serverCode
     */
    public void setRoleInfo(String serverCode, String roleId, String roleName) {
		// serverCode set here is sent with the next login-continue event.
		this.serverCode = serverCode;
		this.roleId = roleId;
		this.roleName = roleName;
	}
	@Override
	public String getServerCode() {
		return serverCode;
	}
	@Override
	public String getRoleId() {
		return roleId;
	}
	@Override
	public String getRoleName() {
		return roleName;
	}
	@Override
	public String getGiftCode() {
		return giftCode;
	}
	@Override
	public void setResult(String result) {
		// End of the gift flow: hides the loading view shown by clickGiftSend and shows the result
		// text.
		wgActivity.hideLoading();
		wgActivity.showMessage(result);
	}

	public void release() {
		// Releases the widget and drops references to the activity and listeners; the static
		// instance stays until the next init replaces it.
		if (wgActivity != null) {
			wgActivity.release();
		}

		activity = null;
		callbackManager = null;
		bindAccountListener = null;
		bindCallback = null;
		giftClickListener = null;
		guestLoginClickListener = null;
		shareClickListener = null;
		homeClickListener = null;
		cafeClickListener = null;
		loginContinueCallback = null;
		loginContinueTimer = null;
		shareCallback = null;
		requestHandler = null;
	}
	/**
	 * Click callback with no arguments, used for share, home and cafe clicks.
	 */
	public interface OnClickListener {
		void onClick();
	}

    /** reads the device IDs through Adjust and checks them in with the server
     */
    void reportDeviceIds(final LoginType type) {
        // Runs only when the Adjust library is present and userContext says the IDs still need
        // checking in.
        if (adjustEnabled && userContext.needCheckInDeviceIds()) {
			Adjust.getGoogleAdId(activity, new OnDeviceIdsRead() {
                @Override
                public void onGoogleAdIdRead(String gpsAdid) {
                    DeviceIDsBean deviceIDsBean = new DeviceIDsBean();
                    deviceIDsBean.setGps_adid(gpsAdid);
                    deviceIDsBean.setFire_adid(Adjust.getAmazonAdId(activity));
                    String adjustDeviceId = Adjust.getAdid();
                    // Without an Adjust ID nothing is sent.
                    if (adjustDeviceId == null) {
                        Log.e(TAG, "adid == null");
                        return;
                    } else if (!adjustDeviceId.equals(deviceId)) {
                        Log.e(TAG, "?? adid " + Adjust.getAdid() + " U: " + deviceId);
                    }
                    deviceIDsBean.setAdid(Adjust.getAdid());
                    // The MAC address is sent along with its MD5 and SHA-1 hashes.
                    deviceIDsBean.setMac(DeviceUtils.getMacAddress(activity));
                    deviceIDsBean.setMac_md5(StringUtils.md5(deviceIDsBean.getMac()));
                    deviceIDsBean.setMac_sha1(StringUtils.sha1(deviceIDsBean.getMac()));

                    // The bean's string form is sent as the ID list.
                    checkInDeviceIds(type, deviceIDsBean.toString());
                }
            });
        }
    }

	private void checkInDeviceIds(LoginType type, String listSID) {
		// The check-in counts as done only when the status equals the ordinal of OK; other
		// statuses leave it pending so a later call tries again.
		ApiCallback<BaseResponse> callback =  new ApiCallback<BaseResponse>() {
			@Override
			public void onSuccess(BaseResponse response) {
				if(response.getStatus() == BaseResponse.RESPONSE.OK.ordinal()) {
					Log.e(TAG, "checkInDeviceIds Success");
					userContext.onDeviceIdsCheckedIn();
				}
			}
			@Override
			public void onFailed(EventError error) {
				Log.e(TAG, "checkInDeviceIds Failed " + error.getMessage());
			}
		};
		// The endpoint depends on the login type: guest service for guests, account service for
		// the rest.
		if (type == LoginType.Guest) {
			ApiServices.get().getGuestService().checkInDeviceIds("", "", listSID).enqueue(callback);
		} else {
			ApiServices.get().getAccountService().checkInDeviceIds("", "", listSID).enqueue(callback);
		}
	}
	/**
	 * Static so it holds no reference to the SDK instance, only to the listener.
	 */
	private static class RequestLogHandler extends Handler {
		private OnRequestListener listener;
		private static final int POST = 0, RESPONSE = 1;
		/**
		 * The no-argument Handler constructor binds to the looper of the thread that creates it.
		 */
		RequestLogHandler(OnRequestListener l) {
			super();
			listener = l;
		}
		@Override
		public void handleMessage(Message msg) {
			// Unknown message codes are ignored.
			switch (msg.what) {
				case POST:
					listener.onRequest((String) msg.obj);
					break;
				case RESPONSE:
					listener.onResponse((String) msg.obj);
					break;
				default:
					break;
			}
		}
	}
}
