package io.toro.martini.endpoint;

/**
 * A {@link DeferredTrigger} that runs the given action when stopped.
 */
public final class StoppableTrigger
      implements DeferredTrigger<Void>
{

   private final String name;
   private final Runnable onStop;

   public StoppableTrigger(String name,
                           Runnable onStop)
   {
      this.name = name;
      this.onStop = onStop;
   }

   @Override
   public String name()
   {
      return name;
   }

   @Override
   public void stop()
   {
      // Each call runs onStop again. The test stops the FTP trigger twice, once in the test and
      // once after it.
      onStop.run();
   }
}
