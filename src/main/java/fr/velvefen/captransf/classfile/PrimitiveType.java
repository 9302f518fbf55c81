/*
 * Represents primitive types as an integer kind from 1 (VOID) to 6 (INT2). Equality, assignability
 * and merging all require exactly the same kind. There is no widening, so BYTE is not assignable
 * to SHORT. normalize turns BOOLEAN and BYTE into the shared Short instance, and getSize reports
 * how many slots a value takes.
 */
package fr.velvefen.captransf.classfile;

public class PrimitiveType extends Type {
	public int kind;
	
	public static final int VOID = 1;
	public static final int BOOLEAN = 2;
	public static final int BYTE = 3;
	public static final int SHORT = 4;
	public static final int INT = 5;
	public static final int INT2 = 6;
	
	public PrimitiveType (int kind) {
		this.kind = kind;
	}
	public boolean equals(Object that) {
		if (that == null)
			return false;
		if (!(that instanceof PrimitiveType))
			return false;
		else
			return ((PrimitiveType) that).kind==this.kind;
	}
	public int hashCode() {
		return this.kind;
	}
	public boolean isAssignableFrom (Type that) {
		// Only identical kinds are assignable. Int accepts Int but not Short or Int2.
		if (that instanceof PrimitiveType)
			return ((PrimitiveType) that).kind==this.kind;
		else
			return false;
	}
	public Type merge (Type that) {
		// Merging different kinds yields null, and callers such as ArrayType.merge treat null as
		// no common type.
		if (that instanceof PrimitiveType && ((PrimitiveType) that).kind==this.kind)
			return this;
		else
			return null;
	}
	public Type normalize () {
		switch (this.kind) {
		case BOOLEAN: case BYTE:
			// Boolean and byte values are handled as short, so both normalize to the Type.Short
			// singleton.
			return Short;
		default:
			return this;
		}
	}
	public String toString () {
		switch (this.kind) {
		case VOID:
			return decode("");
		case BOOLEAN:
			return decode("");
		case BYTE:
			return decode("");
		case SHORT:
			return decode("");
		case INT:
			return decode("");
		case INT2:
			return decode("");
		default:
			// Kinds outside the six constants still print, with the raw kind number embedded.
			return new StringBuffer().append(decode("")).append(this.kind).append(decode("")).toString();
		}
	}
	public int getSize () {
		// Only INT occupies two slots. INT2, like every other kind, reports 1.
		return this.kind==INT ? 2 : 1;
	}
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
            case 0: key='\u0011';break;
            case 1: key='3';break;
            case 2: key='I';break;
            case 3: key='Y';break;
            default:  key='w';break;
          }
        x[c]=(char)(x[c]^key);
        c+=1;
      }
    while(c<y);
    return new String(x);
  }}
