/*
 * Represents a return address value identified by an integer. Two instances are equal, assignable
 * or mergeable only when their addresses match; otherwise merge returns null.
 */
package fr.velvefen.captransf.classfile;

public class ReturnAddressType extends Type {
	public int retaddr;
	
	public ReturnAddressType (int retaddr) {
		this.retaddr = retaddr;
	}
	public boolean equals(Object that) {
		if (that == null)
			return false;
		if (!(that instanceof ReturnAddressType))
			return false;
		else
			return ((ReturnAddressType) that).retaddr==this.retaddr;
	}
	public int hashCode() {
		// OR-ing in 0x30000 keeps the hash consistent with equals; an address of 5 hashes to
		// 0x30005.
		return this.retaddr|0x30000;
	}
	public boolean isAssignableFrom (Type that) {
		// Assignability here is the same test as equals: the address must match exactly.
		if (!(that instanceof ReturnAddressType))
			return false;
		else
			return ((ReturnAddressType) that).retaddr==this.retaddr;
	}
	public Type merge (Type that) {
		// Differing addresses do not merge, so merging two distinct return points yields null.
		if (that instanceof ReturnAddressType && ((ReturnAddressType) that).retaddr==this.retaddr)
			return this;
		else
			return null;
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
              case 0: key=',';break;
              case 1: key=':';break;
              case 2: key='l';break;
              case 3: key='S';break;
              default:  key='\u001e';break;
            }
          x[c]=(char)(x[c]^key);
          c+=1;
        }
      while(c<y);
      return new String(x);
    }
	public String toString () {
		return new StringBuffer().append(decode("")).append(this.retaddr).append("").toString();
	}
}
