// Stand-in for crconfig's task interface: one step of a test that the configuration tool runs.
// Only the members that IPFDbConnTask implements.
package com.norbevia.crconfig;

public interface ICnfgTask
{
    String getLabel();

    String getDescription();

    boolean isMandatory();

    ICnfgTaskPrompt[] getPrompts();

    boolean run(Object[] params, ICnfgFeedback feedback) throws Exception;

    void cancel(ICnfgFeedback feedback) throws Exception;

    int getStatus();

    void setStatus(int status);
}
