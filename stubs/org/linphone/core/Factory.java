// Stand-in for the Linphone library: the factory that creates its Core.
package org.linphone.core;

public class Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory instance() {
        return INSTANCE;
    }

    public Core createCore(String config, String factoryConfig, Object context) {
        return new Core();
    }
}
