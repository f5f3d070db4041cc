/*
 * Command-line entry point that applies an update file to an application folder. main takes the
 * update file, folder, class name and application name from args[0], args[1], args[2] and args[4],
 * and copies every argument from index 5 onward into customArgs. It then tries to add a file log
 * handler and calls update. update calls Starter.a with the application name and applies the
 * update file's contents to the folder through RepositoriesDelta.apply and a file-system applier.
 * After that it deletes the update file and calls Starter.a with the folder, class name and
 * arguments.
 */
package com.calnobex.commons.modules.io.autoupdate.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Updater
{
	/**
	 * Holds the log messages and the pieces of the log file name, indexed by position, and is
	 * filled once when the class loads.
	 */
	private static final String[] strings;
	static {
		// decodes the string table: length-prefixed chunks xor-ed with a 7-byte key, read from two sources
		String[] decoded = new String[10];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		int chunkLength = 17;
		int offset = -1;
		boolean second = false;
		// Each pass reads one chunk after offset, and the character that follows a chunk gives the
		// next chunk's length. When the first source runs out, the loop switches once to the
		// second source, starting with a chunk length of 19.
		for(;offset + 1 < encodedLength;) {
			++offset;
			char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				chars[index] ^= index % 7 == 0 ? '+' : index % 7 == 1 ? ']' : index % 7 == 2 ? ',' : index % 7 == 3 ? '$' : index % 7 == 4 ? 'O' : index % 7 == 5 ? 'h' : 18;
			}
			decoded[count++] = new String(chars).intern();
			offset += chunkLength;
			if(offset < encodedLength) {
				chunkLength = encoded.charAt(offset);
			} else if (!second) {
				encoded = "";
				encodedLength = "".length();
				chunkLength = 19;
				offset = -1;
				second = true;
			} else {
				break;
			}
		}
		strings = decoded;
	}
	
	private static final Logger logger = Logger.getLogger(Updater.class.getName());
	
	private Updater() {
	}
	
	public static void main(String[] args) throws IOException {
		try {
			File updateFile = new File(args[0]);
			File folder = new File(args[1]);
			String className = args[2];
			String applicationName = args[4];
			// customArgs stays null when exactly five arguments are given; with seven arguments it
			// gets the two values from indices 5 and 6.
			String[] customArgs = null;
			if (args.length > 5) {
				customArgs = new String[args.length - 5];
				System.arraycopy(args, 5, customArgs, 0, args.length - 5);
			}
			// If file logging cannot be set up, the error is logged and ignored, so the update
			// still runs.
			try {
				FileHandler fileHandler = new FileHandler(strings[1] + applicationName + System.getProperty(strings[2]) + strings[6]);
				fileHandler.setFormatter(new SimpleFormatter());
				logger.getParent().addHandler(fileHandler);
				logger.setLevel(Level.ALL);
			} catch (Throwable t) {
				logger.log(Level.SEVERE, strings[8], t);
			}
			update(updateFile, folder, className, applicationName, customArgs);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "", e);
			// The exception is rethrown after logging so that it still leaves main.
			throw e;
		}
	}
	
	public static void update(File updateFile, File folder, String className, String applicationName, String[] customArgs) throws IOException {
		logger.info(strings[5] + applicationName + strings[4]);
		
		// This call comes before the update file is opened, so it finishes before any entry is
		// applied.
		Starter.a(applicationName);
		
		logger.info(strings[7]);
		
		// try-with-resources closes the loader before the delete below, so the file is no longer
		// held open when it is deleted.
		try (UpdateLoader loader = new UpdateLoader(updateFile)) {
			RepositoriesDelta.apply(loader, new DeltaEntryApplier.FileSystemApplier(folder));
		}
		logger.info(strings[9]);
		// A failed delete only logs a warning; execution continues to the final Starter.a call.
		if (!updateFile.delete()) {
			logger.log(Level.WARNING, strings[3] + updateFile.getAbsolutePath());
		}
		logger.info(strings[0]);
		Starter.a(folder, className, customArgs);
	}
}
