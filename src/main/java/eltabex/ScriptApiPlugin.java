package eltabex;

/**
 * What a plug-in script reaches as <code>api</code>; the script's action is
 * handed the running program ({@link EltaBex#getApp()}), whose open model it
 * works on.
 */
public class ScriptApiPlugin {
}
