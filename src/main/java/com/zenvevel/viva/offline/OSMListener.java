package com.zenvevel.viva.offline;

/**
 * Publicly declared (pause / resume) methods that are implemented by any third class that is
 * interested in handling exposed pause and resume events.
 */
public interface OSMListener {
	
	/**
	 * Event codes passed to handlePauseEvent: SUSPEND pauses, RESUME continues.
	 */
	public static final int SUSPEND = 1;
	public static final int RESUME = 2;
	
	public void handlePauseEvent(int event);
		
}
