package com.obmevio.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.obmevio.android.api.response.PollData;
import com.obmevio.android.billing.BeforePurchaseCallback;
import com.obmevio.android.billing.BillingService;
import com.obmevio.android.billing.OneStoreBilling;
import com.obmevio.android.billing.PurchaseCallback;
import com.obmevio.android.widget.view.ProgressView;

/**
 * The SDK's screens over the game activity: the floating widget and its trash area, the widget's
 * menu, the poll page, the progress view, a headless fragment that intents are started from, and
 * the ONE store billing when a public key is given.
 */
public class WgActivity {
	private static final String FRAGMENT_TAG = "wgsdk";
	private static final int[] MENU_IDS = { R.id.wg_menu_home, R.id.wg_menu_cafe, R.id.wg_menu_share,
			R.id.wg_menu_record, R.id.wg_menu_gift };

	private final Activity activity;
	private final ProgressView progressView;
	private BillingService iapManager;
	private WgFragment fragment;
	private View widget, trash, menu, poll;
	private String layoutName = "", gravity = "";
	private int uiOption = 12;
	private boolean halfEnable;

	/**
	 * @param guestType unused here (ObmeVio passes its iapType)
	 * @param publicKey the ONE store public key; billing is set up only when it is not empty
	 */
	public WgActivity(Activity activity, int guestType, String publicKey) {
		this.activity = activity;
		progressView = new ProgressView(activity);
		fragment = new WgFragment();
		FragmentManager fm = activity.getFragmentManager();
		fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
		fm.executePendingTransactions();
		if (!TextUtils.isEmpty(publicKey)) {
			iapManager = new OneStoreBilling(activity, publicKey, progressView);
		}
	}

	/** the widget's side, e.g. "left", "right|top" */
	public void setLayoutName(String layoutName) {
		this.layoutName = layoutName;
	}
	/** the widget's size in percent of the screen's shorter side; 0 or less keeps 12 */
	public void setUiOption(int uiOption) {
		this.uiOption = uiOption > 0 ? uiOption : 12;
	}
	/** the trash area's side */
	public void setGravity(String gravity) {
		this.gravity = gravity;
	}
	public void setHalfEnable(boolean halfEnable) {
		this.halfEnable = halfEnable;
		if (widget != null) {
			widget.setTranslationX(halfOffset(parse(layoutName, Gravity.LEFT), widget.getLayoutParams().width));
		}
	}

