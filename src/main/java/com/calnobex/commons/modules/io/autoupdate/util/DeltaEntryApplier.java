/*
 * Carries out the three kinds of delta step by relative path: delete, create a folder, and write a
 * file whose bytes come from the update stream. FileSystemApplier performs them inside one base
 * folder.
 */
package com.calnobex.commons.modules.io.autoupdate.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public interface DeltaEntryApplier
{
	void applyDeleteDeltaEntry(String path) throws IOException;
	
	void applyCreateDeltaEntry(String path) throws IOException;
	
	void applyCopyDeltaEntry(String path, UpdateLoader loader, int length) throws IOException;
	
	class FileSystemApplier implements DeltaEntryApplier
	{
		private File folder;
		
		public FileSystemApplier(File folder)
		{
			this.folder = folder;
		}
		
		@Override
		public void applyDeleteDeltaEntry(String path) throws IOException
		{
			// Files.delete throws if the path is missing or is a folder that is not empty, so
			// children have to be deleted before their parent.
			Files.delete(new File(folder, path).toPath());
		}
		
		@Override
		public void applyCreateDeltaEntry(String path) throws IOException
		{
			Files.createDirectory(new File(folder, path).toPath());
		}
		
		@Override
		public void applyCopyDeltaEntry(String path, UpdateLoader loader, int length) throws IOException
		{
			// Creates or truncates the file and takes exactly length bytes from the loader, so the
			// stream stays lined up for the next entry.
			try (OutputStream output = Files.newOutputStream(new File(folder, path).toPath())) {
				loader.copy(output, length);
			}
		}
	}
}
