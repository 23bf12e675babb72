package com.obmevio.android.utility;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	/** Writes the image bytes to a new file in the cache dir and returns its content Uri (FileUtils.getShareUri). */
	public static Uri saveToUri(Context context, byte[] data) throws IOException {
		File file = new File(context.getCacheDir(), "image_" + System.currentTimeMillis() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return FileUtils.getShareUri(context, file);
	}
}