	/** adds the widget if needed, places it at its side and shows it */
	@SuppressLint("ClickableViewAccessibility")
	public void showWidget() {
		if (widget == null) {
			TextView view = label(R.id.wg_widget, R.string.wgstring_widget, R.drawable.wg_widget);
			view.setOnClickListener(v -> openMenu());
			view.setOnTouchListener(new DragListener());
			widget = view;
		}
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		int size = Math.min(dm.widthPixels, dm.heightPixels) * uiOption / 100;
		int g = parse(layoutName, Gravity.LEFT);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, g);
		if (widget.getParent() == null) {
			activity.addContentView(widget, lp);
		} else {
			widget.setLayoutParams(lp);
		}
		widget.setTranslationX(halfOffset(g, size));
		widget.setTranslationY(0);
		widget.setVisibility(View.VISIBLE);
		widget.bringToFront();
	}
	/** removes the widget */
	public void hideWidget() {
		widget = remove(widget);
		trash = remove(trash);
	}

	public void showLoading() {
		progressView.show();
	}
	public void hideLoading() {
		progressView.hide();
	}
	public void showMessage(String message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	/** the headless fragment attached to the game activity; null after release */
	public Fragment getFragment() {
		return fragment;
	}

	/** closes the menu and the poll page */
	public void clearFragments() {
		menu = remove(menu);
		poll = remove(poll);
	}

	/** shows the poll's page over the game, with a close button */
	@SuppressLint("SetJavaScriptEnabled")
	public void showPoll(PollData data) {
		poll = remove(poll);
		poll = activity.getLayoutInflater().inflate(R.layout.wg_poll, null);
		WebView web = poll.findViewById(R.id.wg_poll_web);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(data.getUrl());
		poll.findViewById(R.id.wg_poll_close).setOnClickListener(v -> poll = remove(poll));
		activity.addContentView(poll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	//region purchase
	public BillingService getIapManager() {
		return iapManager;
	}
	public void setBeforePurchaseCallback(BeforePurchaseCallback callback) {
		if (iapManager != null) {
			iapManager.setBeforePurchaseCallback(callback);
		}
	}
	public void setPurchaseCallback(PurchaseCallback callback) {
		if (iapManager != null) {
			iapManager.setPurchaseCallback(callback);
		}
	}
	/** buys sku-typed productId for the logged-in user; the developer payload carries currency and amount */
	public void initialPurchaseFlow(String productId, String productName, String currency, String amount, String sku) {
		if (iapManager == null) {
			return;
		}
		JsonObject payload = new JsonObject();
		payload.addProperty("currency", currency);
		payload.addProperty("amount", amount);
		iapManager.buyProduct2(productName, WGSDK.get().getUserContext().getUserId(), payload.toString(), productId, sku);
	}
	/** true when the billing handled the result */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return iapManager != null && iapManager.handleActivityResult(requestCode, resultCode, data);
	}
	//endregion

	/** removes every view and the fragment, and disposes the billing */
	public void release() {
		hideWidget();
		clearFragments();
		remove(progressView);
		if (fragment != null) {
			FragmentManager fm = activity.getFragmentManager();
			if (!fm.isDestroyed()) {
				fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
				fm.executePendingTransactions();
			}
			fragment = null;
		}
		if (iapManager != null) {
			iapManager.dispose();
			iapManager = null;
		}
	}

	private void openMenu() {
		menu = remove(menu);
		menu = activity.getLayoutInflater().inflate(R.layout.wg_menu, null);
		for (int i = 0; i < MENU_IDS.length; i++) {
			menu.findViewById(MENU_IDS[i]).setVisibility(WGSDK.get().isEnable(i) ? View.VISIBLE : View.GONE);
		}
		menu.findViewById(R.id.wg_menu_home).setOnClickListener(v -> WGSDK.get().clickHome());
		menu.findViewById(R.id.wg_menu_cafe).setOnClickListener(v -> {
			closeMenu();
			WGSDK.get().clickCafe();
		});
		menu.findViewById(R.id.wg_menu_share).setOnClickListener(v -> {
			closeMenu();
			WGSDK.get().shareOfWidget();
		});
		menu.findViewById(R.id.wg_menu_record).setOnClickListener(v -> {
			closeMenu();
			WGSDK.get().startScreenRecording();
		});
		final EditText code = menu.findViewById(R.id.wg_gift_code);
		menu.findViewById(R.id.wg_gift_send).setOnClickListener(v -> WGSDK.get().clickGiftSend(code.getText().toString()));
		menu.findViewById(R.id.wg_menu_close).setOnClickListener(v -> closeMenu());
		activity.addContentView(menu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		widget.setVisibility(View.GONE);
	}
	private void closeMenu() {
		menu = remove(menu);
		if (widget != null) {
			widget.setVisibility(View.VISIBLE);
		}
	}

	private int halfOffset(int g, int size) {
		int h = g & Gravity.HORIZONTAL_GRAVITY_MASK;
		return !halfEnable ? 0 : h == Gravity.LEFT ? -size / 2 : h == Gravity.RIGHT ? size / 2 : 0;
	}

	/** "left", "right", "top", "bottom" and "center" in any combination; a missing axis is centred */
	private static int parse(String name, int def) {
		String s = name == null ? "" : name.toLowerCase();
		int g = (s.contains("left") ? Gravity.LEFT : s.contains("right") ? Gravity.RIGHT : 0)
				| (s.contains("top") ? Gravity.TOP : s.contains("bottom") ? Gravity.BOTTOM : 0);
		if (g == 0 && !s.contains("center")) {
			g = def;
		}
		if ((g & Gravity.HORIZONTAL_GRAVITY_MASK) == 0) {
			g |= Gravity.CENTER_HORIZONTAL;
		}
		if ((g & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
			g |= Gravity.CENTER_VERTICAL;
		}
		return g;
	}

	private static View remove(View view) {
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return null;
	}

	private static boolean overlap(View a, View b) {
		return b.getWidth() > 0 && a.getX() < b.getX() + b.getWidth() && b.getX() < a.getX() + a.getWidth()
				&& a.getY() < b.getY() + b.getHeight() && b.getY() < a.getY() + a.getHeight();
	}

	/**
	 * Drags the widget. Once it moves past the touch slop the trash area shows; a drop on it
	 * removes the widget, any other drop rests it at the nearer side edge (half past it in half
	 * mode). A touch that never moved is a press.
	 */
	private class DragListener implements View.OnTouchListener {
		private float downX, downY, startX, startY;
		private boolean dragging;

		@Override
		public boolean onTouch(View v, MotionEvent e) {
			switch (e.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					downX = e.getRawX();
					downY = e.getRawY();
					startX = v.getX();
					startY = v.getY();
					dragging = false;
					v.setPressed(true);
					break;
				case MotionEvent.ACTION_MOVE:
					float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
					if (!dragging && Math.hypot(dx, dy) > ViewConfiguration.get(activity).getScaledTouchSlop()) {
						dragging = true;
						v.setPressed(false);
						showTrash();
					}
					if (dragging) {
						v.setX(startX + dx);
						v.setY(startY + dy);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setPressed(false);
					if (!dragging) {
						if (e.getActionMasked() == MotionEvent.ACTION_UP) {
							v.performClick();
						}
					} else if (trash != null && overlap(v, trash)) {
						hideWidget();
					} else {
						trash = remove(trash);
						View parent = (View) v.getParent();
						int size = v.getWidth();
						boolean left = v.getX() + size / 2f < parent.getWidth() / 2f;
						int half = halfEnable ? size / 2 : 0;
						v.setX(left ? -half : parent.getWidth() - size + half);
						v.setY(Math.max(0, Math.min(v.getY(), parent.getHeight() - size)));
					}
					break;
				default:
					break;
			}
			return true;
		}
	}

	private void showTrash() {
		trash = remove(trash);
		TextView view = label(R.id.wg_trash, R.string.wgstring_trash, R.drawable.wg_trash);
		int pad = widget.getWidth() / 3;
		view.setPadding(pad, pad, pad, pad);
		activity.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, parse(gravity, Gravity.BOTTOM)));
		trash = view;
		widget.bringToFront();
	}

	private TextView label(int id, int text, int background) {
		TextView view = new TextView(activity);
		view.setId(id);
		view.setText(text);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(activity.getResources().getColor(R.color.wg_text));
		view.setBackgroundResource(background);
		return view;
	}

	/** Hands the results and permission answers it receives to WGSDK. */
	public static class WgFragment extends Fragment {
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			WGSDK.get().onActivityResult(requestCode, resultCode, data);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			WGSDK.get().onRequestPermissionsResult(requestCode, grantResults);
		}
	}
}
