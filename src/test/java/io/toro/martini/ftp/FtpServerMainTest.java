/*
 * Starts the FtpServerMain setup before each test, on a free port with a fresh temporary root, and
 * stops it after each test; in between, an FTP client drives it. The tests check login and
 * browsing of package, container and service folders. They check that an upload into a service
 * folder is replaced by a -output or -error file, and which directories and files really exist on
 * disk. They also check the factory's context types and the file view directly.
 */
package io.toro.martini.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.martini.endpoint.DeferredTrigger;
import io.toro.martini.invoker.Service;
import io.toro.martini.invoker.ServiceContainerRegistry;
import io.toro.martini.ipackage.MartiniPackage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.ftplet.FtpException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpServerMainTest
{

   /**
    * Relative to the working directory; it must let the user "user" log in with "password", as
    * connect expects.
    */
   private static final Path USERS = Paths.get("conf/users.properties");
   /**
    * Paths go package, then container as type-name, then service.
    */
   private static final String LINE_COUNT = "/examples/java-Text/lineCount";
   private static final String SUM = "/examples/java-Text/sum";

   @TempDir
   Path root;
   private int port;
   private DeferredTrigger<Void> trigger;

   @BeforeEach
   void start() throws Exception
   {
      // Port 0 lets the system pick a free port; the socket is closed at once so the FTP server
      // can bind that number.
      try (ServerSocket socket = new ServerSocket(0))
      {
         port = socket.getLocalPort();
      }
      trigger = FtpServerMain.start(root, port, USERS);
   }

   @AfterEach
   void stop()
   {
      trigger.stop();
   }

   @Test
   void startsUnderItsTriggerNameAndStops() throws Exception
   {
      // The name joins the trigger type key ftp-server, the package examples and the endpoint name
      // ftp.
      assertEquals("ftp-server-examples:ftp", trigger.name());
      connect().disconnect();
      trigger.stop();
      // Once the trigger is stopped, nothing listens on the port, so a plain connect is refused.
      assertThrows(ConnectException.class, () -> new FTPClient().connect("127.0.0.1", port));

      // A root that does not exist is refused at start.
      IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                                                      () -> FtpServerMain.start(root.resolve("missing"), port, USERS));
      assertTrue(refused.getMessage().startsWith("Expecting a directory but got"), refused.getMessage());
   }

   @Test
   void logsInOnlyWithThePassword() throws Exception
   {
      connect().disconnect();
      FTPClient client = new FTPClient();
      client.connect("127.0.0.1", port);
      // 530 is the FTP reply for a refused login.
      assertFalse(client.login("user", "wrong"));
      assertEquals(530, client.getReplyCode());
      client.disconnect();
   }

   @Test
   void browsesPackageContainersAndServices() throws Exception
   {
      FTPClient client = connect();
      // The root lists packages, a package lists its containers and a container lists its
      // services.
      assertEquals(Collections.singletonList("examples"), names(client, "/"));
      assertEquals(Collections.singletonList("java-Text"), names(client, "/examples"));
      assertEquals(Arrays.asList("lineCount", "sum"), names(client, "/examples/java-Text"));

      assertTrue(client.changeWorkingDirectory("examples"));
      assertTrue(client.changeWorkingDirectory("java-Text/sum"));
      assertEquals(SUM, client.printWorkingDirectory());
      // Relative moves, .. included, resolve against the current folder.
      assertTrue(client.changeWorkingDirectory("../lineCount"));
      assertEquals(LINE_COUNT, client.printWorkingDirectory());
      // An unknown container fails with 550 and leaves the working folder where it was.
      assertFalse(client.changeWorkingDirectory("/examples/nosuch"));
      assertEquals(550, client.getReplyCode());
      assertEquals(LINE_COUNT, client.printWorkingDirectory());
      client.disconnect();
   }

   @Test
   void uploadRunsTheServiceOfItsFolder() throws Exception
   {
      FTPClient client = connect();
      // Three lines give 3; the upload is replaced by a file with its name plus -output.
      upload(client, LINE_COUNT + "/a.txt", "x\ny\nz\n");
      assertEquals(Collections.singletonList("a.txt-output"), awaitResult(client, LINE_COUNT, "a.txt"));
      assertEquals("3", download(client, LINE_COUNT + "/a.txt-output"));

      // A subfolder of a service folder fires the same service: 1 + 2 + 39 gives 42.
      assertTrue(client.makeDirectory(SUM + "/sub"));
      assertTrue(client.changeWorkingDirectory(SUM + "/sub"));
      upload(client, "n.txt", "1\n2\n39\n");
      assertEquals(Collections.singletonList("n.txt-output"), awaitResult(client, ".", "n.txt"));
      assertEquals("42", download(client, "n.txt-output"));
      client.disconnect();
   }

   @Test
   void failingServiceLeavesItsError() throws Exception
   {
      FTPClient client = connect();
      upload(client, SUM + "/bad.txt", "1\nnot a number\n");
      assertEquals(Collections.singletonList("bad.txt-error"), awaitResult(client, SUM, "bad.txt"));
      // The error file starts with the exception's class name, raised by parsing "not a number".
      assertTrue(download(client, SUM + "/bad.txt-error").startsWith("java.lang.NumberFormatException"));
      client.disconnect();
   }

   @Test
   void serviceFoldersHoldRealFilesAndOnlyThey() throws Exception
   {
      FTPClient client = connect();
      String sub = LINE_COUNT + "/sub";
      assertTrue(client.makeDirectory(sub));
      // Folders made over FTP are real directories under the temporary root.
      assertTrue(Files.isDirectory(root.resolve("examples/java-Text/lineCount/sub")));
      upload(client, sub + "/f.txt", "one\n");
      awaitResult(client, sub, "f.txt");
      // The result is a plain file, which can then be renamed, read and deleted like any other.
      assertTrue(client.listFiles(sub)[0].isFile());
      assertTrue(client.rename(sub + "/f.txt-output", sub + "/renamed"));
      assertEquals("1", download(client, sub + "/renamed"));
      assertTrue(client.deleteFile(sub + "/renamed"));
      assertTrue(client.removeDirectory(sub));
      // Removing the empty folder over FTP removes it from disk too.
      assertFalse(Files.exists(root.resolve("examples/java-Text/lineCount/sub")));

      // Only service folders and their subfolders accept files; storing at the root, package or
      // container level fails with 550.
      for (String notWritable : Arrays.asList("/", "/examples", "/examples/java-Text"))
      {
         assertFalse(client.storeFile(notWritable + "/x.txt", new ByteArrayInputStream(new byte[1])), notWritable);
         assertEquals(550, client.getReplyCode());
      }
      client.disconnect();
   }

   @Test
   void contextTypeMapNamesWhatAServiceReceives() throws Exception
   {
      // Neither the provider nor the user manager is needed for the type key and the context
      // types.
      FtpServerDeferredTriggerFactory factory = new FtpServerDeferredTriggerFactory(root, name -> null,
                                                                                    endpoint -> null);
      assertEquals("ftp-server", factory.getTriggerType().getKey());

      Path file = Files.write(root.resolve("in.txt"), "text".getBytes(StandardCharsets.UTF_8));
      Map<String, Object> received = new HashMap<>();
      Service service = new Service()
      {
         @Override
         public String name()
         {
            return "capture";
         }

         @Override
         public Object execute(Map<String, Object> input)
         {
            received.putAll(input);
            return null;
         }
      };
      // Runs the upload trigger directly on this thread, with the service capturing what it
      // receives.
      new FtpServerUploadTrigger(new NativeFtpFile(Paths.get("/in.txt"), file, null), service).run();

      Map<String, Class> types = factory.getContextTypeMap();
      assertEquals(types.keySet(), received.keySet());
      // Each received value must be an instance of the type that the map declares for its name.
      types.forEach((name, type) -> assertTrue(type.isInstance(received.get(name)), name));
   }

   @Test
   void getFileRefusesEmptyPathsAndFindsNoFilesUnderUnknownFolders() throws Exception
   {
      MartiniPackage empty = new MartiniPackage("p", new ServiceContainerRegistry(Collections.emptyList()));
      // A package with no containers, so every container folder is unknown.
      PackageFileSystemView view = new PackageFileSystemView(root, empty, null);
      assertThrows(FtpException.class, () -> view.getFile(""));
      // A path under an unknown container gives null rather than an exception, while an empty path
      // throws FtpException.
      assertNull(view.getFile("/p/none/service/file"));
   }

   private FTPClient connect() throws Exception
   {
      FTPClient client = new FTPClient();
      client.connect("127.0.0.1", port);
      assertTrue(client.login("user", "password"));
      // Passive mode has the client open the data connections, and binary mode sends bytes
      // unchanged, so line endings reach the services as written.
      client.enterLocalPassiveMode();
      client.setFileType(FTP.BINARY_FILE_TYPE);
      return client;
   }

   private static List<String> names(FTPClient client,
                                     String dir) throws Exception
   {
      // A failed listing returns null, which makes Arrays.asList throw NullPointerException.
      return Arrays.asList(client.listNames(dir));
   }

   private static void upload(FTPClient client,
                              String path,
                              String content) throws Exception
   {
      assertTrue(client.storeFile(path, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))));
   }

   /**
    * Waits until the upload is gone, which the trigger removes last, and answers what its folder holds then.
    */
   private static List<String> awaitResult(FTPClient client,
                                           String dir,
                                           String upload) throws Exception
   {
      // Polls every 50 ms for up to ten seconds; if the upload is still there at the deadline, the
      // returned list holds it and the caller's assertion fails.
      long deadline = System.currentTimeMillis() + 10_000;
      List<String> names = names(client, dir);
      while (names.contains(upload) && System.currentTimeMillis() < deadline)
      {
         Thread.sleep(50);
         names = names(client, dir);
      }
      return names;
   }

   private static String download(FTPClient client,
                                  String path) throws Exception
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      assertTrue(client.retrieveFile(path, out));
      // Decodes as UTF-8, matching how upload encodes.
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
   }
}
