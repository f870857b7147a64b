package com.zenvevel.viva;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.zenvevel.viva.media.AudioPlayer;
import com.zenvevel.viva.offline.OfflineContentSettings;
import com.zenvevel.viva.offline.OfflineStorageManager;

import java.util.Date;

/**
 * Class that provides JavaScript hooks in your HTML to run native android APIs.
 * Most of the integration between your HTML and the native platform is
 * triggered by this class. Each public method in this class can be called from
 * javascript running in an HTML page by accessing the "whoopJS" object. i.e. to
 * call the playAudio method use window.whoopJS.playAudio()
 */
final class CustomJavaScriptAPI {
	private Context context;
	private OfflineStorageManager osm;
	private static final String TAG = "CustomJavaScriptAPI";

	CustomJavaScriptAPI(Context c) {
		this.context = c;
		osm = OfflineStorageManager.getInstance();
	}

	/**
	 * This is the FLIP trigger from the javascript in the HTML. (i.e.
	 * window.whoopJS.Flip())
	 */
	@SuppressWarnings("unused")
	public void Flip() {
		((HybridActivity) context).mHandler.post(((HybridActivity) context).mFlip);
	}

	/**
	 * This is the User feedback trigger from the javascript in the HTML.
	 */
	@SuppressWarnings("unused")
	public void displayLoading(String shouldHide) {
		((HybridActivity) context).mHandler.post(((HybridActivity) context).mDisplayLoading);
		if (shouldHide.equals("true")) {
			osm.pause();
		} else {
			osm.resume();
		}
	}

	/**
	 * Saves the specificed content to the cache.
	 */
	@SuppressWarnings("unused")
	public void saveToCache(String key, String query, String content) {
		String theKey = key
				+ (query.equalsIgnoreCase("none") ? "" : query);
		osm.enQueueMain(theKey, content);
	}

