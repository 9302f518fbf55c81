/*
 * Simulates the operand stack and local variable types of one method's bytecode to check that
 * every instruction sees operands of the types it needs. verify seeds the entry instruction with
 * the receiver and argument types, then runs a worklist. In each step, simulate applies one
 * instruction to copies of its recorded state through applyInstruction and passes the result to
 * every control-flow successor through mergeInto. mergeInto records or merges that state and
 * re-queues the successor when its types change. Int values take two slots, Int then Int2, both on
 * the stack and in locals, and the static stack_effect table must be filled by initStackEffects
 * before verification reaches its default case.
 */
package fr.velvefen.captransf.convert;

import fr.velvefen.captransf.classfile.ArrayType;
import fr.velvefen.captransf.classfile.CapFile;
import fr.velvefen.captransf.classfile.ClassInfo;
import fr.velvefen.captransf.classfile.ClassLookup;
import fr.velvefen.captransf.classfile.ClassMemberLookup;
import fr.velvefen.captransf.classfile.CodeAttribute;
import fr.velvefen.captransf.classfile.ConstantPoolEntry;
import fr.velvefen.captransf.classfile.InstructionRange;
import fr.velvefen.captransf.classfile.MethodSignature;
import fr.velvefen.captransf.classfile.NullType;
import fr.velvefen.captransf.classfile.ObjectType;
import fr.velvefen.captransf.classfile.PrimitiveType;
import fr.velvefen.captransf.classfile.ReturnAddressType;
import fr.velvefen.captransf.classfile.Type;

import java.util.LinkedList;

/**
 * Performs stack simulation and type verification.
 * This is performed on code of each method.
 */
class StackVerifier
{

	/**
	 * Indexed by opcode. Each row lists the popped types, a null, the pushed types and a closing
	 * null, and a null row marks an opcode that applyInstruction cannot handle. It stays null
	 * until initStackEffects runs.
	 */
	private static Type[][] stack_effect;

	/**
	 * Verify stack use and type correctness.
	 */
	static void verify(ClassInfo cls, InstructionRange range, 
		CodeAttribute code, FlowInstruction first_insn)
		throws ParseError
	{
		// These two sizes fix the length of every stack and locals array built during
		// verification, and pushType rejects any push past max stack.
		int stack_size = code.getMaxStack();
		int locals_size = code.getMaxLocals();
		MethodSignature sig;
		sig = MethodSignature.parse(CapFile.TypeDescr.getDescriptor
			(range.getDescriptorIndex()));
		// Normalized once here so the return cases compare against the same form that popType and
		// pushType use for every other value.
		Type ret_type = sig.res.normalize();
		Type locals[] = new Type[locals_size];
		/* Static methods have no receiver in local 0. */
		if ((range.getAccessFlags() & CapFile.MF_ACC_STATIC) != 0)
			pushArgs(sig, locals, 0);
		else
		{
			// For instance methods local 0 holds the receiver, typed as the verified class, so the
			// arguments start at slot 1.
			locals[0] = new ObjectType(cls.getClassRef());
			pushArgs(sig, locals, 1);
		}
		Type stack[] = new Type[stack_size];
		// The entry state has an empty stack and locals holding only receiver and arguments; other
		// slots stay null, so loading one before a store fails expectType.
		first_insn.locals = locals;
		first_insn.stack = stack;
		first_insn.sp = 0;

		/*
		 * Enumerate the instruction graph, simulating stack and recording
		 * types of all instructions. 
		 * Assertion - at the end of this process:
		 * 1) All instruction must have non-null locals[] and stack[]
		 * (unless it's unreachable, in which case it must have opcode==-1).
		 * 2) The types for all instruction must agree (no local to stack or
		 * stack to stack merge errors).
		 */
		LinkedList instr_queue = new LinkedList();
		instr_queue.addFirst(first_insn);
		while (!instr_queue.isEmpty())
		{
			// Adding at the front and removing from the back makes this a FIFO queue, and
			// mergeInto also adds at the front. The loop ends once no merge changes any recorded
			// state.
			FlowInstruction instr = (FlowInstruction)instr_queue.removeLast();
			simulate(ret_type, instr, instr_queue);
		}

		// Assert condition 1)
		for (FlowInstruction instr = first_insn; instr != null; instr = instr.next)
		{
			// An instruction no edge reached keeps null state; only instructions marked with
			// opcode -1 may be left that way.
			if (instr.locals == null || instr.stack == null) 
			{
				if (instr.opcode != -1) 
					throw new ParseError(new StringBuffer(decodeString(""))
							.append(instr.pc).toString());
			}
		}
	}

