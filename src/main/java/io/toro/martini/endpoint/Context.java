package io.toro.martini.endpoint;

import java.util.Map;

/**
 * The variables that a trigger hands to a service.
 */
public interface Context
{

   /**
    * Keys are the variable names that a service receives.
    */
   Map<String, Object> asMap();
}
