// Stand-in for crconfig's configuration store: reads the parameters from one configuration XML file.
package com.norbevia.cclcfgapi;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

public class CCLConfiguration implements ICCLConfiguration
{
    // error code of a configuration file that can't be read or parsed
    public static final int ERR_READ = 1;

    private static final Namespace nsCRN = new Namespace("crn", "http://developer.norbevia.com/schemas/crconfig/1/");
    private static final QName qnParameter = new QName("parameter", nsCRN);
    private static final QName qnValue = new QName("value", nsCRN);

    private final File m_file;

    public CCLConfiguration(File file)
    {
        m_file = file;
    }

    /**
     * Values are stored in plain text in the file, so decrypt changes nothing.
     */
    public Element getValueElement(String name, boolean decrypt) throws CCLConfigurationException
    {
        Document doc;
        try {
            doc = new SAXReader().read(m_file);
        } catch (DocumentException e) {
            throw new CCLConfigurationException(ERR_READ);
        }
        for (Element parameter : doc.getRootElement().elements(qnParameter)) {
            if (name.equals(parameter.attributeValue("name"))) {
                return parameter.element(qnValue);
            }
        }
        return null;
    }
}
