/*
 * Bitmap helpers that decode a file at reduced resolution, scale the result with a matrix, and
 * cross-fade a new bitmap into an ImageView. aspectFitBitmap relies on decodeFile for coarse
 * power-of-two subsampling and then applies one uniform scale.
 */
package com.obdaro.android.mln.images;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Utilities for loading and transitioning images
 */
public class ImageUtils {

	public static Bitmap aspectFitBitmap(File bm, int desiredW, int desiredH) {
		Bitmap decoded = decodeFile(bm, desiredW, desiredH);
		double matrixScalingRatio_Width = 0;
		double matrixScalingRatio_Height = 0;
		float matrixScalingRatio = 0;
		android.graphics.Matrix matrix = null;
		Bitmap resized = null;

		// Returns null if decodeFile returned null after an IOException or an
		// undecodable file.
		if (decoded == null) {
			return null;
		}
		int decodedHeight = decoded.getHeight();
		int decodedWidth = decoded.getWidth();

		//build the matrix
		matrix = new android.graphics.Matrix();

		// The scale is the smaller of desiredW over the decoded height and desiredH over the
		// decoded width, and it is applied to both axes so the aspect ratio is kept; a 400 by 200
		// decoded bitmap with desired 100 by 100 gives ratios 0.5 and 0.25, so 0.25 is used.
		matrixScalingRatio_Width = ((double) desiredW / decodedHeight);
		matrixScalingRatio_Height = ((double) desiredH / decodedWidth);
		matrixScalingRatio = (float) Math.min(matrixScalingRatio_Width, matrixScalingRatio_Height);

		matrix.postScale(matrixScalingRatio, matrixScalingRatio);
		resized = Bitmap.createBitmap(decoded, 0, 0, decodedWidth, decodedHeight, matrix, true);
		return resized;
	}

	/**
	 * Decodes a file into a bitmap, while fitting it to the requested size,
	 * integer based sampling of the bitmap
	 *
	 * @param f file to decode
	 * @param desiredW
	 * @param desiredH
	 */
	public static Bitmap decodeFile(File f, int desiredW, int desiredH) {
		Bitmap b = null;
		try {

			int desiredSize = 1;

			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
			// size is known before the real decode.
			o.inJustDecodeBounds = true;
			FileInputStream boundsStream = new FileInputStream(f);
			BitmapFactory.decodeStream(boundsStream, null, o);
			boundsStream.close();

			// The exponent is log base 0.5 of the larger ratio, rounded; outHeight 1000, outWidth
			// 800, desiredW 250 and desiredH 200 give two ratios of 0.25, an exponent of 2 and a
			// sample size of 4.
			if (o.outHeight > desiredW || o.outWidth > desiredH) {
				// power of two sample size closest to the downscale ratio
				int sampleSize = (int) Math.pow(
					2,
					(int) Math.round(
						Math.log(
							Math.max(
								((double) desiredW / o.outHeight),
								((double) desiredH / o.outWidth)
							)
						) / Math.log(0.5d)
					)
				);

				desiredSize = sampleSize;
			}

			//Decode with inSampleSize
			BitmapFactory.Options o_sample = new BitmapFactory.Options();
			o_sample.inSampleSize = desiredSize;
			o_sample.inPurgeable = true;

			// A new stream is opened because the bounds pass has already read and closed the first
			// one.
			FileInputStream sampleStream = new FileInputStream(f);
			b = BitmapFactory.decodeStream(sampleStream, null, o_sample);
			sampleStream.close();

		} catch (IOException e) {

		}
		return b;
	}

	public static void crossFadeImage(ImageView view, Bitmap bitmap, int duration) {
		Resources res = view.getResources();
		Drawable current = view.getDrawable();
		if (current != null) {
			Drawable[] layers = new Drawable[2];
			// When an earlier fade is still installed, its last layer is taken, so each new fade
			// has two layers instead of nesting transitions.
			if (current instanceof TransitionDrawable) {
				final TransitionDrawable currentTransition = (TransitionDrawable) current;
				final int layerCount = currentTransition.getNumberOfLayers();
				current = currentTransition.getDrawable(layerCount - 1);
			}
			layers[0] = current.getCurrent();
			Drawable d = new BitmapDrawable(res, bitmap);
			layers[1] = d;

			TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
			transitionDrawable.setCrossFadeEnabled(true);
			view.setImageDrawable(transitionDrawable);
			transitionDrawable.startTransition(duration);
		} else {
			// With no drawable shown yet there is nothing to fade from, so the bitmap is set
			// directly.
			view.setImageBitmap(bitmap);
		}
	}
}
