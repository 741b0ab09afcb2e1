/*
 * Third level of the virtual tree: a writable directory for one service, backed by a physical
 * directory, whose listing shows the real entries inside it as NativeFtpFile objects. Paths deeper
 * than this level are resolved by PackageFileSystemView straight to NativeFtpFile under this
 * directory's physical path, so uploads land there.
 */
package io.toro.martini.ftp;

import io.toro.martini.invoker.Service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;

final class ServiceDirectory
      extends VirtualDirectory
{

   private final Service service;
   private final User user;

   ServiceDirectory(Path virtualRoot,
                    Path physicalRoot,
                    Service service,
                    User user)
   {
      super(virtualRoot, physicalRoot);
      this.service = Objects.requireNonNull(service, "null service");
      this.user = user;
   }

   Service getService()
   {
      return service;
   }

   @Override
   public String getName()
   {
      return service.name();
   }

   @Override
   public boolean doesExist()
   {
      return true;
   }

   @Override
   public boolean isReadable()
   {
      return true;
   }

   @Override
   public boolean isWritable()
   {
      // Writable, unlike the registry and container levels, so clients can store files at this
      // level.
      return true;
   }

   @Override
   public boolean isRemovable()
   {
      return false;
   }

   @Override
   public List<? extends FtpFile> listFiles()
   {
      mkdir();
      Path physicalRoot = getPhysicalFile();
      Path virtualRoot = Paths.get(getAbsolutePath());
      // With depth 1, the walk yields the directory itself plus its direct children; the filter
      // drops the directory, and each child gets a virtual path one segment below this directory's
      // virtual path.
      try (Stream<Path> paths = Files.walk(physicalRoot, 1))
      {
         return paths.filter(path -> !path.equals(physicalRoot))
                     .map(path ->
                          {
                             Path virtualPath = virtualRoot.resolve(path.getFileName());
                             return new NativeFtpFile(virtualPath, path, user);
                          })
                     .collect(Collectors.toList());
      }
      catch (IOException e)
      {
         // An unreadable or vanished directory is listed as empty instead of failing the FTP
         // command.
         return Collections.emptyList();
      }
   }


}
