/*
 * Wraps a raw byte array as an Attribute, passing it to the superclass constructor together with a
 * string from decode. It adds no parsing or accessors of its own.
 */
package fr.velvefen.captransf.classfile;

public class AttributeStub extends Attribute {
	
	/**
	 * Package-private, so only classes in this package can create it.
	 */
	AttributeStub (byte[] buf) {
		super(buf, decode(""));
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
            case 0: key='\u007f';break;
            case 1: key='3';break;
            case 2: key='3';break;
            case 3: key='\n';break;
            default:  key='>';break;
          }
        x[c]=(char)(x[c]^key);
        c+=1;
      }
    while(c<y);
    return new String(x);
  }
}
