/*
 * Finds, for each reachable instruction, the chain of subroutines it lies in, innermost entry
 * first. It then adds the control edges that jsr and ret imply. analyze fixes the order of the
 * steps: collectSubroutines fills each node's subroutines array and sets opcode -1 on nodes it
 * never reached. indexJsrTargets and computeAccessedLocals read those arrays to map each
 * subroutine entry to its ret and to the locals it touches. propagateRetEffects uses both maps.
 */
package fr.velvefen.captransf.convert;

import java.util.Hashtable;
import java.util.LinkedList;

//======================================================================
// JSRs and subroutines
//======================================================================

class SubroutineAnalyzer {
    //----------------------------------------------------------------------
    // Associate each instruction to the set of subroutines to which
    // it belongs.
    //----------------------------------------------------------------------

    static void analyze(FlowInstruction start, int localsSize) {
	// This must run first, because the later steps read node.subroutines, which is null until it
	// is set here.
	collectSubroutines(start);
	Hashtable retBySub = indexJsrTargets(start);
	Hashtable accessedLocals = computeAccessedLocals(start, localsSize);
	propagateRetEffects(start, retBySub, accessedLocals, localsSize);
    }
    
    private static
    void collectSubroutines(FlowInstruction start) {
	// Nodes are added at the front and taken from the back, so they are handled first in, first
	// out. A node is queued again only when its chain grows from empty to non-empty.
	LinkedList workList = new LinkedList();

	FlowInstruction[] noSubroutine = new FlowInstruction[0];
	start.subroutines = noSubroutine;
	workList.addFirst(start);
    
	while (!workList.isEmpty()) {
	    FlowInstruction node = (FlowInstruction) workList.removeLast();
	
	    // The jsr target gets its own entry prepended to the caller's chain, and the instruction
	    // after the jsr stays in the caller's chain. A jsr's own successor edges are not followed.
	    if (node.opcode == 113) {	// jsr
		FlowInstruction nextSub = FlowInstruction.instructionAt(node.arg);
		addSubroutine(workList, nextSub, prependInstruction(nextSub, node.subroutines), node.pc);
		addSubroutine(workList, node.next, node.subroutines, node.pc);
	    } else {
		for (ControlEdge oe = node.successors; oe != null; oe = oe.next) {
		    if (oe.kind == ControlEdge.EXN) {
			// the target of an exception edge belongs to no subroutine
			addSubroutine(workList, oe.instr, noSubroutine, node.pc);
		    } else {
			addSubroutine(workList, oe.instr, node.subroutines, node.pc);
		    }
		}
	    }
	}

	// Suppress the instructions unreachable from the main routine
	for (FlowInstruction node = start; node != null; node = node.next) {
	    if (node.subroutines == null)
		node.opcode = -1;
	}
    }

    /**
     * Two chains match only when they hold the same entry instructions, compared by identity, in
     * the same order.
     */
    private static
    boolean sameSubroutines(FlowInstruction[] p1, FlowInstruction[] p2) {
	if (p1.length != p2.length) return false;
	for (int i = 0; i < p1.length; i++) {
	    if (p1[i] != p2[i]) return false;
	}
	return true;
    }

    /**
     * An empty chain, as given along exception edges, never replaces a non-empty one, but a
     * non-empty one replaces it and queues the node again. Two different non-empty chains raise
     * ParseError with the node's pc, both chains and the source pc.
     */
    private static
    void addSubroutine(LinkedList workList, FlowInstruction node, 
    		       FlowInstruction[] subs, int from) {
	if (node.subroutines == null) {
	    node.subroutines = subs;
	    workList.addFirst(node);
	} else if (!sameSubroutines(node.subroutines, subs)) {
	    if (subs.length == 0) return;
	    if (node.subroutines.length == 0) {
	        node.subroutines = subs;
	        workList.addFirst(node);
	    } else {
		throw new ParseError(decodeString("") + node.pc 
		+ decodeString("")
		+ decodeString("") + toPcString(node.subroutines)
		+"\n"+ decodeString("")
		+ from + decodeString("") + toPcString(subs));
	    }
        }
    }

    //----------------------------------------------------------------------
    // Prepend an instruction to a subroutine list
    //----------------------------------------------------------------------

    private static FlowInstruction[] 
    prependInstruction(FlowInstruction ins, FlowInstruction[] tail) {
        // A new array is built because tail is the chain other nodes already hold.
        FlowInstruction[] subs = new FlowInstruction[tail.length + 1];
        subs[0] = ins;
	for (int i = 0; i < tail.length; i++) {
	    subs[i+1] = tail[i];
	}
	return subs;
    }

