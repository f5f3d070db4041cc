/*
 * Two start-up helpers. The first waits until no other process holds a named lock file in the
 * temporary folder. The second loads a class from a folder and its jar files and calls its static
 * main.
 */
package com.calnobex.commons.modules.io.autoupdate.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

class Starter
{
	static void a(String name) throws IOException
	{
		File file = new File(System.getProperty("java.io.tmpdir"), name + ".lock");
		try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
			// lock() blocks until the exclusive lock is granted and then releases it at once. The
			// file is created if absent and is left in place.
			channel.lock().release();
		}
	}
	
	static void a(File folder, String className, String[] args) throws IOException
	{
		List<URL> urls = new ArrayList<>();
		urls.add(folder.toURI().toURL());
		// Only jars directly in the folder are added, not those in subfolders.
		try (DirectoryStream<Path> jars = Files.newDirectoryStream(folder.toPath(), "*.jar")) {
			for (Path jar : jars) {
				urls.add(jar.toUri().toURL());
			}
		}
		try {
			ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]));
			Method main = loader.loadClass(className).getMethod("main", String[].class);
			// Null arguments become an empty array. The cast passes the array as main's single
			// argument instead of spreading it as varargs.
			main.invoke(null, (Object) (args == null ? new String[0] : args));
		} catch (ReflectiveOperationException e) {
			// A missing class, a missing main, or an exception thrown by main arrives here wrapped
			// in IOException.
			throw new IOException(e);
		}
	}
}
