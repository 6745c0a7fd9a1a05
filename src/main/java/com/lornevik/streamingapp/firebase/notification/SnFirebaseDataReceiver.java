package com.lornevik.streamingapp.firebase.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lornevik.streaming.app.ApplicationUtil;

public class SnFirebaseDataReceiver extends com.lornevik.streaming.firebase.notification.SnFirebaseDataReceiver {
    @Override
    public void onWakefulMessageReceived(final Context context, String title, final String message, String imageUrl) {

        // An empty title falls back to the application name.
        if (TextUtils.isEmpty(title)) {
            title = ApplicationUtil.getName(context);
        }
        // Without an image the notification is shown at once. Otherwise it waits until Glide
        // delivers the bitmap, then shows it with the custom sound; if the image fails, without it.
        if (TextUtils.isEmpty(imageUrl)) {
            SnNotification.showCustomPushNotification(context, title, message, null, true);
        } else {
            final String imageTitle = title;
            // Get a Glide instance
            Glide.with(context).asBitmap().load(imageUrl).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onLoadCleared(Drawable placeholder) {

                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    SnNotification.showCustomPushNotification(context, imageTitle, message, resource, true);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    SnNotification.showCustomPushNotification(context, imageTitle, message, null, true);
                }
            });
        }


    }
}
