package com.ibm.misc;

/**
 * Hex dump of a byte array, 16 bytes a line: offset, hex bytes, printable characters.
 */
public class HexDumpEncoder {

	public String encodeBuffer(byte[] buf) {
		StringBuilder sb = new StringBuilder();
		for (int off = 0; off < buf.length; off += 16) {
			if (off > 0)
				sb.append(System.lineSeparator());
			sb.append(String.format("%04X: ", off));
			StringBuilder chars = new StringBuilder();
			for (int i = off; i < off + 16; i++) {
				if (i < buf.length) {
					sb.append(String.format("%02X ", buf[i] & 0xff));
					chars.append(buf[i] >= 0x20 && buf[i] < 0x7f ? (char) buf[i] : '.');
				} else
					sb.append("   ");
			}
			sb.append(' ').append(chars);
		}
		return sb.toString();
	}
}
