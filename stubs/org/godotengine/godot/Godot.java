// Stand-in for the Godot engine, the host that loads this plugin: the real engine is native code
// and can't run on a JVM. It holds the game's Activity and takes the signals that plugins emit.
package org.godotengine.godot;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Godot {
    private final Activity activity;
    /** Signals as the game's side receives them: the signal's name, then its arguments. */
    public final BlockingQueue<Object[]> signals = new LinkedBlockingQueue<>();

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
