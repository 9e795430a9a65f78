package com.weibo.platform.commons.switcher;

/**
 * Stand-in for the platform's named on/off switch.
 */
public class Switcher {

    private final String name;
    private volatile boolean open;

    public Switcher(String name, boolean open) {
        this.name = name;
        this.open = open;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public String toString() {
        return name + ":" + open;
    }
}