    //----------------------------------------------------------------------
    // Complement the flow graph with return edges.
    //----------------------------------------------------------------------
    private static void propagateRetEffects(FlowInstruction start, Hashtable retBySub,
    		                	    Hashtable accessedLocals, int localsSize) {
	for (FlowInstruction node = start; node != null; node = node.next) {
	    if (node.opcode != 113) continue;	// jsr
	
	    FlowInstruction subEntry = FlowInstruction.instructionAt(node.arg);
	    // retInstr is null for a subroutine with no ret. The locals flags include accesses made in
	    // nested subroutines.
	    FlowInstruction retInstr = (FlowInstruction) retBySub.get(subEntry);
    	    boolean[] locals = (boolean[]) accessedLocals.get(subEntry);
    
	    FlowInstruction.addEdge(node, subEntry);
	
	    // Only a subroutine with a RET returns after the JSR
	    if (retInstr != null) {
	        FlowInstruction.addEdgeWithFlags(retInstr, node.next, ControlEdge.RET, locals);

	        // The locals the subroutine does not access flow directly past the JSR
	        boolean[] notLocals = new boolean[locals.length];
	        // With localsSize 3 and only local 1 accessed, the RET flags are false, true, false
	        // and the JSR flags are true, false, true.
	        for (int i = 0; i < notLocals.length; i++) {
		    notLocals[i] = !locals[i];
	        }
	        FlowInstruction.addEdgeWithFlags(node, node.next, ControlEdge.JSR, notLocals);
	    }
	}
    }

    //----------------------------------------------------------------------
    // Index the RET of each subroutine by the subroutine entry
    //----------------------------------------------------------------------

    private static 
    Hashtable indexJsrTargets(FlowInstruction start) {
	Hashtable retBySub = new Hashtable(20);

	for (FlowInstruction node = start; node != null; node = node.next) {
	    // A ret belongs to subs[0], the innermost entry of its chain. A ret with an empty chain,
	    // or a second ret for the same entry, raises ParseError.
	    if (node.opcode != 114) continue;	// ret

	    FlowInstruction[] subs = node.subroutines;
	    if (subs.length == 0) {
		throw new ParseError(decodeString("") + node.pc);
	    }
	    FlowInstruction sub = subs[0];
	    if (retBySub.containsKey(sub)) {
		throw new ParseError(decodeString("") + sub.pc);
	    }
	    retBySub.put(sub, node);
	}
    
	return retBySub;
    }

    //----------------------------------------------------------------------
    // Local variable accesses
    //----------------------------------------------------------------------

    private static
    Hashtable computeAccessedLocals(FlowInstruction start, int localsSize) {
    	Hashtable accessedBySub = new Hashtable(20);

	for (FlowInstruction node = start; node != null; node = node.next) {
	    boolean[] accessed;
	    int size;
	    // The first group marks one word at node.arg and the int group marks node.arg and node.arg
	    // + 1. Every other opcode, including -1, is skipped by continue.
	    switch (node.opcode) {
	        // one-word loads and stores
	        case 21: case 22:
	        case 24: case 25: case 26: case 27: case 28: case 29: case 30: case 31:
	        case 40: case 41:
	        case 43: case 44: case 45: case 46: case 47: case 48: case 49: case 50:
		    size = 1;
		    break;
		default:
		    continue;
		// int loads and stores
		case 23: case 32: case 33: case 34: case 35:
		case 42: case 51: case 52: case 53: case 54:
		    size = 2;
		    break;
	    }

	    // Each subroutine in the chain records the access, so an outer subroutine also counts the
	    // locals its nested subroutines touch.
	    for (int i = 0; i < node.subroutines.length; i++) {
	    	accessed = getOrCreateFlags(accessedBySub, node.subroutines[i], localsSize);
	    	accessed[node.arg] = true;
	    	if (size > 1) {
		    accessed[node.arg+1] = true;
	        }
	    }
	}

	return accessedBySub;
    }

    /**
     * The flags start all false, sized localsSize, and an entry gets them only once one of its
     * instructions accesses a local.
     */
    private static
    boolean[] getOrCreateFlags(Hashtable accessedBySub, FlowInstruction sub, int localsSize) {
    	boolean[] flags = (boolean[]) accessedBySub.get(sub);
	if (flags == null) {
	    flags = new boolean[localsSize];
	    accessedBySub.put(sub, flags);
	}
	return flags;
    }
    
    //----------------------------------------------------------------------
    // Convert a subroutine list into a String
    //----------------------------------------------------------------------

    static 
    String toPcString(FlowInstruction[] subs) {
        // Joins the entry pcs with single spaces, innermost first. Entries at pcs 40 and 12 give
        // "40 12".
        StringBuffer buf = new StringBuffer();
	for (int i = 0; i < subs.length; i++) {
	    if (i == 0) {
		buf.append(subs[0].pc);
	    } else {
		buf.append(' ');
		buf.append(subs[i].pc);
	    }
	}
	return buf.toString();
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
		case 0: key = 27; break;
		case 1: key = 36; break;
		case 2: key = 66; break;
		case 3: key = 122; break;
		default: key = 36; break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	    i++;
	} while (i < chars.length);
	return new String(chars);
    }
}
