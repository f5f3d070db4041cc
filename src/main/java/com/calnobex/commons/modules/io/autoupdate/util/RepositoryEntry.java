/*
 * Describes one file or folder of a repository by its slash-separated relative name. Files also
 * carry a length and CRC32 that reveal changed content. Each entry saves and reads itself as an
 * int type and the name, and for files also the length and checksum.
 */
package com.calnobex.commons.modules.io.autoupdate.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class RepositoryEntry
{
	static final int ENTRY_TYPE_FILE = 0;
	static final int ENTRY_TYPE_FOLDER = 1;
	
	public static int c;
	
	private String fullName;
	private int length;
	private int checksum;
	
	private RepositoryEntry(String fullName, int length, int checksum)
	{
		this.fullName = fullName;
		this.length = length;
		this.checksum = checksum;
	}
	
	RepositoryEntry(String fullName, File file) throws IOException
	{
		this.fullName = fullName;
		CRC32 crc = new CRC32();
		try (InputStream input = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int read; (read = input.read(buffer)) != -1;) {
				crc.update(buffer, 0, read);
			}
		}
		// Both values are kept as ints to match the written format; the cast keeps all 32 bits of
		// the CRC.
		length = (int) file.length();
		checksum = (int) crc.getValue();
	}
	
	static RepositoryEntry read(UpdateLoader loader) throws IOException
	{
		int type = loader.readInt();
		String fullName = loader.readUTF();
		// Any type other than folder is read as a file.
		if (type == ENTRY_TYPE_FOLDER) {
			return new FolderEntry(fullName);
		}
		return new RepositoryEntry(fullName, loader.readInt(), loader.readInt());
	}
	
	public String getFullName()
	{
		return fullName;
	}
	
	boolean sameContent(RepositoryEntry other)
	{
		// For l.txt, abc and xyz both have length 3, so only the checksum tells them apart.
		return length == other.length && checksum == other.checksum;
	}
	
	void save(UpdateSaver saver) throws IOException
	{
		saver.writeInt(ENTRY_TYPE_FILE);
		saver.writeUTF(fullName);
		saver.writeInt(length);
		saver.writeInt(checksum);
	}
	
	static class FolderEntry extends RepositoryEntry
	{
		FolderEntry(String fullName)
		{
			// Folders have no content, so length and checksum stay zero and are never written.
			super(fullName, 0, 0);
		}
		
		@Override
		void save(UpdateSaver saver) throws IOException
		{
			saver.writeInt(ENTRY_TYPE_FOLDER);
			saver.writeUTF(getFullName());
		}
	}
}
