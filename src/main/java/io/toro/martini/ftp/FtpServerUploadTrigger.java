package io.toro.martini.ftp;

import com.google.common.base.Throwables;

import io.toro.martini.endpoint.Context;
import io.toro.martini.endpoint.FileBasedContext;
import io.toro.martini.endpoint.RunnableTrigger;
import io.toro.martini.invoker.Service;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

import org.apache.ftpserver.ftplet.FtpFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A RunnableTrigger impl fed by the Ftplets. After completing a file upload, the
 * Ftplet creates an instace of this class and executes it. Once it processed the File,
 * and does what it needs to do, successfully or unsuccessfully, it produces
 * an output file and deletes the original input file.
 * <p>
 * When the file completes, it creates a output file with the same name as the
 * input file, but appends -output, suggesting something has been done with it.
 * The output file contains the output of the 'fire' call. If 'fire' throws an
 * exception, a file with -error appended will instead contain that error.
 */
class FtpServerUploadTrigger implements RunnableTrigger
{

   private static final Logger logger = LoggerFactory.getLogger(FtpServerUploadTrigger.class);
   private final FtpFile uploadedFile;
   private final Service service;

   FtpServerUploadTrigger(FtpFile uploadedFile,
                          Service service)
   {
      this.uploadedFile = Objects.requireNonNull(uploadedFile, "null uploadedFile");
      this.service = Objects.requireNonNull(service, "null service");
   }


   @Override
   public void run()
   {
      // Resolved outside the try, so an upload that isn't a regular file throws without writing an
      // -error file or deleting anything.
      Path fileToUse = getUploadedFile();
      try (FileBasedContext context = new FileBasedContext())
      {
         context.setFile(fileToUse);
         Object output = fire(context);
         onSuccess(fileToUse, output);
      }
      catch (Exception ex)
      {
         // The -error file and the rethrown exception carry the innermost cause, not its wrappers.
         Throwable rootCause = Throwables.getRootCause(ex);
         onError(fileToUse, rootCause);
         throw new RuntimeException(rootCause);
      }
      finally
      {
         // The input file is removed on success and on failure alike. A failed delete is ignored.
         try
         {
            Files.delete(fileToUse);
         }
         catch (IOException e)
         {
            // ignore
         }
      }
   }

   /**
    * Checked exceptions from the service are wrapped unchecked; unchecked ones pass through
    * unchanged.
    */
   public Object fire(Context context)
   {
      try
      {
         return service.execute(context.asMap());
      }
      catch (Exception ex)
      {
         Throwables.throwIfUnchecked(ex);
         throw new RuntimeException(ex);
      }
   }

   private void onSuccess(Path uploadedFile,
                          Object output)
   {
      // Example: "/data/in.csv" gives "/data/in.csv-output" in the same directory.
      String newName = uploadedFile.toString() + "-output";
      Path outputPath = uploadedFile.getFileSystem().getPath(newName);
      try
      {
         // A null result writes nothing, so no -output file appears.
         if (output != null)
         {
            // APPEND adds to an existing -output file of the same name. getBytes uses the platform
            // default charset.
            Files.write(outputPath, output.toString().getBytes(),
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
         }
      }
      catch (IOException e)
      {
         String successBut = "Successfully invoked '" + service.name() + "' for "
               + "file '" + uploadedFile.getFileName() + "' but failed to write actual response "
               + "due to exception:";
         // Opening without options truncates whatever the failed write left, so the file holds
         // only this message.
         try
         {
            // Log to the file
            try (OutputStream os = Files.newOutputStream(outputPath);
                 PrintWriter pw = new PrintWriter(os))
            {
               pw.println(successBut);
               e.printStackTrace(pw);
            }
         }
         catch (IOException noLogging)
         {
            // Well, this sucks
            logger.error(successBut, e);
         }
      }
      finally
      {
         // Whatever was written is kept only until the JVM exits.
         outputPath.toFile().deleteOnExit();
      }
   }

   private void onError(Path uploadedFile,
                        Throwable ex)
   {
      // Example: "/data/in.csv" gives "/data/in.csv-error".
      String newName = uploadedFile.toString() + "-error";
      Path outputPath = uploadedFile.getFileSystem().getPath(newName);
      try
      {
         // Opening without options overwrites any earlier -error file of the same name.
         try (OutputStream os = Files.newOutputStream(outputPath);
              PrintWriter pw = new PrintWriter(os))
         {
            ex.printStackTrace(pw);
         }
      }
      catch (IOException e)
      {
         logger.error("Attempted to write stacktrace to '{}', but failed. Original exception: {}",
                      outputPath, ex);
      }
      finally
      {
         outputPath.toFile().deleteOnExit();
      }
   }

   private Path getUploadedFile()
   {
      // The FtpFile may expose a File or a Path. Anything else, or a missing or non-regular file,
      // is rejected.
      Path fileToUse = null;
      Object physicalFile = uploadedFile.getPhysicalFile();
      if (physicalFile instanceof File)
      {
         fileToUse = ((File) physicalFile).toPath();
      }
      if (physicalFile instanceof Path)
      {
         fileToUse = (Path) physicalFile;
      }
      if (fileToUse == null || !Files.isRegularFile(fileToUse))
      {
         throw new IllegalArgumentException("Expecting file to be a valid file, but got: " + physicalFile);
      }
      return fileToUse;
   }
}
