/*
 * Rewrites the instruction list so that no value stays on the operand stack across a join point.
 * recordEntryStates gives each marked branch target that has a non-empty stack one LiveRange per
 * stack value. inlineSubroutines then makes one pass over the list: before each branch to such a
 * target, and before fall-through into it, it inserts stores that spill the stack. At the target,
 * and after a conditional branch, it inserts loads that rebuild the stack. A jsr with a non-empty
 * stack raises ParseError.
 */
package fr.velvefen.captransf.convert;

import fr.velvefen.captransf.classfile.CapFile;
import fr.velvefen.captransf.classfile.LookupSwitchInfo;
import fr.velvefen.captransf.classfile.TableSwitchInfo;
import fr.velvefen.captransf.classfile.Type;

import java.util.BitSet;
import java.util.Hashtable;

class JsrInliner {
    //----------------------------------------------------------------------
    // Insert stores of the given live ranges before an instruction.
    // operandWords words of branch operands are kept on top of the stack.
    //----------------------------------------------------------------------
    private static void insertStores(FlowInstruction from, LiveRange[] states, int operandWords) {
	// Every inserted instruction shares one live set: the instruction's own ranges followed by the
	// spilled ones. Values are stored from the highest slot down, and a swap_x first lifts each
	// value over the operandWords branch operands. Example with two one-word shorts under one
	// operand: i=1 gives offset 3, and swap_x leaves the operand below the second short, which
	// sstore takes. i=0 gives offset 2 and leaves only the operand.
	LiveRange[] live = new LiveRange[from.live.length + states.length];
	System.arraycopy(from.live, 0, live, 0, from.live.length);
	System.arraycopy(states, 0, live, from.live.length, states.length);
	for (int i = states.length - 1; i >= 0; i--) {
	    if (states[i] == null)
		continue;
	    int opcode;
	    if (states[i].type == Type.Int) {
		opcode = 42;	// istore
	    } else if (states[i].type == Type.Short) {
		opcode = 41;	// sstore
	    } else {
		opcode = 40;	// astore
	    }
	    // This is the stack depth in words before the store: the operands plus every slot up to
	    // and including this value. An Int at slot 0 with no operands gives 2.
	    int offset = operandWords + i + states[i].size;
	    switch (operandWords) {
    
	    case 1:
		FlowInstruction swap1 = new FlowInstruction(-1, 64, 1, states[i].size);	// swap_x
		swap1.sp = offset;
		swap1.live = live;
		from.insertBefore(swap1);
		break;

	    case 2:
		// A one-word value under two operands with CapConverter.no_int set uses dup_x then pop2
		// instead of swap_x, and the int flag is not set. The pop2's sp is offset + 2 because
		// dup_x has pushed two words.
		if (states[i].size == 1 && CapConverter.no_int) {
		    FlowInstruction dup = new FlowInstruction(-1, 63, 2, 3);	// dup_x
		    dup.sp = offset;
		    dup.live = live;
		    from.insertBefore(dup);
		    FlowInstruction pop2 = new FlowInstruction(-1, 60);	// pop2
		    pop2.sp = offset + 2;
		    pop2.live = live;
		    from.insertBefore(pop2);
		} else {
		    FlowInstruction swap2 = new FlowInstruction(-1, 64, 2, states[i].size);	// swap_x
		    swap2.sp = offset;
		    swap2.live = live;
		    from.insertBefore(swap2);
		    // Only this two-word swap_x path sets the int flag in CapFile.Header.
		    CapFile.Header.setIntFlag();
		}
		break;
	    }
	    FlowInstruction store = new FlowInstruction(-1, opcode, -1);
	    store.local_liverange = states[i];
	    store.sp = offset;
	    store.live = live;
	    from.insertBefore(store);
	}
    }

    //----------------------------------------------------------------------
    // Insert loads of the given live ranges before an instruction
    //----------------------------------------------------------------------
    private static void insertLoads(FlowInstruction from, LiveRange[] states, int pc) {
	// Loads run from the lowest slot up, each with sp equal to its slot index, so the stack comes
	// back in its original order. A null slot, the second word of a two-word value, gets no load.
	LiveRange[] live = new LiveRange[from.live.length + states.length];
	System.arraycopy(from.live, 0, live, 0, from.live.length);
	System.arraycopy(states, 0, live, from.live.length, states.length);
	for (int i = 0; i < states.length; i++) {
	    if (states[i] == null)
		continue;
	    int opcode;
	    if (states[i].type == Type.Int) {
		opcode = 23;	// iload
	    } else if (states[i].type == Type.Short) {
		opcode = 22;	// sload
	    } else {
		opcode = 21;	// aload
	    }
	    FlowInstruction load = new FlowInstruction(pc, opcode, -1);
	    load.local_liverange = states[i];
	    load.sp = i;
	    load.live = live;
	    from.insertBefore(load);
	    pc = -1;	// only the first load takes over the pc
	}
    }

    /**
     * Steps through the slots by each type's size, so each value gets its range at its lowest
     * slot. For an Int then a Short, with localsSize 3, ranges sit at slots 0 and 2 and slot 1
     * stays null.
     */
    private static LiveRange[] createLocals(Type[] args, int localsSize) {
	LiveRange[] states = new LiveRange[localsSize];
	for (int i = 0; i < localsSize; i += args[i].getSize()) {
	    states[i] = new LiveRange(args[i]);
	}
	return states;
    }

