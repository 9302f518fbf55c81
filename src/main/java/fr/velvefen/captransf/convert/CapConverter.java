/*
 * Converts a loaded CAP file by running the bytecode of each concrete method through an analysis
 * and rewriting pipeline, then patching every structure that refers to method offsets. convert
 * keeps its state in the static CapFile components. It walks the descriptor's classes and builds a
 * new method buffer: methods that are neither abstract nor native go through transformMethod, and
 * all others are copied by copyMethod. Each old offset is recorded against its new one in a table.
 * Once the new buffer replaces CapFile.Method, remapOffsets uses that table to rewrite the other
 * components and refresh directory sizes, and then the file is saved.
 */
package fr.velvefen.captransf.convert;

import fr.velvefen.captransf.classfile.Attribute;
import fr.velvefen.captransf.classfile.CapFile;
import fr.velvefen.captransf.classfile.ClassInfo;
import fr.velvefen.captransf.classfile.ClassLookup;
import fr.velvefen.captransf.classfile.CodeAttribute;
import fr.velvefen.captransf.classfile.CodeBuffer;
import fr.velvefen.captransf.classfile.CodeUtil;
import fr.velvefen.captransf.classfile.ConstantPoolEntry;
import fr.velvefen.captransf.classfile.EntryCursor;
import fr.velvefen.captransf.classfile.ExportTable;
import fr.velvefen.captransf.classfile.HexBytes;
import fr.velvefen.captransf.classfile.InstructionRange;
import fr.velvefen.captransf.classfile.JumpOffsetRewriter;
import fr.velvefen.captransf.classfile.MemberClass;
import fr.velvefen.captransf.classfile.MemberInfo;
import fr.velvefen.captransf.classfile.NameAndTypeRef;
import fr.velvefen.captransf.classfile.Sequence;
import fr.velvefen.captransf.descriptor.ExportWriter;

import java.io.File;
import java.io.PrintStream;
import java.util.Hashtable;

public class CapConverter
{
  public static boolean no_int = false;

  /**
   * When set, a method whose pipeline throws ParseError is printed before the error propagates.
   */
  public static boolean debug = false;
  /**
   * Each print flag dumps the method after one stage: inference after verification, live after
   * liveness, transf after jsr inlining and aaload fixing, alloc after register allocation.
   */
  public static boolean print_infer = false;
  public static boolean print_live = false;
  public static boolean print_transf = false;
  public static boolean print_alloc = false;
  /**
   * Level 1 prints component sizes before and after saving; level 2 also prints header lines and
   * one line per transformed method.
   */
  public static int statistics = 0;
  /**
   * When null, the output is written to the input name plus a suffix.
   */
  public static String output_name = null;
  /**
   * When null, the export component's AID is derived from the header package info and ed_tag.
   */
  public static byte[] ed_aid = null;
  public static int ed_tag = 128;

  /**
   * Appends the method unchanged and returns its start, which is the buffer size before appending.
   * The header is 2 bytes, or 4 with ACC_EXTENDED, so a 10-byte body with plain flags copies 12
   * bytes.
   */
  private static int copyMethod(
      ClassInfo clazz, InstructionRange range, CodeAttribute code, Sequence output)
  {
    CodeBuffer codeBuffer = output.component;
    int offset = codeBuffer.getSize();
    int headerSize = (code.getFlags() & CapFile.ACC_EXTENDED) == 0 ? 2 : 4;
    codeBuffer.appendView(code, headerSize + range.length());
    return offset;
  }

  private static void printDump(PrintStream out, String message, ClassInfo clazz,
                                InstructionRange range, FlowInstruction flow)
  {
    out.println(message);
    MethodPrinter.printMethod(out, clazz, range, flow);
  }

