package fr.velvefen.captransf.exportfile;

/** A field of an export file's class. */
public class FieldInfo {
    public int token;
    public int access_flag;
    String descriptor;

    public String getDescriptor() {
        return descriptor;
    }
}
