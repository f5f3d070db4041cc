/*
 * Reads and writes the entries of an update delta stream. Each entry is an int type code followed
 * by a UTF path, and copy entries also carry an int length and the file's bytes. The subclasses
 * wrap repository entries and serialize through write, which emits the type code and then calls
 * saveEntry. The static apply reads one entry back and passes it to the applier's delete, copy or
 * create method. While reading, any path with a ".." segment is rejected.
 */
package com.calnobex.commons.modules.io.autoupdate.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

abstract class DeltaEntry
{
	public static final int ENTRY_TYPE_DELETE = 0;
	public static final int ENTRY_TYPE_COPY = 1;
	public static final int ENTRY_TYPE_CREATE = 2;
	
	private int type;
	
	private static void writeType(UpdateSaver saver, int type) throws IOException
	{
		saver.writeInt(type);
	}
	private static String readPath(UpdateLoader loader) throws IOException
	{
		String path = loader.readUTF();
		// Splitting on both '/' and '\\' catches ".." in either separator style, so "lib/../x" and
		// "lib\\..\\x" both fail, but "a..b" passes because only whole segments are compared.
		for (String part : path.split("[/\\\\]")) {
			if (part.equals("..")) {
				throw new IOException("Invalid entry path: " + path);
			}
		}
		return path;
	}
	static void apply(UpdateLoader loader, DeltaEntryApplier applier) throws IOException
	{
		int entryType = loader.readInt();
		if (entryType == ENTRY_TYPE_DELETE) {
			String path = readPath(loader);
			applier.applyDeleteDeltaEntry(path);
		} else if (entryType == ENTRY_TYPE_COPY) {
			String path = readPath(loader);
			int length = loader.readInt();
			// The loader is handed over positioned just after the length, at the first byte of the
			// file content.
			applier.applyCopyDeltaEntry(path, loader, length);
		} else if (entryType == ENTRY_TYPE_CREATE) {
			String path = readPath(loader);
			applier.applyCreateDeltaEntry(path);
		} else {
			// An unknown type code ends reading with an unchecked exception instead of an
			// IOException.
			throw new IllegalArgumentException();
		}
	}
	protected DeltaEntry(int type)
	{
		this.type = type;
	}
	
	void write(UpdateSaver saver) throws IOException
	{
		// The type code must come before the body, because apply reads the int first and then
		// chooses how to parse the rest.
		writeType(saver, type);
		saveEntry(saver);
	}
	
	abstract void saveEntry(UpdateSaver saver) throws IOException;
	
	static class CopyEntry extends DeltaEntry
	{
		private File sourceDir;
		private RepositoryEntry	entry;
		
		CopyEntry(File sourceDir, RepositoryEntry entry)
		{
			super(ENTRY_TYPE_COPY);
			
			this.sourceDir = sourceDir;
			this.entry = entry;
		}
		
		@Override
		void saveEntry(UpdateSaver saver) throws IOException
		{
			String name = entry.getFullName();
			saver.writeUTF(name);
			// The full name is resolved against sourceDir, so it is the same relative path that is
			// written to the stream just above.
			File file = new File(sourceDir, name);
			// The length is written before the bytes, in the order apply reads it before handing
			// the loader to applyCopyDeltaEntry.
			saver.writeInt( (int) file.length());
			try (FileInputStream input = new FileInputStream(file)) {
				saver.copy(input);
			}
		}
	}
	
	static class DeleteEntry extends DeltaEntry
	{
		private RepositoryEntry entry;
		
		DeleteEntry(RepositoryEntry entry)
		{
			super(ENTRY_TYPE_DELETE);
			this.entry = entry;
		}
		
		@Override
		protected void saveEntry(UpdateSaver saver) throws IOException
		{
			String fullName = entry.getFullName();
			saver.writeUTF(fullName);
		}
	}
	
	static class CreateEntry extends DeltaEntry
	{
		private RepositoryEntry.FolderEntry folder;
		
		CreateEntry(RepositoryEntry.FolderEntry entry)
		{
			super(ENTRY_TYPE_CREATE);
			this.folder = entry;
		}
		
		@Override
		protected void saveEntry(UpdateSaver saver) throws IOException
		{
			String name = folder.getFullName();
			saver.writeUTF(name);
		}
	}
}
