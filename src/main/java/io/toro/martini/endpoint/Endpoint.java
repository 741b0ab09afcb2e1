package io.toro.martini.endpoint;

/**
 * An endpoint of a Martini package: a named source of events that fire the package's services.
 */
public interface Endpoint
{

   String name();

   /**
    * @return the name of the package that the endpoint belongs to
    */
   String packageName();

   enum Type
   {
      /**
       * The key heads trigger names, as in "ftp-server-examples:ftp", and is what getKey answers.
       */
      FTP_SERVER("ftp-server");

      private final String key;

      Type(String key)
      {
         this.key = key;
      }

      public String getKey()
      {
         return key;
      }
   }
}
