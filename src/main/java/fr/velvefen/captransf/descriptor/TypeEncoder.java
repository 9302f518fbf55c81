package fr.velvefen.captransf.descriptor;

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
  static final char ARRAY = 91;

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
  private static void emitByte(int g) {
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
  private int writeArgument(int g, String s, int k) {
     int k2 = s.indexOf(';', k);
     int ci = ClassLookup.findClassIndex(s.substring(k + 1, k2));
     emitByte(g);
     emitByte(ci >> 12 & 15);
     emitByte(ci >> 8 & 15);
     emitByte(ci >> 4 & 15);
     emitByte(ci & 15);
     return k2 + 1;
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
      case 40: // '('
      case 41: // ')'
        k++;
        break;

      case 91: // '['
        k++;
        // element type of the array
        switch(s.charAt(k)) {
          case 66: // 'B'
            emitByte(11);
            k++;
            break;

          case 73: // 'I'
            emitByte(13);
            k++;
            break;

          case 83: // 'S'
            emitByte(12);
            k++;
            break;

          case 90: // 'Z'
            emitByte(10);
            k++;
            break;

          case 76: // 'L'
            k = writeArgument(14, s, k);
            break;

          default:
            throw new ParseError(xorDecrypt("") + s.charAt(k) +
                                 xorDecrypt(""));
        }
        break;

      case 66: // 'B'
        emitByte(3);
        k++;
        break;

      case 73: // 'I'
        emitByte(5);
        k++;
        break;

      case 83: // 'S'
        emitByte(4);
        k++;
        break;

      case 86: // 'V'
        emitByte(1);
        k++;
        break;

      case 90: // 'Z'
        emitByte(2);
        k++;
        break;

      case 76: // 'L'
        k = writeArgument(6, s, k);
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
      case 66: // 'B'
        return 32771;

      case 83: // 'S'
        return 32772;

      case 73: // 'I'
        return 32773;

      case 90: // 'Z'
        return 32770;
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
