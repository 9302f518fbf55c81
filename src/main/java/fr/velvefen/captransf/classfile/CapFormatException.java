package fr.velvefen.captransf.classfile;

/** A CAP file or an export file that does not hold what the converter needs. */
public class CapFormatException extends RuntimeException {
    public CapFormatException(String message) {
        super(message);
    }
}
