/*
 * Pairs a package name with the registry of its service containers; both are fixed at
 * construction.
 */
package io.toro.martini.ipackage;

import io.toro.martini.invoker.ServiceContainerRegistry;

/**
 * A Martini package: a name and the registry of its service containers.
 */
public final class MartiniPackage
{

   private final String name;
   private final ServiceContainerRegistry serviceContainerRegistry;

   public MartiniPackage(String name,
                         ServiceContainerRegistry serviceContainerRegistry)
   {
      this.name = name;
      this.serviceContainerRegistry = serviceContainerRegistry;
   }

   public String getName()
   {
      // FtpServerMain's provider matches packages by this name, and the FTP root lists it as a
      // folder, such as /examples.
      return name;
   }

   public ServiceContainerRegistry getServiceContainerRegistry()
   {
      return serviceContainerRegistry;
   }
}
