package io.toro.martini.invoker;

import java.util.Map;

/**
 * A service of a Martini package: user code, run with the variables of its trigger.
 */
public interface Service
{

   String name();

   /**
    * Any exception thrown fails the run. input holds the variables of the trigger's context.
    */
   Object execute(Map<String, Object> input) throws Exception;
}
