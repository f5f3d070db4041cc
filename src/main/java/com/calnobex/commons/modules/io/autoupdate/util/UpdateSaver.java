/*
 * Writes the stream that UpdateLoader reads. close also closes the wrapped stream.
 */
package com.calnobex.commons.modules.io.autoupdate.util;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UpdateSaver implements Closeable
{
	private DataOutputStream output;
	
	public UpdateSaver(OutputStream output)
	{
		this.output = new DataOutputStream(output);
	}
	
	void writeInt(int value) throws IOException
	{
		output.writeInt(value);
	}
	
	void writeUTF(String value) throws IOException
	{
		// writeUTF adds a two-byte length prefix and fails for strings over 65535 encoded bytes.
		output.writeUTF(value);
	}
	
	void copy(InputStream input) throws IOException
	{
		byte[] buffer = new byte[8192];
		// Copies until the input ends and leaves the input open.
		for (int read; (read = input.read(buffer)) != -1;) {
			output.write(buffer, 0, read);
		}
	}
	
	@Override
	public void close() throws IOException
	{
		output.close();
	}
}
