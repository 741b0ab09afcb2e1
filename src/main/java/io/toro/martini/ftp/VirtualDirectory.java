/*
 * Presents a directory to the FTP server by pairing a virtual root path with a physical root path.
 * Subclasses supply getName, and a null name stands for the root itself. The client-visible path
 * and the backing Path are both derived from the name in the same way, and size, time, creation
 * and deletion act on the physical one. It always reports itself as a directory, refuses renames
 * and timestamp changes, and opens no streams.
 */
package io.toro.martini.ftp;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.apache.ftpserver.ftplet.FtpFile;

abstract class VirtualDirectory implements FtpFile {

  private final Path virtualRoot;
  private final Path physicalRoot;

  VirtualDirectory(Path virtualRoot, Path physicalRoot) {
    this.virtualRoot = Preconditions.checkNotNull(virtualRoot, "null virtualRoot");
    this.physicalRoot = Preconditions.checkNotNull(physicalRoot, "null physicalRoot");
  }

  /**
   * With virtualRoot "/svc" and name "orders", the path resolved is "/svc/orders" before
   * FtpPaths.makeUnix formats it.
   */
  @Override public final String getAbsolutePath() {
    String name = getName();
    if (name == null) {
      return FtpPaths.makeUnix(virtualRoot);
    }

    return FtpPaths.makeUnix(virtualRoot.resolve(name));
  }

  @Override public final boolean isDirectory() {
    return true;
  }

  @Override public final boolean isFile() {
    return false;
  }

  @Override public boolean isHidden() {
    return false;
  }

  @Override public String getOwnerName() {
    return "user";
  }

  @Override public String getGroupName() {
    return "group";
  }

  @Override public final boolean setLastModified(long time) {
    return false;
  }

  @Override public final long getLastModified() {
    try {
      return Files.getLastModifiedTime(getPhysicalFile()).toMillis();
    }
    catch (IOException e) {
      // An unreadable or missing physical path reports 0 instead of throwing.
      return 0L;
    }
  }

  @Override public final long getSize() {
    try {
      return Files.size(getPhysicalFile());
    }
    catch (IOException e) {
      return 0L;
    }
  }

  @Override public int getLinkCount() {
    return 2;
  }

  @Override public final Path getPhysicalFile() {
    String name = getName();
    if (name == null) {
      return physicalRoot;
    }

    return physicalRoot.resolve(name);
  }

  @Override public final boolean mkdir() {
    Path file = getPhysicalFile();
    try {
      // Also creates any missing parents, and counts an already existing directory as success.
      Files.createDirectories(file);
      return true;
    }
    catch (IOException e) {
      return false;
    }
  }

  @Override public final boolean delete() {
    Path f = getPhysicalFile();
    try {
      // Returns false when nothing exists. A non-empty directory throws, which also yields false.
      return Files.deleteIfExists(f);
    }
    catch (IOException e) {
      return false;
    }
  }

  @Override public boolean move(FtpFile f) {
    return false;
  }

  @Override public final InputStream createInputStream(long offset) throws IOException {
    return null;
  }

  @Override public final OutputStream createOutputStream(long offset) throws IOException {
    return null;
  }

  /**
   * Equality rests on the runtime class and the two roots only; the name is not compared.
   */
  @Override public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    VirtualDirectory that = (VirtualDirectory) o;
    return Objects.equals(virtualRoot, that.virtualRoot) &&
        Objects.equals(physicalRoot, that.physicalRoot);
  }

  @Override public int hashCode() {
    return Objects.hash(virtualRoot, physicalRoot);
  }
}
