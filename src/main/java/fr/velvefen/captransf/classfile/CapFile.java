/*
 * Reads a CAP-style jar whose entries each hold one component, framed as a tag byte, a big-endian
 * 16-bit length and that many body bytes, and writes the same framing back out. load resets every
 * static field, parses tags 1 to 11 into the typed static fields, keeps any other tag as a raw
 * custom component, then derives TypeDescr from the descriptor component. addComponent and save
 * work on the state that load leaves behind, so load must run first. save writes the standard
 * components in tag order, then the custom ones, into a temporary jar that then replaces the
 * target.
 */
package fr.velvefen.captransf.classfile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

/**
 * All state is static, so only one jar can be loaded at a time, and each load discards the
 * previous one.
 */
public class CapFile {
	
	// components

	public static ClassHeader            Header;
	public static CodeAttribute2         Directory;
	public static NameAndTypeRef         Applet;
	public static ImportTable            Import;
	public static ConstantPool           ConstantPool;
	public static EntryRef               Class;
	public static Sequence               Method;
	public static AttributeStub          StaticField;
	public static JumpOffsetRewriter     ReferenceLocation;
	public static ExportTable            Export;
	public static MethodTable            Descriptor;
	/**
	 * TypeDescr is never read from a jar entry; load computes it from Descriptor, and save does
	 * not write it.
	 */
	public static TypeDescriptor         TypeDescr;
	
	// constants
	
	public static final int ACC_INT         = 0x0001;
	/**
	 * Several of these share a value (0x0004 appears three times, 0x0008 twice), so a bit only has
	 * meaning against the flag word it is tested in.
	 */
	public static final int ACC_EXPORT      = 0x0002;
	public static final int ACC_APPLET      = 0x0004;
	public static final int ACC_INTERFACE   = 0x0008;
	public static final int ACC_SHAREABLE   = 0x0004;
	public static final int ACC_EXTENDED    = 0x0008;
	public static final int ACC_ABSTRACT    = 0x0004;

	public static final int VELVEFEN_ACC_NATIVE = 0x0002;
	
	public static final int CF_ACC_PUBLIC     = 0x0001;
	public static final int CF_ACC_FINAL      = 0x0010;
	public static final int CF_ACC_INTERFACE  = 0x0040;
	public static final int CF_ACC_ABSTRACT   = 0x0080;
	
	public static final int FF_ACC_PUBLIC     = 0x0001;
	public static final int FF_ACC_PRIVATE    = 0x0002;
	public static final int FF_ACC_PROTECTED  = 0x0004;
	public static final int FF_ACC_STATIC     = 0x0008;
	public static final int FF_ACC_FINAL      = 0x0010;
	
	public static final int MF_ACC_PUBLIC     = 0x0001;
	public static final int MF_ACC_PRIVATE    = 0x0002;
	public static final int MF_ACC_PROTECTED  = 0x0004;
	public static final int MF_ACC_STATIC     = 0x0008;
	public static final int MF_ACC_FINAL      = 0x0010;
	public static final int MF_ACC_ABSTRACT   = 0x0040;
	public static final int MF_ACC_INIT       = 0x0080;
	
	public static final int CONSTANT_Classref          = 0x01;
	public static final int CONSTANT_InstanceFieldref  = 0x02;
	public static final int CONSTANT_VirtualMethodref  = 0x03;
	public static final int CONSTANT_SuperMethodref    = 0x04;
	public static final int CONSTANT_StaticFieldref    = 0x05;
	public static final int CONSTANT_StaticMethodref   = 0x06;
	
	public static final int Type_void            = 0x01;
	public static final int Type_boolean         = 0x02;
	public static final int Type_byte            = 0x03;
	public static final int Type_short           = 0x04;
	public static final int Type_int             = 0x05;
	public static final int Type_objectref       = 0x06;
	public static final int Type_boolarray       = 0x0a;
	public static final int Type_bytearray       = 0x0b;
	public static final int Type_shortarray      = 0x0c;
	public static final int Type_intarray        = 0x0d;
	public static final int Type_objectrefarray  = 0x0e;
	
	/**
	 * Each value is the matching Type_ code with bit 0x8000 set, e.g. 0x8000 | Type_short (0x04)
	 * gives 0x8004.
	 */
	public static final int Fieldtype_boolean    = 0x8002;
	public static final int Fieldtype_byte       = 0x8003;
	public static final int Fieldtype_short      = 0x8004;
	public static final int Fieldtype_int        = 0x8005;
	
	// names of the components

