package com.evvivia.kooaba.paperboy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Pictures for the tests: a QR code, a photo of a catalogue item, an unrelated photo, and a
 * camera preview frame of any of them. Needs Robolectric's native graphics.
 */
public class TestImages {

	public static byte[] qrJpeg(String text) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 640);
			int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
			for (int y = 0; y < matrix.getHeight(); y++) {
				for (int x = 0; x < matrix.getWidth(); x++) {
					pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			return jpeg(Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static byte[] catalogueJpeg(String imageFileName) {
		try {
			byte[] png = Files.readAllBytes(new File("stubs/catalogue", imageFileName).toPath());
			return jpeg(BitmapFactory.decodeByteArray(png, 0, png.length));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** A portrait photo of nothing in the catalogue: light falling off from left to right. */
	public static byte[] unrelatedJpeg() {
		int width = 600, height = 800;
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int grey = 250 - x * 230 / width;
				pixels[y * width + x] = Color.rgb(grey, grey - y * 20 / height, grey / 2);
			}
		}
		return jpeg(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
	}

	/** The picture scaled to width x height as an NV21 camera preview frame. */
	public static byte[] nv21(byte[] jpeg, int width, int height) {
		Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), width, height, true);
		int[] argb = new int[width * height];
		bitmap.getPixels(argb, 0, width, 0, 0, width, height);
		byte[] frame = new byte[width * height * 3 / 2];
		int uv = width * height;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = argb[y * width + x], r = Color.red(c), g = Color.green(c), b = Color.blue(c);
				frame[y * width + x] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
				if (y % 2 == 0 && x % 2 == 0) {
					frame[uv++] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
					frame[uv++] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
				}
			}
		}
		return frame;
	}

	private static byte[] jpeg(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
