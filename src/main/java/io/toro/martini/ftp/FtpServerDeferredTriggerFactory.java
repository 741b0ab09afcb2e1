/*
 * Builds and starts one Apache FtpServer per FTP server endpoint and returns a trigger whose stop
 * action shuts that server down. create assembles an FtpServerFactory from the optional connection
 * and data-connection configuration factories, a package-backed file system, a per-endpoint user
 * manager, a single listener on the endpoint's port and whichever ftplets apply to the endpoint,
 * then starts the server. The setters only affect servers built by later create calls, since each
 * server is assembled from the fields as they stand when create runs.
 */
package io.toro.martini.ftp;

import io.toro.martini.endpoint.BaseDeferredTriggerFactory;
import io.toro.martini.endpoint.DeferredTrigger;
import io.toro.martini.endpoint.Endpoint;
import io.toro.martini.endpoint.FileBasedContext;
import io.toro.martini.endpoint.FtpServerEndpoint;
import io.toro.martini.endpoint.StoppableTrigger;
import io.toro.martini.endpoint.Trigger;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.MartiniPackageProvider;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfiguration;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;

final class FtpServerDeferredTriggerFactory
      extends BaseDeferredTriggerFactory<FtpServerEndpoint, Void>
{

   private final MartiniPackageProvider packageProvider;
   private final Path fileSystemRoot;
   private final UserManagerFactory userManagerFactory;
   /**
    * Starts as an empty list so create works with no ftplets configured; whatever the setter
    * supplies must not be null by the time create runs, because createFtplets iterates it.
    */
   private List<FtpletFactory> ftpletFactories;
   /**
    * This and the data connection factory are optional: when null, create leaves the
    * FtpServerFactory and ListenerFactory defaults in place.
    */
   private ConnectionConfigFactory connectionConfigFactory;
   private DataConnectionConfigurationFactory dataConnectionConfigurationFactory;

   FtpServerDeferredTriggerFactory(Path fileSystemRoot,
                                   MartiniPackageProvider packageProvider,
                                   UserManagerFactory userManagerFactory)
   {
      super(FtpServerEndpoint.class);
      this.fileSystemRoot = Objects.requireNonNull(fileSystemRoot, "null fileSystemRoot");
      this.packageProvider = Objects.requireNonNull(packageProvider, "null packageProvider");
      this.userManagerFactory = Objects.requireNonNull(userManagerFactory, "null userManagerFactory");
      this.ftpletFactories = Collections.emptyList();
   }

   public void setFtpletFactories(List<FtpletFactory> ftpletFactories)
   {
      this.ftpletFactories = ftpletFactories;
   }

   void setConnectionConfigFactory(ConnectionConfigFactory connectionConfigFactory)
   {
      this.connectionConfigFactory = connectionConfigFactory;
   }

   void setDataConnectionConfigurationFactory(DataConnectionConfigurationFactory dataConnectionConfigurationFactory)
   {
      this.dataConnectionConfigurationFactory = dataConnectionConfigurationFactory;
   }

   @Override
   public DeferredTrigger<Void> create(FtpServerEndpoint endpoint,
                                       Trigger<Void> trigger)
   {
      FtpServerFactory factory = new FtpServerFactory();
      if (connectionConfigFactory != null)
      {
         factory.setConnectionConfig(connectionConfigFactory.createConnectionConfig());
      }
      // The package is looked up from the provider on every create, so each server serves the
      // package as it is loaded at that moment.
      factory.setFileSystem(createFileSystemFactory(endpoint.packageName()));
      factory.setUserManager(createUserManager(endpoint));
      // Exactly one listener, registered under the name default, binds to the endpoint's port.
      factory.addListener("default", createListener(endpoint.port()));
      factory.setFtplets(createFtplets(endpoint));
      try
      {
         FtpServer server = factory.createServer();
         // The server is already running before the trigger exists; the StoppableTrigger only
         // carries server::stop, so stopping the trigger is what shuts the server down.
         server.start();
         return new StoppableTrigger(createName(endpoint), server::stop);
      }
      catch (FtpException ex)
      {
         // FtpException is checked, so it is wrapped; callers of create see a RuntimeException
         // with the original as its cause.
         throw new RuntimeException("Unable to create ftp server due to exception", ex);
      }
   }

   @Override
   public Endpoint.Type getTriggerType()
   {
      return Endpoint.Type.FTP_SERVER;
   }

   @Override
   public Map<String, Class> getContextTypeMap()
   {
      return FileBasedContext.getTypeMap();
   }

   private String createName(FtpServerEndpoint endpoint)
   {
      String name = endpoint.name();
      if (endpoint.packageName() != null)
      {
         name = endpoint.packageName() + ":" + name;
      }
      // Example: an endpoint named upload in package orders gives KEY-orders:upload, where KEY is
      // the FTP_SERVER type key; with no package name it gives KEY-upload.
      return getTriggerType().getKey() + "-" + name;
   }

   private Map<String, Ftplet> createFtplets(FtpServerEndpoint endpoint)
   {
      // Factories run in list order and the LinkedHashMap keeps that order; a factory returning
      // null is skipped, and a later factory with an already used name replaces the earlier ftplet
      // but keeps its original position.
      Map<String, Ftplet> ftplets = new LinkedHashMap<>();
      for (FtpletFactory factory : ftpletFactories)
      {
         Ftplet ftplet = factory.create(endpoint);
         if (ftplet == null)
         {
            continue;
         }
         ftplets.put(factory.name(), ftplet);
      }
      return ftplets;
   }

   private Listener createListener(int port)
   {
      ListenerFactory factory = new ListenerFactory();
      if (dataConnectionConfigurationFactory != null)
      {
         DataConnectionConfiguration config = dataConnectionConfigurationFactory.createDataConnectionConfiguration();
         factory.setDataConnectionConfiguration(config);
      }
      factory.setPort(port);
      return factory.createListener();
   }

   private UserManager createUserManager(FtpServerEndpoint endpoint)
   {
      return userManagerFactory.create(endpoint);
   }

   /**
    * If the package is not loaded, PackageFileSystemFactory rejects the null package with a
    * NullPointerException, and a root that is not a directory fails with IllegalArgumentException,
    * both while create is still building the server.
    */
   private FileSystemFactory createFileSystemFactory(String packageName)
   {
      MartiniPackage thePackage = packageProvider.getLoadedPackage(packageName);
      return new PackageFileSystemFactory(thePackage, fileSystemRoot);
   }
}
