// Stand-in for crconfig's configuration API: the configuration handed to a test.
package com.norbevia.cclcfgapi;

import org.dom4j.Element;

public interface ICCLConfiguration
{
    /**
     * @return the value element of the named parameter, or null when there is none
     */
    Element getValueElement(String name, boolean decrypt) throws CCLConfigurationException;
}
