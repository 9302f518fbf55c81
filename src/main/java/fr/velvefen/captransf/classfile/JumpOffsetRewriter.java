package fr.velvefen.captransf.classfile;

import java.util.Iterator;
import java.util.TreeSet;

public class JumpOffsetRewriter extends Attribute {
	
	JumpOffsetRewriter (byte[] impl) {
		super(impl, decode(""));
	}
	// records the operand offsets of the listed opcodes found in one method range
	private static void scanJumps (TreeSet jump_targets, TreeSet exn_handlers,
									InstructionRange ir) {
		CodeAttribute code = CapFile.Method.itemAt(ir.getMethodOffset());
		int flags = code.getFlags();
		if ((flags & 6) != 0)
			return;
		Attribute cbuf = code.getCode();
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
				exn_handlers.add(new Integer(iter.ofs+1));
				break;
			case 131: case 132: case 133: case 134:
			case 135: case 136: case 137: case 138:
			case 173: case 174: case 175: case 176:
			case 181: case 182: case 183: case 184:
				jump_targets.add(new Integer(iter.ofs+1));
				break;
			case 142:
				exn_handlers.add(new Integer(iter.ofs+2));
				break;
			case 148: case 149:
				switch (iter.byteAt(1)) {
				case 0: case 14:
					exn_handlers.add(new Integer(iter.ofs+2));
					break;
				}
				break;
			default:
				break;
			}
			iter.advance(instruction.size());
		}
	}
	public static JumpOffsetRewriter build () {
		TreeSet jump_targets = new TreeSet();
		TreeSet exn_handlers = new TreeSet();
		ClassInfo header = CapFile.Descriptor.getFirstClass();
		int pkg_count = CapFile.Descriptor.getClassCount();
		while (pkg_count > 0) {
			if ((header.getFlags() & 0x40) == 0) {
				for (int idx = 0; idx < header.getMethodCount(); ++ idx) {
					scanJumps(jump_targets, exn_handlers, header.methodAt(idx));
				}
			}
			header.next();
			-- pkg_count;
		}
		for (int idx = 0; idx < CapFile.Method.count(); ++ idx) {
			ExceptionEntry entry = CapFile.Method.recordAt(idx);
			int catch_type = entry.getCatchType();
			if (catch_type == 0)
				continue;
			exn_handlers.add(new Integer(entry.ofs+2+2+2));
		}
		JumpOffsetRewriter attr = new JumpOffsetRewriter(new byte[0]);
		writeJumps(attr.component, jump_targets);
		writeJumps(attr.component, exn_handlers);
		return attr;
	}
	public int getLength () {
		return readShort(2+getFlags());
	}
	public int getFlags () {
		return readShort(0);
	}
	// writes a length-prefixed list of offset deltas, using 255 as a continuation byte
	private static void writeJumps (CodeBuffer w, TreeSet jumps) {
		int len_w = w.getSize();
		w.appendShort(0);
		int prev_jump = 0;
		Iterator iter = jumps.iterator();
		while (iter.hasNext()) {
			int next_jump = ((Integer)iter.next()).intValue();
			while (next_jump - prev_jump >= 255) {
				w.appendByte(255);
				prev_jump += 255;
			}
			w.appendByte(next_jump - prev_jump);
			prev_jump = next_jump;
		}
		w.setShort(len_w, w.getSize()-(len_w+2));
	}
	public Attribute getTail () {
		return slice(4+getFlags());
	}
	public Attribute getBody () {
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
