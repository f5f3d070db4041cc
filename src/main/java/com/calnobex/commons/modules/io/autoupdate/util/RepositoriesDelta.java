/*
 * Compares two repository listings and writes the steps that turn the source folder into the
 * target: a count, then deletes, then folder creations, then file copies. apply reads the count
 * and replays that many entries through a DeltaEntryApplier. The order matters because a path that
 * changes from file to folder must be removed before it is created, and folders must exist before
 * files are written into them.
 */
package com.calnobex.commons.modules.io.autoupdate.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RepositoriesDelta
{
	private static Map<String, RepositoryEntry> byName(RepositoryInfo info)
	{
		Map<String, RepositoryEntry> entries = new HashMap<>();
		for (RepositoryEntry entry : info.getEntries()) {
			entries.put(entry.getFullName(), entry);
		}
		return entries;
	}
	
	private static boolean sameKind(RepositoryEntry entry, RepositoryEntry other)
	{
		// A missing counterpart (null) counts as a different kind, so added and removed paths go
		// through the same checks.
		return other != null && (entry instanceof RepositoryEntry.FolderEntry) == (other instanceof RepositoryEntry.FolderEntry);
	}
	
	public static void save(UpdateSaver saver, RepositoryInfo source, RepositoryInfo target) throws IOException
	{
		Map<String, RepositoryEntry> sourceEntries = byName(source);
		Map<String, RepositoryEntry> targetEntries = byName(target);
		List<DeltaEntry> delta = new ArrayList<>();
		List<RepositoryEntry> sourceList = source.getEntries();
		// Walking the name-sorted source list backwards deletes children before their parent, e.g.
		// gone/g.txt, gone/deep/d.txt, gone/deep, then gone.
		for (int i = sourceList.size() - 1; i >= 0; i--) {
			RepositoryEntry entry = sourceList.get(i);
			// Removed paths and paths whose kind changed are deleted. Files whose content merely
			// changed are overwritten by a copy instead.
			if (!sameKind(entry, targetEntries.get(entry.getFullName()))) {
				delta.add(new DeltaEntry.DeleteEntry(entry));
			}
		}
		// Forward name order creates each parent folder before its subfolders.
		for (RepositoryEntry entry : target.getEntries()) {
			if (entry instanceof RepositoryEntry.FolderEntry && !sameKind(entry, sourceEntries.get(entry.getFullName()))) {
				delta.add(new DeltaEntry.CreateEntry((RepositoryEntry.FolderEntry) entry));
			}
		}
		for (RepositoryEntry entry : target.getEntries()) {
			RepositoryEntry old = sourceEntries.get(entry.getFullName());
			// A file is copied when it is new, when it replaced a folder, or when its length or
			// checksum differs.
			if (!(entry instanceof RepositoryEntry.FolderEntry) && (!sameKind(entry, old) || !entry.sameContent(old))) {
				delta.add(new DeltaEntry.CopyEntry(target.getFolder(), entry));
			}
		}
		saver.writeInt(delta.size());
		for (DeltaEntry entry : delta) {
			entry.write(saver);
		}
	}
	
	public static void apply(UpdateLoader loader, DeltaEntryApplier applier) throws IOException
	{
		// A count of zero or less applies nothing.
		for (int count = loader.readInt(); count > 0; count--) {
			DeltaEntry.apply(loader, applier);
		}
	}
}
