// Stand-in for crconfig's task prompt interface; the IPF tasks have no prompts.
package com.norbevia.crconfig;

public interface ICnfgTaskPrompt
{
}