	/**
	 * This method launches the activity that saves an appointment in the device
	 * calendar.
	 */
	@SuppressWarnings("unused")
	public void launchCalendar(final String title, final String description, final String myLocation, final String startDate, final String endDate, final String alarmMinutes) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this.context);
		alert.setMessage(R.string.LaunchCalendar).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						return;
					}
				}).setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						CalendarHelper(title, description, myLocation, startDate, endDate, alarmMinutes);
					}
				}).show();

	}

	/**
	 * This is the helper method that prepares the intent for launch and checks
	 * to see if the calendar app exists.
	 */
	private void CalendarHelper(String title, String description, String myLocation, String startDate, String endDate, String alarmMinutes) {
		long sDate = 0;
		long eDate = 0;

		boolean parseDateSuccess = true;
		boolean activityFound = true;
		String emsg = "";

		try {
			sDate = Date.parse(startDate);
			eDate = Date.parse(endDate);
		} catch (IllegalArgumentException e) {
			parseDateSuccess = false;
		}

		if (parseDateSuccess) {
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("title", title);
			if (!description.equals("none")) {
				intent.putExtra("description", description);
			}
			if (!myLocation.equals("none")) {
				intent.putExtra("eventLocation", myLocation);
			}
			intent.putExtra("beginTime", sDate);
			intent.putExtra("endTime", eDate);
			try {
				((HybridActivity) this.context).startActivityForResult(intent, 0);
			} catch (ActivityNotFoundException anfe) {
				emsg = anfe.getLocalizedMessage();
				activityFound = false;
			}

			if (!activityFound) {
				alert(emsg);
			}
		} else {
			alert(this.context.getResources().getString(R.string.InvalidTime));
		}
	}

	/**
	 * Method to save the content in the current HTML page locally to the Assets
	 * directory.
	 */
	@SuppressWarnings("unused")
	public void saveToAssets(String url) {
		osm.enQueueMain(url);
	}
	
	/**
	 * Method to save the large content in the current HTML page locally to the Assets
	 * directory.
	 */
	@SuppressWarnings("unused")
	public void saveToBigAssets(String url) {
		osm.enQueueMain(url);
	}

	/**
	 * Method to load cached content from the Assets directory.
	 */
	@SuppressWarnings("unused")
	public String loadFromCache(String url, String query) {
		((HybridActivity) context).displayOfflineNotice();
		
		String content = osm.loadContent(url, query);
		return (content != "" ? content : null);
	}
	
	@SuppressWarnings("unused")
	public boolean cacheContent(){
		String mode = context.getResources().getString(R.string.isOfflineModeEnabled);
		return mode.equalsIgnoreCase("true");
	}
	
	@SuppressWarnings("unused")
	public boolean getConnectedState(){
		return !OfflineContentSettings.getConnectedMode();
	}

	/**
	 * Closes the app.
	 */
	@SuppressWarnings("unused")
	public void exitToPhone() {
		((HybridActivity) context).finish();
	}

	/**
	 * Gets the default for the users current latitude location from the static
	 * GPS class
	 */
	@SuppressWarnings("unused")
	public String getLat() {
		return String.valueOf(HybridActivity.myGPS.GetLat());
	}

	/**
	 * Gets the default for the users current longitude location from the static
	 * GPS class
	 */
	@SuppressWarnings("unused")
	public String getLng() {
		return String.valueOf(HybridActivity.myGPS.GetLng());
	}

	/**
	 * Get the version of Whoop installed.
	 */
	@SuppressWarnings("unused")
	public int getVersion() {
		int versionNumber = 0;
		try {
			versionNumber = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Do nothing
		}
		Log.d(TAG, "WHOOP VERSION: " + Integer.toString(versionNumber));
		return versionNumber;
	}

	/**
	 * This takes in a new version number and triggers an alert dialog for the
	 * update if the new version is greater than the old version. It also then
	 * triggers the market to open for the whoop app so that the update can be
	 * done from the markete.
	 */
	@SuppressWarnings("unused")
	public void checkForUpdate(int newestVersion) {
		if (newestVersion > getVersion()) {
			new AlertDialog.Builder(this.context)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.UpdateTitle)
					.setMessage(R.string.UpdateMessage)
					.setPositiveButton(this.context.getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://search?q=pname:"
											+ CustomJavaScriptAPI.this.context.getPackageName()));
							try {
								CustomJavaScriptAPI.this.context.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								alert(e.getLocalizedMessage());
							}
						}
					})
					.setNegativeButton(this.context.getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
		}
	}

	/**
	 * This method triggers a popup notice from the bottom of the screen.
	 */
	public void notify(String message) {
		notify(-1, message);
	}

	/**
	 * This method triggers a popup notice from the bottom of the screen. This
	 * is overridden to allow the use of the VIVA codes (i.e. 0=AUDIO)
	 */
	public void notify(int code, String message) {
		String theMessage = message;

		switch (code) {
		case 0:
			theMessage = context.getResources().getString(R.string.AudioMsg);
			break;
		case 1:
			theMessage = context.getResources().getString(R.string.VideoMsg);
			break;

		default:
			break;
		}

		Toast.makeText(this.context, theMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * This method triggers an alert dialog with the given alertMsg for
	 * notification to the user. This is overridden to allow the use of the VIVA
	 * codes (i.e. 0=ERROR TIMEOUT)
	 */
	@SuppressWarnings("unused")
	public void alert(int code, String message) {

		String theMessage = message;

		switch (code) {
		case 0:
			theMessage = context.getResources().getString(R.string.TimeoutErrorMsg);
			break;
		case 1:
			theMessage = context.getResources().getString(R.string.UnexpectedErrorMsg);
			break;

		default:
			break;
		}

		alert(theMessage);
	}

	/**
	 * Plays an Audio file from the given URL.
	 */
	@SuppressWarnings("unused")
	public void playAudio(String urlOfAudio) {
		Log.d("play audio: ", urlOfAudio);

		AudioPlayer.Play(urlOfAudio);
	}

	/**
	 * Stops the playing audio. See playAudio
	 */
	@SuppressWarnings("unused")
	public void stopAudio() {
		AudioPlayer.Stop();
	}

	/**
	 * This method launches the photo capture activity, passing it the given
	 * URL and meta data.
	 */
	@SuppressWarnings("unused")
	public void takePicture(String methodName, String eventsID) {
		Intent cameraIntent = new Intent(this.context, PhotoCaptureActivity.class);
		launchActivity(cameraIntent, methodName, eventsID);
	}

	/**
	 * This method launches the video player for the given URL.
	 */
	@SuppressWarnings("unused")
	public void playVideo(String urlOfVideo) {

		osm.pause();

		Intent videoIntent = new Intent(this.context, VideoPlayerActivity.class);
		launchActivity(videoIntent, urlOfVideo, null);
	}

	/**
	 * If this method is invoked from javascript, any url passed in will be
	 * loaded in the external web activity.
	 */
	@SuppressWarnings("unused")
	public void punchOut(String urlToLoad) {
		Intent popOutIntent = new Intent(this.context, ExternalWebActivity.class);
		launchActivity(popOutIntent, urlToLoad, null);
	}

	private void launchActivity(Intent intention, String url, String metaData) {
		// Stops the audio if it was playing.
		AudioPlayer.Stop();

		Bundle bundle = new Bundle();

		bundle.putString("URL", url);

		if (metaData != null) {
			bundle.putString("MetaData", metaData);
		}

		intention.putExtras(bundle);

		((HybridActivity) this.context).startActivityForResult(intention, Constants.WHOOP_ACTIVITY);
	}

	/**
	 * Helper method to create a simple dialog box
	 */
	private void alert(String text) {
		new AlertDialog.Builder(this.context).setMessage(text).setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				return;
			}
		}).show();
	}
}
