/*
 * First level of the virtual tree: a read-only directory named after the package that lists one
 * ServiceContainerDirectory per container the registry returns, sorted by the containers'
 * type-name strings.
 */
package io.toro.martini.ftp;

import io.toro.martini.invoker.ServiceContainerRegistry;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;

final class ServiceContainerRegistryDirectory
      extends VirtualDirectory
{

   private final String name;
   private final ServiceContainerRegistry registry;
   private final User user;

   ServiceContainerRegistryDirectory(Path virtualRoot,
                                     Path physicalRoot,
                                     String name,
                                     ServiceContainerRegistry registry,
                                     User user)
   {
      super(virtualRoot, physicalRoot);
      this.name = Objects.requireNonNull(name, "null name");
      this.registry = Objects.requireNonNull(registry, "null registry");
      // The user may be null here, but ServiceContainerDirectory requires a non-null user, so
      // listFiles throws NullPointerException when this directory was built without one.
      this.user = user;
   }

   @Override
   public String getName()
   {
      return name;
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
      // The physical directory is created before listing so children built from getPhysicalFile
      // point at a directory that exists.
      mkdir();
      Path physicalRoot = getPhysicalFile();
      Path virtualRoot = Paths.get(getAbsolutePath());
      // Sorting compares the full type-name string from each container's getName, so the order
      // follows the type prefix first and gives the same listing on every call.
      return registry.containers("").stream()
                     .map(container -> new ServiceContainerDirectory(virtualRoot, physicalRoot,
                                                                     container, user))
                     .sorted(Comparator.comparing(FtpFile::getName))
                     .collect(Collectors.toList());
   }
}
