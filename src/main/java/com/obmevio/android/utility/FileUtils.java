package com.obmevio.android.utility;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

public class FileUtils {

	/** The lower-case text after the last '.', "" when there is none. Example: "a.MP4" gives "mp4". */
	public static String getExtension(String filename) {
		int dot = filename == null ? -1 : filename.lastIndexOf('.');
		return dot < 0 ? "" : filename.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	/** A content Uri that another app can read, through the library's FileProvider (res/xml/wg_file_paths). */
	public static Uri getShareUri(Context context, File file) {
		return FileProvider.getUriForFile(context, context.getPackageName() + ".wgsdk.fileprovider", file);
	}
}
