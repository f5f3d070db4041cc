/*
 * Reads the update stream written by UpdateSaver: big-endian ints, modified UTF-8 strings, and raw
 * file bytes of a known length.
 */
package com.calnobex.commons.modules.io.autoupdate.util;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UpdateLoader implements Closeable
{
	private DataInputStream input;
	
	public UpdateLoader(File file) throws IOException
	{
		input = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
	}
	
	int readInt() throws IOException
	{
		return input.readInt();
	}
	
	String readUTF() throws IOException
	{
		return input.readUTF();
	}
	
	void copy(OutputStream output, int length) throws IOException
	{
		byte[] buffer = new byte[8192];
		// Reads in chunks of at most 8192 bytes, e.g. 10000 bytes as 8192 then 1808. A length of
		// zero or less copies nothing.
		while (length > 0) {
			int read = input.read(buffer, 0, Math.min(buffer.length, length));
			if (read == -1) {
				// Stopping short would leave every later read misaligned, so an early end is an
				// error.
				throw new EOFException();
			}
			output.write(buffer, 0, read);
			length -= read;
		}
	}
	
	@Override
	public void close() throws IOException
	{
		input.close();
	}
}
