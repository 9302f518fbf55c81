package fr.velvefen.captransf.classfile;

import java.util.Enumeration;

import fr.velvefen.captransf.exportfile.ClassInfo;
import fr.velvefen.captransf.exportfile.ExportFile;

public class ClassLookup {

	/**
	 * Check that <code>index</code> resolves to a class: in the imported packages
	 * for an external class reference, in the "Descriptor" component otherwise.
	 * Throws if the class cannot be found.
	 * @param index (from the current CAP file's constant pool or descriptors)
	 */
	
	public static void checkClass(int index) {
		if (isExternal(index)) findClassFile(index);
		else findDescriptor(index);
	}
	
	/**
	 * Get the class's access flags given its global index.
	 * For internal/local classes, will find them in the "Descriptor" component.
	 * For classes of imported packages, the export file's access flags are
	 * mapped to the CAP file's flags.
	 */
	public static int getAccessFlags(int index) {
		if (isExternal(index)) {
			ClassInfo cf = findClassFile(index);
			int accessFlags = 0;
			if ((cf.access_flag & 0x0001) != 0) accessFlags |= CapFile.CF_ACC_PUBLIC;
			if ((cf.access_flag & 0x0010) != 0) accessFlags |= CapFile.CF_ACC_FINAL;
			if ((cf.access_flag & 0x0200) != 0) accessFlags |= CapFile.CF_ACC_INTERFACE;
			if ((cf.access_flag & 0x0400) != 0) accessFlags |= CapFile.CF_ACC_ABSTRACT;
			return accessFlags;
		} else {
			return findDescriptor(index).getFlags();
		}
	}
	
	public static ClassInfo findClassFile(int index) {
		int pkgIndex = getPackageIndex(index);
		int classtoken = getToken(index);
		ExportFile pkg = CapFile.Import.getImportedPackage(pkgIndex);
		if (pkg == null) throw new CapFormatException(decode("")+index);
		for (Enumeration en = pkg.classes.elements(); en.hasMoreElements();) {
			ClassInfo ci = (ClassInfo) en.nextElement();
			if (ci.token == classtoken) return ci;
		}				
		throw new CapFormatException(decode("")+index);
	}
	
	public static fr.velvefen.captransf.classfile.ClassInfo findDescriptor(int index) {
		fr.velvefen.captransf.classfile.ClassInfo ci = CapFile.Descriptor.getFirstClass();
		int n = CapFile.Descriptor.getClassCount();
		while (n > 0) {
			if (index == ci.getClassRef()) return ci;
			n--;
			ci.next();
		}
		throw new CapFormatException(decode("")+index);
	}

	/**
	 * Extract the "token" part (low byte) of an external class reference.
	 */
	public static int getToken(int reference) {
		return reference & 0xFF;
	}

	/**
	 * Get the class reference of the exported class having the given token.
	 */
	public static int findExportIndex(int classToken) {
		EntryCursor ec = CapFile.Export.getFirstClass();
		for (int i = 0; i < CapFile.Export.getClassCount(); i++) {
			if (i == classToken) return ec.getClassRef();
			ec.next();
		}
		throw new CapFormatException(decode("")+classToken);
	}

	public static int objectIndex;
	public static int throwableIndex;
	
	public static void initCommonClasses() {
		objectIndex = findClassIndex(decode(""));
		throwableIndex = findClassIndex(decode(""));
	}

	public static boolean isExternal(int index) {
		return (index & 0x8000) != 0;
	}
	
	public static boolean isSubclassOf(int child, int parent) {
		while (!isExternal(child)) {
			if (child == parent) return true;
			child = CapFile.Class.getClassAt(child).getSuperClassRef();
		}
		if (child == parent) return true;
		if (!isExternal(parent)) return false;
		ClassInfo classfile = findClassFile(child);
		ClassInfo superclassfile = findClassFile(parent);
		for (int i=0; i<classfile.supers.length; i++) {
			if (classfile.getSuperName(i).equals(superclassfile.getName())) return true;
		}
		return false;
	}
	