	private static String[] component_names = new String[] {
		null, 
		decode(""), 
		decode(""), 
		decode(""),
		decode(""),  
		decode(""), 
		decode(""), 
		decode(""), 
		decode(""),
		decode(""), 
		decode(""), 
		decode("")
	};
	
	// name of the directory in jar file
	
	private static String directory_name = null;
	
	// the vector of all the other components
	
	private static Vector custom_components;
	
	/**
	 * Needs a prior load, because Directory and custom_components must be non-null; the new size
	 * is registered in Directory and the entry is appended, so save writes it after all earlier
	 * custom components.
	 */
	public static void addComponent(CodeBuffer cb, int tag, String name, byte[] data) {
		
		Directory.addCustomComponent(tag, cb.size, data);
		custom_components.add(new ComponentEntry(cb, tag, name));
	}
	
	/**
	 * read may return fewer bytes than asked, so the loop keeps reading until length bytes arrive;
	 * end of stream first (-1) raises CapFormatException with the entry name, and a length of 0
	 * reads nothing.
	 */
	private static void readFully(InputStream stream, String name, byte[] array, int length) throws IOException {
		
		int count = 0;

		while (count < length) {

			int bytes_read = stream.read(array, count, length - count);
			
			if (bytes_read == -1) {
				
				throw new CapFormatException(decode("")+name);
			}

			count += bytes_read;
		}
	}
	
	public static void load(File jar_file) {
		
		try {

			// reset the static fields
			
			Header             = null;
			Directory          = null;
			Applet             = null;
			Import             = null;
			ConstantPool       = null;
			Class              = null;
			Method             = null;
			StaticField        = null;
			ReferenceLocation  = null;
			Export             = null;
			Descriptor         = null;
			TypeDescr          = null;
			
			directory_name     = null;
			
			// A fresh vector keeps custom components from an earlier load out of this one.
			custom_components = new Vector();
			
			// open jar file for reading
		
			FileInputStream fis = new FileInputStream(jar_file);
			JarInputStream jis = new JarInputStream(fis);
		
			JarEntry entry;
		
			try {
			
				while ((entry = jis.getNextJarEntry()) != null) {
			
					readEntry(jis, entry.getName());
				}
			
			} finally {
			
				fis.close();
			}
			
			// derive the type descriptors from the descriptor component
			
			TypeDescr = Descriptor.getTypeDescriptor();
			
		} catch (IOException e) { 
			
			// Both handlers prefix the jar path, so a CapFormatException thrown while reading an
			// entry is rethrown with the file added to its message.
			throw new CapFormatException(decode("")+jar_file.getPath()+decode("")+e.toString());
		
		} catch (CapFormatException e) {
		
			throw new CapFormatException(decode("")+jar_file.getPath()+decode("")+e.getMessage());
		}
	}
	
	private static void readEntry(JarInputStream jis, String component_name) throws IOException {
		
		// read in component header
		
		byte[] hdr = new byte[3];

		readFully(jis, component_name, hdr, 3);
		
		int tag = (hdr[0] & 0xff);
		// Example: header bytes 0x05 0x01 0x2C give tag 5 and length 0x012C = 300, so 300 body
		// bytes follow; a length can be at most 65535.
		int length = (hdr[1] & 0xff) << 8 | (hdr[2] & 0xff);

		// read in component contents
		
		byte[] info = new byte[length];
		
		readFully(jis, component_name, info, length);

		// parse the component
		
		int last_slash = component_name.lastIndexOf('/');
		
		// Entry names must contain a slash; the part before the last slash is the directory and
		// the part after it is the member name.
		String directory = component_name.substring(0, last_slash);
		String member = component_name.substring(last_slash+1);
		
		// The first entry fixes the directory, and every later entry must sit in that same
		// directory.
		if (CapFile.directory_name == null) {
			
			CapFile.directory_name = directory;
			
		} else if (!directory.equals(CapFile.directory_name)) {
			
			throw new CapFormatException(decode("")+CapFile.directory_name+decode("")+component_name);
		}
		
		// standard components must carry their standard file name
		
		if (tag >= 1 && tag <= 11 && !member.equalsIgnoreCase(component_names[tag])) {
			
			throw new CapFormatException(decode("")+CapFile.directory_name+""+component_names[tag]+decode("")+component_name);
		}
 
		// A second entry with the same standard tag replaces the first parsed one.
		switch (tag) {
			
			case 0x01: {
				
				Header = new ClassHeader(info);
				
			} break;

			case 0x02: {
				
				Directory = new CodeAttribute2(info);
				
			} break;

			case 0x03: {
				
				Applet = new NameAndTypeRef(info);
				
			} break;

			case 0x04: {
				
				Import = new ImportTable(info);
				
			} break;

			case 0x05: {
				
				ConstantPool = new ConstantPool(info);
				
			} break;

			case 0x06: {
				
				Class = new EntryRef(info);
				
			} break;

			case 0x07: {
				
				Method = new Sequence(info);
				
			} break;

			case 0x08: {
				
				StaticField = new AttributeStub(info);
				
			} break;

			case 0x09: {
				
				ReferenceLocation = new JumpOffsetRewriter(info);
				
			} break;

			case 0x0a: {
				
				Export = new ExportTable(info);
								
			} break;

			case 0x0b: {
				
				Descriptor = new MethodTable(info);
				
			} break;

			// Tag 0 and tags 12 to 255 land here; the member name is kept so save writes the
			// component back under the same file name.
			default: {
									
				CodeBuffer cb = new CodeBuffer(info, decode("")+tag);
				ComponentEntry entry = new ComponentEntry(cb, tag, member);
				custom_components.add(entry);
			}
		}
	}
	
