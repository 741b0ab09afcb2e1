package io.toro.martini.ipackage;

/**
 * Gives the packages that are loaded, by name.
 */
public interface MartiniPackageProvider
{

   /**
    * The provider in FtpServerMain answers null for unknown names.
    */
   MartiniPackage getLoadedPackage(String name);
}
