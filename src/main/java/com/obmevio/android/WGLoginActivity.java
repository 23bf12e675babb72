/*
 * Shows account and password fields plus an optional guest button, and sends the chosen login to
 * the server. On an accepted answer it stores the login in WGSDK's UserContext, reports device ids
 * and finishes with the response as its result. Both the account and guest paths end in login,
 * which enqueues the Retrofit call. ApiCallback routes HTTP errors and non-OK statuses to a toast,
 * so the screen stays open for another try. The guest id comes either from the game, through
 * WGSDK's guest-id listener, or from SharedPreferences.
 */
package com.obmevio.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ApiServices;
import com.obmevio.android.auth.user.LoginType;
import com.obmevio.android.auth.user.UserContext;
import com.obmevio.android.event.EventError;

import java.util.UUID;

import retrofit2.Call;

/**
 * The login screen. Extras: "background" (a drawable name of the game), "account", "password".
 * Ends with RESULT_OK and the ApiResponse in extra "response" once the server accepts a login.
 */
public class WGLoginActivity extends Activity {

	private EditText account, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wg_login);
		Intent intent = getIntent();
		String bg = intent.getStringExtra("background");
		// getIdentifier returns 0 for an unknown name, and an empty or missing extra skips the
		// lookup; in both cases the layout keeps its own background.
		int bgId = TextUtils.isEmpty(bg) ? 0 : getResources().getIdentifier(bg, "drawable", getPackageName());
		if (bgId != 0) {
			findViewById(R.id.wg_login).setBackgroundResource(bgId);
		}
		account = findViewById(R.id.wg_login_account);
		password = findViewById(R.id.wg_login_password);
		// A missing extra gives null, which leaves the field empty.
		account.setText(intent.getStringExtra("account"));
		password.setText(intent.getStringExtra("password"));
		findViewById(R.id.wg_login_button).setOnClickListener(v -> loginAccount());
		View guest = findViewById(R.id.wg_login_guest);
		// The listener is attached even when the button is hidden, so only visibility decides
		// whether guest login is offered.
		guest.setVisibility(WGSDK.get().isEnableGuest() ? View.VISIBLE : View.GONE);
		guest.setOnClickListener(v -> loginGuest());
	}

	private void loginAccount() {
		String a = account.getText().toString(), p = password.getText().toString();
		// Both fields must be non-empty; otherwise a toast shows and no request is sent.
		if (TextUtils.isEmpty(a) || TextUtils.isEmpty(p)) {
			Toast.makeText(this, R.string.wgstring_empty_field, Toast.LENGTH_SHORT).show();
		} else {
			login(LoginType.Account, ApiServices.get().getAccountService().login(a, p));
		}
	}

	/**
	 * With the game's guest-login listener the game answers with the guest id (WGSDK.setGuestId);
	 * without one the id is this screen's own, kept in the SharedPreferences "wgsdk_guest".
	 */
	private void loginGuest() {
		if (WGSDK.get().hasGuestLoginClickListener()) {
			// The listener is set before clickGuestLogin so that the game's answer through
			// WGSDK.setGuestId finds it.
			WGSDK.get().getUserContext().setGuestIdListener(id -> login(LoginType.Guest, ApiServices.get().getGuestService().login(id)));
			WGSDK.get().clickGuestLogin();
		} else {
			SharedPreferences prefs = getSharedPreferences("wgsdk_guest", MODE_PRIVATE);
			String id = prefs.getString("guestId", null);
			// The first guest login generates a random UUID and stores it, so later guest logins
			// on this install reuse the same id.
			if (id == null) {
				id = UUID.randomUUID().toString();
				prefs.edit().putString("guestId", id).apply();
			}
			login(LoginType.Guest, ApiServices.get().getGuestService().login(id));
		}
	}

	/**
	 * ApiServices posts Retrofit callbacks to the main looper, so both branches may touch the UI
	 * and finish the activity directly.
	 */
	private void login(final LoginType type, Call<ApiResponse> call) {
		call.enqueue(new ApiCallback<ApiResponse>() {
			@Override
			public void onSuccess(ApiResponse response) {
				ApiResponse.Data data = response.getData();
				UserContext userContext = WGSDK.get().getUserContext();
				// The user context is updated before setResult and finish, so whoever receives the
				// result already sees the new login.
				userContext.saveLogin(type, data.getPlatformUid(), data.getAccessToken());
				userContext.setMultiRoleAccount(data.isMultiRole());
				WGSDK.get().reportDeviceIds(type);
				// ApiResponse is Parcelable, so the whole answer, status and data included,
				// travels in the result intent.
				setResult(RESULT_OK, new Intent().putExtra("response", response));
				finish();
			}

			@Override
			public void onFailed(EventError e) {
				// No result is set and the screen stays open, so the player can correct the input
				// and press again.
				Toast.makeText(WGLoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		});
	}
}
