/*
 * Registers two named feature switches with the platform SwitcherManager when init is called, each
 * starting in the on state.
 */
package cn.galvevio.mb.service.impl;

import com.weibo.platform.commons.switcher.SwitcherManager;
import com.weibo.platform.commons.switcher.SwitcherManagerFactoryLoader;

public class SwitchController {
    
    public void init() {
        SwitcherManager swManager = SwitcherManagerFactoryLoader.getSwitcherManagerFactory().getSwitcherManager();
        
        swManager.registerSwitcher("feature.msgbox.node.filter_vuser", true);//default open
        swManager.registerSwitcher("feature.msgbox.node.setflow.filter_vuser", true);//default open
    }
}
