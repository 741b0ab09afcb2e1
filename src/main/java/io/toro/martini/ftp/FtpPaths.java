package io.toro.martini.ftp;

import java.nio.file.Path;

/**
 * Utility holder; the private constructor throws so it can never be instantiated.
 */
final class FtpPaths
{

   private FtpPaths()
   {
      throw new AssertionError();
   }

   /**
    * Given a Path, make a unix-style ftp path, using '/' delimiters.
    * This is independent of the os we're running on.
    *
    * @param path the path to return a string for
    * @return the string form of that path, using '/' delimiters
    */
   static String makeUnix(Path path)
   {
      StringBuilder sb = new StringBuilder();
      // Iterating a Path yields its name elements without the root, so "/a/b" produces "/a/b" on
      // any platform.
      for (Path p : path.toAbsolutePath())
      {
         sb.append('/');
         sb.append(p.getFileName());
      }
      // The root path has no name elements, so the loop appends nothing.
      if (sb.length() == 0)
      {
         // We're root
         return "/";
      }
      return sb.toString();
   }
}
