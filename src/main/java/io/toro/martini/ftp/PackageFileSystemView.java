package io.toro.martini.ftp;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import io.toro.martini.invoker.ServiceContainerRegistry;
import io.toro.martini.ipackage.MartiniPackage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;

/**
 * A package of Martini has a Service Container Registry, that describes
 * logical namespace of Services. Each package also has a file-system,
 * that maps to a physical directory on disk. For services that need
 * to do file things, they can interact with the Package's file-system.
 * We intend to expose this file-namespace through a FTP Server, but
 * give access to the different Services through a logical namespace.
 * For example:
 * <pre>
 * - Package
 *   - ServiceContainer1 (of ServiceContainerType1)
 *     - Service1
 *     - Service2
 * </pre>
 * Would translate to a new File Scheme namespace:
 * <pre>
 * /Package
 * /Package/ServiceContainerType1-ServiceContainer1
 * /Package/ServiceContainerType1-ServiceContainer1/Service1
 * /Package/ServiceContainerType1-ServiceContainer1/Service2
 * </pre>
 * Any other folder besides that will be treated as a normal folder.
 * Normal folders will be backed by actual folders in the underlying file-system
 * of the Package.
 */
final class PackageFileSystemView
      implements FileSystemView
{

   /**
    * The first root of the physical root's file system, e.g. "/". Client paths resolve against
    * this, never against physicalRoot.
    */
   private final Path virtualRoot;
   private final Path physicalRoot;
   private final MartiniPackage thePackage;
   private final User user;
   /**
    * Per-view state. It starts at the root and moves only to paths that resolve to an existing
    * directory.
    */
   private Path workingDirectory;

   PackageFileSystemView(Path physicalRoot,
                         MartiniPackage thePackage,
                         User user)
   {
      Preconditions.checkArgument(Files.isDirectory(physicalRoot),
                                  "Expecting '%s' to be a directory", physicalRoot);
      this.physicalRoot = Objects.requireNonNull(physicalRoot, "null physical root");
      // On a file system with several roots, whichever is listed first is used.
      this.virtualRoot = physicalRoot.getFileSystem().getRootDirectories().iterator().next();
      this.workingDirectory = virtualRoot;
      this.thePackage = Objects.requireNonNull(thePackage, "null package");
      this.user = user;
   }

   @Override
   public FtpFile getHomeDirectory() throws FtpException
   {
      return getRootDirectory();
   }

   @Override
   public FtpFile getWorkingDirectory() throws FtpException
   {
      return getFile(workingDirectory.toAbsolutePath().toString());
   }

   @Override
   public boolean changeWorkingDirectory(String dir) throws FtpException
   {
      FtpFile file = getFile(dir);
      if (file != null && file.isDirectory())
      {
         // Resolves dir against the current working directory, giving the same absolute path that
         // getFile just checked.
         workingDirectory = resolvePath(dir);
         return true;
      }
      return false;
   }

   @Override
   public FtpFile getFile(String file) throws FtpException
   {
      // Null and "" are rejected instead of being treated as the working directory.
      if (Strings.isNullOrEmpty(file))
      {
         throw new FtpException("Can't access empty path: '" + file + "'");
      }
      // Relative names resolve against the working directory and ".." is collapsed. Example:
      // working "/pkg/T-C" with "../x" gives "/pkg/x".
      Path toDir = resolvePath(file);
      if (virtualRoot.equals(toDir))
      {
         // They just want the root dir
         return getRootDirectory();
      }

      // If we're deeper than /package/container/service
      // then we're into a NativeFtpFile.
      // We need to convert the virtual names to physical.
      int actualSize = Iterables.size(toDir);
      // If it's simply a directory, we just return it
      if (actualSize <= 3)
      {
         // Null when any segment matches no listed child.
         return findVirtualDirectory(toDir);
      }
      // If it's more than 3, we'll take the first 3
      // and then validate they are the right types in the right order
      VirtualDirectory dir = findVirtualDirectory(toDir.subpath(0, 3));
      if (dir == null)
      {
         return null;
      }
      // Example: "/pkg/T-C/Svc/in.csv" has 4 name elements. The first three select the service
      // directory, and "in.csv" is what remains.
      Path remaining = toDir.subpath(3, actualSize);
      // Materialize the dir so we can get the physical path
      dir.mkdir();
      // These locals shadow the fields and describe the service directory, not the view's root.
      Path virtualRoot = physicalRoot.getFileSystem().getPath(dir.getAbsolutePath());
      Path physicalRoot = dir.getPhysicalFile();
      // Example: virtual "/pkg/T-C/Svc/in.csv" maps to "in.csv" inside the service directory's
      // physical folder.
      return new NativeFtpFile(virtualRoot.resolve(remaining),
                               physicalRoot.resolve(remaining),
                               user);
   }

   @Override
   public boolean isRandomAccessible() throws FtpException
   {
      return true;
   }

   @Override
   public void dispose()
   {
      // NOOP
   }

   /**
    * Walks down from the root, matching each name element against the current level's listing.
    * Accepts at most three levels; an empty path yields the root.
    */
   private VirtualDirectory findVirtualDirectory(Path toFind)
   {
      int len = Iterables.size(toFind);
      Preconditions.checkArgument(len <= 3, "Not expecting a %d-length path", len);
      FtpFile current = getRootDirectory();
      for (int i = 0; i < len; i++)
      {

         boolean found = false;
         String segment = toFind.getName(i).toString();
         // Each level is listed again on every lookup, so it reflects the registry's current
         // contents.
         for (FtpFile child : current.listFiles())
         {
            if (child.getName().equals(segment))
            {
               current = child;
               found = true;
               break;
            }
         }
         if (!found)
         {
            // We couldn't find a child with that name
            return null;
         }
      }
      return (VirtualDirectory) current;
   }

   private Path resolvePath(String path)
   {
      // An absolute path replaces the working directory; a relative one is appended to it.
      return workingDirectory.resolve(path).normalize().toAbsolutePath();
   }

   /**
    * Rebuilt on every call. It lists exactly one child, the package directory, and reports itself
    * as not writable or removable.
    */
   private FtpFile getRootDirectory()
   {
      return new VirtualDirectory(virtualRoot, physicalRoot)
      {
         @Override
         public String getName()
         {
            //TODO: figure out what's the proper name for root
            return null;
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
         public int getLinkCount()
         {
            return 1;
         }

         @Override
         public List<? extends FtpFile> listFiles()
         {
            mkdir();
            String name = thePackage.getName();
            ServiceContainerRegistry registry = thePackage.getServiceContainerRegistry();
            return Collections.singletonList(
                  new ServiceContainerRegistryDirectory(PackageFileSystemView.this.virtualRoot,
                                                        PackageFileSystemView.this.physicalRoot,
                                                        name, registry, PackageFileSystemView.this.user));
         }
      };
   }


}
