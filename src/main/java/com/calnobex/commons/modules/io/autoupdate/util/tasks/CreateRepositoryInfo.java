/*
 * Scans a directory into a RepositoryInfo and saves that description to an output stream through
 * an UpdateSaver, closing the saver whether the save succeeds or throws. main takes the directory
 * path and an optional output path, writes to standard output when none is given, and logs a
 * warning instead of scanning when the path does not exist. A static block fills a three-entry
 * message table and the logger before main runs.
 */
package com.calnobex.commons.modules.io.autoupdate.util.tasks;

import com.calnobex.commons.modules.io.autoupdate.util.RepositoryEntry;
import com.calnobex.commons.modules.io.autoupdate.util.RepositoryInfo;
import com.calnobex.commons.modules.io.autoupdate.util.UpdateSaver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CreateRepositoryInfo {
   private static final Logger logger;
   public static int flag;
   private static final String[] messages;

   public CreateRepositoryInfo(File sourceDir, OutputStream output) throws IOException {
      UpdateSaver updateSaver = new UpdateSaver(output);
      // Records the first failure so that an exception from close is attached to it as suppressed
      // and the scan or save error is the one that propagates.
      Throwable primaryException = null;

      try {
         // The directory is read fully into the RepositoryInfo before anything is written, so an
         // error while scanning leaves the output untouched apart from what creating the
         // UpdateSaver itself writes.
         RepositoryInfo repository = new RepositoryInfo(sourceDir);
         repository.save(updateSaver);
      } catch (Throwable e) {
         primaryException = e;
         throw e;
      } finally {
         if(updateSaver != null) {
            if(primaryException != null) {
               try {
                  updateSaver.close();
               } catch (Throwable suppressed) {
                  primaryException.addSuppressed(suppressed);
               }
            } else {
               updateSaver.close();
            }
         }

      }

   }

   public static void main(String[] args) throws IOException {
      try {
         // Only the directory is required; with no arguments the two usage lines print and the
         // process exits with -1.
         if(args.length < 1) {
            System.out.println(messages[1]);
            System.out.println(messages[0]);
            System.exit(-1);
         }

         File sourceDir = new File(args[0]);
         // exists() is also true for a plain file, so only a missing path is turned away here.
         if(sourceDir.exists()) {
            OutputStream output = args.length < 2?System.out:new FileOutputStream(new File(args[1]));
            new CreateRepositoryInfo(sourceDir, output);
         } else {
            // The warning text is the path followed by the third message entry.
            logger.log(Level.WARNING, sourceDir + messages[2]);
         }
      } catch (Exception e) {
         logger.log(Level.SEVERE, "", e);
      }

      if(RepositoryEntry.c != 0) {
         ++flag;
      }

   }

   static {
      // Decodes the XOR-encoded message table; each chunk is prefixed by its length
      String[] decoded = new String[3];
      int count = 0;
      String encoded = "";
      int encodedLength = encoded.length();
      // The first chunk length comes from this char constant; the char after each chunk gives the
      // next one.
      char chunkLength = 'r';
      int offset = -1;

      while(offset + 1 < encodedLength) {
         ++offset;
         char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
         int index = 0;

         do {
            int key;
            // The key cycles every seven positions, for example position 10 gives 10 % 7 = 3 and
            // key 106.
            switch(index % 7) {
            case 0:
               key = 52;
               break;
            case 1:
               key = 84;
               break;
            case 2:
               key = 19;
               break;
            case 3:
               key = 106;
               break;
            case 4:
               key = 28;
               break;
            case 5:
               key = 97;
               break;
            default:
               key = 7;
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
         } while(index < chars.length);

         decoded[count++] = (new String(chars)).intern();
         // Stops once offset passes the last chunk, since no length char follows it.
         if((offset += chunkLength) >= encodedLength) {
            break;
         }

         chunkLength = encoded.charAt(offset);
      }

      messages = decoded;
      logger = Logger.getLogger(CreateRepositoryInfo.class.getName());
   }
}
