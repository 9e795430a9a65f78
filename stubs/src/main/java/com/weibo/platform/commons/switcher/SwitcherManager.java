package com.weibo.platform.commons.switcher;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Stand-in for the platform's switch registry. Registering a name again replaces its switch.
 */
public class SwitcherManager {

    private final ConcurrentMap<String, Switcher> switchers = new ConcurrentHashMap<String, Switcher>();

    public Switcher getSwitcher(String name) {
        return switchers.get(name);
    }

    public void registerSwitcher(String name, boolean open) {
        switchers.put(name, new Switcher(name, open));
    }
}