    //----------------------------------------------------------------------
    // Main entry point
    //----------------------------------------------------------------------

    static void inlineSubroutines(FlowInstruction start) {
	Hashtable jsr_states = recordEntryStates(start);

	boolean prev_falls_through = false;
	FlowInstruction node = start;
	while (node != null) {
	    FlowInstruction next = node.next;
	    // Can control fall through to the next instruction?
	    boolean falls_through;
	    // The listed opcodes never pass control to the next instruction; every other opcode is
	    // treated as falling through.
	    switch (node.opcode) {
	        case 112: case 114: case 115: case 116: case 117: case 118:
	        case 119: case 120: case 121: case 122: case 147: case 168:
	            falls_through = false;
		    break;
		default:
		    falls_through = true;
	    }

	    LiveRange[] entry_locals = (LiveRange[]) jsr_states.get(new Integer(node.pc));
	    LiveRange[] exit_locals;
	    // Branches find their target in node.arg. The switches use only the default target from
	    // their TableSwitchInfo or LookupSwitchInfo.
	    switch (node.opcode) {
	        case 96: case 97: case 98: case 99: case 100: case 101: case 102: case 103:
	        case 104: case 105: case 106: case 107: case 108: case 109: case 110: case 111:
	        case 112:
	        case 152: case 153: case 154: case 155: case 156: case 157: case 158: case 159:
	        case 160: case 161: case 162: case 163: case 164: case 165: case 166: case 167:
	        case 168:
		    exit_locals = (LiveRange[]) jsr_states.get(new Integer(node.arg));
		    break;
	        case 115: case 116:
		    {
		    	TableSwitchInfo info = (TableSwitchInfo) node.info;
		    	exit_locals = (LiveRange[]) jsr_states.get(new Integer(info.dfl));
		    }
		    break;
	        case 117: case 118:
		    {
			LookupSwitchInfo info = (LookupSwitchInfo) node.info;
			exit_locals = (LiveRange[]) jsr_states.get(new Integer(info.dfl));
		    }
		    break;
	        default:
		    exit_locals = null;
		}
	    // Number of stack words consumed by the branch
	    int operand_words;
	    switch (node.opcode) {
		case 96: case 97: case 98: case 99: case 100: case 101: case 102: case 103:
		case 115: case 117:
		case 152: case 153: case 154: case 155: case 156: case 157: case 158: case 159:
	    	    operand_words = 1;
		    break;
		case 104: case 105: case 106: case 107: case 108: case 109: case 110: case 111:
		case 116: case 118:
		case 160: case 161: case 162: case 163: case 164: case 165: case 166: case 167:
		    operand_words = 2;
		    break;
		default:
		    operand_words = 0;
	    }

	    // Spill the stack when the block is also entered by fall-through
	    if (entry_locals != null && prev_falls_through) {
		// These stores go in ahead of the loads, so the fall-through path spills its stack and
		// then shares the reloads that a jump to the target runs.
		insertStores(node, entry_locals, 0);
	    }
	    // Reload the stack at the block entry
	    if (entry_locals != null) {
		insertLoads(node, entry_locals, node.pc);
	    }
	    // Spill the stack before the branch
	    if (exit_locals != null) {
		insertStores(node, exit_locals, operand_words);
	    }
	    // The pc is cleared only after the exit stores are added, which carry pc -1, so only the
	    // first entry load holds it.
	    if (entry_locals != null) {
		node.pc = -1;
	    }
	    // Reload the stack after a branch that can fall through
	    if (exit_locals != null && falls_through) {
		insertLoads(next, exit_locals, -1);
	    }
	    prev_falls_through = falls_through;
	    node = next;
	}
    }

    /**
     * A jsr must have an empty stack, so it never gets a state. Other instructions marked by
     * collectTargets get one only when sp is non-zero.
     */
    private static Hashtable recordEntryStates(FlowInstruction start) {
    	BitSet targets = FlowInstruction.collectTargets(start);
	Hashtable jsr_states = new Hashtable(10);
	for (FlowInstruction node = start; node != null; node = node.next) {
	    boolean is_sub_entry;
	    if (node.opcode == 113) {	// jsr
		is_sub_entry = true;
	    	if (node.sp != 0) throw new ParseError(decodeString("")+node.pc);
	    } else {
		is_sub_entry = targets.get(node.pc);
	    }
	    if (is_sub_entry && node.sp != 0) {
		jsr_states.put(new Integer(node.pc), createLocals(node.stack, node.sp));
	    }
	}
	return jsr_states;
    }

    /**
     * Returns a copy of s with each character XORed with a key that cycles through five values by
     * index.
     */
    private static String decodeString(String s) {
	char[] chars = s.toCharArray();
	int i = 0;
	do {
	    int key;
	    switch (i % 5) {
		case 0: key = 14; break;
		case 1: key = 52; break;
		case 2: key = 83; break;
		case 3: key = 34; break;
		default: key = 117; break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	    i++;
	} while (i < chars.length);
	return new String(chars);
    }
}
