/*
 * Applies a stored delta to a directory on disk. The constructor opens the delta file through an
 * UpdateLoader, passes it with a file-system applier rooted at the directory to
 * RepositoriesDelta.apply, and closes the loader whether or not applying succeeds. main reads the
 * directory and delta paths from the command line, and a static block fills the message table and
 * the logger that main uses.
 */
package com.calnobex.commons.modules.io.autoupdate.util.tasks;

import com.calnobex.commons.modules.io.autoupdate.util.DeltaEntryApplier;
import com.calnobex.commons.modules.io.autoupdate.util.RepositoriesDelta;
import com.calnobex.commons.modules.io.autoupdate.util.UpdateLoader;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplyRepositoriesDelta {
   private static final Logger logger;
   private static final String[] messages;

   public ApplyRepositoriesDelta(File sourceDir, File deltaFile) throws IOException {
      UpdateLoader updateLoader = new UpdateLoader(deltaFile);
      // Holds the failure from the try block so that an error from close is attached to it as
      // suppressed instead of replacing it, the same ordering try-with-resources gives.
      Throwable primaryException = null;

      try {
         DeltaEntryApplier.FileSystemApplier applier = new DeltaEntryApplier.FileSystemApplier(sourceDir);
         RepositoriesDelta.apply(updateLoader, applier);
      } catch (Throwable e) {
         primaryException = e;
         throw e;
      } finally {
         if(updateLoader != null) {
            if(primaryException != null) {
               try {
                  updateLoader.close();
               } catch (Throwable suppressed) {
                  primaryException.addSuppressed(suppressed);
               }
            } else {
               updateLoader.close();
            }
         }

      }

   }

   public static void main(String[] args) {
      try {
         if(args.length < 2) {
            // Both usage lines print before the exit, so args[0] and args[1] are never read when
            // fewer than two arguments are given.
            System.out.println(messages[1]);
            System.out.println(messages[0]);
            System.exit(-1);
         }

         File sourceDir = new File(args[0]);
         File deltaFile = new File(args[1]);
         new ApplyRepositoriesDelta(sourceDir, deltaFile);
      } catch (Exception e) {
         // Any exception from loading or applying ends up here and is logged at SEVERE, so main
         // itself returns normally.
         logger.log(Level.SEVERE, "", e);
      }

   }

   static {
      // Decodes the XOR-encoded message table; each chunk is prefixed by its length
      String[] decoded = new String[2];
      // count is the next free slot in decoded; the message array sizes it, so more chunks than
      // slots would throw.
      int count = 0;
      String encoded = "";
      int encodedLength = encoded.length();
      // The first chunk's length comes from this char constant; every later length is read from
      // the single char that follows the previous chunk.
      char chunkLength = 'p';
      int offset = -1;

      while(offset + 1 < encodedLength) {
         ++offset;
         // substring throws StringIndexOutOfBoundsException if a chunk length runs past the end of
         // the string.
         char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
         int index = 0;

         do {
            int key;
            // The key repeats every seven positions within a chunk, for example position 9 gives 9
            // % 7 = 2 and key 60.
            switch(index % 7) {
            case 0:
               key = 44;
               break;
            case 1:
               key = 86;
               break;
            case 2:
               key = 60;
               break;
            case 3:
               key = 73;
               break;
            case 4:
               key = 57;
               break;
            case 5:
               key = 59;
               break;
            default:
               key = 24;
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
         } while(index < chars.length);

         decoded[count++] = (new String(chars)).intern();
         // Moves offset past the chunk; when that reaches the end there is no length char left, so
         // the loop stops.
         if((offset += chunkLength) >= encodedLength) {
            break;
         }

         chunkLength = encoded.charAt(offset);
      }

      messages = decoded;
      // The logger is assigned only after the message table, and both are final statics that must
      // be set exactly once here.
      logger = Logger.getLogger(ApplyRepositoriesDelta.class.getName());
   }
}
