/*
 * Runs a full-screen camera screen that previews on a SurfaceView, takes a JPEG, stores it in the
 * MediaStore gallery, shows its mini thumbnail as a preview, and POSTs that thumbnail file to a
 * URL passed in the intent extras. A gallery grid of mini thumbnails can pick an existing image
 * instead. Both paths meet in DisplayPreviewPicture, which sets SelectedFile (the upload body),
 * while SelectedImageID (used to look up the FileName header) is set beside it. The static locked
 * flag gates the buttons from a press until a capture, selection or upload dialog releases it. The
 * upload runs on a worker thread that hands its HTTP status to uploadHandler, which shows the
 * result dialogs on the UI thread.
 */
package com.zenvevel.viva;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvevel.viva.media.SoundFXManager;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class PhotoCaptureActivity extends Activity implements
		SurfaceHolder.Callback {
	static final int TURN_CAMERA_ON = 0;
	private Camera mCamera;
	private SurfaceHolder mHolder;
	private SurfaceView mySV;
	/**
	 * Static, so the lock is shared by every instance of this activity and outlives any one of
	 * them. It is set by the home, shutter and share buttons and blocks the gallery button. It is
	 * released by DisplayPreviewPicture, by a capture that stores nothing, by the upload dialogs
	 * and by onDestroy.
	 */
	private static boolean locked = false;
	/**
	 * Cursor over the _ID column of every mini thumbnail; it backs ImageAdapter's count and views,
	 * and it is closed when replaced and in onDestroy.
	 */
	private Cursor imagecursor;
	/**
	 * Index of the _ID column in imagecursor, read by each getView call.
	 */
	private int image_column_index;
	private GridView myGD;
	/**
	 * Key/value pairs parsed from the MetaData extra; each one becomes a request header unless its
	 * key is "none".
	 */
	private LinkedList<String[]> metaDataList;

	private ImageAdapter imageAdapter;
	/**
	 * Media id of the selected gallery image, set by SavePicture or a grid tap; UploadPhoto looks
	 * up its TITLE with it.
	 */
	private static long SelectedImageID;
	/**
	 * Path of the file the upload sends and the preview shows; it stays null until a picture is
	 * taken or chosen.
	 */
	private String SelectedFile;
	/**
	 * Display density, used to turn the 150 by 130 dp grid cells into pixels.
	 */
	private float scale;
	/**
	 * POST target, read from the "URL" extra.
	 */
	private String ReturnURL;
	private SoundFXManager mSFXmanager;
	private Thread uploadThread;
	private ProgressDialog pd;

	// UI Components
	private ImageButton iHomeButton;
	private ImageButton iShutterButton;
	private ImageButton iShareButton;
	private ImageButton iCameraButton;
	private ImageButton iGalleryButton;

	// Event callback methods
	private View.OnClickListener mHomeBtnListener = new View.OnClickListener() {
		// Holding the lock stops a second tap from finishing twice; only onDestroy releases it on
		// this path.
		public void onClick(View v) {
			if (!locked) {
				locked = true;
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		}
	};

	/**
	 * The lock and the disabled buttons stay in place until jpegCallback releases them, either
	 * directly or through DisplayPreviewPicture.
	 */
	private View.OnClickListener mShutterBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!locked) {
				locked = true;
				// Disable buttons during picture taking
				iShutterButton.setEnabled(false);
				iShareButton.setEnabled(false);
				// Playback the shutter sound effect
				mSFXmanager.playSound(1);
				// Free memory
				System.gc();
				// Take the picture
				mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
			}
		}
	};

	/**
	 * Not gated by the lock; it drops the grid adapter and its views, so the next gallery visit
	 * builds them again.
	 */
	private View.OnClickListener mCameraBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Hide the gallery view & show the camera
			findViewById(R.id.CameraButton).setVisibility(View.INVISIBLE);
			findViewById(R.id.GalleryView).setVisibility(View.INVISIBLE);
			findViewById(R.id.GalleryButton).setVisibility(View.VISIBLE);
			findViewById(R.id.ShutterButton).setVisibility(View.VISIBLE);
			findViewById(R.id.surface_camera).setVisibility(View.VISIBLE);
			// A surface that was destroyed while hidden released the camera; surfaceCreated opens
			// it again.
			if (mCamera != null) {
				mCamera.startPreview();
			}
			disposeAdapter();
			myGD.removeAllViewsInLayout();
			System.gc();
		}
	};

	/**
	 * The preview is stopped while the grid is shown, and init_image_grid queries the thumbnails
	 * again on each visit.
	 */
	private View.OnClickListener mGalleryBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!locked) {
				// Hide the camera & show the gallery
				findViewById(R.id.ShutterButton).setVisibility(View.INVISIBLE);
				findViewById(R.id.GalleryButton).setVisibility(View.INVISIBLE);
				findViewById(R.id.surface_camera).setVisibility(View.INVISIBLE);
				if (mCamera != null) {
					mCamera.stopPreview();
				}
				findViewById(R.id.CameraButton).setVisibility(View.VISIBLE);
				findViewById(R.id.GalleryView).setVisibility(View.VISIBLE);
				init_image_grid();
			}
		}
	};

	private View.OnClickListener mShareBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!locked) {
				locked = true;
				// The lock is held for the whole upload and is released by the result dialog's
				// buttons or by onDestroy.
				UploadHelper(v);
			}
		}
	};

	/**
	 * This handler is created on the UI thread, so the dialogs are shown there. msg.what carries
	 * the HTTP status. 200 shows a one-button success dialog; any other code offers a retry. Once
	 * the activity is finishing, nothing is shown.
	 */
	private Handler uploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			// pd is the progress dialog created by the UploadHelper call that started this upload.
			pd.dismiss();
			switch (msg.what) {
			case HttpStatus.SC_OK: {
				UploadStatus(getResources().getString(
						R.string.UploadSuccess), 1);
			}
				break;
			default: {
				// A 404 gives "HTTP 404 error. " followed by the retry text; when no response
				// arrived, UploadPhoto returns 501, so a network failure also shows as "HTTP 501
				// error.".
				String error_string = "HTTP " + msg.what + " error. "
						+ getResources().getString(R.string.RetryUpload);
				UploadStatus(error_string, 2);
			}
				break;
			}
		}
	};

	/**
	 * Empty callback, passed to takePicture as its shutter argument.
	 */
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
		}
	};

	/**
	 * Empty callback; only the JPEG data is used.
	 */
	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] _data, Camera _camera) {
		}
	};

	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		// SavePicture returns the mini-thumbnail path, or null when nothing was stored. Both the
		// preview and the later upload use that file.
		public void onPictureTaken(byte[] _data, Camera _camera) {
			String filename = SavePicture(_data);
			if (filename != null) {
				DisplayPreviewPicture(filename);
			} else {
				// Nothing was stored: the shutter is ready again, and any earlier picture stays
				// selected.
				iShareButton.setEnabled(SelectedFile != null);
				iShutterButton.setEnabled(true);
				locked = false;
			}
			// The camera stops its preview after takePicture, so it is restarted whether or not
			// the picture was stored.
			_camera.startPreview();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// For example, a density of 1.5 gives grid cells of 225 by 195 pixels.
		scale = getApplicationContext().getResources().getDisplayMetrics().density;

		// Set the window to fullscreen
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.camera_layout);

		// Get the metadata passed in
		Bundle b = getIntent().getExtras();
		// The intent must carry extras with both "URL" and a non-null "MetaData", since
		// ParseMetaData calls a method on the latter.
		ReturnURL = b.getString("URL");
		ParseMetaData(b.getString("MetaData"));

		mySV = (SurfaceView) findViewById(R.id.surface_camera);
		mHolder = mySV.getHolder();
		mHolder.addCallback(this);
		// On older platform versions, the camera preview needs the push-buffer surface type.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mSFXmanager = new SoundFXManager();
		mSFXmanager.initSounds(getBaseContext());
		// Sound id 1 is the one the shutter listener plays.
		mSFXmanager.addSound(1, R.raw.camera);

		findViews();
		setListeners();
	}

	@Override
	protected void onDestroy() {
		// Because locked is static, resetting it here lets the next instance of the screen start
		// unlocked.
		locked = false;
		if (imagecursor != null) {
			imagecursor.close();
		}
		super.onDestroy();
	}

	private void findViews() {
		// Locate the UI objects
		iHomeButton = (ImageButton) findViewById(R.id.HomeButton);
		iShutterButton = (ImageButton) findViewById(R.id.ShutterButton);
		iShareButton = (ImageButton) findViewById(R.id.ShareButton);
		// Share stays disabled until DisplayPreviewPicture has a file to send.
		iShareButton.setEnabled(false);
		iCameraButton = (ImageButton) findViewById(R.id.CameraButton);
		iGalleryButton = (ImageButton) findViewById(R.id.GalleryButton);
	}

	private void setListeners() {
		iHomeButton.setOnClickListener(mHomeBtnListener);
		iShutterButton.setOnClickListener(mShutterBtnListener);
		iShareButton.setOnClickListener(mShareBtnListener);
		iCameraButton.setOnClickListener(mCameraBtnListener);
		iGalleryButton.setOnClickListener(mGalleryBtnListener);
	}

	private void UploadHelper(View v) {
		// Indeterminate and cancelable; uploadHandler dismisses it when the status arrives.
		pd = ProgressDialog.show(v.getContext(),
				getResources().getString(R.string.PhotoUpload),
				getResources().getString(R.string.Uploading), true, true);

		uploadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The network call runs off the UI thread; its returned HTTP status travels as
				// msg.what.
				uploadHandler.sendEmptyMessage(UploadPhoto(v));

			}

		});
		uploadThread.start();
	}

	public void DisplayPreviewPicture(String filename) {

		// SelectedFile is set first, so the share button enabled below sends this file.
		SelectedFile = filename;

		// Display the image thumbnail in the preview area
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		// Downsample by a factor of 8
		bfo.inSampleSize = 8;

		ImageView iv = (ImageView) findViewById(R.id.picture_preview);
		// inSampleSize 8 decodes every eighth pixel in each direction, so a 320 by 240 file
		// becomes 40 by 30.
		Bitmap bm = BitmapFactory.decodeFile(filename, bfo);
		iv.setImageBitmap(bm);

		// Enable the share and shutter buttons
		iShareButton.setEnabled(true);
		iShutterButton.setEnabled(true);
		// This releases the lock taken by the shutter; after a grid tap the lock is usually
		// already clear.
		locked = false;
	}

	public String SavePicture(byte[] _data) {
		String URL = "";

		// Find the application name
		String packageName = this.getClass().getCanonicalName()
				.replace(".PhotoCaptureActivity", "");
		// packageName is the canonical class name with the class suffix removed, so
		// com.zenvevel.viva.PhotoCaptureActivity becomes com.zenvevel.viva. Its label becomes the
		// gallery entry's title and description, and stays "" if the lookup throws.
		PackageManager myPM = getPackageManager();
		String AppName = "";
		try {
			PackageInfo myPI = myPM.getPackageInfo(packageName, 0);
			AppName = (String) myPM.getApplicationLabel(myPI.applicationInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Bitmap photo = null;
		try {
			// The full JPEG is decoded for insertImage; the finally block recycles the bitmap
			// whether or not the insert succeeded.
			photo = BitmapFactory.decodeByteArray(_data, 0, _data.length);

			// Save image into gallery
			URL = Images.Media.insertImage(getContentResolver(), photo,
					AppName, AppName);
		} catch (Exception e) {
			Log.e("WHOOP", "saveJPEGBitmapToMediaStore: failed to save image", e);
		} finally {
			if (photo != null) {
				photo.recycle();
			}
		}
		// insertImage gives null when the picture could not be stored.
		if (URL == null) {
			return null;
		}

		// Parse the image id and extract the thumbnail to return to the sender
		SelectedImageID = Integer.parseInt(URL.substring(URL
				.lastIndexOf("media/") + 6));
		// The id parsed above is the text after the last "media/" in the returned content URI, so
		// a URI ending in images/media/42 gives 42.
		Log.d("WHOOP", "image id is " + SelectedImageID);
		// Return the image path
		String[] imgPath = { Thumbnails.DATA };
		// The gallery's mini thumbnail for that id is returned, and its path becomes SelectedFile
		// through DisplayPreviewPicture.
		Cursor cursor = Thumbnails.queryMiniThumbnail(getContentResolver(),
				SelectedImageID, Thumbnails.MINI_KIND, imgPath);
		// Only the first row is read.
		cursor.moveToFirst();
		int colidx = cursor.getColumnIndexOrThrow(Thumbnails.DATA);
		String imagePath = cursor.getString(colidx);
		cursor.close();
		return imagePath;
	}

	private void ParseMetaData(String md) {
		metaDataList = new LinkedList<String[]>();

		// "none" in any case gives a single placeholder pair that UploadPhoto skips.
		if (!md.equalsIgnoreCase("none")) {
			String[] kvarray;
			// For example, "a|1,b|2" splits into "a|1" and "b|2", and then into the pairs [a,1]
			// and [b,2].
			if (md.contains(",")) {
				kvarray = md.split(",");
			} else {
				kvarray = new String[1];
				kvarray[0] = md;
			}
			for (int i = 0; i < kvarray.length; i++) {
				// The bar is escaped because split takes a regular expression; each item must
				// contain a bar, since kvpair[1] is read.
				String[] kvpair = kvarray[i].split("\\|");
				Log.d("WHOOP", kvpair[0] + "," + kvpair[1]);
				metaDataList.add(kvpair);
			}
		} else {
			metaDataList.add(new String[] { "none", "none" });
		}
	}

	public int UploadPhoto(View v) {
		// The image TITLE found by SelectedImageID becomes the FileName header; this runs on the
		// upload thread.
		String[] filePath = { MediaStore.Images.Media.TITLE,
				MediaStore.Images.Media._ID };
		String where = MediaStore.Images.Media._ID + " = " + SelectedImageID;
		Cursor mediaCursor = MediaStore.Images.Media.query(
				getContentResolver(),
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePath, where,
				null);
		mediaCursor.moveToFirst();
		int colidx = mediaCursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
		String SelectedFileName = mediaCursor.getString(colidx);
		mediaCursor.close();

		Log.d("WHOOP", "image name is " + SelectedFileName);
		// The request body is the file at SelectedFile, sent as image/jpeg.
		File file = new File(SelectedFile);

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(ReturnURL);

		FileEntity entity = new FileEntity(file, "image/jpeg");

		httppost.setEntity(entity);
		httppost.setHeader("FileName", SelectedFileName);

		httppost.setHeader("SessionID", "1");

		// Set additional HTTP header values
		for (String[] kvp : metaDataList) {
			// setHeader replaces an earlier header of the same name, so a repeated key keeps its
			// last value, and a key named FileName or SessionID replaces those headers.
			if (!kvp[0].equalsIgnoreCase("none")) {
				httppost.setHeader(kvp[0], kvp[1]);
			}
		}

		// If execute throws, response stays null, and the NullPointerException catches below send
		// that case to the 501 return.
		HttpResponse response = null;
		try {
			response = httpclient.execute(httppost);
		} catch (Exception e) {
		}

		HttpEntity resEntity = null;
		try {
			resEntity = response.getEntity();
		} catch (NullPointerException e) {
		}

		// Returned when no response arrived, and shown by uploadHandler as a retryable error.
		int responsecode = HttpStatus.SC_NOT_IMPLEMENTED;

		try {
			responsecode = response.getStatusLine().getStatusCode();
		} catch (NullPointerException e) {

			Log.d("Whoop", "ResponseCode " + String.valueOf(responsecode));
			// The connection manager is shut down on this early return as well.
			httpclient.getConnectionManager().shutdown();
			return responsecode;
		}

		if (resEntity != null) {
			try {
				// Reads the rest of the response body before the connection manager is shut down.
				resEntity.consumeContent();
			} catch (IOException e) {
			}
		}

		httpclient.getConnectionManager().shutdown();
		return responsecode;
	}

	public void UploadStatus(String localstring, int button_count) {
		// Show the upload result dialog
		LinearLayout view;
		// The layout's view supplies the dialog context and is passed back to UploadHelper when
		// the user retries.
		view = (LinearLayout) this.findViewById(R.id.MainCameraView);
		switch (button_count) {
		// On success, OK releases the lock and finishes with RESULT_OK.
		case 1: {
			new AlertDialog.Builder(view.getContext())
					.setMessage(localstring)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which) {
							locked = false;
							Intent returnIntent = new Intent();
							setResult(RESULT_OK, returnIntent);
							PhotoCaptureActivity.this.finish();
						}
					}).show();
		}
			break;
		// Yes uploads again while keeping the lock; No releases the lock so that share can be
		// pressed again.
		case 2: {
			new AlertDialog.Builder(view.getContext())
					.setMessage(localstring)
					.setPositiveButton(R.string.Yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg,
										int which) {
									UploadHelper(view);
								}
							})
					.setNegativeButton(R.string.No,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg,
										int which) {
									locked = false;
								}
							}).show();
		}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;

		switch (keyCode) {
		// Back finishes with RESULT_OK whether or not the lock is held, unlike the home button.
		case KeyEvent.KEYCODE_BACK: {
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			finish();

			processed = true;
		}
			break;
		default: {
			// Every other key gets the default Activity handling.
			processed = super.onKeyDown(keyCode, event);
		}
		}
		return processed;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// If the preview display cannot be attached, the camera is released and mCamera is left
		// null.
		mCamera = Camera.open();
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException exception) {
			mCamera.release();
			mCamera = null;
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Release the camera when the surface goes away
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Now that the size is known, set up the camera parameters and begin
		// the preview.

		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setPictureFormat(ImageFormat.JPEG);
		// setParameters throws RuntimeException on a value the device does not support, so 1024 by
		// 768 must be a supported picture size.
		parameters.setPictureSize(1024, 768);
		mCamera.setParameters(parameters);
		// The preview starts here, after the parameters are set, on each surface change.
		mCamera.startPreview();
	}

	private void init_image_grid() {

		// Only _ID is needed; getView builds each thumbnail URI from it.
		String[] proj = { android.provider.BaseColumns._ID };

		// imagecursor backs getCount and getView, so it must be assigned before the adapter is
		// attached. The one it replaces is closed.
		if (imagecursor != null) {
			imagecursor.close();
		}
		imagecursor = Thumbnails.queryMiniThumbnails(
				getContentResolver(),
				Thumbnails.EXTERNAL_CONTENT_URI,
				Thumbnails.MINI_KIND, proj);
		image_column_index = imagecursor
				.getColumnIndexOrThrow(android.provider.BaseColumns._ID);

		myGD = (GridView) findViewById(R.id.ImageGrid);

		disposeAdapter();
		imageAdapter = new ImageAdapter(this);

		// Setting a new adapter makes the grid build its cells again from the new cursor.
		myGD.setAdapter(imageAdapter);

	}

	private void disposeAdapter() {
		if (imageAdapter != null)
			imageAdapter.dispose();

		imageAdapter = null;
	}

	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context context;
		/**
		 * Last cell built or reused by getView; dispose clears it.
		 */
		private ImageButton picturesView;
		/**
		 * Rounded to the nearest pixel: a density of 2.0 gives 300.5, which truncates to 300.
		 */
		private final int pwidth =  (int) (scale * 150 + 0.5f);
		private final int pheight =  (int) (scale * 130 + 0.5f);

		public ImageAdapter(Context localContext) {

			context = localContext;

		}


		public void dispose() {
			picturesView = null;
		}

		/**
		 * One cell for each row of imagecursor, that is, one for each mini thumbnail.
		 */
		public int getCount() {
			return imagecursor.getCount();
		}

		/**
		 * The position serves as both the item and its id.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// The shared cursor is moved to this cell's row before the id is read.
			imagecursor.moveToPosition(position);
			int id = imagecursor.getInt(image_column_index);

							
			// A new button is built only when the grid has no recycled cell to hand back.
			if (convertView == null) {

				picturesView = new ImageButton(context);

				picturesView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				picturesView.setLayoutParams(new GridView.LayoutParams(pwidth, pheight));
				picturesView.setBackgroundResource(R.drawable.picture_background);
	

			} else {

				picturesView = (ImageButton) convertView;
				System.gc();

			}

			// The image is the thumbnail table URI with the row id appended, such as
			// .../thumbnails/57.
			picturesView.setImageURI(Uri
					.withAppendedPath(
							Thumbnails.EXTERNAL_CONTENT_URI,
							"" + id));
			// The listener is set again on every call, because a reused cell still carries the
			// listener of its earlier position.
			picturesView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String[] proj = { Thumbnails.DATA, Thumbnails.IMAGE_ID };

					// A fresh cursor runs the same query as imagecursor, and the row at the same
					// position is read. The thumbnail table must not change between building the
					// grid and the tap.
					Cursor cursor = Thumbnails.queryMiniThumbnails(
							getContentResolver(),
							Thumbnails.EXTERNAL_CONTENT_URI,
							Thumbnails.MINI_KIND, proj);

					if (cursor != null) {

						cursor.moveToPosition(position);

						int dataIndex = cursor.getColumnIndexOrThrow(Thumbnails.DATA);
						int imageIdIndex = cursor
								.getColumnIndexOrThrow(Thumbnails.IMAGE_ID);
						String imagePath = cursor.getString(dataIndex);
						// IMAGE_ID is the gallery image behind the thumbnail; UploadPhoto looks up
						// its title with it.
						SelectedImageID = cursor.getLong(imageIdIndex);

						// Sets SelectedFile to the thumbnail path, shows it, enables share and
						// releases the lock.
						DisplayPreviewPicture(imagePath);
						cursor.close();

					}

					// Gives the tapped cell focus, so the grid marks it as the current choice.
					v.requestFocusFromTouch();

				}
			});

			return picturesView;
		}
	}

}
