package fr.velvefen.captransf.classfile;

public class ObjectType extends Type {
	public int classref;
	
	public ObjectType (int classref) {
		this.classref = classref;
	}
	public boolean equals(Object that) {
		if (that == null)
			return false;
		if (!(that instanceof ObjectType))
			return false;
		else
			return ((ObjectType) that).classref==this.classref;
	}
	public int hashCode() {
		return this.classref;
	}

	public boolean isAssignableFrom (Type that) {
		if (!(that instanceof ObjectType))
			return false;
		else
			return ClassLookup.isSubclassOf(this.classref, ((ObjectType) that).classref);
	}
	
	public Type merge (Type that) {
		if (that instanceof ObjectType)
			return new ObjectType(ClassLookup.commonSuperclass(this.classref, ((ObjectType) that).classref));
		else if (that instanceof ArrayType)
			return new ObjectType(ClassLookup.objectIndex);
		else if (that instanceof NullType)
			return this;
		else
			return null;
	}
	public Type normalize () {
		if ((ClassLookup.getAccessFlags(this.classref) & CapFile.CF_ACC_INTERFACE) != 0)
			return new ObjectType(ClassLookup.objectIndex);
		else
			return this;
	}
	public String toString() {
		return new StringBuffer().append(decode("")).append(Integer.toHexString(this.classref)).append("").toString();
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
              case 0: key='\u001e';break;
              case 1: key='\u0006';break;
              case 2: key='\u001e';break;
              case 3: key='\u0002';break;
              default:  key='R';break;
            }
          x[c]=(char)(x[c]^key);
          c+=1;
        }
      while(c<y);
      return new String(x);
    }
}
