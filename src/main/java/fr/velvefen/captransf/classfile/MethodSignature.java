package fr.velvefen.captransf.classfile;

import java.util.Vector;

/** The result and argument types of a method descriptor. */
public class MethodSignature {
    public Type res;
    public Type[] args;

    /** Reads a type descriptor of the Descriptor component. */
    public static MethodSignature read(Attribute buf) {
        return parse(TypeDescriptor.descriptorAt(buf));
    }

    /**
     * Parses "(arguments)result", or a type alone, which gives the result.
     * A class is "Lpackage/Name;" or, as TypeDescriptor writes it, "L#" + hex class_ref + ";".
     */
    public static MethodSignature parse(String d) {
        MethodSignature sig = new MethodSignature();
        Vector args = new Vector();
        int[] pos = { 0 };
        if (d.startsWith("(")) {
            pos[0] = 1;
            while (d.charAt(pos[0]) != ')') {
                args.add(parseType(d, pos));
                if (args.lastElement() == Type.Int) args.add(Type.Int2);  // one entry per word
            }
            pos[0]++;
        }
        sig.res = parseType(d, pos);
        sig.args = (Type[]) args.toArray(new Type[args.size()]);
        return sig;
    }

    private static Type parseType(String d, int[] pos) {
        switch (d.charAt(pos[0]++)) {
        case 'V': return Type.Void;
        case 'Z': return Type.Boolean;
        case 'B': return Type.Byte;
        case 'S': return Type.Short;
        case 'I': return Type.Int;
        case '[': return new ArrayType(parseType(d, pos));
        case 'L':
            int end = d.indexOf(';', pos[0]);
            String name = d.substring(pos[0], end);
            pos[0] = end + 1;
            return new ObjectType(name.startsWith("#")
                    ? Integer.parseInt(name.substring(1), 16) : ClassLookup.findClassIndex(name));
        default:
            throw new CapFormatException("unknown type in descriptor " + d);
        }
    }

    public int getArgCount() {
        return args.length;
    }
}
