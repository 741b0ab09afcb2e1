package io.toro.martini.ftp;

import io.toro.martini.endpoint.FtpServerEndpoint;

import org.apache.ftpserver.ftplet.Ftplet;

/**
 * Consulted once for each endpoint when its server is created. name() becomes the key in the
 * server's Ftplet map.
 */
interface FtpletFactory
{
   /**
    * The name of the Ftplet
    */
   String name();

   /**
    * Create an instance of the Ftplet, or null if
    * the Ftplet is not applicable for the given endpoint.
    *
    * @param endpoint the endpoint in question
    * @return the Ftplet, or null if N/A.
    */
   Ftplet create(FtpServerEndpoint endpoint);
}
