/*
 * Tests the update format end to end on temporary folders. Listings and deltas are built through
 * the task classes. The tests check the listing order, the exact sequence of delta steps, that
 * applying a delta turns a real folder into the target, that a path leaving the folder is refused,
 * that a full update starts a freshly compiled app, and how Starter wraps errors.
 */
package com.calnobex.commons.modules.io.autoupdate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calnobex.commons.modules.io.autoupdate.util.tasks.ApplyRepositoriesDelta;
import com.calnobex.commons.modules.io.autoupdate.util.tasks.CreateRepositoriesDelta;
import com.calnobex.commons.modules.io.autoupdate.util.tasks.CreateRepositoryInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AutoUpdateTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	
	private static void write(File folder, String name, String text) throws IOException
	{
		File file = new File(folder, name);
		// Creates missing parent folders so that names such as sub/c.txt can be written directly.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
	
	private static Map<String, String> tree(File folder) throws IOException
	{
		Map<String, String> tree = new TreeMap<>();
		try (Stream<Path> paths = Files.walk(folder.toPath())) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// Maps each relative path to its text, or to '/' for a folder. The root becomes
				// the empty key, and the TreeMap makes the comparison independent of walk order.
				tree.put(folder.toPath().relativize(path).toString(), Files.isDirectory(path) ? "/" : new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
			}
		}
		return tree;
	}
	
	private File info(File folder) throws IOException
	{
		File info = temp.newFile();
		// The task runs when it is constructed; its output is read back from this file.
		new CreateRepositoryInfo(folder, new FileOutputStream(info));
		return info;
	}
	
	private File delta(File source, File target) throws IOException
	{
		File delta = temp.newFile();
		new CreateRepositoriesDelta(info(source), info(target), new FileOutputStream(delta));
		return delta;
	}
	
	/** Old and new versions: a changed file, an unchanged one, a changed file of the same length, a new file in a new folder, a removed folder with a folder of its own, a file that became a folder. */
	private File[] versions() throws IOException
	{
		File source = temp.newFolder();
		File target = temp.newFolder();
		write(source, "c.txt", "changed");
		write(target, "c.txt", "changed-longer");
		write(source, "s.txt", "same");
		write(target, "s.txt", "same");
		// Both have length 3, so only the checksum can tell them apart.
		write(source, "l.txt", "abc");
		write(target, "l.txt", "xyz");
		write(target, "fresh/n.txt", "n");
		// gone holds a subfolder, so its deletion must run innermost first.
		write(source, "gone/g.txt", "g");
		write(source, "gone/deep/d.txt", "d");
		// became is a file in the old version and a folder in the new one.
		write(source, "became", "file");
		write(target, "became/i.txt", "i");
		return new File[] {source, target};
	}
	
	@Test
	public void createRepositoryInfoDescribesFilesAndSubfolders() throws IOException
	{
		File folder = temp.newFolder();
		write(folder, "a.txt", "one");
		write(folder, "b.txt", "two");
		write(folder, "sub/c.txt", "three");
		List<String> names = new ArrayList<>();
		try (UpdateLoader loader = new UpdateLoader(info(folder))) {
			RepositoryInfo info = new RepositoryInfo(loader);
			assertEquals(folder.getAbsoluteFile(), info.getFolder());
			for (RepositoryEntry entry : info.getEntries()) {
				names.add(entry.getFullName() + (entry instanceof RepositoryEntry.FolderEntry ? "/" : ""));
			}
		}
		// Entries are sorted by name, and each folder comes before its contents.
		assertEquals(Arrays.asList("a.txt", "b.txt", "sub/", "sub/c.txt"), names);
	}
	
	@Test
	public void createRepositoriesDeltaWritesJustTheChangesInOrder() throws IOException
	{
		File[] versions = versions();
		List<String> applied = new ArrayList<>();
		try (UpdateLoader loader = new UpdateLoader(delta(versions[0], versions[1]))) {
			RepositoriesDelta.apply(loader, new DeltaEntryApplier()
			{
				public void applyDeleteDeltaEntry(String path)
				{
					applied.add("delete " + path);
				}
				
				public void applyCreateDeltaEntry(String path)
				{
					applied.add("create " + path);
				}
				
				public void applyCopyDeltaEntry(String path, UpdateLoader loader, int length) throws IOException
				{
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					// The file's bytes must be consumed so the next entry is read from the right
					// position.
					loader.copy(output, length);
					applied.add("copy " + path + " " + output);
				}
			});
		}
		// Deletes run deepest first and include became; folders are created next and files copied
		// last, in name order. s.txt is absent because its length and checksum match.
		assertEquals(Arrays.asList("delete gone/g.txt", "delete gone/deep/d.txt", "delete gone/deep", "delete gone", "delete became",
				"create became", "create fresh", "copy became/i.txt i", "copy c.txt changed-longer", "copy fresh/n.txt n", "copy l.txt xyz"), applied);
	}
	
	@Test
	public void applyRepositoriesDeltaTurnsSourceIntoTarget() throws IOException
	{
		File[] versions = versions();
		new ApplyRepositoriesDelta(versions[0], delta(versions[0], versions[1]));
		assertEquals(tree(versions[1]), tree(versions[0]));
	}
	
	@Test
	public void deltaPathWithParentIsRefused() throws IOException
	{
		File folder = temp.newFolder("folder");
		File delta = temp.newFile();
		// A hand-written delta with one create step whose path climbs out of the folder.
		try (UpdateSaver saver = new UpdateSaver(new FileOutputStream(delta))) {
			saver.writeInt(1);
			saver.writeInt(DeltaEntry.ENTRY_TYPE_CREATE);
			saver.writeUTF("../evil");
		}
		try {
			new ApplyRepositoriesDelta(folder, delta);
			fail();
		} catch (IOException expected) {
			// evil would land in the temporary root, the folder's parent, if the path were
			// followed.
			assertFalse(new File(temp.getRoot(), "evil").exists());
		}
	}
	
	private static void compileApp(File folder, File output, String version) throws IOException
	{
		// The app writes its version and its comma-joined arguments to output. Backslashes are
		// doubled so a Windows path survives inside a Java string literal.
		write(folder, "App.java", "public class App { public static void main(String[] args) throws Exception { java.nio.file.Files.write(java.nio.file.Paths.get(\""
				+ output.getAbsolutePath().replace("\\", "\\\\") + "\"), (\"" + version + " \" + String.join(\",\", args)).getBytes()); } }");
		// A result of 0 means the compile succeeded. The system compiler is present only when
		// running on a JDK.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, new File(folder, "App.java").getPath()));
		// Removing the source leaves only App.class, so the folders differ just in the compiled
		// class and the text files.
		Files.delete(new File(folder, "App.java").toPath());
	}
	
	@Test
	public void updaterAppliesUpdateDeletesItAndStartsTheApplication() throws IOException
	{
		File output = new File(temp.getRoot(), "output.txt");
		File installed = temp.newFolder();
		File version2 = temp.newFolder();
		compileApp(installed, output, "v1");
		write(installed, "old.txt", "old");
		compileApp(version2, output, "v2");
		write(version2, "added.txt", "added");
		File update = delta(installed, version2);
		// The two class files differ in their version text, so the delta replaces App.class,
		// deletes old.txt and adds added.txt.
		Updater.update(update, installed, "App", "autoupdate-test", new String[] {"one", "two"});
		assertEquals(tree(version2), tree(installed));
		assertFalse(update.exists());
		assertEquals("v2 one,two", new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
	}
	
	@Test
	public void starterReportsAMissingClassAsIOException() throws IOException
	{
		try {
			// Null arguments are accepted, so the failure comes only from the missing class.
			Starter.a(temp.newFolder(), "NoSuchApp", null);
			fail();
		} catch (IOException expected) {
			assertTrue(expected.getCause() instanceof ClassNotFoundException);
		}
	}
}
