/*
 * Builds an attribute that lists, as sorted offsets, where one-byte and two-byte operands sit
 * inside the method code of every non-interface class, plus one field of each exception entry that
 * has a catch type. build walks the classes, calls scanIndices once per method, and then calls
 * writeOffsets twice into one buffer. The layout is a u2 byte length followed by the first delta
 * list, then another u2 length followed by the second list. The getters read these lengths back to
 * find each list.
 */
package fr.velvefen.captransf.classfile;

import java.util.Iterator;
import java.util.TreeSet;

public class JumpOffsetRewriter extends Attribute {
	
	JumpOffsetRewriter (byte[] impl) {
		super(impl, decode(""));
	}
	// records where the 1-byte and the 2-byte constant pool indices of one method stand
	private static void scanIndices (TreeSet byte_indices, TreeSet byte2_indices,
									InstructionRange ir) {
		// Abstract and native methods carry no bytecode to scan, so they are skipped before the
		// code is read.
		CodeAttribute code = CapFile.Method.itemAt(ir.getMethodOffset());
		int flags = code.getFlags();
		if ((flags & (CapFile.ACC_ABSTRACT | CapFile.VELVEFEN_ACC_NATIVE)) != 0)
			return;
		Attribute cbuf = code.getCode();
		// iter is the same object as cbuf, so advancing it moves cbuf too; end must be computed
		// before the loop starts.
		Attribute iter = cbuf;
		int end = cbuf.ofs + ir.length();
		while (iter.ofs < end) {
			BaseInstruction instruction = BaseInstruction.decodeAt(0, iter);
			switch (instruction.opcode) {
			case 123: case 124: case 125: case 126:
			case 127: case 128: case 129: case 130:
			case 139: case 140: case 141: case 143:
			case 145:
			case 169: case 170: case 171: case 172:
			case 177: case 178: case 179: case 180:
				// For these opcodes the recorded operand starts right after the opcode byte.
				byte2_indices.add(new Integer(iter.ofs+1));
				break;
			case 131: case 132: case 133: case 134:
			case 135: case 136: case 137: case 138:
			case 173: case 174: case 175: case 176:
			case 181: case 182: case 183: case 184:
				byte_indices.add(new Integer(iter.ofs+1));
				break;
			case 142:
				// Opcode 142 records the operand that follows one extra byte, so its offset is two
				// past the opcode.
				byte2_indices.add(new Integer(iter.ofs+2));
				break;
			case 148: case 149:
				// Opcodes 148 and 149 record an operand only when the byte after the opcode is 0
				// or 14; for any other value nothing is added.
				switch (iter.byteAt(1)) {
				case 0: case 14:
					byte2_indices.add(new Integer(iter.ofs+2));
					break;
				}
				break;
			default:
				break;
			}
			// Moving forward by the decoded instruction size keeps iter on instruction boundaries
			// until it reaches end.
			iter.advance(instruction.size());
		}
	}
	public static JumpOffsetRewriter build () {
		TreeSet byte_indices = new TreeSet();
		TreeSet byte2_indices = new TreeSet();
		// clazz is a cursor: next moves it to the following class, and class_count bounds the
		// walk.
		ClassInfo clazz = CapFile.Descriptor.getFirstClass();
		int class_count = CapFile.Descriptor.getClassCount();
		while (class_count > 0) {
			if ((clazz.getFlags() & CapFile.CF_ACC_INTERFACE) == 0) {
				for (int idx = 0; idx < clazz.getMethodCount(); ++ idx) {
					scanIndices(byte_indices, byte2_indices, clazz.methodAt(idx));
				}
			}
			clazz.next();
			-- class_count;
		}
		for (int idx = 0; idx < CapFile.Method.count(); ++ idx) {
			ExceptionEntry entry = CapFile.Method.recordAt(idx);
			int catch_type = entry.getCatchType();
			if (catch_type == 0)
				continue;
			// The recorded field lies 6 bytes into the exception entry, after three 2-byte fields.
			// Entries with catch type 0 are skipped above.
			byte2_indices.add(new Integer(entry.ofs+2+2+2));
		}
		JumpOffsetRewriter attr = new JumpOffsetRewriter(new byte[0]);
		// TreeSet iterates in ascending order and drops duplicates, which keeps every delta in
		// writeOffsets non-negative.
		writeOffsets(attr.component, byte_indices);
		writeOffsets(attr.component, byte2_indices);
		return attr;
	}
	public int getByte2IndexCount () {
		// The second length field follows the 2-byte first length and the first list, which takes
		// getByteIndexCount bytes.
		return readShort(2+getByteIndexCount());
	}
	public int getByteIndexCount () {
		// This value is the encoded byte length of the first list, not the number of offsets,
		// because runs of 255 add extra bytes.
		return readShort(0);
	}
	// writes a length-prefixed list of offset deltas, using 255 as a continuation byte
	private static void writeOffsets (CodeBuffer w, TreeSet offsets) {
		// The length is written as a 0 placeholder and is patched by setShort once the list size
		// is known.
		int len_w = w.getSize();
		w.appendShort(0);
		int prev_offset = 0;
		Iterator iter = offsets.iterator();
		while (iter.hasNext()) {
			int next_offset = ((Integer)iter.next()).intValue();
			// Gaps of 255 or more are split. For offsets 3 and 300, the output is 3, then 255
			// (prev becomes 258), then 42, for a stored length of 3. A gap of exactly 255 becomes
			// 255 followed by 0.
			while (next_offset - prev_offset >= 255) {
				w.appendByte(255);
				prev_offset += 255;
			}
			w.appendByte(next_offset - prev_offset);
			prev_offset = next_offset;
		}
		w.setShort(len_w, w.getSize()-(len_w+2));
	}
	public Attribute getByte2Indices () {
		return slice(4+getByteIndexCount());
	}
	public Attribute getByteIndices () {
		return slice(2);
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
            case 1: key='<';break;
            case 2: key='9';break;
            case 3: key='"';break;
            default:  key='v';break;
          }
        x[c]=(char)(x[c]^key);
        c+=1;
      }
    while(c<y);
    return new String(x);
  }
}