	/**
	 * Simulate stack operations of one instruction.
	 */
	private static void simulate(Type ret_type, FlowInstruction instr, 
			LinkedList instr_queue)
		throws ParseError
	{
		// Fresh arrays on each run: applyInstruction copies instr's state into them and writes
		// only there, so instr.stack and instr.locals keep the state that later merges compare
		// against.
		Type new_stack[] = new Type[instr.stack.length];
		Type new_locals[] = new Type[instr.locals.length];
		int new_sp;
		try {
			new_sp = applyInstruction(ret_type, instr, instr.stack, instr.sp, 
				instr.locals, new_stack, new_locals);
		} catch (ParseError e) {
			// In debug mode the message also lists the stack up to sp and every local of the
			// failing instruction.
			if (CapConverter.debug) 
				throw new ParseError(new StringBuffer(decodeString("")).append(instr.pc).append(decodeString("")).
						append(e.getMessage()).append(decodeString("")).append(describeTypes(instr.stack, instr.sp)).
						append(decodeString("")).append(describeTypes(instr.locals, instr.locals.length)).toString());
			else
				throw new ParseError(new StringBuffer(decodeString("")).append(instr.pc).append(decodeString("")).
						append(e.getMessage()).toString());
		}
		/* Possible control flow to next instruction. */
		for (ControlEdge edge=instr.successors; edge!=null; 
				edge=edge.next)
		{
			// Every successor receives the same post-instruction state; only the JSR and EXN edges
			// alter it first.
			switch ( edge.kind) {
			case ControlEdge.REGULAR: 
				/* Normal control flow. */
				mergeInto(edge.instr, instr.pc, null, new_locals, new_stack, 
					new_sp, instr_queue);
				break;
			case ControlEdge.RET: 
				/* Control flow carrying the set of used locals. */
				mergeInto(edge.instr, instr.pc, edge.usedef, new_locals, 
					new_stack, new_sp, instr_queue);
				break;
			case ControlEdge.JSR: 
				/* Same, with the top stack item dropped. */
				mergeInto(edge.instr, instr.pc, edge.usedef, new_locals, 
					new_stack, new_sp-1, instr_queue);
				break;
			case ControlEdge.EXN: 
				/* Entering exception handler. Stack is reset. */
				Type handler_stack[] = new Type[new_stack.length];
				handler_stack[0] = edge.catch_type;
				mergeInto(edge.instr, instr.pc, null, new_locals, handler_stack,
					1, instr_queue);
				break;
			// Edges of any other kind carry no state.
			default: 
				break;
			}
		}
	}

	/**
	 * Fails when the slot is null, either never written or cleared by setType, or when the slot
	 * type's isAssignableFrom rejects the wanted type; the message carries the index.
	 */
	private static void expectType(Type stack[], int index, Type type)
		throws ParseError
	{
		if (stack[index]==null || !stack[index].isAssignableFrom(type))
			throw new ParseError(new StringBuffer(decodeString("")).append(index).toString());
	}

	/**
	 * Checks a two-slot value, such as an Int followed by its Int2 half.
	 */
	private static void expectTypePair(Type stack[], int index, Type type1, 
			Type type2)
		throws ParseError
	{
		expectType(stack, index, type1);
		expectType(stack, index + 1, type2);
	}

	/**
	 * Accepts object, array and null types only, so a return address stored in a local cannot be
	 * loaded back through this check.
	 */
	private static void expectReference(Type stack[], int index)
		throws ParseError
	{
		Type t = stack[index];
		if (t == null 
				|| !((t instanceof ObjectType) 
					|| (t instanceof ArrayType) 
					|| (t instanceof NullType)))
		{
			throw new ParseError(new StringBuffer(decodeString("")).append(index).toString());
		}
	}

	/**
	 * Compares the first len entries; a null matches only a null, and other entries use equals.
	 * mergeInto relies on this to decide whether a target must be simulated again.
	 */
	static boolean sameTypes(Type a[], Type b[], int len)
	{
		for (int i=0; i<len; i++)
		{
			Type x = a[i];
			if (x == null) {
				if (b[i] == null)
					continue;
				else 
					return false;
			}
			if (!x.equals(b[i])) 
				return false;
		}
		return true;
	}

	/**
	 * Return object type corresponding to value representable 
	 * as constant pool reference.
	 */
	private static ObjectType constantType(int constant_index)
		throws ParseError
	{
		ConstantPoolEntry cpe = CapFile.ConstantPool.getEntryAt(constant_index);
		// Field refs and virtual or super method refs name their class directly. A static method
		// ref that is not external is resolved to its owning class through the member lookup by
		// offset, and any other tag is a ParseError.
		switch ( cpe.getTag()) {
		case CapFile.CONSTANT_InstanceFieldref: 
		case CapFile.CONSTANT_VirtualMethodref: 
		case CapFile.CONSTANT_SuperMethodref: 
			return new ObjectType(cpe.getClassRef());
		case CapFile.CONSTANT_StaticMethodref: 
			if (cpe.isExternal())
				return new ObjectType(cpe.getClassRef());
			ClassInfo cls;
			cls = ClassMemberLookup.findClassOfMethod(cpe.getOffset());
			return new ObjectType(cls.getClassRef());
		default:
			throw new ParseError(decodeString(""));
		}
	}

