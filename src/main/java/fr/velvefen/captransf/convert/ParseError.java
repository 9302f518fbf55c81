package fr.velvefen.captransf.convert;

/** A method whose code the conversion passes cannot handle. */
public class ParseError extends RuntimeException {
    public ParseError(String message) {
        super(message);
    }
}
