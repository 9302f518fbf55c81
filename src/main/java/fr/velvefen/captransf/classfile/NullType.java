/*
 * Represents the type of the null reference during type checking. All instances are equal and
 * share one constant hash. It accepts and merges only with reference types (object, array or
 * null), and a merge yields the other reference type.
 */
package fr.velvefen.captransf.classfile;

public class NullType extends Type {
	public boolean equals(Object that) {
		if (that == null)
			return false;
		if (that instanceof NullType)
			return true;
		else
			return false;
	}
	public int hashCode() {
		// Every NullType is equal to every other one, so one constant hash satisfies the equals
		// contract.
		return 0x20000;
	}
	public boolean isAssignableFrom (Type that) {
		if (that instanceof ObjectType)
			return true;
		else if (that instanceof ArrayType)
			return true;
		else if (that instanceof NullType)
			return true;
		else
			return false;
	}
	public Type merge (Type that) {
		// Merging null with a reference type returns that type unchanged; primitive and
		// return-address types give null.
		if (that instanceof ObjectType)
			return that;
		else if (that instanceof ArrayType)
			return that;
		else if (that instanceof NullType)
			return that;
		else
			return null;
	}
	public String toString () {
		return decode("");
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
            case 0: key=' ';break;
            case 1: key='\u0018';break;
            case 2: key='\u001f';break;
            case 3: key='M';break;
            default:  key='8';break;
          }
        x[c]=(char)(x[c]^key);
        c+=1;
      }
    while(c<y);
    return new String(x);
  }
}
