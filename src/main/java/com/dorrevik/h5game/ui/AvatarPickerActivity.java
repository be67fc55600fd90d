/*
 * Gets a photo from the gallery or camera, shows it under a square crop frame, and returns a JPEG
 * of what lies inside that frame. A single Matrix holds the image transform: fitPicture resets it
 * so the picture covers the frame, then drag and pinch gestures add to it. onActivityResult and
 * restored state both go through showPicture, which decodes a reduced Bitmap and records its Uri.
 * On confirm, crop draws the on-screen ImageView into a square bitmap and returns its file path. A
 * failure to load the picture ends the activity as cancelled.
 */
package com.dorrevik.h5game.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.dorrevik.h5game.R;
import com.dorrevik.h5game.widget.ClipView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 选取头像：从相册选择（PickWay=PICK）或拍照（PickWay=TAKE），拖动/缩放后裁剪ClipView框内的正方形，
 * 以JPEG保存到缓存目录，路径放在CropperPhotoPath中返回
 */
public class AvatarPickerActivity extends BaseActivity implements View.OnTouchListener, View.OnLayoutChangeListener {
	private static final int REQUEST_PICTURE = 1;
	/**
	 * Bundle key for the picture Uri, so the picture can be decoded again after the activity is
	 * recreated.
	 */
	private static final String KEY_SOURCE = "source";

	private ImageView mImageView;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Cumulative transform applied to the ImageView; fitPicture replaces it, while gestures post
	 * changes onto it.
	 */
	private final Matrix mMatrix = new Matrix();
	private Bitmap mBitmap;
	private Uri mSource;
	/**
	 * Last touch position, updated on every event so each move adds only the distance since the
	 * previous event.
	 */
	private float mLastX, mLastY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatar_picker);
		setTitle(R.string.avatar_picker_title);
		mImageView = (ImageView) findViewById(R.id.avatar_image);
		mImageView.setOnTouchListener(this);
		mImageView.addOnLayoutChangeListener(this);
		mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				mImageView.setImageMatrix(mMatrix);
				return true;
			}
		});
		findViewById(R.id.avatar_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				crop();
			}
		});

		// After recreation the picker is not launched again; the saved Uri is decoded instead. If
		// no picture had been chosen, showPicture simply returns.
		if (savedInstanceState != null) {
			showPicture(savedInstanceState.getParcelable(KEY_SOURCE));
			return;
		}
		Intent intent;
		if ("TAKE".equals(getIntent().getStringExtra("PickWay"))) {
			File photo = getPhotoFile();
			// The old file is deleted first, so a capture that returns OK without writing a file
			// fails to decode and is not replaced by an earlier photo.
			photo.delete();
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		} else {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		}
		// If no app can handle the intent, the activity finishes without setting a result, so the
		// caller sees it as cancelled.
		try {
			startActivityForResult(intent, REQUEST_PICTURE);
		} catch (Exception e) {
			finish();
		}
	}

	/** 拍照保存的文件 */
	private File getPhotoFile() {
		// The external cache is used when available, internal cache otherwise; the fixed name
		// means the launch and the result code find the same file.
		File dir = getExternalCacheDir();
		return new File(dir != null ? dir : getCacheDir(), "avatar_take.jpg");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PICTURE) {
			return;
		}
		if (resultCode == RESULT_OK) {
			// A gallery pick returns its Uri in data; a camera capture given EXTRA_OUTPUT may
			// return no data, so the photo file is used instead.
			showPicture(data != null && data.getData() != null ? data.getData() : Uri.fromFile(getPhotoFile()));
		}
		// Covers cancellation, a result other than OK and a decode failure: all of them end the
		// screen with RESULT_CANCELED.
		if (mBitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the Uri is saved; the bitmap and the user's pan and zoom are rebuilt, so the
		// picture is re-fitted after recreation.
		outState.putParcelable(KEY_SOURCE, mSource);
	}

	/** 读取图片（最长边缩小到约1024像素以内）并显示 */
	private void showPicture(Uri uri) {
		if (uri == null) {
			return;
		}
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the dimensions, without allocating pixels, so a sample
			// size can be chosen.
			opts.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			// Integer division sets the factor: 4000x3000 gives 4000/1024 = 3, while any longest
			// side under 2048 gives 1, meaning full size.
			opts.inSampleSize = Math.max(1, Math.max(opts.outWidth, opts.outHeight) / 1024);
			opts.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			mBitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
		} catch (Exception e) {
			// A failed decode only logs, and mBitmap keeps its previous value, which is null on
			// the first load.
			e.printStackTrace();
		}
		if (mBitmap != null) {
			mSource = uri;
			mImageView.setImageBitmap(mBitmap);
			fitPicture();
		}
	}

	/** 图片缩放到刚好盖满裁剪框并居中 */
	private void fitPicture() {
		// Side of the square crop frame: the view width minus the ClipView border on both sides.
		// It is 0 or less before layout, and onLayoutChange calls this again later.
		int side = mImageView.getWidth() - 2 * ClipView.BORDERDISTANCE;
		if (mBitmap == null || side <= 0) {
			return;
		}
		// Taking the larger ratio makes the picture cover the frame: with side 600 and a 1200x800
		// bitmap, the scale is max(0.5, 0.75) = 0.75, giving 900x600.
		float scale = Math.max((float) side / mBitmap.getWidth(), (float) side / mBitmap.getHeight());
		mMatrix.setScale(scale, scale);
		// Centres the scaled bitmap in the view, so the frame, which is also centred, is covered.
		mMatrix.postTranslate((mImageView.getWidth() - mBitmap.getWidth() * scale) / 2,
				(mImageView.getHeight() - mBitmap.getHeight() * scale) / 2);
		mImageView.setImageMatrix(mMatrix);
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Re-fits only when the size changes; note that this resets any pan or zoom the user made.
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
			fitPicture();
		}
	}

	/** 单指拖动，双指缩放 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The scale detector sees every event first. Dragging applies only with one finger and no
		// pinch in progress, so pinching does not also pan.
		mScaleDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
				&& !mScaleDetector.isInProgress()) {
			mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
			mImageView.setImageMatrix(mMatrix);
		}
		mLastX = event.getX();
		mLastY = event.getY();
		// Returning true keeps the following move and up events coming to this listener.
		return true;
	}

	/** 裁剪框内的正方形保存为JPEG并返回路径 */
	private void crop() {
		int side = mImageView.getWidth() - 2 * ClipView.BORDERDISTANCE;
		if (mBitmap == null || side <= 0) {
			return;
		}
		// The output is side by side pixels and matches the frame one to one, whatever the
		// bitmap's own resolution.
		Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		// Moves the frame's top-left corner to the origin: with width 720, a border of 60 and
		// height 1000, side is 600 and the shift is (-60, -200).
		canvas.translate(-ClipView.BORDERDISTANCE, -(mImageView.getHeight() - side) / 2);
		// Draws the whole ImageView with its current matrix, so the output is exactly what appears
		// inside the frame.
		mImageView.draw(canvas);
		// A fixed name in internal cache, overwritten on every crop.
		File file = new File(getCacheDir(), "avatar_crop.jpg");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			// If writing fails, the screen stays open and no result is set.
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra("CropperPhotoPath", file.getAbsolutePath()));
		finish();
	}
}
