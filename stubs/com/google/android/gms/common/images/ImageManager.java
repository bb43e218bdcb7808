// Stand-in for Google Play services' image loader: players have no pictures here, so every load answers on the main looper with no drawable.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public final class ImageManager {

	public interface OnImageLoadedListener {
		void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
	}

	private ImageManager() {
	}

	public static ImageManager create(Context context) {
		return new ImageManager();
	}

	public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onImageLoaded(uri, null, false));
	}
}
