/*
 * Orders byte arrays by their signed bytes; the first difference decides, otherwise the shorter
 * array comes first.
 */
package fr.velvefen.captransf.descriptor;

import java.util.Comparator;

/** Orders byte arrays by their content. */
class KeyComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        byte[] a = (byte[]) o1;
        byte[] b = (byte[]) o2;
        for (int i = 0; i < a.length && i < b.length; i++) {
            // Signed bytes: 0x80, that is -128, sorts before 0x01.
            if (a[i] != b[i]) return a[i] - b[i];
        }
        return a.length - b.length;
    }
}
