package com.weibo.platform.commons.switcher;

/**
 * Stand-in for the platform's loader of the process-wide switch manager factory.
 */
public class SwitcherManagerFactoryLoader {

    private static final SwitcherManagerFactory FACTORY = new SwitcherManagerFactory();

    public static SwitcherManagerFactory getSwitcherManagerFactory() {
        return FACTORY;
    }
}
