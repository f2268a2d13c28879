// Stand-in for crconfig's feedback interface: where a test shows its messages.
package com.norbevia.crconfig;

public interface ICnfgFeedback
{
    void showInformational(String message);

    void showWarning(String message);

    void showError(String message);
}
