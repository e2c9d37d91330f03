/*
 * Stand-in for KJFrame's KJBitmap (org.kymjs.kjframe), a library that no registry serves: fetches
 * an image on a background thread, decodes it and sets it on the view on the main thread.
 */
package org.kymjs.kjframe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class KJBitmap {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void display(final ImageView view, final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap == null) {
						return;
					}
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							view.setImageBitmap(bitmap);
						}
					});
				} catch (IOException e) {
					// The view keeps the image it has.
				}
			}
		}, "KJBitmap").start();
	}
}
