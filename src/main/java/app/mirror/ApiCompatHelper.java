/*
 * Static one-call wrappers around newer Android platform APIs: ImageReader.Builder settings,
 * PackageManager resolve flags, class-typed parcelable lookups, fence waiting, SurfaceControl
 * visibility and crop, handwriting, and back-callback registration. Each method forwards its
 * arguments to a single platform call and keeps no state. Callers can therefore apply them in any
 * order to builders and transactions they own.
 */
package app.mirror;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;

import embedding.BackCallback;

public abstract class ApiCompatHelper {
    /**
     * Marks the reader's buffers for sampling as GPU textures.
     */
    public static void setReaderUsage(ImageReader.Builder builder) {
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    /**
     * Four buffers, against seven in setLargeMaxImages; the count bounds how many images can be
     * acquired from the reader at once.
     */
    public static void setSmallMaxImages(ImageReader.Builder builder) {
        builder.setMaxImages(/*maxImages=*/4);
    }

    /**
     * Value 0 sets no resolve flags at all.
     */
    public static PackageManager.ResolveInfoFlags resolveInfoFlagsAll() {
        return PackageManager.ResolveInfoFlags.of(0);
    }

    public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    /**
     * Unchecked cast: an object that is not an OnBackInvokedCallback throws ClassCastException
     * here.
     */
    public static OnBackInvokedCallback asBackCallback(Object callback) {
        return (OnBackInvokedCallback) callback;
    }

    /**
     * Reads the "result_data" extra as an Intent; an absent extra yields null.
     */
    public static Object getResultData(Intent intent) {
        return intent.getParcelableExtra("result_data", Intent.class);
    }

    public static ArrayList getSelectedItems(Bundle bundle) {
        return bundle.getParcelableArrayList("selectedItems", Parcelable.class);
    }

    public static void doNothing() {
    }

    /**
     * Blocks the calling thread, with no timeout, until the fence signals.
     */
    public static void awaitFence(SyncFence fence) {
        fence.awaitForever();
    }

    public static void setLargeMaxImages(ImageReader.Builder builder) {
        builder.setMaxImages(/*maxImages=*/7);
    }

    public static void makeSurfaceVisible(SurfaceControl.Builder builder) {
        builder.setHidden(false);
    }
    
    public static void setCrop(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl, Rect rect) {
        transaction.setCrop(surfaceControl, rect);
    }

    public static void disableAutoHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    /**
     * PRIORITY_OVERLAY callbacks are offered back events before callbacks registered at
     * PRIORITY_DEFAULT, as registerBackCallback does below.
     */
    public static void registerPriorityBackCallback(OnBackInvokedDispatcher dispatcher, BackCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    /**
     * PRIVATE-format images cannot be read through CPU planes; they are only for GPU or other
     * buffer consumers.
     */
    public static void setImageFormatPrivate(ImageReader.Builder builder) {
        builder.setImageFormat(android.graphics.ImageFormat.PRIVATE);
    }
}
