/*
 * Shared integer codes; WHOOP_ACTIVITY and OUTSIDE_ACTIVITY serve as startActivityForResult
 * request codes.
 */
package com.zenvevel.viva;

public class Constants {
	static final int WHOOP_ACTIVITY = 0;
	static final int OUTSIDE_ACTIVITY = 1;

	static final int MENU_QUIT = 0;
	static final int MENU_HOME = 1;
	static final int LOADING_COMPLETE = 2;
	static final int FLIP = 3;
	static final int MENU_SETTINGS = 3;
}
