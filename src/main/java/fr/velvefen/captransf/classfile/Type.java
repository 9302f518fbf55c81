package fr.velvefen.captransf.classfile;

public abstract class Type {
	
	public static final Type Byte = new PrimitiveType(3);
	public static final Type Short = new PrimitiveType(4);
	public static final Type Int = new PrimitiveType(5);
	public static final Type Int2 = new PrimitiveType(6);
	public static final Type Boolean = new PrimitiveType(2);
	public static final Type Void = new PrimitiveType(1);
	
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
		MethodSignature msig = MethodSignature.read(buf);
		return msig.res;
	}	
	public static Type parseDescriptor (String descr) {
		MethodSignature msig = MethodSignature.parse(descr);
		return msig.res;
	}
	
	// codes with the high bit set denote primitive types
	public static Type fromCode (int code) {
		if ((code & 0x8000) == 0) {
			String descr = CapFile.TypeDescr.getDescriptor(code);
			return Type.parseDescriptor(descr);
		} else {
			switch (code) {
			case 0x8002: return Boolean;
			case 0x8003: return Byte;
			case 0x8004: return Short;
			case 0x8005: return Int;
			default:
				throw new CapFormatException(decode(""));
			}
		}
	}
	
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
