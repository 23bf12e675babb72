/*
 * Tests the floating widget that AddWidget places on the game activity. Dragging the widget onto
 * the trash view removes it. Clicking it hides it and opens a menu whose entries report clicks to
 * Unity. openMenu starts a game with the given settings and opens the menu, and it sets game for
 * v. The settings' menu array switches entries on or off, and the share entry opens a Facebook
 * share only once settings with a share URL have arrived.
 */
package com.obmevio.unity;

import static com.obmevio.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.obmevio.android.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private Activity game;

	private View v(int id) {
		return game.findViewById(id);
	}

	private void openMenu(String settings) throws Exception {
		game = startGame(settings, "");
		ObmeVio.AddWidget("{}");
		v(R.id.wg_widget).performClick();
		assertEquals(View.GONE, v(R.id.wg_widget).getVisibility());
	}

	private void touch(View w, int action, float x, float y) {
		// The test passes x and y as offsets from the widget's starting place; the down event is
		// at 0,0.
		w.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void addDragToTrashAndRemove() throws Exception {
		game = startGame();
		// ratio 20 sizes the widget at a fifth of the shorter screen side; for a 320-pixel side
		// that is 64 pixels.
		ObmeVio.AddWidget("{\"ratio\":20,\"gravity\":\"right\",\"trashGravity\":\"top\"}");
		// Layout is posted, so idle the looper before reading sizes and positions.
		shadowOf(Looper.getMainLooper()).idle();
		View w = v(R.id.wg_widget);
		assertEquals(View.VISIBLE, w.getVisibility());
		DisplayMetrics dm = game.getResources().getDisplayMetrics();
		assertEquals(Math.min(dm.widthPixels, dm.heightPixels) / 5, w.getWidth());
		assertEquals(Gravity.RIGHT, ((FrameLayout.LayoutParams) w.getLayoutParams()).gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
		float x = w.getX(), y = w.getY();
		touch(w, MotionEvent.ACTION_DOWN, 0, 0);
		// Moving starts a drag, which shows the trash; trashGravity top puts it at y 0.
		touch(w, MotionEvent.ACTION_MOVE, -50, 50);
		shadowOf(Looper.getMainLooper()).idle();
		View t = v(R.id.wg_trash);
		assertEquals(0f, t.getY(), 0);
		// Moving by the distance from the widget's start to the trash puts it over the trash, and
		// lifting there removes the widget.
		touch(w, MotionEvent.ACTION_MOVE, t.getX() - x, t.getY() - y);
		touch(w, MotionEvent.ACTION_UP, t.getX() - x, t.getY() - y);
		assertNull(v(R.id.wg_widget));
		// A widget can be added again after that removal, and RemoveWidget takes it away.
		ObmeVio.AddWidget("{}");
		assertNotNull(v(R.id.wg_widget));
		ObmeVio.RemoveWidget("");
		assertNull(v(R.id.wg_widget));
	}

	@Test
	public void homeAndCafe() throws Exception {
		openMenu(SETTINGS);
		ObmeVio.SetHomeClickListener("h1");
		ObmeVio.SetCafeClickListener("c1");
		v(R.id.wg_menu_home).performClick();
		assertEquals("h1", message("OnWGSDKSimpleCallback").getString("callbackId"));
		// Choosing an entry closes the menu and shows the widget again.
		assertNull(v(R.id.wg_menu));
		assertEquals(View.VISIBLE, v(R.id.wg_widget).getVisibility());
		v(R.id.wg_widget).performClick();
		v(R.id.wg_menu_cafe).performClick();
		assertEquals("c1", message("OnWGSDKSimpleCallback").getString("callbackId"));
		assertNull(v(R.id.wg_menu));
	}

	@Test
	public void shareClick() throws Exception {
		openMenu(SETTINGS);
		ObmeVio.SetShareClickCallback("s1");
		v(R.id.wg_menu_share).performClick();
		assertEquals("s1", message("OnWGSDKSimpleCallback").getString("callbackId"));
		IntentForResult f = shadowOf(game).getNextStartedActivityForResult();
		assertEquals("com.facebook.share.SHARE", f.intent.getAction());
		assertEquals("https://example.com/share", f.intent.getBundleExtra("content").getString("contentUrl"));
	}

	@Test
	public void shareClickBeforeSettings() throws Exception {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
		// Init is not followed by a wait for settings, so no share URL is known yet.
		ObmeVio.Init("{\"wggc\":\"" + GAME + "\",\"wggs\":\"" + SECRET + "\"}");
		ObmeVio.AddWidget("{}");
		ObmeVio.SetShareClickCallback("s0");
		v(R.id.wg_widget).performClick();
		v(R.id.wg_menu_share).performClick();
		assertEquals("s0", message("OnWGSDKSimpleCallback").getString("callbackId"));
		// Without the share URL the click still reaches Unity, but no share screen opens.
		assertNull(shadowOf(game).getNextStartedActivityForResult());
	}

	@Test
	public void giftRoundTrip() throws Exception {
		openMenu(SETTINGS);
		// Role fields from the set-role event are kept and later sent along with the gift code.
		ObmeVio.LogEvent("{\"modelName\":\"WGSDKSetRoleEvent\",\"serverCode\":\"s1\",\"roleId\":\"r1\",\"roleName\":\"n1\"}", "e1");
		ObmeVio.SetGiftClickCallback("g1");
		((EditText) v(R.id.wg_gift_code)).setText("CODE");
		v(R.id.wg_gift_send).performClick();
		assertEquals("{\"serverCode\":\"s1\",\"roleId\":\"r1\",\"roleName\":\"n1\",\"giftCode\":\"CODE\",\"callbackId\":\"g1\"}",
				message("OnWGSDKGiftCallback").toString());
		// Sending shows a progress view until the game calls SetGiftResult, whose text is shown as
		// a toast.
		assertEquals(View.VISIBLE, v(R.id.wg_progress).getVisibility());
		ObmeVio.SetGiftResult("Got it");
		assertEquals(View.GONE, v(R.id.wg_progress).getVisibility());
		assertEquals("Got it", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void disabledEntryHidden() throws Exception {
		// The second menu flag is 0, which hides the cafe entry; the first flag is 1 and keeps
		// home visible.
		openMenu("{\"menu\":[1,0,1,1,1],\"facebookShareUrl\":\"x\"}");
		assertEquals(View.VISIBLE, v(R.id.wg_menu_home).getVisibility());
		assertEquals(View.GONE, v(R.id.wg_menu_cafe).getVisibility());
	}
}