	private static int constantClassRef(int constant_index)
	{
		ConstantPoolEntry cpe = CapFile.ConstantPool.getEntryAt(constant_index);
		return cpe.getClassRef();
	}

	/**
	 * The index is first mapped through TypeDescr to a descriptor index before parsing, whereas
	 * verify passes the method's descriptor index straight to getDescriptor.
	 */
	private static MethodSignature descriptorSignature(int descr_index) 
	{
		int ti = CapFile.TypeDescr.getDescriptorIndex(descr_index);
		return MethodSignature.parse(CapFile.TypeDescr.getDescriptor(ti));
	}

	private static Type descriptorType(int descr_index)
		throws ParseError
	{
		int ti = CapFile.TypeDescr.getDescriptorIndex(descr_index);
		// Normalized so the result compares with the normalized types already held on the stack
		// and in locals.
		return Type.parseDescriptor(CapFile.TypeDescr.getDescriptor(ti)).normalize();
	}

	/*
	 * Returns new stack height.
	 */
	private static int applyInstruction(Type ret_type, FlowInstruction instr, 
			Type stack[], int sp, Type locals[], Type new_stack[], 
			Type new_locals[])
		throws ParseError
	{
		// Whole arrays are copied, not just up to sp. Each case then edits only new_stack and
		// new_locals and reads stack whenever it needs the pre-instruction values.
		System.arraycopy(stack, 0, new_stack, 0, stack.length);
		System.arraycopy(locals, 0, new_locals, 0, locals.length);
		switch ( instr.opcode) {
		case 21: 
		case 24: 
		case 25: 
		case 26: 
		case 27: 
			/* Check that referenced local exists and has reference type, 
			  push it onto the stack. */
			expectReference(new_locals, instr.arg);
			// Pushes the local's own recorded type, so a precise class or array type moves onto
			// the stack unchanged.
			sp = pushType(new_stack, sp, new_locals[instr.arg]);
			break;
		case 22: 
		case 28: 
		case 29: 
		case 30: 
		case 31: 
			/* Same for short */
			expectType(new_locals, instr.arg, Type.Short);
			sp = pushType(new_stack, sp, Type.Short);
			break;
		case 23: 
		case 32: 
		case 33: 
		case 34: 
		case 35: 
			/* Same for int */
			expectTypePair(new_locals, instr.arg, Type.Int, Type.Int2);
			sp = pushType(new_stack, sp, Type.Int);
			break;
		case 36: 
			/* Push element type of the reference array. */
			int base_sp = matchPopTypes(new Type[] {new ArrayType(new ObjectType(ClassLookup.objectIndex)), Type.Short, null, null}, new_stack, sp);
			Type elt_type = stack[sp - 2];
			if (elt_type instanceof ArrayType)
				elt_type = ((ArrayType) elt_type).elt_type;
			else if (elt_type instanceof NullType)
				elt_type = Type.Null;
			else
				throw new ParseError(decodeString(""));
			sp = pushType(new_stack, base_sp, elt_type);
			break;
		case 40: 
		case 43: 
		case 44: 
		case 45: 
		case 46: 
			/* Pop reference from the top of stack, store it in local. */
			if (sp < 1) throw new ParseError(decodeString(""));
			// Return addresses are accepted here so that a subroutine can save the address it was
			// entered with in a local.
			Type type = new_stack[sp - 1];
			if (type instanceof ObjectType 
					|| type instanceof ArrayType 
					|| type instanceof NullType 
					|| type instanceof ReturnAddressType)
			{
				setType(new_locals, instr.arg, type);
				sp = sp - 1;
			}
			else
			{
				throw new ParseError(decodeString(""));
			}
			break;
		case 41: 
		case 47: 
		case 48: 
		case 49: 
		case 50: 
			/* Same for short */
			sp = popType(new_stack, sp, Type.Short);
			// setType also clears an Int just below, since the slot being written was its Int2
			// half.
			setType(new_locals, instr.arg, Type.Short);
			break;
		case 42: 
		case 51: 
		case 52: 
		case 53: 
		case 54: 
			/* Same for int */
			sp = popType(new_stack, sp, Type.Int);
			setTypePair(new_locals, instr.arg, Type.Int, Type.Int2);
			break;
		case 59: 
			/* Pop one item. */
			if (sp < 1)
				throw new ParseError(decodeString(""));
			// No type check, so this can also drop one half of an Int pair.
			sp = sp - 1;
			break;
		case 60: 
			/* Pop two items. */
			if (sp < 2)
				throw new ParseError(decodeString(""));
			sp = sp - 2;
			break;
		case 61: 
			/* duplicate top of stack. */
			if (sp < 1)
				throw new ParseError(decodeString(""));
			if (sp >= new_stack.length)
				throw new ParseError(decodeString(""));
			// Only the slot reference is copied; new_stack already holds the rest from the copy
			// above.
			new_stack[sp] = new_stack[sp-1];
			sp = sp + 1;
			break;
		case 62: 
			/* duplicate top two items of stack. */
			if (sp < 2)
				throw new ParseError(decodeString(""));
			if (sp+2 > new_stack.length)
				throw new ParseError(decodeString(""));
			new_stack[sp] = new_stack[sp-2];
			new_stack[sp+1] = new_stack[sp-1];
			sp = sp + 2;
			break;
		case 63: 
			/* Copy top arg items of stack, inserting them below
			   the top arg2 items. */
			int arg = instr.arg;
			int arg2 = instr.arg2;
			if (sp < arg2) 
				throw new ParseError(decodeString(""));
			if (sp + arg > new_stack.length)
				throw new ParseError(decodeString(""));
			System.arraycopy(stack, sp-arg2, new_stack, sp-arg2+arg, arg2);
			System.arraycopy(stack, sp-arg, new_stack, sp-arg2, arg);
			sp = sp + arg;
			break;
		case 64: 
			/* Swap top arg items with the arg2 items below them. */
			arg = instr.arg;
			arg2 = instr.arg2;
			if (sp < arg + arg2)
				throw new ParseError(decodeString(""));
			System.arraycopy(stack, sp-arg, new_stack, sp-arg-arg2, arg);
			System.arraycopy(stack, sp-arg-arg2, new_stack, sp-arg2, arg2);
			break;
		case 89: 
		case 150: 
			/* Check that local holds a short. */
			expectType(new_locals, instr.arg, Type.Short);
			break;
		case 90: 
		case 151: 
			/* Same for int */
			expectTypePair(new_locals, instr.arg, Type.Int, Type.Int2);
			break;
		case 113: 
			/* Push return address; stack must be empty. */
			if (sp != 0) 
				throw new ParseError(decodeString(""));
			// The pushed address is keyed by instr.arg, and the check in the next case builds the
			// address from the first subroutine's pc, so the two must agree for expectType to
			// pass.
			sp = pushType(new_stack, sp, new ReturnAddressType(instr.arg));
			break;
		case 114: 
			/* Local must hold the subroutine return address; stack must be empty. */
			if (sp != 0) 
				throw new ParseError(decodeString(""));
			expectType(new_locals, instr.arg, 
				new ReturnAddressType(instr.subroutines[0].pc));
			break;
		case 119: 
			/* Return reference */
			if (!(ret_type instanceof ObjectType)
					&& !(ret_type instanceof ArrayType))
			{
				throw new ParseError(decodeString(""));
			}
			// The top value is checked against the declared reference return type itself, not
			// against a generic reference.
			sp = popType(new_stack, sp, ret_type);
			break;
		case 120: 
			/* Return short */
			if (!ret_type.equals(Type.Short))
				throw new ParseError(decodeString(""));
			sp = popType(new_stack, sp, Type.Short);
			break;
		case 121: 
			/* Return int */
			if (!ret_type.equals(Type.Int))
				throw new ParseError(decodeString(""));
			sp = popType(new_stack, sp, Type.Int);
			break;
		case 122: 
			/* Return void */
			if (!ret_type.equals(Type.Void))
				throw new ParseError(decodeString(""));
			break;
		case 123: 
		case 124: 
		case 125: 
		case 126: 
			/* load descriptor type onto the stack */
			sp = pushType(new_stack, sp, descriptorType(instr.arg));
			break;
		case 127: 
		case 128: 
		case 129: 
		case 130: 
			/* pop descriptor type from the stack */
			sp = popType(new_stack, sp, descriptorType(instr.arg));
			break;
		case 131: 
		case 132: 
		case 133: 
		case 134: 
		case 169: 
		case 170: 
		case 171: 
		case 172: 
			/* Pop owner reference, push descriptor type. */
			sp = pushType(new_stack, popType(new_stack, sp, 
				constantType(instr.arg)), descriptorType(instr.arg));
			break;
		case 135: 
		case 136: 
		case 137: 
		case 138: 
		case 177: 
		case 178: 
		case 179: 
		case 180: 
			/* Pop descriptor type, then owner reference. */
			sp = popType(new_stack, popType(new_stack, sp, 
				descriptorType(instr.arg)), constantType(instr.arg));
			break;
		case 139: 
		case 140: 
			/* Method call with receiver */
			sp = applyInvoke(descriptorSignature(instr.arg), 
				constantType(instr.arg), new_stack, sp);
			break;
		case 141: 
			/* Method call without receiver */
			sp = applyInvoke(descriptorSignature(instr.arg), null, new_stack, sp);
			break;
		case 142: 
			/* Method call resolved through the class member lookup */
			MethodSignature found_sig = ClassMemberLookup.findMethodSignature(
				constantClassRef(instr.arg), instr.arg2, false);
			if (found_sig == null)
				throw new ParseError(decodeString(""));
			sp = applyInvoke(found_sig, 
				new ObjectType(ClassLookup.objectIndex), new_stack, sp);
			break;
		case 143: 
			/* New instance */
			sp = pushType(new_stack, sp, new ObjectType(constantClassRef(instr.arg)));
			break;
		case 144: 
			/* New array of primitive type */
			base_sp = popType(new_stack, sp, Type.Short);
			Type base_type;
			switch ( instr.arg) {
			case 10:
			case 11: 
				base_type = Type.Byte;
				break;
			case 12: 
				base_type = Type.Short;
				break;
			case 13: 
				base_type = Type.Int;
				break;
			default:
				throw new ParseError(decodeString(""));
			}
			sp = pushType(new_stack, base_sp, new ArrayType(base_type));
			break;
		case 145: 
			/* New array of references */
			sp = pushType(new_stack, popType(new_stack, sp, Type.Short), 
				new ArrayType(new ObjectType(constantClassRef(instr.arg))).normalize());
			break;
		case 146: 
			/* Array length */
			if (sp < 1)
				throw new ParseError(decodeString(""));
			Type array_type = new_stack[sp-1];
			if (!(array_type instanceof ArrayType) 
					&& !(array_type instanceof NullType))
				throw new ParseError(decodeString(""));
			// The array reference is replaced by its Short length at the same position.
			sp = pushType(new_stack, sp - 1, Type.Short);
			break;
		case 148: 
			/* Checked cast to the type given by arg and arg2 */
			base_sp = popType(new_stack, sp, new ObjectType
				(ClassLookup.objectIndex));
			Type cast_type;
			switch ( instr.arg) {
			case 0:
				cast_type = new ObjectType(constantClassRef(instr.arg2));
				break;
			case 10:
			case 11: 
				cast_type = new ArrayType(Type.Byte);
				break;
			case 12: 
				cast_type = new ArrayType(Type.Short);
				break;
			case 13: 
				cast_type = new ArrayType(Type.Int);
				break;
			case 14: 
				cast_type = new ArrayType(new ObjectType(constantClassRef(instr.arg2)));
				break;
			default:
				throw new ParseError(decodeString(""));
			}
			sp = pushType(new_stack, base_sp, cast_type.normalize());
			break;
		case 173: 
		case 174: 
		case 175: 
		case 176: 
			/* Local 0 holds the owner; push descriptor type. */
			expectType(new_locals, 0, constantType(instr.arg));
			sp = pushType(new_stack, sp, descriptorType(instr.arg));
			break;
		case 181: 
		case 182: 
		case 183: 
		case 184: 
			/* Local 0 holds the owner; pop descriptor type. */
			expectType(new_locals, 0, constantType(instr.arg));
			sp = popType(new_stack, sp, descriptorType(instr.arg));
			break;
		default:
			/* Other instructions use the stack effect table. */
			Type effect[] = stack_effect[ instr.opcode];
			if (effect == null)
				throw new ParseError(new StringBuffer(decodeString("")).
						append(instr.describe()).toString());
			// Example: row {Short, Short, null, Short, null} at sp 4 checks slots 2 and 3, writes
			// Short at slot 2 and returns 3.
			sp = matchPopTypes(effect, new_stack, sp);
			break;
		}
		return sp;
	}

