// Stand-in for the maker's MVP library, written from the app's calls: loads local image files into ImageViews.
package com.brivitor.library.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();
    private static final int MAX_SIZE = 1024;

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Decodes the file off the main thread, sampled down to the view's size (or MAX_SIZE), and
     * sets it unless the view was given another path meanwhile. A missing file leaves it empty.
     */
    public void display(String path, ImageView imageView) {
        imageView.setImageDrawable(null);
        imageView.setTag(path);
        int reqW = imageView.getWidth() > 0 ? imageView.getWidth() : MAX_SIZE;
        int reqH = imageView.getHeight() > 0 ? imageView.getHeight() : MAX_SIZE;
        Schedulers.io().scheduleDirect(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= reqW && options.outHeight / (sample * 2) >= reqH) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            Bitmap bitmap = options.outWidth > 0 ? BitmapFactory.decodeFile(path, options) : null;
            if (bitmap == null) {
                return;
            }
            AndroidSchedulers.mainThread().scheduleDirect(() -> {
                if (path.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            });
        });
    }
}
