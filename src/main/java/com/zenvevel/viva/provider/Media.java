package com.zenvevel.viva.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.zenvevel.viva.TheApp;

/**
 * Convenience definitions for the media provider
 */
public final class Media {
	/**
	 * Package.toString() yields "package " plus the name when no spec title or version is set.
	 * substring(8) strips that prefix, giving "com.zenvevel.viva.provider.Media".
	 * Renaming the package changes this authority and every URI built on it.
	 */
	public static final String AUTHORITY = TheApp.class.getPackage().toString().substring(8) + ".provider.Media";

	/**
	 * Medias table
	 */
	public static final class Medias implements BaseColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + Media.AUTHORITY + "/medias");

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of medias.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.whoop.medias";

		/**
		 * The MIME type of a single media.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.whoop.media";

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "modified DESC";

		/*
		 * Column definitions
		 */

		/**
		 * Column name for the web url
		 */
		public static final String WEB_URL = "web_url";

		/**
		 * Column name for the mime type
		 */
		public static final String MIME_TYPE = "mime_type";
		
		/**
		 * Column name of the creation timestamp
		 */
		public static final String CREATED_DATE = "created";

		/**
		 * Column name of the modification timestamp
		 */
		public static final String MODIFIED_DATE = "modified";

		/**
		 * Column name of the data
		 */
		public static final String DATA = "_data";

	}
}