	/*
	 * Each entry lists the popped types, a null, the pushed types and
	 * a closing null.
	 */
	static void initStackEffects()
	{
		// Ints appear in the rows as Int, Int2 pairs, so each one occupies two stack slots.
		// ClassLookup.objectIndex and throwableIndex are read when this runs, and verification of
		// any default-case opcode needs this table in place.
		stack_effect = new Type[][] {{null, null}, {null, Type.Null, null}, {null, Type.Short, null}, {null, Type.Short, null},
				{null, Type.Short, null}, {null, Type.Short, null}, {null, Type.Short, null}, {null, Type.Short, null},
				{null, Type.Short, null}, {null, Type.Int, Type.Int2, null}, {null, Type.Int, Type.Int2, null},
				{null, Type.Int, Type.Int2, null}, {null, Type.Int, Type.Int2, null}, {null, Type.Int, Type.Int2, null},
				{null, Type.Int, Type.Int2, null}, {null, Type.Int, Type.Int2, null}, {null, Type.Short, null},
				{null, Type.Short, null}, {null, Type.Int, Type.Int2, null}, {null, Type.Int, Type.Int2, null},
				{null, Type.Int, Type.Int2, null}, null, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, {Type.ByteArray, Type.Short, null, Type.Short, null},
				{Type.ShortArray, Type.Short, null, Type.Short, null}, {Type.IntArray, Type.Short, null, Type.Int, Type.Int2, null},
				null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
				{new ArrayType(new ObjectType(ClassLookup.objectIndex)), Type.Short,
				new ObjectType(ClassLookup.objectIndex), null, null},
				{Type.ByteArray, Type.Short, Type.Short, null, null}, {Type.ShortArray, Type.Short, Type.Short, null, null},
				{Type.IntArray, Type.Short, Type.Int, Type.Int2, null, null}, null, null, null, null, null, null,
				{Type.Short, Type.Short, null, Type.Short, null},
				{Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null},
				{Type.Short, Type.Short, null, Type.Short, null},
				{Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null},
				{Type.Short, Type.Short, null, Type.Short, null},
				{Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null},
				{Type.Short, Type.Short, null, Type.Short, null},
				{Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null},
				{Type.Short, Type.Short, null, Type.Short, null},
				{Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null}, {Type.Short, null, Type.Short, null},
				{Type.Int, Type.Int2, null, Type.Int, Type.Int2, null}, {Type.Short, Type.Short, null, Type.Short, null},
				{Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null},
				{Type.Short, Type.Short, null, Type.Short, null},
				{Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null},
				{Type.Short, Type.Short, null, Type.Short, null},
				{Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null},
				{Type.Short, Type.Short, null, Type.Short, null},
				{Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null},
				{Type.Short, Type.Short, null, Type.Short, null},
				{Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null},
				{Type.Short, Type.Short, null, Type.Short, null},
				{Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Int, Type.Int2, null}, null, null,
				{Type.Short, null, Type.Short, null}, {Type.Short, null, Type.Int, Type.Int2, null},
				{Type.Int, Type.Int2, null, Type.Short, null}, {Type.Int, Type.Int2, null, Type.Short, null},
				{Type.Int, Type.Int2, Type.Int, Type.Int2, null, Type.Short, null}, {Type.Short, null, null},
				{Type.Short, null, null}, {Type.Short, null, null}, {Type.Short, null, null}, {Type.Short, null, null},
				{Type.Short, null, null}, {new ObjectType(ClassLookup.objectIndex), null, null},
				{new ObjectType(ClassLookup.objectIndex), null, null},
				{new ObjectType(ClassLookup.objectIndex), new ObjectType(ClassLookup.objectIndex), null, null},
				{new ObjectType(ClassLookup.objectIndex), new ObjectType(ClassLookup.objectIndex), null, null},
				{Type.Short, Type.Short, null, null}, {Type.Short, Type.Short, null, null}, {Type.Short, Type.Short, null, null},
				{Type.Short, Type.Short, null, null}, {Type.Short, Type.Short, null, null}, {Type.Short, Type.Short, null, null},
				{null, null}, null, null, {Type.Short, null, null}, {Type.Int, Type.Int2, null, null}, {Type.Short, null, null},
				{Type.Int, Type.Int2, null, null}, null, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
				{new ObjectType(ClassLookup.throwableIndex), null, null}, null,
				{new ObjectType(ClassLookup.objectIndex), null, Type.Short, null}, null, null,
				{Type.Short, null, null}, {Type.Short, null, null}, {Type.Short, null, null}, {Type.Short, null, null},
				{Type.Short, null, null}, {Type.Short, null, null},
				{new ObjectType(ClassLookup.objectIndex), null, null},
				{new ObjectType(ClassLookup.objectIndex), null, null},
				{new ObjectType(ClassLookup.objectIndex), new ObjectType(ClassLookup.objectIndex), null, null},
				{new ObjectType(ClassLookup.objectIndex), new ObjectType(ClassLookup.objectIndex), null, null},
				{Type.Short, Type.Short, null, null}, {Type.Short, Type.Short, null, null}, {Type.Short, Type.Short, null, null},
				{Type.Short, Type.Short, null, null}, {Type.Short, Type.Short, null, null}, {Type.Short, Type.Short, null, null},
				{null, null}, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
				null};
	}

