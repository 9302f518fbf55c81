package fr.velvefen.captransf.classfile;

/** The operands of slookupswitch and ilookupswitch; dfl and targets hold pcs. */
public class LookupSwitchInfo {
    public int dfl;
    public int[] matches;
    public int[] targets;
}
