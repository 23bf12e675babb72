package com.obmevio.android.utility;

import java.util.Locale;

public class FileUtils {

	/** The lower-case text after the last '.', "" when there is none. Example: "a.MP4" gives "mp4". */
	public static String getExtension(String filename) {
		int dot = filename == null ? -1 : filename.lastIndexOf('.');
		return dot < 0 ? "" : filename.substring(dot + 1).toLowerCase(Locale.ROOT);
	}
}
