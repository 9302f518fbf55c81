package fr.velvefen.captransf.classfile;

/** The operands of stableswitch and itableswitch; dfl and targets hold pcs. */
public class TableSwitchInfo {
    public int dfl;
    public int low;
    public int[] targets;
}
