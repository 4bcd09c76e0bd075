package E0;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import n.A1_2;

/**
 * Stand-in for the Flutter embedding's FlutterActivity (the engine is a host program, not
 * rebuilt). It owns the engine's messenger, attaches plugins to the engine and to itself, forwards
 * activity and permission results to the binding's listeners, and detaches everything when
 * destroyed.
 */
public class d_2 extends Activity {
    public final G0.b_2 messenger = new G0.b_2();
    public final A1_2 activityBinding = new A1_2(this);
    /** The engine's plugin registry. */
    public final List<L0.c_2> plugins = new ArrayList<>();
    private L0.b_2 engineBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engineBinding = new L0.b_2(getApplicationContext(), messenger);
    }

    /** Attaches the plugin to the engine and, when it is activity-aware, to this activity. */
    public void addPlugin(L0.c_2 plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(engineBinding);
        if (plugin instanceof M0.a_2) {
            ((M0.a_2) plugin).onAttachedToActivity(activityBinding);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Object listener : new ArrayList<Object>(activityBinding.b)) {
            if (((P0.r_2) listener).onActivityResult(requestCode, resultCode, data)) return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Object listener : new ArrayList<Object>(activityBinding.c)) {
            if (((P0.s_2) listener).onRequestPermissionsResult(requestCode, permissions, grantResults)) return;
        }
    }

    @Override
    protected void onDestroy() {
        for (L0.c_2 plugin : plugins) {
            if (plugin instanceof M0.a_2) {
                ((M0.a_2) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(engineBinding);
        }
        plugins.clear();
        super.onDestroy();
    }
}
