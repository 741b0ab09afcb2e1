package io.toro.martini.endpoint;

/**
 * A {@link Trigger} that runs on its own, building its context and firing itself.
 */
public interface RunnableTrigger
      extends Runnable, Trigger<Object>
{
}
