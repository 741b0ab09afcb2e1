/*
 * Wires up one FTP server endpoint by hand and starts it. start builds a package named examples
 * with one java container Text holding two services. It also builds a factory that resolves that
 * package by name and reads users from a properties file, and an endpoint, then starts the
 * endpoint and returns its handle. main only parses the three arguments and prints the handle's
 * name. A shutdown hook stops the server, then shuts down the executor that the ftplet factory
 * shares.
 */
package io.toro.martini.ftp;

import io.toro.martini.endpoint.DeferredTrigger;
import io.toro.martini.endpoint.FtpServerEndpoint;
import io.toro.martini.invoker.Service;
import io.toro.martini.invoker.ServiceContainer;
import io.toro.martini.invoker.ServiceContainerRegistry;
import io.toro.martini.ipackage.MartiniPackage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;

/**
 * Starts the FTP server endpoint {@code ftp} for the package {@code examples}.
 * Usage: {@code FtpServerMain <file-system root> <port> <users file>}
 */
public final class FtpServerMain
{

   private FtpServerMain()
   {
      throw new AssertionError();
   }

   public static void main(String[] args)
   {
      // Missing arguments throw ArrayIndexOutOfBoundsException, and a non-numeric port throws
      // NumberFormatException, before anything starts.
      DeferredTrigger<Void> trigger = start(Paths.get(args[0]), Integer.parseInt(args[1]), Paths.get(args[2]));
      System.out.println(trigger.name());
   }

   static DeferredTrigger<Void> start(Path fileSystemRoot,
                                      int port,
                                      Path usersFile)
   {
      // lineCount and sum stand in for the user-written services that a Martini package holds.
      List<Service> services = Arrays.asList(
            service("lineCount", List::size),
            service("sum", lines -> lines.stream().mapToInt(Integer::parseInt).sum()));
      ServiceContainer text = new ServiceContainer("java", "Text", services);
      MartiniPackage examples = new MartiniPackage(
            "examples", new ServiceContainerRegistry(Collections.singletonList(text)));

      // The second argument resolves only the name examples and gives null for any other; the
      // third builds the endpoint's user manager from the properties file, with passwords compared
      // as clear text.
      FtpServerDeferredTriggerFactory factory = new FtpServerDeferredTriggerFactory(
            fileSystemRoot,
            name -> examples.getName().equals(name) ? examples : null,
            endpoint ->
            {
               PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
               users.setFile(usersFile.toFile());
               users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
               return users.createUserManager();
            });
      // Single-threaded, so the work submitted to it through the ftplet factory runs one task at a
      // time.
      ExecutorService executor = Executors.newSingleThreadExecutor();
      factory.setFtpletFactories(Collections.singletonList(new ServiceInvokingFtpletFactory(executor)));
      factory.setConnectionConfigFactory(new ConnectionConfigFactory());
      factory.setDataConnectionConfigurationFactory(new DataConnectionConfigurationFactory());

      DeferredTrigger<Void> trigger = factory.create(new FtpServerEndpoint("ftp", "examples", port), null);
      // The trigger is stopped before the executor is shut down, because an executor that has been
      // shut down rejects any task submitted after.
      Runtime.getRuntime().addShutdownHook(new Thread(() ->
                                                      {
                                                         trigger.stop();
                                                         executor.shutdown();
                                                      }));
      return trigger;
   }

   private static Service service(String name,
                                  Function<List<String>, Object> body)
   {
      return new Service()
      {
         @Override
         public String name()
         {
            return name;
         }

         @Override
         public Object execute(Map<String, Object> input) throws Exception
         {
            // Reads the whole file under the file key as lines, so a file of 1, 2 and 39 on three
            // lines gives 42 to sum and 3 to lineCount; a line that is not a number lets
            // NumberFormatException leave execute.
            return body.apply(Files.readAllLines((Path) input.get("file")));
         }
      };
   }
}
