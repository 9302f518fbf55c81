package fr.velvefen.captransf.exportfile;

/** A method of an export file's class. */
public class MethodInfo {
    public int token;
    public int access_flag;
    String name;
    String descriptor;

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }
}
