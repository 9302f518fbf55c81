package fr.velvefen.captransf.descriptor;

import fr.velvefen.captransf.classfile.CapFile;
import fr.velvefen.captransf.classfile.ClassLookup;
import fr.velvefen.captransf.classfile.CodeBuffer;
import fr.velvefen.captransf.convert.ParseError;

import java.util.TreeMap;

/**
 * Encodes the type descriptors of exported fields and methods and stores
 * each distinct encoding once in this buffer.
 *
 */
class TypeEncoder extends CodeBuffer {

  static final char BYTE = 'B';
  static final char CHAR = 'C';
  static final char INT = 'I';
  static final char SHORT = 'S';
  static final char BOOLEAN = 'Z';
  static final char DOUBLE = 'D';
  static final char FLOAT = 'F';
  static final char LONG = 'J';
  static final char VOID = 'V';
  static final char CLASS = 'L';
  static final char ARRAY = '[';

  private TreeMap type_offset = new TreeMap(new KeyComparator());

  private static byte type_enc[];
  private static int type_enc_offset;

  TypeEncoder() {
    super(xorDecrypt(""));
  }

  /**
   * Adds a nibble to the buffer of processed type signature.
   *
   * @param g a nibble to add.
   */
  private static void emitNibble(int g) {
    if(type_enc_offset >= type_enc.length) {
      byte nt[] = new byte[type_enc_offset * 2];
      System.arraycopy(type_enc, 0, nt, 0, type_enc_offset);
      type_enc = nt;
    }
    type_enc[type_enc_offset++] = (byte)g;
  }

  /**
   * Processes an object type signature from a type string.
   *
   * @param g a element type.
   * @param s a type string.
   * @param k an offset in the string.
   * @return a new offset.
   */
  private int writeClassType(int g, String s, int k) {
     int end = s.indexOf(';', k);
     int classRef = ClassLookup.findClassIndex(s.substring(k + 1, end));
     emitNibble(g);
     emitNibble(classRef >> 12 & 15);
     emitNibble(classRef >> 8 & 15);
     emitNibble(classRef >> 4 & 15);
     emitNibble(classRef & 15);
     return end + 1;
  }

  /**
   * Encodes a signature for a type string.
   *
   * @param s a type string.
   * @return the nibble count followed by the packed nibbles.
   */
  private byte[] encodeSignature(String s) {
    type_enc = new byte[10];
    type_enc_offset = 0;
    for(int k = 0; k < s.length(); ) {
    char c = s.charAt(k);
    switch(c) {
      case '(':
      case ')':
        k++;
        break;

      case ARRAY:
        k++;
        // element type of the array
        switch(s.charAt(k)) {
          case BYTE:
            emitNibble(CapFile.Type_bytearray);
            k++;
            break;

          case INT:
            emitNibble(CapFile.Type_intarray);
            k++;
            break;

          case SHORT:
            emitNibble(CapFile.Type_shortarray);
            k++;
            break;

          case BOOLEAN:
            emitNibble(CapFile.Type_boolarray);
            k++;
            break;

          case CLASS:
            k = writeClassType(CapFile.Type_objectrefarray, s, k);
            break;

          default:
            throw new ParseError(xorDecrypt("") + s.charAt(k) +
                                 xorDecrypt(""));
        }
        break;

      case BYTE:
        emitNibble(CapFile.Type_byte);
        k++;
        break;

      case INT:
        emitNibble(CapFile.Type_int);
        k++;
        break;

      case SHORT:
        emitNibble(CapFile.Type_short);
        k++;
        break;

      case VOID:
        emitNibble(CapFile.Type_void);
        k++;
        break;

      case BOOLEAN:
        emitNibble(CapFile.Type_boolean);
        k++;
        break;

      case CLASS:
        k = writeClassType(CapFile.Type_objectref, s, k);
        break;

      default:
        throw new ParseError(xorDecrypt("") + s.charAt(k) +
                             xorDecrypt(""));
    }
    }
    byte b[] = new byte[1 + (type_enc_offset + 1) / 2];
    b[0] = (byte)type_enc_offset;
    for(int k = 0; k < type_enc_offset; k += 2)
        if(k + 1 < type_enc_offset)
            b[1 + k / 2] = (byte)(type_enc[k] << 4 | type_enc[k + 1]);
        else
            b[1 + k / 2] = (byte)(type_enc[k] << 4);

    type_enc = null;
    return b;
  }

  /**
   * Gets a type token.
   *
   * @param s a type string.
   * @return a type token.
   */
  int typeCode(String s) {
    switch(s.charAt(0)) {
      case BYTE:
        return CapFile.Fieldtype_byte;

      case SHORT:
        return CapFile.Fieldtype_short;

      case INT:
        return CapFile.Fieldtype_int;

      case BOOLEAN:
        return CapFile.Fieldtype_boolean;
    }
    return typeIndex(s);
  }

  /**
   * Gets an index for a type string.
   *
   * @param s a type string.
   * @return the offset of the encoded signature in this buffer.
   */
  int typeIndex(String s) {
    byte encoded[] = encodeSignature(s);
    Integer ind = (Integer)type_offset.get(encoded);
    if(ind != null)
      return ind.intValue();
    int size = getSize();
    appendBytes(encoded);
    type_offset.put(encoded, new Integer(size));
    return size;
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
        case 0 : key = 94; break;
        case 1 : key = 7; break;
        case 2 : key = 106; break;
        case 3 : key = 47; break;
        default : key = 9; break;
      }
      c[i] = (char)(c[i] ^ key);
    }
    return new String(c);
  }
}
