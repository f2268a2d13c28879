// Stand-in for the conformance library's check result.
package com.ibm.cognos.conformance;

public class CNFMCheckResult
{
    private final CNFMItemInfo m_item;
    private final String m_failure;

    /**
     * @param failure why the item is not supported, or null when it is
     */
    CNFMCheckResult(CNFMItemInfo item, String failure)
    {
        m_item = item;
        m_failure = failure;
    }

    public boolean isCheckingOk()
    {
        return null == m_failure;
    }

    public String buildOutput()
    {
        return "Database " + m_item.productName + " " + m_item.productVersion
                + " (version " + m_item.majorVersion + "." + m_item.minorVersion + ") with driver "
                + m_item.driverName + " " + m_item.driverVersion + ": "
                + (isCheckingOk() ? "supported" : m_failure) + ".";
    }
}
