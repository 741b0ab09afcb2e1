/*
 * Hooks the end of each FTP upload. It resolves the uploaded file through the session's file
 * system view and keeps it only if it is a NativeFtpFile. It then searches that file and its
 * ancestor paths for the nearest ServiceDirectory. When one is found, its Service and the file go
 * to an FtpServerUploadTrigger that runs on the shared executor. Every path returns
 * FtpletResult.DEFAULT, so the upload reply is the same whether or not a service is triggered.
 */
package io.toro.martini.ftp;

import io.toro.martini.invoker.Service;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;

final class ServiceInvokingFtplet extends DefaultFtplet {

  private final ExecutorService executorService;

  ServiceInvokingFtplet(ExecutorService executorService) {
    this.executorService = Objects.requireNonNull(executorService, "null ExecutorService");
  }

  @Override public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
    Optional<FtpFile> uploaded = getFtpFile(session, request);
    if (!uploaded.isPresent()) {
      return FtpletResult.DEFAULT;
    }

    Optional<Service> service = findServiceDirectory(session, uploaded.get()).map(ServiceDirectory::getService);
    if (!service.isPresent()) {
      return FtpletResult.DEFAULT;
    }

    // submit only queues the trigger and returns without waiting, so the service runs apart from
    // the FTP command thread.
    executorService.submit(new FtpServerUploadTrigger(uploaded.get(), service.get()));

    return FtpletResult.DEFAULT;
  }

  private Optional<FtpFile> getFtpFile(FtpSession session, FtpRequest request) {
    String fileName = request.getArgument();
    FtpFile file;
    try {
      file = session.getFileSystemView().getFile(fileName);
    }
    catch (Exception ex) {
      return Optional.empty();
    }

    if (!(file instanceof NativeFtpFile)) {
      return Optional.empty();
    }
    return Optional.of(file);
  }

  private Optional<ServiceDirectory> findServiceDirectory(FtpSession session, FtpFile ftpFile) {
    if (ftpFile instanceof ServiceDirectory) {
      return Optional.of((ServiceDirectory) ftpFile);
    }

    Path path = Paths.get(ftpFile.getAbsolutePath());
    FileSystemView fsv = session.getFileSystemView();
    // Walks toward the root, nearest parent first: for "/a/b/c.txt" it checks "/a/b", then "/a",
    // then "/", and stops once "/" has no parent.
    while (path.getParent() != null) {
      path = path.getParent();
      FtpFile file;
      try {
        file = fsv.getFile(path.toString());
      }
      catch (FtpException e) {
        // A parent that can't be resolved is skipped, and the search carries on upward.
        continue;
      }

      if (file instanceof ServiceDirectory) {
        return Optional.of((ServiceDirectory) file);
      }
    }
    return Optional.empty();
  }
}
