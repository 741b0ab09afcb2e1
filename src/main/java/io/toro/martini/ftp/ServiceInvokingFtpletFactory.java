/*
 * Supplies ServiceInvokingFtplet instances under that class's name. Each create call builds a new
 * ftplet that shares this factory's executor, and the endpoint argument is not used.
 */
package io.toro.martini.ftp;

import io.toro.martini.endpoint.FtpServerEndpoint;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.apache.ftpserver.ftplet.Ftplet;

final class ServiceInvokingFtpletFactory implements FtpletFactory {

  private final ExecutorService executorService;

  ServiceInvokingFtpletFactory(ExecutorService executorService) {
    this.executorService = Objects.requireNonNull(executorService, "null ExecutorService");
  }

  @Override
  public String name() {
    return ServiceInvokingFtplet.class.getName();
  }

  @Override
  public Ftplet create(FtpServerEndpoint endpoint) {
    return new ServiceInvokingFtplet(executorService);
  }
}
