/*
 * A named, growable byte buffer that stores values big-endian. The append methods grow the backing
 * array and advance size. The indexed getters and setters touch only bytes below size and throw
 * CapFormatException, with the buffer's name and the index, for anything past it.
 */
package fr.velvefen.captransf.classfile;

public class CodeBuffer {
	
	byte[] data;
	int size;
	String name;
	
	public CodeBuffer(String name) {
		this.data = new byte[0];
		this.size = 0;
		this.name = name;
	}
	/**
	 * Uses the given array as the backing store with size equal to its length, so later appends
	 * reallocate once there is no spare room.
	 */
	public CodeBuffer(byte[] data, String name) {
		this.data = data;
		this.size = data.length;
		this.name = name;
	}
	
	/**
	 * Copies only the other buffer's first size bytes, not its unused capacity.
	 */
	public void appendBuffer(CodeBuffer other) {
		appendBytesRange(other.data, 0, other.size);
	}

	/**
	 * Copies size bytes starting at the attribute's offset in its component's data.
	 */
	public void appendView(Attribute attr, int size) {
		ensureCapacity(size);
		System.arraycopy(attr.component.data, attr.ofs, data, this.size, size);
		this.size += size;
	}

	public void appendBytes(byte[] data) {
		appendBytesRange(data, 0, data.length);
	}
	
	public void appendBytesRange(byte[] data, int ofs, int size) {
		ensureCapacity(size);
		System.arraycopy(data, ofs, this.data, this.size, size);
		this.size += size;
	}
	
	public void appendByte(int v) {
		ensureCapacity(1);
		data[size] = (byte) v;
		size++;
	}
	
	public void appendShort(int v) {
		ensureCapacity(2);
		data[size  ] = (byte) (v >> 8);
		data[size+1] = (byte) (v     );
		size += 2;
	}
	
	public void appendInt(int v) {
		ensureCapacity(4);
		data[size  ] = (byte) (v >> 24);
		data[size+1] = (byte) (v >> 16);
		data[size+2] = (byte) (v >>  8);
		data[size+3] = (byte) (v      );
		size += 4;
	}
	
	/**
	 * An empty array starts at 16 bytes, then capacity doubles until size plus addedSize fits; for
	 * example, 14 bytes used of 16 plus 4 added grows the array to 32.
	 */
	void ensureCapacity(int addedSize) {
		if (size + addedSize <= data.length) return;
		int capacity = data.length;
		loop1:
		for (;;) {
			loop2:
			for (;;) {
				if (capacity == 0) { capacity = 16; continue loop2; }
				else if (size + addedSize > capacity) { capacity *= 2; continue loop2; }
				break loop2;
			}
			break loop1;
		}
		byte[] newdata = new byte[capacity];
		System.arraycopy(data, 0, newdata, 0, data.length);
		data = newdata;
	}

	/**
	 * Get the nibble at index <code>i</code>, starting with high nibble.
	 */
	public int getNibble(int i) {
		// An even i reads the high nibble of byte i/2 and an odd i reads the low one, so i=3 gives
		// the low nibble of byte 1.
		return ((i & 1) == 0 ? (getUnsignedByte(i >> 1) >> 4) : (getUnsignedByte(i >> 1) & 0x0F));
	}

	void throwIndexError(int i) {
		throw new CapFormatException(decode("")+toString()+decode("")+i);
	}	
	public int getByte(int i) {
		if (i >= size) throwIndexError(i);
		return data[i];
	}

	public int getShort(int i) {
		if (i + 1 >= size) throwIndexError(i);
		// The high byte keeps its sign, so bytes FF 10 give -240, where getUnsignedShort gives
		// 65296.
		return (data[i] << 8) | (data[i+1] & 0xFF);
	}

	public int getInt(int i) {
		if (i + 3 >= size) throwIndexError(i);
		return (
			  (data[i  ] << 24)
			| ((data[i+1] & 0xFF) << 16)
			| ((data[i+2] & 0xFF) << 8 )
			| ((data[i+3] & 0xFF) << 0 )
		);
	}

	public int getSize() {
		return size;
	}
	
	public String toString() {
		return name;
	}
	public int getUnsignedByte(int i) {
		if (i >= size) throwIndexError(i);
		return data[i] & 0xFF;
	}

	public int getUnsignedShort(int i) {
		if (i + 1 >= size) throwIndexError(i);
		return ((data[i] & 0xFF) << 8) | (data[i+1] & 0xFF);
	}

	public void setByte(int i, int v) {
		if (i >= size) throwIndexError(i);
		data[i] = (byte) v;
	}

	public void setShort(int i, int v) {
		if (i + 1 >= size) throwIndexError(i);
		data[i  ] = (byte) (v >> 8);
		data[i+1] = (byte) (v     );		
	}

	// Reverses the XOR scrambling of this class's string constants.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int length = chars.length;
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0: key = 99; break;
				case 1: key = 17; break;
				case 2: key = 103; break;
				case 3: key = 103; break;
				default: key = 34; break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < length);
		return new String(chars);
	}

}
