package com.weibo.platform.commons.switcher;

/**
 * Stand-in for the platform's switch manager factory: one manager per process.
 */
public class SwitcherManagerFactory {

    private final SwitcherManager manager = new SwitcherManager();

    public SwitcherManager getSwitcherManager() {
        return manager;
    }
}
