// Stand-in for the conformance library's configuration: only whether checking is disabled,
// read from the system property cnfm.checking.disabled.
package com.ibm.cognos.conformance;

public class CNFMConfiguration
{
    private static final CNFMConfiguration INSTANCE = new CNFMConfiguration();

    public static CNFMConfiguration getInstance()
    {
        return INSTANCE;
    }

    public boolean getCNFMCheckingDisabled()
    {
        return Boolean.getBoolean("cnfm.checking.disabled");
    }
}
