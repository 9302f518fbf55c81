/*
 * Abstract base for the verifier's type values. It holds shared singletons for the primitive,
 * array and null types. Subclasses define assignability and merging; normalize and getSize have
 * defaults here. Types are read either from a descriptor string or from a numeric code. Both
 * routes parse through MethodSignature and keep only its result type. Because subclasses compare
 * by value, code should compare types with equals rather than ==.
 */
package fr.velvefen.captransf.classfile;

public abstract class Type {
	
	public static final Type Byte = new PrimitiveType(PrimitiveType.BYTE);
	public static final Type Short = new PrimitiveType(PrimitiveType.SHORT);
	public static final Type Int = new PrimitiveType(PrimitiveType.INT);
	public static final Type Int2 = new PrimitiveType(PrimitiveType.INT2);
	public static final Type Boolean = new PrimitiveType(PrimitiveType.BOOLEAN);
	public static final Type Void = new PrimitiveType(PrimitiveType.VOID);
	
	/**
	 * The element types here are the singletons declared above, so those must be initialized
	 * first, as their textual order ensures.
	 */
	public static final Type BooleanArray = new ArrayType(Boolean);
	public static final Type ByteArray = new ArrayType(Byte);
	public static final Type ShortArray = new ArrayType(Short);
	public static final Type IntArray = new ArrayType(Int);
	
	public static final Type Null = new NullType();
	
	public static int branchGuard;
	
	public abstract boolean isAssignableFrom (Type that);
	public abstract Type merge (Type that);
	
	public Type normalize () { return this; }
	
	public static Type readType (Attribute buf) {
		// The buffer is parsed as a signature and only its result type is kept.
		return MethodSignature.read(buf).res;
	}	
	public static Type parseDescriptor (String descr) {
		return MethodSignature.parse(descr).res;
	}
	
	// codes with the high bit set denote primitive types
	public static Type fromCode (int code) {
		// Codes without bit 0x8000 index the type descriptor table and are parsed as descriptors.
		if ((code & 0x8000) == 0) {
			return Type.parseDescriptor(CapFile.TypeDescr.getDescriptor(code));
		} else {
			switch (code) {
			case CapFile.Fieldtype_boolean: return Boolean;
			case CapFile.Fieldtype_byte: return Byte;
			case CapFile.Fieldtype_short: return Short;
			case CapFile.Fieldtype_int: return Int;
			default:
				// With bit 0x8000 set, only the four listed primitive codes are accepted; any
				// other code raises CapFormatException.
				throw new CapFormatException(decode(""));
			}
		}
	}
	
	/**
	 * One slot by default; PrimitiveType overrides this so that INT takes two.
	 */
	public int getSize () { return 1; }
	// XOR-decodes an obfuscated string literal
	private static String decode(String s)
	  {
    char[]x=s.toCharArray();
    int y=x.length;
    int c=0;
    do
      {
        char key;
        switch(c%5)
          {
            case 0: key='^';break;
            case 1: key='u';break;
            case 2: key='*';break;
            case 3: key='9';break;
            default:  key='Q';break;
          }
        x[c]=(char)(x[c]^key);
        c+=1;
      }
    while(c<y);
    return new String(x);
  }
}
