/*
 * Gives Apache FtpServer one file system view per logged-in user, each a PackageFileSystemView
 * over the same package and the same physical root directory.
 */
package io.toro.martini.ftp;

import io.toro.martini.ipackage.MartiniPackage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;

final class PackageFileSystemFactory
      implements FileSystemFactory
{

   private final MartiniPackage thePackage;
   private final Path physicalRoot;

   PackageFileSystemFactory(MartiniPackage thePackage,
                            Path physicalRoot)
   {
      this.thePackage = Objects.requireNonNull(thePackage, "null Package");
      this.physicalRoot = Objects.requireNonNull(physicalRoot, "null physicalRoot");
      // The directory check runs once at construction, so a bad root fails when the server is
      // assembled rather than at each login.
      if (!Files.isDirectory(physicalRoot))
      {
         throw new IllegalArgumentException("Expecting a directory but got :" + physicalRoot);
      }
   }

   @Override
   public FileSystemView createFileSystemView(User user) throws FtpException
   {
      return new PackageFileSystemView(physicalRoot, thePackage, user);
   }


}
