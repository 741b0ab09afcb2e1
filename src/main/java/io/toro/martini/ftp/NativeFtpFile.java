package io.toro.martini.ftp;

import java.nio.file.Path;

import org.apache.ftpserver.ftplet.User;

/**
 * For internal use only. Don't use field outside this package.
 */
//TODO: consider creating NativeFtpFile via FileSystemView instead of accessing the internal implementation class directly.
final class NativeFtpFile
      extends org.apache.ftpserver.filesystem.nativefs.impl.NativeFtpFile
{

   NativeFtpFile(Path virtualPath, Path physicalFile, User user)
   {
      // The parent takes the virtual path as a '/'-separated string, so it is converted whatever
      // the platform separator is.
      super(FtpPaths.makeUnix(virtualPath), physicalFile.toFile(), user);

   }
}