	/*
	 * Checks receiver and argument types of a method call and replaces
	 * them on the stack with the result type. Returns new stack height.
	 */
	private static int applyInvoke(MethodSignature method_sig, 
			ObjectType context, Type stack[], int sp)
		throws ParseError
	{
		int nargs;
		// nargs counts the receiver as well when a context type is given.
		nargs = method_sig.getArgCount();	
		if (context != null)
			nargs++;
		if (nargs > sp)
			throw new ParseError(decodeString(""));
		if (context != null)
		{
			// The receiver lies deepest, e.g. with one argument nargs is 2, the receiver is at
			// sp-2 and the argument at sp-1.
			Type context_type = stack[sp-nargs];
			if (!context_type.isAssignableFrom(context))
				throw new ParseError(decodeString(""));
		}
		// Slot 0 of expected_types is left empty for the receiver, and the loop starts at ai to
		// skip it.
		Type expected_types[] = new Type[nargs];
		int ai = (context == null) ? 0 : 1;
		pushArgs(method_sig, expected_types, ai);
		for (int i=ai; i<nargs; i++)
		{
			Type arg_type = stack[sp-nargs+i];
			Type expected = expected_types[i];
			if (!arg_type.isAssignableFrom(expected))
				throw new ParseError(new StringBuffer(decodeString("")).append(i).
						append(decodeString("")).append(expected.toString()).
						append(decodeString("")).append(arg_type.toString()).toString());
		}
		// The arguments and receiver are dropped, and a non-void result, which takes two slots if
		// it is an Int, is pushed at that height.
		sp = sp - nargs;
		if (method_sig.res != Type.Void)
			sp = pushType(stack, sp, method_sig.res.normalize());
		return sp;
	}

