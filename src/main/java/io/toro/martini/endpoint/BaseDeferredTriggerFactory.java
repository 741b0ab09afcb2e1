package io.toro.martini.endpoint;

import java.util.Map;

/**
 * Starts the {@link DeferredTrigger}s of one kind of {@link Endpoint}.
 *
 * @param <E> the endpoint class served
 * @param <T> what the triggers answer
 */
public abstract class BaseDeferredTriggerFactory<E extends Endpoint, T>
{

   /**
    * Kept as given; no check is made on it here.
    */
   private final Class<E> endpointClass;

   protected BaseDeferredTriggerFactory(Class<E> endpointClass)
   {
      this.endpointClass = endpointClass;
   }

   /**
    * Starts the triggers of one endpoint and answers the handle that stops them. FtpServerMain
    * passes a null trigger here.
    */
   public abstract DeferredTrigger<T> create(E endpoint,
                                             Trigger<T> trigger);

   public abstract Endpoint.Type getTriggerType();

   /**
    * @return the names and types of the variables that the triggers hand to a service
    */
   public abstract Map<String, Class> getContextTypeMap();
}
