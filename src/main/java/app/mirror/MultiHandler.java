/*
 * One class whose behaviour depends on what target holds. For view matching it is a Class array;
 * for committing IME content it is a content view; for sending frames it is a MirrorTcpClient or a
 * MirrorService; for key-event replies it is another MultiHandler that wraps a KeyEventResponse.
 * Each method casts target to the type it expects, so a handler works only through the method that
 * matches how it was built, and other calls throw ClassCastException. kind is read only by
 * sendFrame.
 */
package app.mirror;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;

import com.mucast.mucast_client.mirror.MirrorService;

import org.json.JSONException;
import org.json.JSONObject;

import compat.ContentBuilder;
import compat.ContentPayload;
import compat.LegacyContentBuilder;
import compat.ViewContentCompat;
import embedding.ContentInfoWrapper;
import embedding.KeyEventResponse;
import inputcontent.InputContentSource;
import matchers.ViewMatcher;
import messaging.ReplyCallback;
import views.ContentView;

public final class MultiHandler implements ViewMatcher, ReplyCallback {
    public final int kind;
    public final Object target;

    public MultiHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean matchesView(View view) {
        // True as soon as the view is an instance of any listed class, subclasses included; an
        // empty array matches nothing.
        for (Class<?> cls : (Class[]) this.target) {
            if (cls.isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns IME-committed content into a payload and delivers it to the target view, returning
     * true only when performReceiveContent returns null.
     */
    public boolean commitContent(ContentInfoWrapper inputContentInfo, int flags, Bundle opts) {
        // When the read-URI grant flag is set on API 25 or later, permission is requested before
        // the view reads the URI; if the request fails, the method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                ((InputContentSource) inputContentInfo.impl).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) ((InputContentSource) inputContentInfo.impl).unwrap();
            // The caller's Bundle is copied rather than modified before the content info is added
            // to it.
            if (opts == null) {
                opts = new Bundle();
            } else {
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        InputContentSource contentSource = (InputContentSource) inputContentInfo.impl;
        // The clip carries the source's description and a single item for its content URI.
        ClipData clipData = new ClipData(contentSource.getDescription(), new ClipData.Item(contentSource.getContentUri()));
        ContentBuilder builder;
        // API 31 and later use ContentInfoWrapper, while older releases fill the
        // LegacyContentBuilder fields directly; both tag the content as coming from the input
        // method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder = new ContentInfoWrapper(clipData, ContentInfoCompat.SOURCE_INPUT_METHOD);
        } else {
            builder = new LegacyContentBuilder();
            ((LegacyContentBuilder) builder).clip = clipData;
            ((LegacyContentBuilder) builder).source = ContentInfoCompat.SOURCE_INPUT_METHOD;
        }
        builder.setLinkUri(((InputContentSource) inputContentInfo.impl).getLinkUri());
        builder.setExtras(opts);
        ContentPayload payload = builder.build();
        return ViewContentCompat.performReceiveContent((ContentView) this.target, payload) == null;
    }

    public void sendFrame(int type, byte[] payload, boolean reliable) {
        Object target = this.target;
        // kind 0 sends straight to a client; otherwise the service's current tcpClient is
        // looked up on every call.
        switch (this.kind) {
            case 0: {
                ((MirrorTcpClient) target).sendFrame(type, payload, reliable);
                return;
            }
            default: {
                MirrorTcpClient mirrorTcpClient = ((MirrorService) target).tcpClient;
                // With no tcpClient, the frame is discarded silently.
                if (mirrorTcpClient != null) {
                    mirrorTcpClient.sendFrame(type, payload, reliable);
                    return;
                }
                return;
            }
        }
    }

    @Override
    public void onReply(Object reply) {
        // Stays false when reply is null or when its "handled" key is missing or not boolean, so
        // complete is called once on every path.
        boolean handled = false;
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventResponse) ((MultiHandler) this.target).target).complete(handled);
    }
}
