package fr.velvefen.captransf.convert;

import fr.velvefen.captransf.classfile.ClassInfo;
import fr.velvefen.captransf.classfile.CodeAttribute;
import fr.velvefen.captransf.classfile.InstructionRange;
import fr.velvefen.captransf.classfile.Type;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Vector;

/**
 * Gives the live ranges of a method their local slots, once Liveness and
 * JsrInliner have run.
 */
class RegisterAllocator {

    /**
     * Gives every live range a slot and writes it into arg of each load, store
     * and inc. Ranges live together get different slots, a slot holds one type,
     * and the arguments stay in their slots; with share false, each range gets
     * a slot of its own. A store to a range that is never read becomes a pop.
     */
    static void allocate(ClassInfo cls, InstructionRange range, CodeAttribute code,
                         FlowInstruction first, boolean share) {
        int nargs = code.argCount();
        Hashtable slots = new Hashtable();     // LiveRange -> Integer
        Hashtable together = new Hashtable();  // LiveRange -> HashSet of the ranges live with it
        Vector ranges = new Vector();
        for (FlowInstruction i = first; i != null; i = i.next) {
            HashSet live = new LinkedHashSet();  // in slot order, so that slots are given alike on each run
            for (int k = 0; i.live != null && k < i.live.length; k++) {
                if (i.live[k] != null) live.add(i.live[k].resolve());
            }
            // a store's range is not live before it, but is live with all that is
            if (i.local_liverange != null) live.add(i.local_liverange.resolve());
            for (Iterator it = live.iterator(); it.hasNext(); ) {
                LiveRange r = (LiveRange) it.next();
                if (!together.containsKey(r)) {
                    together.put(r, new HashSet());
                    ranges.add(r);
                }
                ((HashSet) together.get(r)).addAll(live);
            }
        }
        for (int k = 0; first.live != null && k < nargs && k < first.live.length; k++) {
            if (first.live[k] != null) slots.put(first.live[k].resolve(), Integer.valueOf(k));
        }

        Vector types = new Vector();  // the type each slot holds, from nargs on
        for (int n = 0; n < ranges.size(); n++) {
            LiveRange r = (LiveRange) ranges.get(n);
            if (slots.containsKey(r)) continue;
            int s = nargs;
            while (!fits(r, s, slots, (HashSet) together.get(r), types, share)) s++;
            slots.put(r, Integer.valueOf(s));
            for (int k = 0; k < r.size; k++) {
                while (types.size() <= s + k) types.add(null);
                types.set(s + k, k == 0 ? r.type : Type.Int2);
            }
        }

        for (FlowInstruction i = first; i != null; i = i.next) {
            int op = i.opcode;
            if (!(op >= 21 && op <= 35 || op >= 40 && op <= 54
                    || op == 89 || op == 90 || op == 114 || op == 150 || op == 151)) continue;
            if (i.local_liverange != null) {
                i.arg = ((Integer) slots.get(i.local_liverange.resolve())).intValue();
            } else if (op >= 40) {
                i.opcode = (op == 42 || op >= 51) ? 60 : 59;  // pop2 or pop
            }
        }
    }

    private static boolean fits(LiveRange r, int s, Hashtable slots, HashSet together,
                                Vector types, boolean share) {
        for (int k = 0; k < r.size; k++) {
            Type t = s + k < types.size() ? (Type) types.get(s + k) : null;
            if (t != null && (!share || !t.equals(k == 0 ? r.type : Type.Int2))) return false;
        }
        for (Iterator it = together.iterator(); it.hasNext(); ) {
            LiveRange other = (LiveRange) it.next();
            Integer o = (Integer) slots.get(other);
            if (other != r && o != null && o.intValue() < s + r.size && s < o.intValue() + other.size)
                return false;
        }
        return true;
    }

    /** Unlinks the instructions that SubroutineAnalyzer found unreachable (opcode -1). */
    static void compact(FlowInstruction first) {
        for (FlowInstruction i = first.next; i != null; i = i.next) {
            if (i.opcode == -1) {
                i.prev.next = i.next;
                if (i.next != null) i.next.prev = i.prev;
            }
        }
    }
}