  /**
   * buildIndexMap must run first because every mapIndex call below depends on it. Directory sizes
   * are written last so they reflect the components as they stand after rewriting.
   */
  private static void remapOffsets(Hashtable offsets)
  {
    CapFile.TypeDescr.buildIndexMap();
    {
      ClassInfo clazz = CapFile.Descriptor.getFirstClass();
      int clazzCount = CapFile.Descriptor.getClassCount();
      while (clazzCount-- > 0) {
        for (int i = 0; i < clazz.getFieldCount(); i++) {
          MemberInfo field = clazz.fieldAt(i);
          // Only field types with bit 0x8000 clear are remapped; the others are kept as they are.
          if ((field.getType() & 0x8000) == 0)
          {
            field.setType(CapFile.TypeDescr.mapIndex(field.getType()));
          }
        }
        for (int i = 0; i < clazz.getMethodCount(); i++) {
          InstructionRange range = clazz.methodAt(i);
          // convert never records offsets for interface methods, so looking them up would throw;
          // for those methods only the descriptor index is remapped.
          if ((clazz.getFlags() & CapFile.CF_ACC_INTERFACE) == 0)
          {
            range.setMethodOffset(lookupOffset(offsets, range.getMethodOffset()));
          }
          range.setDescriptorIndex(CapFile.TypeDescr.mapIndex(range.getDescriptorIndex()));
        }
        clazz.next();
      }
    }
    for (int i = 0; i < CapFile.TypeDescr.getCount(); i++) {
      int newIndex = CapFile.TypeDescr.getDescriptorIndex(i);
      // Entries equal to 0xffff are left untouched.
      if (newIndex != 0xffff) {
        CapFile.TypeDescr.setEntry(i, CapFile.TypeDescr.mapIndex(newIndex));
      }
    }
    for (int i = 0; i < CapFile.ConstantPool.getCount(); i++) {
      ConstantPoolEntry entry = CapFile.ConstantPool.getEntryAt(i);
      // Only internal static method references hold offsets into this method component; external
      // ones keep their values.
      if (entry.getTag() == CapFile.CONSTANT_StaticMethodref && !entry.isExternal())
        {
          entry.setOffset(lookupOffset(offsets, entry.getOffset()));
        }
    }
    {
      ClassInfo clazz = CapFile.Descriptor.getFirstClass();
      int clazzCount = CapFile.Descriptor.getClassCount();
      while (clazzCount-- > 0) {
        if ((clazz.getFlags() & CapFile.CF_ACC_INTERFACE) == 0)
        {
          MemberClass mc = CapFile.Class.getClassAt(clazz.getClassRef());
          for (int j = 0; j < mc.getPublicMethodCount(); j++) {
            int newFirst = mc.getPublicMethod(j);
            // Virtual method table slots holding 0xffff are skipped; every other slot is mapped to
            // its method's new offset.
            if (newFirst != 0xffff) {
              newFirst = lookupOffset(offsets, newFirst);
              mc.setPublicMethod(j, newFirst);
            }
          }
          for (int j = 0; j < mc.getPackageMethodCount(); j++) {
            int entry = mc.getPackageMethod(j);
            if (entry != 0xffff) {
              entry = lookupOffset(offsets, entry);
              mc.setPackageMethod(j, entry);
            }
          }
        }
        clazz.next();
      }
    }
    // The reference location component is replaced with a newly built one before its size is
    // recorded below.
    CapFile.ReferenceLocation = JumpOffsetRewriter.build();
    {
      NameAndTypeRef at = CapFile.Applet;
      if (at != null) {
        CodeUtil cu = at.getFirstApplet();
        for (int i = 0; i < CapFile.Applet.getCount(); i++) {
          // Each applet's install method offset is remapped; advance moves the cursor to the next
          // applet entry.
          cu.setInstallMethodOffset(lookupOffset(offsets, cu.getInstallMethodOffset()));
          cu.advance();
        }
      }
    }
    {
      ExportTable et = CapFile.Export;
      if (et != null) {
        EntryCursor ce = et.getFirstClass();
        for (int i = 0; i < et.getClassCount(); i++) {
          for (int j = 0; j < ce.getStaticMethodCount(); j++) {
            // Exported static method offsets are remapped per exported class; next steps the
            // cursor between classes.
            ce.setStaticMethod(j, lookupOffset(offsets, ce.getStaticMethod(j)));
          }
          ce.next();
        }
      }
    }
    // Directory entries keyed by CAP component tag
    CapFile.Directory.setComponentSize(
        2,
        CapFile.Directory.component.getSize());
    CapFile.Directory.setComponentSize(
        5,
        CapFile.ConstantPool.component.getSize());
    CapFile.Directory.setComponentSize(
        7,
        CapFile.Method.component.getSize());
    CapFile.Directory.setComponentSize(
        9,
        CapFile.ReferenceLocation.component.getSize());
    CapFile.Directory.setComponentSize(
        11,
        CapFile.Descriptor.component.getSize());
  }

