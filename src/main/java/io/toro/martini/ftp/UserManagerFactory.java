package io.toro.martini.ftp;

import io.toro.martini.endpoint.FtpServerEndpoint;

import org.apache.ftpserver.ftplet.UserManager;

/**
 * Factory for {@link UserManager}s of FTP server endpoints.
 */
interface UserManagerFactory {

  /**
   * Creates a {@link UserManager} implementation for a given {@link FtpServerEndpoint}.
   *
   * @param endpoint Given {@link FtpServerEndpoint} to create a {@link UserManager} for.
   *
   * @return The newly created {@link UserManager}.
   */
  UserManager create(FtpServerEndpoint endpoint);
}
