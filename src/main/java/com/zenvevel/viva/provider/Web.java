package com.zenvevel.viva.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.zenvevel.viva.TheApp;

/**
 * Convenience definitions for the web content provider
 */
public final class Web {
	/**
	 * Same derivation as Media: "package com.zenvevel.viva" loses its 8-character
	 * prefix, giving "com.zenvevel.viva.provider.Web". Renaming the package changes
	 * this authority and CONTENT_URI with it.
	 */
	public static final String AUTHORITY = TheApp.class.getPackage().toString().substring(8) + ".provider.Web";

	/**
	 * Webs table
	 */
	public static final class Webs implements BaseColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + Web.AUTHORITY + "/webs");

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of webs.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.whoop.webs";

		/**
		 * The MIME type of a single web entry.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.whoop.web";

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "modified DESC";

		/*
		 * Column definitions
		 */

		/**
		 * Column name for the web content
		 */
		public static final String WEB_CONTENT = "web_content";

		/**
		 * Column name for the mime type
		 */
		public static final String MIME_TYPE = "mime_type";
		
		/**
		 * Column name for the web url
		 */
		public static final String WEB_URL = "web_url";

		/**
		 * Column name of the creation timestamp
		 */
		public static final String CREATED_DATE = "created";

		/**
		 * Column name of the modification timestamp
		 */
		public static final String MODIFIED_DATE = "modified";

	}
}
