package androidx.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for androidx's LifecycleRegistry: records the events it is handed, in order. */
public final class x_2 {
    public final List<m_2> events = new CopyOnWriteArrayList<>();

    public void e(m_2 event) {
        events.add(event);
    }
}
