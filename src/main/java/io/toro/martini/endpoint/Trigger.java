package io.toro.martini.endpoint;

/**
 * Fires a service with the variables of a {@link Context}.
 *
 * @param <T> what firing answers
 */
public interface Trigger<T>
{

   /**
    * Answers the result of firing. T is Object for a RunnableTrigger.
    */
   T fire(Context context);
}