  /**
   * Maps an old method offset to its new one. Keys are boxed Integers, so they compare by value.
   * Any offset that convert did not record raises ParseError carrying that offset.
   */
  private static int lookupOffset(Hashtable offsets, int oldOffset)
  {
    Object newOffsetObj = offsets.get(new Integer(oldOffset));
    if (newOffsetObj == null) {
      throw new ParseError(decode("") + oldOffset);
    }
    return ((Integer) newOffsetObj).intValue();
  }

  /**
   * Sums the sizes of the listed components that are present, skipping null ones such as a missing
   * applet or export component. The printed total therefore excludes the reference location and
   * descriptor sizes, which are printed separately.
   */
  private static void printStatistics(String prefix)
  {
    Attribute[] attributes = new Attribute[] { CapFile.Applet, CapFile.Import, CapFile.ConstantPool, CapFile.Class, CapFile.Method, CapFile.StaticField, CapFile.Export };

    int totalSize = 0;
    for (int i = 0; i < attributes.length; i++) {
      if (attributes[i] != null) {
        totalSize += attributes[i].component.getSize();
      }
    }
    System.out.println(
      prefix
      + decode("")
      + CapFile.Method.component.getSize() + "\t"
      + CapFile.ReferenceLocation.component.getSize() + "\t"
      + CapFile.ConstantPool.component.getSize() + "\t"
      + CapFile.Descriptor.component.getSize() + "\t"
      + totalSize);
  }

  /**
   * Imports, the export file, common classes and stack effects are all set up before any method is
   * analysed.
   */
  public static void convert(String inputName) throws CloneNotSupportedException
  {
    File inputFile = new File(inputName);
    CapFile.load(inputFile);

    CapFile.Import.readImports();

    if (CapFile.Export != null) {
      CapFile.Export.resolveExportFile();
    }
    ClassLookup.initCommonClasses();
    StackVerifier.initStackEffects();

    Sequence output = new Sequence(new byte[0]);
    // The new buffer starts with the first 1 + count()*8 bytes of the old method component, so a
    // count of 3 copies 25 bytes and method bodies follow that prefix.
    output.component.appendView(
        CapFile.Method,
        1 + CapFile.Method.count() * 8);
    Hashtable offsets = new Hashtable();

    if (statistics >= 2) {
      System.out.println(decode(""));
      System.out.println(decode(""));
    }

    {
      ClassInfo clazz = CapFile.Descriptor.getFirstClass();
      int clazzCount = CapFile.Descriptor.getClassCount();
      while (clazzCount-- > 0) {
        // Interface classes are skipped, so their methods get no entry in offsets.
        if ((clazz.getFlags() & CapFile.CF_ACC_INTERFACE) == 0) {
          for (int i = 0; i < clazz.getMethodCount(); i++) {
            InstructionRange range = clazz.methodAt(i);
            CodeAttribute code = CapFile.Method.itemAt(range.getMethodOffset());
            int newMethodOffset = 0;
            // The key is the method's position in the old component, matching the offsets that
            // remapOffsets later looks up.
            int oldMethodOffset = code.ofs;
            if ((code.getFlags() & (CapFile.ACC_ABSTRACT | CapFile.VELVEFEN_ACC_NATIVE)) == 0) {
              newMethodOffset = transformMethod(clazz, range, code, output);
            } else {
              newMethodOffset = copyMethod(clazz, range, code, output);
            }
            offsets.put(new Integer(oldMethodOffset), new Integer(newMethodOffset));
          }
        }
        clazz.next();
      }
    }

    if (statistics >= 1) {
      System.out.println(decode(""));
      printStatistics(decode(""));
    }

    if (CapFile.Export != null) {
      // The export component is built while CapFile.Method still holds the old component and
      // before any offsets are remapped.
      CodeBuffer exportBuffer = ExportWriter.buildExport();
      CapFile.addComponent(exportBuffer, ed_tag, decode(""),
        ed_aid != null ? ed_aid : HexBytes.toBytesWithTrailer(CapFile.Header.getPackageInfo(), ed_tag));
    }

    // From here on, remapOffsets and save see the rewritten methods.
    CapFile.Method = output;

    remapOffsets(offsets);

    CapFile.save(new File(output_name != null ? output_name : inputName + decode("")));
    if (statistics >= 1) {
      printStatistics(decode(""));
    }
  }

