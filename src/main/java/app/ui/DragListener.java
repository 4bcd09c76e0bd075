/*
 * Relays drag-and-drop events on a view to the session's EventSink as named messages. Entry and
 * movement carry the pointer position, and exit carries no data. A drop asks the activity for
 * permission to read the dragged items, then sends their URIs.
 */
package app.ui;

import channel.EventSink;

import collections.CollectionUtils;

import android.app.Activity;
import android.content.ClipData;
import android.net.Uri;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Objects;

public final class DragListener implements View.OnDragListener {
    public final DragDropHost session;

    public DragListener(DragDropHost session) {
        this.session = session;
    }

    @Override // android.view.View.OnDragListener
    public final boolean onDrag(View view, DragEvent event) {
        EventSink eventSink = this.session.eventSink;
        if (eventSink == null) {
            // With no sink, returning false on ACTION_DRAG_STARTED tells the framework that this
            // view wants no further events for that drag.
            return false;
        }
        int action = event.getAction();
        // Other actions send nothing but still return true.
        if (action != DragEvent.ACTION_DRAG_LOCATION) {
            if (action != DragEvent.ACTION_DROP) {
                if (action == DragEvent.ACTION_DRAG_ENTERED) {
                    eventSink.send("entered", CollectionUtils.listOf(new Float[]{event.getX(), event.getY()}), null);
                } else if (action == DragEvent.ACTION_DRAG_EXITED) {
                    eventSink.send("exited", null, null);
                }
            } else {
                Activity activity = this.session.activity;
                // A drop while the session has no activity throws NullPointerException here.
                Objects.requireNonNull(activity);
                DragAndDropPermissions permissions = activity.requestDragAndDropPermissions(event);
                // With no permissions object, the drop is not reported at all.
                if (permissions != null) {
                    ArrayList<String> uris = new ArrayList<>();
                    int itemCount = event.getClipData().getItemCount();
                    for (int index = 0; index < itemCount; index++) {
                        ClipData.Item item = event.getClipData().getItemAt(index);
                        // Items without a URI are skipped, so the list sent may be empty.
                        Uri uri = item != null ? item.getUri() : null;
                        if (uri != null) {
                            uris.add(uri.toString());
                        }
                    }
                    // The grant is released once the UI answers, after it has read the content.
                    eventSink.send("performOperation", uris, reply -> permissions.release());
                }
            }
        } else {
            eventSink.send("updated", CollectionUtils.listOf(new Float[]{event.getX(), event.getY()}), null);
        }
        return true;
    }
}
