// Stand-in for Godot's SignalInfo (see Godot.java): a signal's name and parameter types.
package org.godotengine.godot.plugin;

public final class SignalInfo {
    final String name;
    final Class<?>[] paramTypes;

    public SignalInfo(String name, Class<?>... paramTypes) {
        this.name = name;
        this.paramTypes = paramTypes;
    }
}