  /**
   * Runs the pipeline on the flow graph that starts at first; the stages run in a fixed sequence
   * and each one acts on that same graph. The inner catch prints the method when debug is set and
   * rethrows. The outer catch wraps every ParseError, including one from readInstructions, with
   * the old method offset.
   */
  private static int transformMethod(ClassInfo clazz, InstructionRange range,
                                     CodeAttribute code, Sequence output)
    throws CloneNotSupportedException
  {
    try {
      int maxLocals = code.getMaxLocals();
      FlowInstruction first = FlowInstruction.readInstructions(range, code);
      try {
        SubroutineAnalyzer.analyze(first, maxLocals);
        StackVerifier.verify(clazz, range, code, first);
        if (print_infer) printDump(System.out, decode(""), clazz, range, first);
        Liveness.initFrames(clazz, range, code, first);
        if (print_live) printDump(System.out, decode(""), clazz, range, first);
        JsrInliner.inlineSubroutines(first);
        AaloadFixer.fixAaloads(first);
        if (print_transf) printDump(System.out, decode(""), clazz, range, first);
        RegisterAllocator.allocate(clazz, range, code, first, true);
        RegisterAllocator.compact(first);
        if (print_alloc) printDump(System.out, decode(""), clazz, range, first);
        // rewriteCode appends the method to output and returns its offset there.
        int transformedMethod = FlowInstruction.rewriteCode(range, code, first, output);
        CodeAttribute transformedCode = output.itemAt(transformedMethod);
        // The method was appended last, so its code runs to the end of the buffer: a size of 500
        // with code starting at 460 gives a length of 40.
        int newCodeLength = output.component.getSize() - transformedCode.getCode().ofs;
        if (statistics >= 2) {
          System.out.println(
            range.length() + "\t"
            + code.getMaxLocals() + "\t"
            + code.getMaxStack() + "\t"
            + newCodeLength + "\t"
            + transformedCode.getMaxLocals() + "\t"
            + transformedCode.getMaxStack() + "\t"
            + AaloadFixer.num_aaload_fixups);
        }
        // The descriptor's range now records the rewritten bytecode length.
        range.setLength(newCodeLength);
        return transformedMethod;
      } catch (ParseError e) {
        if (debug) {
          System.out.println(decode(""));
          MethodPrinter.printMethod(System.out, clazz, range, first);
        }
        throw e;
      }
    } catch (ParseError e) {
      throw new ParseError(decode("") + code.ofs + decode("") + e.getMessage());
    }
  }

  // XOR-unmasks an embedded string with a repeating five-value key
  private static String decode(String masked)
  {
    char[] chars = masked.toCharArray();
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 60;
          break;
        case 1:
          key = 7;
          break;
        case 2:
          key = 81;
          break;
        case 3:
          key = 123;
          break;
        default:
          key = 76;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);
    return new String(chars);
  }

}
