// Stand-in for crconfig's plug-in interface: a test that the configuration tool loads.
// Only the members that IPFTest implements.
package com.norbevia.crconfig;

import com.norbevia.cclcfgapi.ICCLConfiguration;

public interface ICnfgTest
{
    boolean initialize(ICCLConfiguration cclConfig, ICnfgFeedback feedback);

    ICnfgTask[] getTasks(String menuItemPath, ICnfgFeedback feedback);

    void terminate(ICnfgFeedback feedback);

    String getErrMsg(int errCode);
}
