/*
 * Groups services under a name and a type; the FTP tree shows a container as the folder type-name,
 * such as java-Text.
 */
package io.toro.martini.invoker;

import java.util.List;

/**
 * A named group of services of one type.
 */
public final class ServiceContainer
{

   private final String type;
   private final String name;
   private final List<Service> services;

   public ServiceContainer(String type,
                           String name,
                           List<Service> services)
   {
      this.type = type;
      this.name = name;
      // Kept as given, so services() returns this same list.
      this.services = services;
   }

   public String type()
   {
      return type;
   }

   public String name()
   {
      return name;
   }

   public List<Service> services()
   {
      return services;
   }
}
