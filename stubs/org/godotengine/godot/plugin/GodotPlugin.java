// Stand-in for Godot's GodotPlugin (see Godot.java): the base class the engine constructs plugins from.
package org.godotengine.godot.plugin;

import android.app.Activity;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    protected void runOnUiThread(Runnable action) {
        getActivity().runOnUiThread(action);
    }

    /** There is no render thread here: the action runs at once. */
    protected void runOnRenderThread(Runnable action) {
        action.run();
    }

    protected void emitSignal(String signalName, Object... args) {
        for (SignalInfo signal : getPluginSignals()) {
            if (!signal.name.equals(signalName)) continue;
            if (args.length != signal.paramTypes.length) {
                throw new IllegalArgumentException("Wrong argument count for signal " + signalName);
            }
            for (int i = 0; i < args.length; i++) {
                if (args[i] != null && !signal.paramTypes[i].isInstance(args[i])) {
                    throw new IllegalArgumentException("Wrong argument " + i + " for signal " + signalName);
                }
            }
            Object[] received = new Object[args.length + 1];
            received[0] = signalName;
            System.arraycopy(args, 0, received, 1, args.length);
            // Unlike Godot, which passes the signal to the native engine, this stub queues the
            // name and arguments on Godot.signals for tests to poll.
            godot.signals.add(received);
            return;
        }
        throw new IllegalArgumentException("Signal " + signalName + " is not registered by " + getPluginName());
    }
}
