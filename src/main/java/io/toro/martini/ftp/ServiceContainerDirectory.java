/*
 * Second level of the virtual tree: a read-only directory for one service container whose children
 * are one ServiceDirectory per service in that container, sorted by name.
 */
package io.toro.martini.ftp;

import io.toro.martini.invoker.ServiceContainer;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;

final class ServiceContainerDirectory
      extends VirtualDirectory
{

   private final ServiceContainer container;
   private final User user;

   ServiceContainerDirectory(Path virtualRoot,
                             Path physicalRoot,
                             ServiceContainer container,
                             User user)
   {
      super(virtualRoot, physicalRoot);
      this.container = Objects.requireNonNull(container, "null container");
      this.user = Objects.requireNonNull(user, "null user");
   }

   @Override
   public String getName()
   {
      // A container whose type() prints as T and whose name() is N shows as T-N, and that is the
      // segment PackageFileSystemView matches when it walks a client path.
      return container.type() + "-" + container.name();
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
      return false;
   }

   @Override
   public boolean isRemovable()
   {
      return false;
   }

   @Override
   public List<? extends FtpFile> listFiles()
   {
      // mkdir runs first so the backing physical directory exists; the children are then rooted at
      // this directory's physical and virtual absolute paths, placing each service exactly one
      // level below it.
      mkdir();
      Path physicalRoot = getPhysicalFile();
      Path virtualRoot = Paths.get(getAbsolutePath());
      return container.services().stream()
                      .map(service -> new ServiceDirectory(virtualRoot, physicalRoot, service, user))
                      .sorted(Comparator.comparing(FtpFile::getName))
                      .collect(Collectors.toList());
   }
}
