/*
 * Reads its crop settings from extras, defaulting to a 1:1 aspect with no scaling, decodes the
 * file, crops it and overwrites it in place, then ends with a result code for the caller to check.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the picture at extra "image-path" at once (no user interaction): the largest centred
 * rectangle of aspect aspectX:aspectY, scaled to outputX x outputY when "scale" is set, written
 * back as JPEG to the same file. Returns RESULT_OK with an Intent whose action is "inline-data".
 */
public class CropImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String path = intent.getStringExtra("image-path");
		int aspectX = intent.getIntExtra("aspectX", 1);
		int aspectY = intent.getIntExtra("aspectY", 1);
		int outputX = intent.getIntExtra("outputX", 0);
		int outputY = intent.getIntExtra("outputY", 0);
		boolean scale = intent.getBooleanExtra("scale", false);

		// A missing path, or a file that does not decode, ends the screen with RESULT_CANCELED.
		Bitmap source = path == null ? null : BitmapFactory.decodeFile(path);
		if (source == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		int w = source.getWidth();
		int h = source.getHeight();
		int cropW = w;
		// Starts with the full width and derives the height; if that is too tall, the height is
		// used instead. For 640x480 at 1:1, cropH 640 exceeds 480, so the crop is 480x480. At 4:3
		// on 1000x700, cropH 750 exceeds 700, so cropW = 700*4/3 = 933 after integer division.
		int cropH = w * aspectY / aspectX;
		if (cropH > h) {
			cropH = h;
			cropW = h * aspectX / aspectY;
		}
		// Half the leftover on each axis centres the crop; for 640x480 at 1:1 it starts at x 80, y
		// 0.
		Bitmap cropped = Bitmap.createBitmap(source, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
		if (scale && outputX > 0 && outputY > 0) {
			// The crop is stretched to exactly outputX x outputY, whatever its own aspect.
			cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
		}

		// Opening the same path truncates the original file, and the crop replaces it as JPEG at
		// quality 90.
		try (FileOutputStream out = new FileOutputStream(path)) {
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// The result intent carries no image, so the caller reads the rewritten file.
			setResult(RESULT_OK, new Intent("inline-data"));
		} catch (IOException e) {
			// A failed write also cancels, and the file may already be truncated by then.
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
