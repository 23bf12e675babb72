/*
 * Tests the share bridge. Facebook shares start an activity for a result whose content bundle
 * holds a link or a list of "type:uri" media strings. The result goes back to Unity as
 * OnWGSDKSimpleCallback with the call's callbackId and any error. An unknown share model, or
 * ShareMedia with an empty list, first opens a chooser whose picked items become the media. setUp
 * registers a provider whose type is the URI's last path segment, so test URIs name their own MIME
 * type. LINE shares start the LINE app by intent, or toast when it is missing.
 */
package com.obmevio.unity;

import static com.obmevio.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.*;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	Activity g;

	@Before
	public void setUp() throws Exception {
		g = startGame();
		ShadowContentResolver.registerProviderInternal("t", new ContentProvider() {
			public boolean onCreate() { return true; }
			public String getType(Uri u) { return u.getLastPathSegment(); }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
	}

	IntentForResult shown() {
		IntentForResult r = shadowOf(g).getNextStartedActivityForResult();
		assertEquals("com.facebook.share.SHARE", r.intent.getAction());
		return r;
	}

	List<String> media(IntentForResult r) {
		return r.intent.getBundleExtra("content").getStringArrayList("media");
	}

	/**
	 * Delivers the result and returns the message Unity got for it.
	 */
	JSONObject answer(IntentForResult r, int code, Intent data) throws Exception {
		shadowOf(g).receiveResult(r.intent, code, data);
		return message("OnWGSDKSimpleCallback");
	}

	String png() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Any real PNG will do; a 1x1 bitmap keeps the base64 short.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		return Base64.encodeToString(o.toByteArray(), Base64.NO_WRAP);
	}

	@Test
	public void share() throws Exception {
		// org.json accepts the unquoted keys and values used here.
		ObmeVio.Share("{modelName:WGSDKShareLink,contentUrl:'https://e.com/l'}", "a");
		IntentForResult r = shown();
		assertEquals("https://e.com/l", r.intent.getBundleExtra("content").getString("contentUrl"));
		JSONObject m = answer(r, Activity.RESULT_OK, null);
		assertEquals("a", m.getString("callbackId"));
		assertFalse(m.has("error"));

		ObmeVio.Share("{modelName:WGSDKShareMedia,content:[{type:photo,imageUrl:'https://e.com/p'},"
				+ "{type:video,localUrl:'file:///v.mp4'},{type:x}]}", "b");
		r = shown();
		assertEquals(List.of("photo:https://e.com/p", "video:file:///v.mp4"), media(r));
		m = answer(r, Activity.RESULT_CANCELED, null);
		assertEquals("b", m.getString("callbackId"));
		// RESULT_CANCELED is reported as the error USER_CANCELED.
		assertEquals("USER_CANCELED", m.getString("error"));

		ObmeVio.ShareLink("https://e.com/x", "c");
		m = answer(shown(), Activity.RESULT_OK, new Intent().putExtra("error", "boom"));
		assertEquals("c", m.getString("callbackId"));
		// An error extra in the result is reported as a FacebookException message.
		assertEquals("com.facebook.FacebookException: boom", m.getString("error"));
	}

	@Test
	public void picker() throws Exception {
		ObmeVio.Share("{modelName:x}", "p");
		// An unknown model opens the picker as well, with request code 1008.
		assertEquals(1008, shadowOf(g).getNextStartedActivityForResult().requestCode);
		ObmeVio.ShareMedia("[]", "q");
		IntentForResult r = shadowOf(g).getNextStartedActivityForResult();
		assertEquals(1008, r.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, r.intent.getAction());
		ClipData c = ClipData.newRawUri("", Uri.parse("file:///d/a.mp4"));
		// Three picked items: a file URI ending in .mp4 and two content URIs whose types come from
		// the provider.
		c.addItem(new ClipData.Item(Uri.parse("content://t/image%2Fpng")));
		c.addItem(new ClipData.Item(Uri.parse("content://t/text%2Fplain")));
		Intent d = new Intent();
		d.setClipData(c);
		shadowOf(g).receiveResult(r.intent, Activity.RESULT_OK, d);
		r = shown();
		// The mp4 file becomes a video and image/png a photo; text/plain is left out.
		assertEquals(List.of("video:file:///d/a.mp4", "photo:content://t/image%2Fpng"), media(r));
		assertEquals("q", answer(r, Activity.RESULT_OK, null).getString("callbackId"));
	}

	@Test
	public void shareLink() throws Exception {
		ObmeVio.ShareLink("https://e.com/k", "k");
		IntentForResult r = shown();
		assertEquals("https://e.com/k", r.intent.getBundleExtra("content").getString("contentUrl"));
		assertEquals("k", answer(r, Activity.RESULT_OK, null).getString("callbackId"));
	}

	@Test
	public void shareMedia() throws Exception {
		File f = new File(g.getCacheDir(), "v.mp4");
		f.createNewFile();
		// Three input forms: a file path, a content URI and raw base64 image data.
		ObmeVio.ShareMedia("[\"" + f + "\",\"content://t/video%2Fmp4\",\"" + png() + "\"]", "m");
		IntentForResult r = shown();
		// The path becomes a file URI, the content URI typed video/mp4 stays a video, and the
		// base64 data becomes a bitmap photo.
		assertEquals(List.of("video:" + Uri.fromFile(f), "video:content://t/video%2Fmp4", "photo:bitmap"), media(r));
		assertEquals("m", answer(r, Activity.RESULT_OK, null).getString("callbackId"));
	}

	@Test
	public void lineShareMessage() {
		ObmeVio.LineShareMessage("hi");
		Intent i = shadowOf(g).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("line://msg/text/?hi", i.getDataString());
	}

	@Test
	public void lineSharePhoto() throws Exception {
		String b = png();
		File f = new File(g.getFilesDir(), "p.png");
		Files.write(f.toPath(), Base64.decode(b, 0));
		// Both base64 data and a file path must end as a content URI whose bytes equal the image.
		for (String photo : new String[] {b, f.getPath()}) {
			ObmeVio.LineSharePhoto(photo);
			Intent i = shadowOf(g).getNextStartedActivity();
			assertEquals("jp.naver.line.android", i.getComponent().getPackageName());
			Uri u = i.getParcelableExtra(Intent.EXTRA_STREAM);
			assertEquals("content", u.getScheme());
			try (InputStream in = g.getContentResolver().openInputStream(u)) {
				assertArrayEquals(Base64.decode(b, 0), in.readAllBytes());
			}
		}
	}

	@Test
	public void lineMissing() {
		// checkActivities(true) makes starting an activity that nothing resolves fail, as on a
		// device without LINE.
		shadowOf(g.getApplication()).checkActivities(true);
		ObmeVio.LineShareMessage("hi");
		assertEquals("LINE is not installed.", ShadowToast.getTextOfLatestToast());
	}
}
