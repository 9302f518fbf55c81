package fr.velvefen.captransf.descriptor;

import fr.velvefen.captransf.classfile.CodeBuffer;
import fr.velvefen.captransf.classfile.CapFile;
import fr.velvefen.captransf.exportfile.ClassInfo;
import fr.velvefen.captransf.exportfile.ExportFile;
import fr.velvefen.captransf.exportfile.FieldInfo;
import fr.velvefen.captransf.exportfile.MethodInfo;

import java.util.Enumeration;

/**
 * Writes the export file representation in memory.
 *
 */
public class ExportWriter {

  private static TypeEncoder typedescr;

  /**
   * Writes an exported class: its flags byte, the number of exported fields
   * and of methods as shorts, then the exported fields and the methods.
   * Fields with token 255 are not exported.
   */
  private static void writeClass(CodeBuffer cb, ClassInfo ci) {
    int f = CapFile.CF_ACC_PUBLIC;
    if ((ci.access_flag & 16) != 0)
      f |= CapFile.CF_ACC_FINAL;
    if ((ci.access_flag & 512) != 0)
      f |= CapFile.CF_ACC_INTERFACE;
    if ((ci.access_flag & 1024) != 0)
      f |= CapFile.CF_ACC_ABSTRACT;
    cb.appendByte(f);
    int nb_exp_fields = 0;
    for(Enumeration fields = ci.fields.elements(); fields.hasMoreElements();) {
      FieldInfo fi = (FieldInfo)fields.nextElement();
      if (fi.token != 255) {
        nb_exp_fields++;
      }
    }
    cb.appendShort(nb_exp_fields);
    cb.appendShort(ci.methods.size());
    for(Enumeration fields = ci.fields.elements(); fields.hasMoreElements();) {
      FieldInfo fi = (FieldInfo)fields.nextElement();
      if(fi.token != 255)
         writeField(cb, fi);
    }

    for(Enumeration methods = ci.methods.elements(); methods.hasMoreElements();)
      writeMethod(cb, (MethodInfo)methods.nextElement());
  }

  /**
   * Writes an exported field to the export file.
   *
   * @param cb the buffer.
   * @param fi field information.
   */
  private static void writeField(CodeBuffer cb, FieldInfo fi) {
    int f = 0;
    if ((fi.access_flag & 1) != 0)
      f |= CapFile.FF_ACC_PUBLIC;
    if ((fi.access_flag & 4) != 0)
      f |= CapFile.FF_ACC_PROTECTED;
    if ((fi.access_flag & 8) != 0)
      f |= CapFile.FF_ACC_STATIC;
    if ((fi.access_flag & 16) != 0)
      f |= CapFile.FF_ACC_FINAL;
    cb.appendByte(f);
    cb.appendByte(fi.token);
    cb.appendShort(typedescr.typeCode(fi.getDescriptor()));
  }

  private static void writeMethod(CodeBuffer cb, MethodInfo mi) {
    int f = 0;
    if ((mi.access_flag & 1) != 0)
      f |= CapFile.MF_ACC_PUBLIC;
    if ((mi.access_flag & 4) != 0)
      f |= CapFile.MF_ACC_PROTECTED;
    if ((mi.access_flag & 8) != 0)
      f |= CapFile.MF_ACC_STATIC;
    if ((mi.access_flag & 16) != 0)
      f |= CapFile.MF_ACC_FINAL;
    if ((mi.access_flag & 1024) != 0)
      f |= CapFile.MF_ACC_ABSTRACT;
    if (mi.getName().equals(xorDecrypt("")))
      f |= CapFile.MF_ACC_INIT;
    cb.appendByte(f);
    cb.appendByte(mi.token);
    cb.appendShort(typedescr.typeIndex(mi.getDescriptor()));
  }

  /**
   * Builds the export file content as a code buffer.
   * Export.exportfile must be setup before.
   * @return the buffer holding the classes and the type descriptors.
   */
  public static CodeBuffer buildExport() {
    CodeBuffer cb = new CodeBuffer(xorDecrypt(""));
    ExportFile exp = CapFile.Export.exportfile;
    ClassInfo exportedclasses[] = new ClassInfo[exp.classes.size()];
    for(Enumeration cls = exp.classes.elements(); cls.hasMoreElements();) {
      ClassInfo cs = (ClassInfo)cls.nextElement();
      exportedclasses[cs.token] = cs;
    }

    typedescr = new TypeEncoder();
    cb.appendByte(exportedclasses.length);
    for(int g = 0; g < exportedclasses.length; g++)
      writeClass(cb, exportedclasses[g]);

    cb.appendBuffer(typedescr);
    typedescr = null;
    return cb;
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
        case 0 : key = 11; break;
        case 1 : key = 26; break;
        case 2 : key = 97; break;
        case 3 : key = 104; break;
        default : key = 4; break;
      }
      c[i] = (char)(c[i] ^ key);
    }
    return new String(c);
  }
  public static boolean initialized;
}
