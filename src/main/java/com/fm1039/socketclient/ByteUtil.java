/*
 * Converts primitive values to and from little-endian byte arrays, with the least significant byte
 * at index 0, so packet fields written by the socket client can be read back by position. The put
 * methods for short, int, float and double return a new array, while putLong and putChar write
 * into an array the caller supplies. Every get method reads from index 0 onward and does not check
 * the array length. Float and double go through their IEEE 754 bit patterns, so a value comes back
 * bit for bit, as main shows with one double.
 */
package com.fm1039.socketclient;

public class ByteUtil {
	public static void main(String[] args) {
		double da = 113.123456789;
		byte[] b = putDouble(da);
		double d = getDouble(b);
		System.out.println(d);
		System.out.println(d == da);
	}

	/**
	 * Stores the low byte in b[0] and the high byte in b[1]; for 0x1234 this gives {0x34, 0x12}.
	 */
	public static byte[] putShort(short s) {
		byte[] b = new byte[2];
		b[1] = (byte) (s >> 8);
		b[0] = (byte) (s >> 0);
		return b;
	}

	public static short getShort(byte[] b) {
		// The & binds tighter than |, so only b[0] is masked to 0..255 before being combined with
		// b[1] shifted up eight bits; {0x34, 0x12} gives 0x1234.
		return (short) (((b[1] << 8) | b[0] & 0xff));
	}

	public static byte[] putInt(int x) {
		byte[] bb = new byte[4];
		bb[3] = (byte) (x >> 24);
		bb[2] = (byte) (x >> 16);
		bb[1] = (byte) (x >> 8);
		bb[0] = (byte) (x >> 0);
		return bb;
	}

	public static int getInt(byte[] bb) {
		// Each byte is masked before shifting so a negative byte does not spread ones into the
		// higher bits; {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
		return ((((bb[3] & 0xff) << 24) | ((bb[2] & 0xff) << 16)
				| ((bb[1] & 0xff) << 8) | ((bb[0] & 0xff) << 0)));
	}

	public static void putLong(byte[] bb, long x) {
		bb[7] = (byte) (x >> 56);
		bb[6] = (byte) (x >> 48);
		bb[5] = (byte) (x >> 40);
		bb[4] = (byte) (x >> 32);
		bb[3] = (byte) (x >> 24);
		bb[2] = (byte) (x >> 16);
		bb[1] = (byte) (x >> 8);
		bb[0] = (byte) (x >> 0);
	}

	public static long getLong(byte[] bb) {
		// Casting to long before shifting matters because an int shift of 32 or more would wrap
		// the shift distance.
		return ((((long) bb[7] & 0xff) << 56) | (((long) bb[6] & 0xff) << 48)
				| (((long) bb[5] & 0xff) << 40)
				| (((long) bb[4] & 0xff) << 32)
				| (((long) bb[3] & 0xff) << 24)
				| (((long) bb[2] & 0xff) << 16)
				| (((long) bb[1] & 0xff) << 8) | (((long) bb[0] & 0xff) << 0));
	}

	public static void putChar(byte[] bb, char ch) {
		int temp = (int) ch;

		for (int i = 0; i < 2; i++) {
			bb[i] = new Integer(temp & 0xff).byteValue();
			temp = temp >> 8;
		}
	}

	/**
	 * Adds 256 to a negative byte to get its unsigned value, then computes high * 256 + low; {-1,
	 * 1} gives 1 * 256 + 255 = 511.
	 */
	public static char getChar(byte[] b) {
		int s = 0;
		if (b[1] >= 0)
			s += b[1];
		else
			s += 256 + b[1];
		s *= 256;
		if (b[0] >= 0)
			s += b[0];
		else
			s += 256 + b[0];
		return (char) s;
	}

	public static byte[] putFloat(float x) {
		byte[] bb = new byte[4];
		int l = Float.floatToIntBits(x);

		for (int i = 0; i < bb.length; i++) {
			bb[i] = new Integer(l).byteValue();
			l = l >> 8;
		}
		return bb;
	}

	public static float getFloat(byte[] b) {
		int l;
		// After each OR, the mask clears the ones that a negative byte spreads above its own
		// position, before the next byte is placed there; b[3] fills the top bits and needs no
		// mask.
		l = b[0];
		l &= 0xff;
		l |= ((long) b[1] << 8);
		l &= 0xffff;
		l |= ((long) b[2] << 16);
		l &= 0xffffff;
		l |= ((long) b[3] << 24);
		return Float.intBitsToFloat(l);
	}

	public static byte[] putDouble(double d) {
		byte[] b = new byte[8];
		long l = Double.doubleToLongBits(d);

		for (int i = 0; i < b.length; i++) {
			b[i] = new Long(l).byteValue();
			l = l >> 8;
		}
		return b;
	}

	public static double getDouble(byte[] b) {
		long l;
		l = b[0];
		l &= 0xff;
		l |= ((long) b[1] << 8);
		l &= 0xffff;
		l |= ((long) b[2] << 16);
		l &= 0xffffff;
		l |= ((long) b[3] << 24);
		l &= 0xffffffffl;
		l |= ((long) b[4] << 32);
		l &= 0xffffffffffl;
		l |= ((long) b[5] << 40);
		l &= 0xffffffffffffl;
		l |= ((long) b[6] << 48);
		l &= 0xffffffffffffffl;
		l |= ((long) b[7] << 56);
		return Double.longBitsToDouble(l);
	}
}
