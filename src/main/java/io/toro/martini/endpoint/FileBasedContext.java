package io.toro.martini.endpoint;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link Context} about a file: a service receives the file under {@code file}
 * and a stream over its content under {@code inputStream}, which {@link #close()} closes.
 */
public class FileBasedContext
      implements Context, AutoCloseable
{

   private Path file;
   private InputStream inputStream;

   /**
    * A new map on each call. Its keys must be those of asMap, because the test compares the two.
    */
   public static Map<String, Class> getTypeMap()
   {
      Map<String, Class> types = new HashMap<>();
      types.put("file", Path.class);
      types.put("inputStream", InputStream.class);
      return types;
   }

   /**
    * Opens the stream here, so an unreadable file fails this call rather than the service. Each
    * call replaces the stream held.
    */
   public void setFile(Path file) throws IOException
   {
      this.file = file;
      this.inputStream = Files.newInputStream(file);
   }

   @Override
   public Map<String, Object> asMap()
   {
      Map<String, Object> map = new HashMap<>();
      map.put("file", file);
      map.put("inputStream", inputStream);
      return map;
   }

   @Override
   public void close() throws IOException
   {
      // Guards a context whose setFile was never called.
      if (inputStream != null)
      {
         inputStream.close();
      }
   }
}