	/*
	 * Pops the types of the effect entry up to its first null, then
	 * pushes the types that follow it. Returns new stack height.
	 */
	private static int matchPopTypes(Type effect[], Type stack[], int sp)
		throws ParseError
	{
		int nitems = 0;
		// Counts the popped types up to the first null, so a row {null, null} pops and pushes
		// nothing.
		while (effect[nitems] != null)
			nitems++;
		if (nitems > sp)
			throw new ParseError(decodeString(""));
		for (int k=0; k<nitems; k++)
		{
			Type tmpl_type = stack[sp-nitems+k];
			Type type = effect[k];
			// Uses the same direction as popType: the stack type's isAssignableFrom is called with
			// the table's type.
			if (!tmpl_type.isAssignableFrom(type))
				throw new ParseError(new StringBuffer(decodeString(""))
						.append(k).append(decodeString("")).append(type.toString()).
						append(decodeString("")).append(tmpl_type.toString()).toString());
		}
		int j = sp - nitems;
		// Pushed types start at index nitems+1 and overwrite the popped slots from their base. A
		// push past max stack is a ParseError rather than an array write.
		for (int i=nitems + 1; effect[i] != null; i++)
		{
			if (j >= stack.length)
				throw new ParseError(decodeString(""));
			stack[j++] = effect[i];
		}
		return j;
	}

