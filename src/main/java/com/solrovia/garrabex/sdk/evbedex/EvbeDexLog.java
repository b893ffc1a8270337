/*
 * Routes info, debug and error logging to the shared controller, with a fixed first argument of 0
 * and a separate numeric code for each level.
 */
package com.solrovia.garrabex.sdk.evbedex;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

/**
 * Log class to help log messages
 */
abstract class EvbeDexLog
{
  private static final GarraBexController controller = GarraBexController.getInstance();

  static void info( String logTag, String msg )
  {
    controller.log( 0, 3917492, logTag, msg );
  }

  static void debug( String logTag, String msg )
  {
    controller.log( 0, 3917494, logTag, msg );
  }

  static void error( Throwable e )
  {
    controller.log( 0, 3917497, e );
  }
}
