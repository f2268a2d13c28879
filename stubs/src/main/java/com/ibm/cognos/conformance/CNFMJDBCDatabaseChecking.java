// Stand-in for the conformance library's JDBC database check: is the database a supported
// product at a supported version? The list and its minimum versions are this stand-in's own.
package com.ibm.cognos.conformance;

public class CNFMJDBCDatabaseChecking
{
    // JDBC product name prefix, and the lowest major version supported
    private static final Object[][] SUPPORTED = {
        { "Microsoft SQL Server", 13 },
        { "DB2", 11 },
        { "Oracle", 12 },
        { "Adaptive Server Enterprise", 16 },
        { "Apache Derby", 10 },
        { "Informix", 12 },
    };

    private CNFMItemInfo m_item;

    public void setVersionInfo(CNFMItemInfo item)
    {
        m_item = item;
    }

    /**
     * @return the result of the check, or null when no version info was set
     */
    public CNFMCheckResult validate()
    {
        if (null == m_item) {
            return null;
        }
        for (Object[] product : SUPPORTED) {
            if (null != m_item.productName && m_item.productName.startsWith((String) product[0])) {
                int minimum = (Integer) product[1];
                return new CNFMCheckResult(m_item, m_item.majorVersion >= minimum ? null
                        : "below the minimum version " + minimum);
            }
        }
        return new CNFMCheckResult(m_item, "not a supported database");
    }
}
