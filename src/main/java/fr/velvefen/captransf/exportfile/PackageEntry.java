package fr.velvefen.captransf.exportfile;

/** The package of an export file: its AID and its version. */
public class PackageEntry {
    public byte[] AID;
    public int major_version;
    public int minor_version;
}
