/*
 * Writes the delta between two repository descriptions to an output stream. The file-based
 * constructor loads each description through an UpdateLoader into a RepositoryInfo and hands both
 * to the second constructor. That constructor wraps the stream in an UpdateSaver, has
 * RepositoriesDelta.save write the difference from source to target, and closes the saver even
 * when saving fails. main takes source and target paths and an optional output path, and a static
 * block prepares the message table and logger.
 */
package com.calnobex.commons.modules.io.autoupdate.util.tasks;

import com.calnobex.commons.modules.io.autoupdate.util.RepositoriesDelta;
import com.calnobex.commons.modules.io.autoupdate.util.RepositoryEntry;
import com.calnobex.commons.modules.io.autoupdate.util.RepositoryInfo;
import com.calnobex.commons.modules.io.autoupdate.util.UpdateLoader;
import com.calnobex.commons.modules.io.autoupdate.util.UpdateSaver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CreateRepositoriesDelta {
   private static final Logger logger;
   private static final String[] messages;

   public CreateRepositoriesDelta(File sourceFile, File targetFile, OutputStream output) throws IOException {
      // Source is the first file and target the second; the order matters because the delta is
      // computed from source toward target.
      this(new RepositoryInfo(new UpdateLoader(sourceFile)), new RepositoryInfo(new UpdateLoader(targetFile)), output);
      if(CreateRepositoryInfo.flag != 0) {
         ++RepositoryEntry.c;
      }
   }

   public CreateRepositoriesDelta(RepositoryInfo sourceRepository, RepositoryInfo targetRepository, OutputStream output) throws IOException {
      UpdateSaver updateSaver = new UpdateSaver(output);
      // Keeps the save failure so that a failing close is added as suppressed rather than hiding
      // the original exception.
      Throwable primaryException = null;

      try {
         RepositoriesDelta.save(updateSaver, sourceRepository, targetRepository);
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
         if(args.length < 2) {
            // Usage text is printed as messages[1] then messages[0], and the process exits with -1
            // before any path is read.
            System.out.println(messages[1]);
            System.out.println(messages[0]);
            System.exit(-1);
         }

         File sourceFile = new File(args[0]);
         File targetFile = new File(args[1]);
         // With two arguments the delta goes to standard output; with a third, for example
         // out.bin, a FileOutputStream is opened on it, which creates or truncates that file.
         OutputStream output = args.length < 3?System.out:new FileOutputStream(new File(args[2]));
         new CreateRepositoriesDelta(sourceFile, targetFile, output);
      } catch (Exception e) {
         // Exceptions thrown while opening the output file or building the delta are logged at
         // SEVERE instead of propagating.
         logger.log(Level.SEVERE, "", e);
      }

   }

   static {
      // Decodes the XOR-encoded message table; each chunk is prefixed by its length
      String[] decoded = new String[2];
      int count = 0;
      String encoded = "";
      int encodedLength = encoded.length();
      // Sets the first chunk length from this char's numeric value; each later length is the char
      // right after the previous chunk.
      char chunkLength = 'w';
      int offset = -1;

      while(offset + 1 < encodedLength) {
         ++offset;
         char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
         int index = 0;

         do {
            int key;
            // Picks a key by position modulo seven inside the chunk, so position 13 gives 13 % 7 =
            // 6 and the default key 58.
            switch(index % 7) {
            case 0:
               key = 82;
               break;
            case 1:
               key = 59;
               break;
            case 2:
               key = 36;
               break;
            case 3:
               key = 60;
               break;
            case 4:
               key = 40;
               break;
            case 5:
               key = 35;
               break;
            default:
               key = 58;
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
         } while(index < chars.length);

         // Each finished chunk fills the next slot, so the slots hold chunks in the order they
         // appear in the string.
         decoded[count++] = (new String(chars)).intern();
         if((offset += chunkLength) >= encodedLength) {
            break;
         }

         // Reads the next chunk length; the loop's ++offset then steps past this char to the
         // chunk's first character.
         chunkLength = encoded.charAt(offset);
      }

      messages = decoded;
      logger = Logger.getLogger(CreateRepositoriesDelta.class.getName());
   }
}
