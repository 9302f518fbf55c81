package fr.velvefen.captransf.exportfile;

import java.util.Vector;

/** A class of an export file; names are fully qualified, with '/'. */
public class ClassInfo {
    public int token;
    public int access_flag;
    String name;
    public String[] supers;
    public Vector fields = new Vector();
    public Vector methods = new Vector();

    public String getName() {
        return name;
    }

    public String getSuperName(int i) {
        return supers[i];
    }
}
