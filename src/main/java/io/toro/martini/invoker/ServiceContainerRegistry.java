package io.toro.martini.invoker;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The service containers of a package.
 */
public final class ServiceContainerRegistry
{

   private final List<ServiceContainer> containers;

   public ServiceContainerRegistry(List<ServiceContainer> containers)
   {
      this.containers = containers;
   }

   /**
    * @param prefix the start of the names wanted; "" for all
    * @return the containers whose name starts with the prefix
    */
   public List<ServiceContainer> containers(String prefix)
   {
      // The empty prefix matches every container, since every string starts with "". A null prefix
      // makes startsWith throw NullPointerException.
      return containers.stream()
                       .filter(container -> container.name().startsWith(prefix))
                       .collect(Collectors.toList());
   }
}
