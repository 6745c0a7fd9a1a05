package com.lornevik.streaming.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public abstract class BitmapUtil {

    /**
     * Scales both axes by one factor, so the aspect ratio is kept. Returns null for a null bitmap.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }

        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        int deltaBmpWidth = bmpWidth - width;
        int deltaBmpHeight = bmpHeight - height;

        // Returns the same instance, not a copy, when the size already matches.
        if (deltaBmpWidth == 0 && deltaBmpHeight == 0) {
            return bitmap;
        }

        float deltaFactor;
        // When either side is larger, the smaller ratio makes both sides fit. For example, 400x200
        // into 100x100 gives factor 0.25 and a 100x50 result.
        if (deltaBmpWidth > 0 || deltaBmpHeight > 0) {
            // The photo is larger than the target ImageView so now let's check it's factor against the width of the ImageView
            float deltaHeightFactor = (float) height / (float) bmpHeight;
            float deltaWidthFactor = (float) width / (float) bmpWidth;
            deltaFactor = Math.min(deltaHeightFactor, deltaWidthFactor);
        }
        else {
            float deltaHeightFactor = (float) height / (float) bmpHeight;
            float deltaWidthFactor = (float) width / (float) bmpWidth;
            deltaFactor = Math.min(deltaHeightFactor, deltaWidthFactor);
        }

        // round the width & height as we are down-converting floats to ints
        int newWidth = (int) (bmpWidth * deltaFactor + 0.5f);
        int newHeight = (int) (bmpHeight * deltaFactor + 0.5f);

        // scale the photo
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request, or 1
     * when the image already fits. For example, 2000x1000 with a 300x300 request gives halves
     * 1000x500. 1000 and 500 both exceed 300, so the size becomes 2. Then 250 does not exceed 300,
     * so the result is 2 and the image decodes at 1000x500.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;

        if (width > reqWidth || height > reqHeight) {

            final int halfWidth = width / 2;
            final int halfHeight = height / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Resource id 0 yields null. A non-positive width or height decodes at full size with null
     * options.
     */
    public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {

        if (resId == 0) {
            return null;
        }

        BitmapFactory.Options options = null;

        if (reqWidth > 0 && reqHeight > 0) {
            // First decode with inJustDecodeBounds=true to check dimensions
            options = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixels. The
            // flag must be cleared afterwards, or the second decode returns no bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
        }

        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * A null name yields null. A non-positive width or height decodes at full size.
     */
    public static Bitmap decodeSampledBitmap(String filename, int reqWidth, int reqHeight) {

        if (filename == null) {
            return null;
        }

        BitmapFactory.Options options = null;

        if (reqWidth > 0 && reqHeight > 0) {
            // First decode with inJustDecodeBounds=true to check dimensions
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
        }

        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * A null descriptor yields null. A non-positive width or height decodes at full size.
     */
    public static Bitmap decodeSampledBitmap(FileDescriptor filename, int reqWidth, int reqHeight) {

        if (filename == null) {
            return null;
        }

        BitmapFactory.Options options = null;

        if (reqWidth > 0 && reqHeight > 0) {
            // First decode with inJustDecodeBounds=true to check dimensions
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(filename, null, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
        }

        return BitmapFactory.decodeFileDescriptor(filename, null, options);
    }

    /**
     * A null array yields null. The whole array is decoded, from offset 0 to its length.
     */
    public static Bitmap decodeSampledBitmap(byte[] bitmapBytes, int reqWidth, int reqHeight) {

        if (bitmapBytes == null) {
            return null;
        }

        BitmapFactory.Options options = null;

        if (reqWidth > 0 && reqHeight > 0) {
            // First decode with inJustDecodeBounds=true to check dimensions
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
        }

        return BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length, options);
    }

    /**
     * A null stream yields null. The bounds pass reads the stream from a mark that the full decode
     * goes back to.
     */
    public static Bitmap decodeSampledBitmap(InputStream is, int reqWidth, int reqHeight) {

        if (is == null) {
            return null;
        }

        BitmapFactory.Options options = null;

        if (reqWidth > 0 && reqHeight > 0) {
            // First decode with inJustDecodeBounds=true to check dimensions
            is = new BufferedInputStream(is);
            is.mark(Integer.MAX_VALUE);
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            try {
                is.reset();
            } catch (IOException e) {
                return null;
            }

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
        }

        return BitmapFactory.decodeStream(is, null, options);
    }

    /**
     * Scales one bitmap off the main thread. The listener is held weakly, so a pending task does
     * not keep it alive.
     */
    public static class ScaleBitmapTask extends AsyncTask<Bitmap, Void, Bitmap> {
        private final WeakReference<OnScaleBitmapListener> mListenerRef;

        private final int mHeight;
        private final int mWidth;

        public ScaleBitmapTask(OnScaleBitmapListener listener, int width, int height) {
            mListenerRef = new WeakReference<OnScaleBitmapListener>(listener);
            mWidth = width;
            mHeight = height;
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            // A missing bitmap or a non-positive target size gives a null result, which the
            // listener still receives.
            if (params[0] == null || mWidth <= 0 || mHeight <= 0) {
                return null;
            }

            return scaleBitmap(params[0], mWidth, mHeight);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (isCancelled() && mListenerRef == null) {
                return;
            }

            // The listener may already be collected, in which case the result is dropped.
            OnScaleBitmapListener listener = mListenerRef.get();
            if (listener != null) {
                listener.onBitmapScaled(this, result);
            }
        }

        public interface OnScaleBitmapListener {
            void onBitmapScaled(ScaleBitmapTask task, Bitmap result);
        }
    }
}
