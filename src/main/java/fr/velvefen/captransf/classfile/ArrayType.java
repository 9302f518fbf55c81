/*
 * Models an array type for type checking as a wrapper around an element type. Equality, hashing,
 * assignability and merging all defer to the element type. Merging two arrays merges their
 * elements and falls back to the Object class reference when the elements have no common type.
 * normalize rewrites boolean arrays as byte arrays and normalizes object element types.
 */
package fr.velvefen.captransf.classfile;

public class ArrayType extends Type {
	public Type elt_type;
	
	public ArrayType (Type elt_type) {
		this.elt_type = elt_type;
	}
	public boolean equals(Object that) {
		if (that == null)
			return false;
		if (!(that instanceof ArrayType))
			return false;
		Type eltType2 = ((ArrayType) that).elt_type;
		return this.elt_type.equals(eltType2);
	}
	public int hashCode() {
		// OR-ing in bit 0x10000 keeps this hash consistent with equals, which compares only
		// elements; for a Short element (kind 4) the result is 0x10004.
		return this.elt_type.hashCode()|0x10000;
	}
	/**
	 * Arrays are covariant in their element type here; apart from that, an array slot accepts only
	 * an ObjectType whose class reference is ClassLookup.objectIndex.
	 */
	public boolean isAssignableFrom (Type that) {
		if (that instanceof ArrayType)
			return this.elt_type.isAssignableFrom(((ArrayType) that).elt_type);
		else if (that instanceof ObjectType && ((ObjectType) that).classref==ClassLookup.objectIndex)
			return true;
		else
			return false;
	}
	public Type merge (Type that) {
		if (that instanceof ArrayType) {
			// A null result means the element types have no common type, for example Short with
			// Int, since PrimitiveType.merge only unifies equal kinds.
			Type mt = this.elt_type.merge(((ArrayType) that).elt_type);
			if (mt != null)
				return new ArrayType(mt);
			else
				return new ObjectType(ClassLookup.objectIndex);
		} else if (that instanceof ObjectType) {
			return new ObjectType(ClassLookup.objectIndex);
		} else if (that instanceof NullType) {
			// Merging with the null type keeps the array type unchanged.
			return this;
		} else {
			// Primitive and return-address types cannot merge with an array; callers get null.
			return null;
		}
	}
	public Type normalize () {
		// The Boolean constant is compared with equals, so any PrimitiveType of kind BOOLEAN
		// matches, and the result is the shared ByteArray instance.
		if (this.elt_type.equals(Boolean))
			return ByteArray;
		else if (this.elt_type instanceof ObjectType)
			return new ArrayType(this.elt_type.normalize());
		else
			return this;
	}
	public String toString() {
		return new StringBuffer().append(this.elt_type.toString()).append(decode("")).toString();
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
            case 0: key='f';break;
            case 1: key='\n';break;
            case 2: key='o';break;
            case 3: key='\u0010';break;
            default:  key='\'';break;
          }
        x[c]=(char)(x[c]^key);
        c+=1;
      }
    while(c<y);
    return new String(x);
  }}