	private static void mergeInto(FlowInstruction instr, int source_pc, 
			boolean new_usedef[], Type new_locals[], Type new_stack[], 
			int new_sp, LinkedList instr_queue)
		throws ParseError
	{
		// Both arrays are null only before a first visit. They are stored without copying; they
		// come fresh from simulate, and later merges replace them rather than modify them.
		if (instr.locals == null && instr.stack == null) {
			/* First visit of this instruction. */
			instr.stack = new_stack;
			instr.sp = new_sp;
			if (new_usedef == null)
			{
				// Regular and exception edges queue the target at once for simulation.
				instr.locals = new_locals;
				instr_queue.addFirst(instr);
				return;
			}
			// On a subroutine edge, locals flagged in usedef take the incoming type and the rest
			// get the placeholder. The target is not queued here; only a later merge that leaves
			// no placeholder queues it.
			instr.locals = new Type[new_locals.length];
			for (int i=0; i<new_locals.length; i++)
				instr.locals[i] = new_usedef[i] ? new_locals[i] : type_not_yet_known;
			return;
		}
		try {
			// A ParseError from either merge is rewrapped below with the target pc, both stacks
			// and the source pc.
			Type merged_locals[] = mergeLocals(instr.locals, new_locals, new_usedef);
			Type merged_stack[] = mergeStack(instr.stack, instr.sp, new_stack, new_sp);
			/* If target types change because of this merge, need to reprocess */
			if (sameTypes(instr.locals, merged_locals, merged_locals.length))
			{
				// new_sp equals instr.sp here, since mergeStack has already rejected differing
				// heights.
				if (sameTypes(instr.stack, merged_stack, new_sp))
					return;
			}
			instr.locals = merged_locals;
			instr.stack = merged_stack;
			// While any local still holds the placeholder, the merged state is kept but the
			// instruction is not queued.
			for (int i=0; i<merged_locals.length; i++)
			{
				if (merged_locals[i] == type_not_yet_known)
					return;
			}
			instr_queue.addFirst(instr);
		}
		catch (ParseError e)
		{
			throw new ParseError(new StringBuffer(decodeString("")).append(instr.pc).append(decodeString("")).append(
				describeTypes(instr.stack, instr.sp)).append(decodeString("")).append(describeTypes(new_stack, 
					new_sp)).append(decodeString("")).append(source_pc).append("").toString());
		}
	}

