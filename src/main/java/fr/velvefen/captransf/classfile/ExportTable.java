/*
 * Reads a class list, with a one-byte count at offset 0 and records from offset 1, and links the
 * package to its export file. The constructor leaves exportfile null, so resolveExportFile must
 * run before that field is used.
 */
package fr.velvefen.captransf.classfile;

import fr.velvefen.captransf.exportfile.ExportFile;

public class ExportTable extends Attribute {
    public ExportFile exportfile;

    ExportTable(byte[] buf) {
        super(buf, decodeString(""));
        exportfile = null;
    }

    public int getClassCount() {
        return readUnsignedByte(0);
    }

    public EntryCursor getFirstClass() {
        return new EntryCursor(slice(1));
    }

    public void resolveExportFile() {
        // The AID comes from the header's package info, so CapFile.Header must already be loaded.
        ByteCursor aid = CapFile.Header.getPackageInfo();
        exportfile = ImportTable.findByAid(aid);
        if (exportfile == null) {
            // A missing export file is a format error; the message ends with the AID in hex.
            throw new CapFormatException(decodeString("") + HexBytes.toHexString(aid));
        }
    }

    // decodes an obfuscated string literal
    private static String decodeString(String enc) {
        char[] s = enc.toCharArray();
        int len = s.length;
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 78;
                    break;
            }
            s[i] ^= key;
            i++;
        } while (i < len);
        return new String(s);
    }
}
