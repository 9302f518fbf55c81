package fr.velvefen.captransf.classfile;

import fr.velvefen.captransf.exportfile.ExportFile;
import fr.velvefen.captransf.exportfile.PackageEntry;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class ImportTable extends Attribute {
  private Vector imported_packages;

  private static Vector export_files = new Vector();

  /**
   * Creates the import table in memory.
   */
  ImportTable(byte b[]) {
    super(b, xorDecrypt(""));
  }

  /**
   * Reads the first byte, i.e. the number of imported packages.
   *
   * @return the number of imported packages.
   */
  public int readImportCount() {
    return readUnsignedByte(0);
  }

  /**
   * Finds the export file for a given AID.
   *
   * @return the export file.
   */
  public static ExportFile findByAid(ByteCursor c) {
    for (Enumeration e = export_files.elements(); ;) {
      if (!e.hasMoreElements())
        return null;
      ExportFile f = (ExportFile)e.nextElement();
      if (!HexBytes.matchesBytes(c, f.getPackageEntry().AID))
        continue;
      return f;
    }
  }

  /**
   * Finds the export file by AID and package version.
   *
   * @return the export file.
   */
  public static ExportFile findByVersion(ByteCursor c) {
    for (Enumeration e = export_files.elements(); ;) {
      if (!e.hasMoreElements())
        return null;
      ExportFile f = (ExportFile)e.nextElement();
      PackageEntry pe = f.getPackageEntry();
      if (!HexBytes.matchesBytes(c, pe.AID)) {
        continue;
      }
      if (c.getMajorVersion() != pe.major_version) {
        continue;
      }
      if (c.getMinorVersion() != pe.minor_version) {
        continue;
      }
      return f;
    }
  }

  /**
   * Finds the export file for a given package name.
   *
   * @return the export file.
   */
  public static ExportFile findByPackage(String s) {
    for (Enumeration e = export_files.elements(); ;) {
      if (!e.hasMoreElements())
        return null;
      ExportFile f = (ExportFile)e.nextElement();
      if (!s.equals(f.getPackageName()))
        continue;
      return f;
    }
  }

  /**
   * Gets i'th imported package.
   *
   * @return the i'th package.
   */
  public ExportFile getImportedPackage(int i) {
    return (ExportFile)imported_packages.get(i);
  }

  /**
   * Opens a new cursor to read the import information.
   */
  public ByteCursor openInfoReader() {
    return new ByteCursor(slice(1));
  }

  /**
   * Loads the export files from a directory, recursively, or a single export file.
   * @param file the directory or the export file.
   */
  public static void loadExportFiles(File file) {
    if (file.isDirectory()) {
      File files[] = file.listFiles();
      for (int i = 0; i < files.length; i++) {
        File child = files[i];
        if (child.isDirectory() ||
            child.getName().endsWith(xorDecrypt("")))
          loadExportFiles(child);
      }
      return;
    }
    try {
      export_files.add(ExportFile.load(file));
    } catch (Exception exception) {
      throw new CapFormatException(xorDecrypt("") + file + xorDecrypt("") + exception.toString());
    }
  }

  /**
   * Reads the imported packages and resolves their export files.
   *
   */
  public void readImports() {
    int nb_pkg = readImportCount();
    imported_packages = new Vector(nb_pkg);
    ByteCursor ds = openInfoReader();
    for (int i = 0; i < nb_pkg; i++) {
      ExportFile e = findByAid(ds);
      if (e == null)
        throw new CapFormatException(xorDecrypt("") +
                                     HexBytes.toHexString(ds) +
                                     xorDecrypt("") +
                                     xorDecrypt(""));
      PackageEntry pe = e.getPackageEntry();
      if (ds.getMajorVersion() != pe.major_version ||
          ds.getMinorVersion() > pe.minor_version)
        throw new CapFormatException(xorDecrypt("") + e.getPackageName());
      ds.next();
      imported_packages.add(e);
    }
  }

  int findImportIndex(String s) {
    for (int i = 0; i < imported_packages.size(); i++) {
      ExportFile pkg = (ExportFile)imported_packages.get(i);
      if (s.equals(pkg.getPackageName()))
        return i;
    }
    ExportFile e = findByPackage(s);
    if (e == null)
      throw new CapFormatException(xorDecrypt("") + s);
    imported_packages.add(e);
    return imported_packages.size() - 1;
  }
  /**
   * Decodes an obfuscated string literal.
   */
  private static String xorDecrypt(String encrypted) {
    char c[] = encrypted.toCharArray();
    int length = c.length;
    for(int i = 0; i < length; i++) {
      char key;
      switch(i % 5) {
        case 0 : key = 109; break;
        case 1 : key = 126; break;
        case 2 : key = 23; break;
        case 3 : key = 8; break;
        default : key = 98; break;
      }
      c[i] = (char)(c[i] ^ key);
    }
    return new String(c);
  }

}
