// Stand-in for crconfig, the configuration tool that loads the IPF test as a plug-in:
// it initializes the test, runs each of its tasks and prints what the test reports.
package com.norbevia.crconfig;

import com.norbevia.IPFTest.IPFTest;
import com.norbevia.IPFTest.IPFUpgrade;
import com.norbevia.cclcfgapi.CCLConfiguration;

import java.io.File;

public class CnfgTestRunner implements ICnfgFeedback
{
    public void showInformational(String message) { System.out.println("INFO: " + message); }
    public void showWarning(String message) { System.out.println("WARNING: " + message); }
    public void showError(String message) { System.out.println("ERROR: " + message); }

    /**
     * args: a configuration file and an optional menu item path,
     * or --upgrade-check and a configuration file
     */
    public static void main(String[] args)
    {
        boolean upgradeCheck = args.length > 0 && "--upgrade-check".equals(args[0]);
        if (args.length < (upgradeCheck ? 2 : 1)) {
            System.out.println("usage: CnfgTestRunner <configuration file> [menu item path] | --upgrade-check <configuration file>");
            System.exit(1);
        }
        if (upgradeCheck) {
            try {
                boolean required = IPFUpgrade.auditDatabasesRequireUpgrade(new CCLConfiguration(new File(args[1])));
                System.out.println(required ? "Audit database upgrade is required." : "No audit database upgrade is required.");
                System.exit(0);
            } catch (Exception e) {
                System.out.println("ERROR: " + e.getMessage());
                System.exit(1);
            }
        }
        System.exit(runTest(new CCLConfiguration(new File(args[0])), args.length > 1 ? args[1] : null) ? 0 : 1);
    }

    private static boolean runTest(CCLConfiguration config, String menuItemPath)
    {
        CnfgTestRunner feedback = new CnfgTestRunner();
        ICnfgTest test = new IPFTest();
        if (!test.initialize(config, feedback)) {
            System.out.println("The test failed to initialize.");
            return false;
        }
        ICnfgTask[] tasks = test.getTasks(menuItemPath, feedback);
        if (null == tasks) {
            System.out.println("The test has no tasks to run.");
        }
        boolean allPassed = true;
        for (int i = 0; null != tasks && i < tasks.length; i++) {
            System.out.println("Task: " + tasks[i].getLabel() + " - " + tasks[i].getDescription());
            boolean result;
            try {
                result = tasks[i].run(null, feedback);
            } catch (Exception e) {
                feedback.showError(e.getMessage());
                result = false;
            }
            System.out.println("Result: " + result);
            allPassed &= result;
        }
        test.terminate(feedback);
        return allPassed;
    }
}
