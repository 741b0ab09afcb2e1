/*
 * Holds the settings of one FTP server endpoint: its name, the package it serves and the port to
 * listen on, all fixed at construction.
 */
package io.toro.martini.endpoint;

/**
 * An {@link Endpoint} that serves its package over FTP on a port.
 */
public final class FtpServerEndpoint
      implements Endpoint
{

   private final String name;
   private final String packageName;
   /**
    * Stored unchecked; FtpServerMain takes it from the command line.
    */
   private final int port;

   public FtpServerEndpoint(String name,
                            String packageName,
                            int port)
   {
      this.name = name;
      this.packageName = packageName;
      this.port = port;
   }

   @Override
   public String name()
   {
      return name;
   }

   @Override
   public String packageName()
   {
      return packageName;
   }

   public int port()
   {
      return port;
   }
}
