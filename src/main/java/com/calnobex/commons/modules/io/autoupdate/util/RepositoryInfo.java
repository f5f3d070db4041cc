/*
 * Lists a folder's files and subfolders as entries, either by walking the disk or by reading a
 * saved listing. The listing is saved as the absolute folder path, an entry count and the entries.
 */
package com.calnobex.commons.modules.io.autoupdate.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RepositoryInfo
{
	private File folder;
	private List<RepositoryEntry> entries = new ArrayList<>();
	
	public RepositoryInfo(File folder) throws IOException
	{
		this.folder = folder.getAbsoluteFile();
		addEntries(this.folder, "");
		// Directory streams have no set order. Sorting by name puts every folder before its
		// contents, which the delta's delete and create order relies on.
		entries.sort(Comparator.comparing(RepositoryEntry::getFullName));
	}
	
	public RepositoryInfo(UpdateLoader loader) throws IOException
	{
		folder = new File(loader.readUTF());
		// Entries keep their saved order, which is already sorted when the listing was written
		// from a walked folder.
		for (int count = loader.readInt(); count > 0; count--) {
			entries.add(RepositoryEntry.read(loader));
		}
	}
	
	private void addEntries(File dir, String prefix) throws IOException
	{
		try (DirectoryStream<Path> children = Files.newDirectoryStream(dir.toPath())) {
			for (Path child : children) {
				File file = child.toFile();
				// Names always use '/', whatever the platform separator.
				String name = prefix + file.getName();
				if (file.isDirectory()) {
					entries.add(new RepositoryEntry.FolderEntry(name));
					addEntries(file, name + "/");
				} else {
					entries.add(new RepositoryEntry(name, file));
				}
			}
		}
	}
	
	File getFolder()
	{
		return folder;
	}
	
	List<RepositoryEntry> getEntries()
	{
		return entries;
	}
	
	public void save(UpdateSaver saver) throws IOException
	{
		saver.writeUTF(folder.getAbsolutePath());
		saver.writeInt(entries.size());
		for (RepositoryEntry entry : entries) {
			entry.save(saver);
		}
	}
}