	private static Type[] mergeLocals(Type a[], Type b[], boolean flags[])
		throws ParseError
	{
		// Without flags, locals are merged slot by slot. A null on either side stays null, and a
		// null from merge also leaves the slot null, so a later read of it fails expectType.
		Type ret[] = new Type[a.length];
		if (flags == null) {
			for (int i=0; i<ret.length; i++)
			{
				if (a[i] == null || b[i] == null)
					ret[i] = null;
				else
					ret[i] = a[i].merge(b[i]);
			}
		}
		else
		{
			for (int i=0; i<ret.length; i++)
			{
				// With flags, locals marked used take the incoming edge's type and the others keep
				// the target's type, with no merge at all.
				ret[i] = (flags[i]) ? b[i] : a[i];
			}
		}
		return ret;
	}

	private static Type[] mergeStack(Type a[], int a_sp, Type b[], int b_sp)
		throws ParseError
	{
		// Both paths must arrive with the same stack height.
		if (a_sp != b_sp)
			throw new ParseError(decodeString(""));
		// Slots at and above a_sp stay null in the merged stack.
		Type ret[] = new Type[a.length];
		for (int i=0; i<a_sp; i++)
		{
			ret[i] = a[i].merge(b[i]);
			if (ret[i] == null)
				throw new ParseError(new StringBuffer(decodeString("")).append(i).toString());
		}
		return ret;
	}

	/**
	 * Writes one normalized entry per argument, starting at index; the caller sizes types to hold
	 * them.
	 */
	static void pushArgs(MethodSignature sig, Type types[], int index)
	{
		for (int i=0; i<sig.args.length; i++)
		{
			Type arg = sig.args[i];
			types[index++] = arg.normalize();
		}
	}

	private static int popType(Type stack[], int sp, Type type)
		throws ParseError
	{
		// An Int is popped as two slots, e.g. at sp 5 Int2 is checked at slot 4, then Int at slot
		// 3, and 3 is returned.
		if (type == Type.Int)
			sp = popType(stack, sp, Type.Int2);
		if (sp <= 0)
			throw new ParseError(decodeString(""));
		Type type2 = stack[sp-1];
		if (!type2.isAssignableFrom(type))
			throw new ParseError(new StringBuffer(decodeString("")).append(type.toString()).
					append(decodeString("")).append(type2.toString()).toString());
		return sp - 1;
	}

	private static int pushType(Type stack[], int sp, Type type)
		throws ParseError
	{
		// Each slot of an Int is checked separately, e.g. sp 4 with length 5 stores Int at slot 4
		// and then fails when pushing Int2.
		if (sp >= stack.length)
			throw new ParseError(decodeString(""));
		stack[sp] = type;
		if (type == Type.Int)
			return pushType(stack, sp + 1, Type.Int2);
		return sp + 1;
	}

	/**
	 * Writing slot index destroys the Int2 half of a pair whose Int sits at index-1, so that Int
	 * is cleared and can no longer be read.
	 */
	private static void setType(Type locals[], int index, Type type)
	{
		locals[index] = type;
		if (index > 0 && locals[index-1] == Type.Int)
		{
			locals[index-1] = null;
		}
	}

	/**
	 * The same pair-clearing rule applies to the slot below a two-slot write.
	 */
	private static void setTypePair(Type locals[], int index, Type type1, 
			Type type2)
	{
		locals[index] = type1;
		locals[index+1] = type2;
		if (index > 0 && locals[index-1] == Type.Int)
		{
			locals[index-1] = null;
		}
	}

	static String describeTypes(Type types[], int len)
	{
		// A null array, as for an instruction with no recorded state, gives a fixed text. Null
		// entries print as empty, and a separator goes between entries.
		if (types == null)
			return decodeString("");
		StringBuffer buf = new StringBuffer();
		for (int i=0; i<len; i++)
		{
			String s;
			if (types[i] == null)
				s = "";
			else 
				s = types[i].toString();
			if (i > 0)
				buf.append(decodeString(""));
			buf.append(s);
		}
		return buf.toString();
	}

	private static String decodeString(String s1)
	{
		// Each character is XORed with one of five fixed values chosen by its position modulo 5,
		// so applying the transform twice restores the input.
		char[] data1 = s1.toCharArray();
		int i = 0;
		do
		{
			int key;
			switch (i % 5) {
			case 0:
				key = 24;
				break;
			case 1:
				key = 37;
				break;
			case 2:
				key = 103;
				break;
			case 3:
				key = 73;
				break;
			default:
				key = 2;
				break;
			}
			data1[i] ^= key;
			i++;
		}
		while (i < data1.length);
		return new String(data1);
	}
    
    /**
     * The placeholder for locals not yet known on a subroutine edge. mergeInto compares against it
     * by identity (==), so only this instance counts as unknown.
     */
    private static Type type_not_yet_known = new PrimitiveType(-1);
}
