package io.toro.martini.endpoint;

/**
 * The handle of a started trigger, which fires later, until it is stopped.
 *
 * @param <T> what the trigger answers
 */
public interface DeferredTrigger<T>
{

   String name();

   /**
    * After stopping, the FTP server refuses new connections, as the test checks.
    */
   void stop();
}
