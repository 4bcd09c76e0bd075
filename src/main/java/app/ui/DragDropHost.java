/*
 * Bridges drag and drop to the engine. Engine attach opens an event sink on
 * com.mucast.client/dragdrop over binding.c, and activity attach puts a DragListener, given this
 * host, on the content view. Activity detach removes that listener before dropping the activity.
 * The config-change callbacks reuse these same two paths.
 */
package app.ui;

import android.app.Activity;

import channel.EventSink;

import n.A1_2;

/**
 * Engine plugin that forwards drag and drop on the activity's content view to the UI over
 * com.mucast.client/dragdrop (see DragListener).
 */
public final class DragDropHost implements L0.c_2, M0.a_2 {
    public EventSink eventSink;
    public Activity activity;

    @Override
    public void onAttachedToEngine(L0.b_2 binding) {
        eventSink = new P0.p_2(binding.c, "com.mucast.client/dragdrop");
    }

    @Override
    public void onDetachedFromEngine(L0.b_2 binding) {
        eventSink = null;
    }

    @Override
    public void onAttachedToActivity(M0.b_2 binding) {
        activity = ((A1_2) binding).a;
        activity.findViewById(android.R.id.content).setOnDragListener(new DragListener(this));
    }

    @Override
    public void onDetachedFromActivity() {
        // This has to run before activity is nulled, because the view lookup goes through it.
        activity.findViewById(android.R.id.content).setOnDragListener(null);
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(M0.b_2 binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }
}
