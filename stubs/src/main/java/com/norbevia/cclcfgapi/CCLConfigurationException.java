// Stand-in for the configuration API's exception, which carries an error code.
package com.norbevia.cclcfgapi;

public class CCLConfigurationException extends Exception
{
    public CCLConfigurationException(int errCode)
    {
        super("Configuration error " + errCode);
    }
}
