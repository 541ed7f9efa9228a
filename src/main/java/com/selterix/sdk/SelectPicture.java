/*
 * Starts the camera or the album for a profile picture, writes a cropped bitmap to a file, and
 * posts a file's bytes as the raw body to the image URL. init must supply an activity before
 * TakePhoto or TakeAlbum, which start activities whose request codes are PictureMode states. mUri
 * is shared state: TakePhoto points it at the camera's output file, and sendFileToServer uploads
 * whatever file it points to. The upload shows the controller's spinner, and when an answer
 * arrives it sends message 12 to the controller's handler.
 */
package com.selterix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Profile picture: taken with the camera or picked from the album, cropped by the controller,
 * stored as a file and uploaded to the server.
 */
class SelectPicture {
	/**
	 * Request codes for startActivityForResult; findState maps a returned code back and gives NONE
	 * for any unlisted code, e.g. 5 gives NONE.
	 */
	enum PictureMode {
		PICK_FROM_CAMERA(0), PICK_FROM_ALBUM(1), CROP_FROM_CAMERA(2), NONE(-1);

		private final int mState;

		PictureMode(int nState) {
			mState = nState;
		}

		public int getState() {
			return mState;
		}

		public static PictureMode findState(int nState) {
			for (PictureMode pm : values()) {
				if (pm.mState == nState) {
					return pm;
				}
			}
			return NONE;
		}
	}

	/**
	 * Created on the first getInstance and kept for the process; init can swap its activity at any
	 * time.
	 */
	private static SelectPicture mSelectPicture = null;
	private Activity mActivity;
	public Uri mUri;

	public static SelectPicture getInstance() {
		if (mSelectPicture == null) {
			mSelectPicture = new SelectPicture();
		}
		return mSelectPicture;
	}

	public void init(Activity activity) {
		mActivity = activity;
	}

	public void TakePhoto() {
		// The millisecond timestamp gives each photo its own file in the external storage root.
		File file = new File(Environment.getExternalStorageDirectory(), "tmp_" + System.currentTimeMillis() + ".jpg");
		mUri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT, the camera writes the full image to this file instead of returning it
		// in the result intent, so the picture is read back from mUri.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
		mActivity.startActivityForResult(intent, PictureMode.PICK_FROM_CAMERA.getState());
	}

	public void TakeAlbum() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		mActivity.startActivityForResult(intent, PictureMode.PICK_FROM_ALBUM.getState());
	}

	/**
	 * Writes the bitmap as PNG to the path; null when there is no bitmap or the file can't be written.
	 */
	public File storeCropImage(Bitmap bitmap, String sPath) {
		if (bitmap == null) {
			return null;
		}
		File file = new File(sPath);
		try {
			OutputStream out = new FileOutputStream(file);
			// The quality argument 100 has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			DebugM.e(e.toString());
			return null;
		}
		return file;
	}

	/**
	 * Uploads the image at mUri with the user's muid and key; the server answers the image's URL.
	 */
	public void sendFileToServer() {
		final SelterixController controller = SelterixController.getInstance();
		final byte[] body;
		try {
			InputStream in = new FileInputStream(new File(mUri.getPath()));
			// The buffer is sized to the file's length in bytes, and the file is sent whole as the
			// request body.
			body = new byte[(int) new File(mUri.getPath()).length()];
			int nRead = 0;
			// read may fill only part of the buffer, so it repeats from offset nRead until the
			// buffer is full.
			while (nRead < body.length) {
				nRead += in.read(body, nRead, body.length - nRead);
			}
			in.close();
		} catch (IOException e) {
			DebugM.e(e.toString());
			// A read failure returns before the spinner is shown or any request is made, so no
			// message 12 follows.
			return;
		}
		controller.ShowSpinner();
		// muid and key travel URL-encoded in the query string because the body carries only the
		// image bytes.
		String sUrl = ServerUrl.URL_IMG.url() + "?muid=" + Uri.encode(controller.getUserMuid()) + "&key=" + Uri.encode(controller.getUserKey());
		StringRequest request = new StringRequest(Request.Method.POST, sUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (JSONHelper.isSuccess(response)) {
					// On success the "data" field of the answer becomes the user's image.
					controller.setUserImage(JSONHelper.getStringFromJSONString(response, "data"));
				} else {
					Toast.makeText(mActivity, mActivity.getString(R.string.str_not_change), Toast.LENGTH_SHORT).show();
				}
				// Sent from both listeners, so the handler hears of every upload that gets an
				// answer or an error.
				controller.mHandler.sendEmptyMessage(12);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DebugM.e("upload failed : " + error);
				Toast.makeText(mActivity, mActivity.getString(R.string.str_not_change), Toast.LENGTH_SHORT).show();
				controller.mHandler.sendEmptyMessage(12);
			}
		}) {
			@Override
			public String getBodyContentType() {
				// With getBody overridden, the raw bytes are sent instead of form fields, declared
				// as image/png.
				return "image/png";
			}

			@Override
			public byte[] getBody() {
				return body;
			}
		};
		SelterixManager.getInstance().addRequest(request);
	}
}
