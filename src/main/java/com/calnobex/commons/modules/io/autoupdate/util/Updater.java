package com.calnobex.commons.modules.io.autoupdate.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Updater
{
	private static final String[] strings;
	static {
		// decodes the string table: length-prefixed chunks xor-ed with a 7-byte key, read from two sources
		String[] s = new String[10];
		int i = 0;
		String x = "";
		int n = "".length();
		int s1 = 17;
		int i1 = -1;
		boolean second = false;
		for(;i1 + 1 < n;) {
			++i1;
			String item = x.substring(i1, i1 + s1);
			char[] c = item.toCharArray();
			for (int len = 0; len < c.length; len++) {
				c[len] ^= len % 7 == 0 ? '+' : len % 7 == 1 ? ']' : len % 7 == 2 ? ',' : len % 7 == 3 ? '$' : len % 7 == 4 ? 'O' : len % 7 == 5 ? 'h' : 18;
			}
			s[i++] = new String(c).intern();
			i1 += s1;
			if(i1 < n) {
				s1 = x.charAt(i1);
			} else if (!second) {
				x = "";
				n = "".length();
				s1 = 19;
				i1 = -1;
				second = true;
			} else {
				break;
			}
		}
		strings = s;
	}
	
	private static final Logger logger = Logger.getLogger(Updater.class.getName());
	
	private Updater() {
	}
	
	public static void main(String[] args) throws IOException {
		try {
			File updateFile = new File(args[0]);
			File folder = new File(args[1]);
			String className = args[2];
			String logSuffix = args[4];
			String[] customArgs = null;
			if (args.length > 5) {
				customArgs = new String[args.length - 5];
				System.arraycopy(args, 5, customArgs, 0, args.length - 5);
			}
			try {
				FileHandler fileHandler = new FileHandler(strings[1] + logSuffix + "" + System.getProperty(strings[2]) + strings[6]);
				fileHandler.setFormatter(new SimpleFormatter());
				logger.getParent().addHandler(fileHandler);
				logger.setLevel(Level.ALL);
			} catch (Throwable t) {
				logger.log(Level.SEVERE, strings[8], t);
			}
			update(updateFile, folder, className, logSuffix, customArgs);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "", e);
			throw e;
		}
	}
	
	public static void update(File updateFile, File folder, String className, String logSuffix, String[] customArgs) throws IOException {
		logger.info(strings[5] + logSuffix + strings[4]);
		
		Starter.a(logSuffix);
		
		logger.info(strings[7]);
		
		try (UpdateLoader loader = new UpdateLoader(updateFile)) {
			RepositoriesDelta.apply(loader, new DeltaEntryApplier.FileSystemApplier(folder));
		}
		logger.info(strings[9]);
		if (!updateFile.delete()) {
			logger.log(Level.WARNING, strings[3] + updateFile.getAbsolutePath());
		}
		logger.info(strings[0]);
		Starter.a(folder, className, customArgs);
	}
}
