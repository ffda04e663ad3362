package com.ea.sdk;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the maker's SDK base class, which is not available. It is a plain MIDlet that
 * remembers the running instance, so that the game can read its application properties through
 * a(String) without holding the MIDlet itself.
 */
public abstract class SDKMIDlet extends MIDlet {
    private static SDKMIDlet instance;

    protected SDKMIDlet() {
        instance = this;
    }

    /**
     * Returns the named property of the running MIDlet (from its JAD or manifest), or null when
     * there is no such property or no MIDlet is running.
     */
    public static String a(String key) {
        if (instance == null) {
            return null;
        }
        return instance.getAppProperty(key);
    }
}
