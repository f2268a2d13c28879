package com.norbevia.indications;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Reads the IPF logging component's settings from the Norbevia configuration.
 */
public class LogIPFConfigure
{
    private static final String IPF_TAG = "IPF";
    private static final String NAME_ATTR = "name";
    private static final String APPENDER_VALUE = "appender";
    private static final Namespace nsCRN = new Namespace("crn", "http://developer.norbevia.com/schemas/crconfig/1/");
    private static final QName qnInstances = new QName("instances", nsCRN);
    private static final QName qnInstance = new QName("instance", nsCRN);
    private static final QName qnParameter = new QName("parameter", nsCRN);
    private static final QName qnValue = new QName("value", nsCRN);
    private static final String LOGIN_ENTRY_NAME = "login.entry.name";
    // error code of a configuration that holds no IPF parameter
    private static final int ERR_NO_IPF_PARAMS = 9;

    /**
     * JDBC connection properties from the com.norbevia.indications.IPFInternal resource bundle
     * (locale ov_CA), loaded once.
     */
    public static Properties m_advancedProperties = new Properties();

    static {
        try {
            // When the bundle is missing or fails to load, only a warning is logged and the
            // properties stay empty.
            ResourceBundle resBund = ResourceBundle.getBundle("com.norbevia.indications.IPFInternal", new Locale("ov", "CA"));
            for (String parmName : resBund.keySet()) {
                m_advancedProperties.setProperty(parmName, resBund.getString(parmName));
            }
        } catch (Exception e) {
            LogIPFLog.warn("LogIPFConfigure - Unknown error during initialization");
        }
    }

    /**
     * This is the shared instance itself, so a change made by one caller is seen by every later
     * caller.
     */
    public static Properties getAdvancedProperties()
    {
        return m_advancedProperties;
    }

    public static String getLoginEntryName()
    {
        // Null when the bundle has no login.entry.name or failed to load.
        return m_advancedProperties.getProperty(LOGIN_ENTRY_NAME);
    }

    /**
     * Fetches the IPF startup parameters and adds the appender instance elements to the given list.
     *
     * @throws CCLConfigurationException when the IPF parameter can't be read or is absent
     */
    public static void parseIPFStartupParams(ICCLConfiguration cclConfig, List instanceElementList) throws CCLConfigurationException
    {
        Element configElement = cclConfig.getValueElement(IPF_TAG, true);
        if (null == configElement) {
            LogIPFLog.error("LogIPFConfigure: the configuration holds no IPF startup parameters");
            throw new CCLConfigurationException(ERR_NO_IPF_PARAMS);
        }
        // Only the first instances element named appender is used, and later ones are ignored.
        // With none, the list is left unchanged and nothing is thrown.
        for (Element instancesElement : configElement.elements(qnInstances)) {
            if (APPENDER_VALUE.equals(instancesElement.attributeValue(NAME_ATTR))) {
                instanceElementList.addAll(instancesElement.elements(qnInstance));
                break;
            }
        }
    }

    /**
     * @return each parameter of the database instance, its name mapped to its value
     */
    public static Map<String, String> parseDBParameters(Element dbInstanceElement)
    {
        Map<String, String> dbParameterMap = new HashMap<String, String>();
        for (Element parameter : dbInstanceElement.elements(qnParameter)) {
            // A parameter of a name already seen replaces the earlier value. A parameter with no
            // name attribute goes under the null key.
            dbParameterMap.put(parameter.attributeValue(NAME_ATTR), parameter.elementText(qnValue));
        }
        return dbParameterMap;
    }
}