	private static void writeEntry(JarOutputStream jos, CodeBuffer cb, String component_name, int tag) throws IOException {
		
		// The length field is 16 bits, so a size of 65535 passes and 65536 (0x10000) is rejected
		// before any entry is started.
		if (cb.size >= 0x10000) {
			
			throw new CapFormatException(decode("")+component_name+decode(""));
		}

		jos.putNextEntry(new JarEntry(directory_name+""+component_name));

		// DataOutputStream has no buffer of its own, so leaving it unclosed loses no bytes and
		// keeps jos open for the next entry.
		DataOutputStream dos = new DataOutputStream(jos);
		
		// Same framing readEntry parses: tag byte, big-endian size, then exactly cb.size bytes of
		// data.
		dos.writeByte(tag);
		dos.writeShort(cb.size);
		dos.write(cb.data, 0, cb.size);
	}
	
	public static void save(File jar_file) {
		
		try {
			
			// create a temporary file
			
			File temp_file = File.createTempFile(decode(""),
					                             decode(""),
					                             jar_file.getAbsoluteFile().getParentFile());
			
			JarOutputStream jos = new JarOutputStream(new FileOutputStream(temp_file));
			
			try {
			
				// Indexed by tag, so components[i] pairs with component_names[i] and is written
				// with tag i; slot 0 stays null and is skipped.
				Attribute[] components = { 
					null,
					Header,
					Directory,
					Applet,
					Import,
					ConstantPool,
					Class,
					Method,
					StaticField,
					ReferenceLocation,
					Export,
					Descriptor
				};
			
				for (int i = 1; i <= 11; i++) {

					// Components absent from the loaded jar are left out of the output.
					if (components[i] != null) {
					
						writeEntry(jos, components[i].component, component_names[i], i);
					}
				}
			
				// Custom components follow the standard ones, in load order and then addComponent
				// order.
				Enumeration e = custom_components.elements();
			
				while (e.hasMoreElements()) {
				
					ComponentEntry entry = (ComponentEntry)e.nextElement();
				
					writeEntry(jos, entry.component, entry.filename, entry.tag);
				}
			
			} catch (IOException | CapFormatException e) {
				
				// a component that can't be written leaves no temporary file behind
				
				jos.close();
				temp_file.delete();
				throw e;
			}
			
			// Closing finishes the jar structure; it must happen before the file is renamed into
			// place.
			jos.close();
			
			// overwrite the original file
			
			jar_file.delete();
			
			// The target was deleted first; if the rename still fails, the exception names both
			// the temporary file and the target.
			if (!temp_file.renameTo(jar_file)) {
									
				throw new CapFormatException(decode("")+temp_file.toString()+decode("")+jar_file.toString());
			}
		
		} catch (IOException e) { 
			
			throw new CapFormatException(decode("")+jar_file.getPath()+decode("")+e.toString());
		
		} catch (CapFormatException e) {
		
			throw new CapFormatException(decode("")+jar_file.getPath()+decode("")+e.getMessage());
		}
	}

	// xor each character with a key cycling over five values
	private static String decode(final String encstr) {
		final char[] chars = encstr.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Example: at i = 7, ki is 7 % 5 = 2, so key 109 is used; XOR undoes itself, so
			// applying decode twice returns the input.
			final int ki = i % 5;
			int key = ki == 0 ? 19 : ki == 1 ? 42 : ki == 2 ? 109 : ki == 3 ? 63 : 124;
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars);
		}
				
}