	public static int commonSuperclass(int a, int b) {
		while (!isExternal(a) && !isExternal(b)) {
			if (a == b) return a;
			if (isSubclassOf(a, b)) return b;
			if (isSubclassOf(b, a)) return a;
			a = CapFile.Class.getClassAt(a).getSuperClassRef();
			b = CapFile.Class.getClassAt(b).getSuperClassRef();
		}
		while (!isExternal(a)) {
			a = CapFile.Class.getClassAt(a).getSuperClassRef();
		}
		while (true) {
			if (isExternal(b)) {
				if (a == b) return a;
				
				if (findClassFile(a).getName().equals(findClassFile(b).getName())) return a;
				
				for (int i=0; i<findClassFile(a).supers.length; i++) {
					if (findClassFile(a).getSuperName(i).equals(findClassFile(b).getName())) return b;
				}
				for (int i=0; i<findClassFile(b).supers.length; i++) {
					if (findClassFile(b).getSuperName(i).equals(findClassFile(a).getName())) return a;
				}

				// collect the superclasses both classes share
				int[] mutualSupers = new int[ 
				   findClassFile(a).supers.length + findClassFile(b).supers.length
				];
				int mutualSupersCount = 0;				
				for (int i=0; i<findClassFile(a).supers.length; i++) {
					for (int j=0; j<findClassFile(b).supers.length; j++) {
						if (!findClassFile(a).getSuperName(i).equals(findClassFile(b).getSuperName(j))) continue;
						mutualSupers[mutualSupersCount] = findClassIndex(findClassFile(a).getSuperName(i));
						mutualSupersCount++;
						break;
					}
				}
				// pick the shared superclass that is a subclass of all the others
				candidates:
				for (int i=0; i<mutualSupersCount; i++) {
					for (int j=0; j<mutualSupersCount; j++) {
						if (!isSubclassOf(mutualSupers[i], mutualSupers[j])) continue candidates;
					}
					return mutualSupers[i];
				}
				throw new CapFormatException(decode("")+findClassFile(a).getName()+decode("")+findClassFile(b).getName()+decode(""));
			}
			b = CapFile.Class.getClassAt(b).getSuperClassRef();
		}
	}

	/**
	 * Extract the package index part of an external class reference.
	 */
	public static int getPackageIndex(int index) {
		return (index >> 8) & 0x7F;
	}

	/**
	 * Interpreting its <code>string</code> parameter as a fully-qualified class name,
	 * find the global index of that class. If the class is not in the currently converted
	 * package, it will be search in the package imports, and an external class reference
	 * will be returned.
	 * 
	 */
	public static int findClassIndex(String string) {
		
		int index = string.lastIndexOf('/');
		if (index == -1) throw new CapFormatException(decode("")+string+decode(""));
		String packageName = string.substring(0, index);
		int pkgIndex;
		if (CapFile.Export == null || !packageName.equals(CapFile.Export.exportfile.getPackageName())) {
			pkgIndex = CapFile.Import.findImportIndex(packageName);
		} else {
			// in current package : get class from exports

			for (Enumeration en = CapFile.Export.exportfile.classes.elements(); en.hasMoreElements();) {
				ClassInfo ci = (ClassInfo) en.nextElement();
				if (string.equals(ci.getName())) return findExportIndex(ci.token);
			}
			// not an exported class : look it up in the imports
			pkgIndex = CapFile.Import.findImportIndex(packageName);
			
		}
		ExportFile pkg = CapFile.Import.getImportedPackage(pkgIndex);
		for (Enumeration en = pkg.classes.elements(); en.hasMoreElements();) {
			ClassInfo ci = (ClassInfo) en.nextElement();
			if (string.equals(ci.getName())) return 0x8000 | (pkgIndex << 8) | ci.token;
		}
		throw new CapFormatException(decode("")+string+decode(""));
	}

	// Reverses the XOR scrambling of this class's string constants.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int length = chars.length;
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0: key = 73; break;
				case 1: key = 67; break;
				case 2: key = 93; break;
				case 3: key = 54; break;
				default: key = 1; break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < length);
		return new String(chars);
	}
}
