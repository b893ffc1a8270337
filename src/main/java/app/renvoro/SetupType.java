package app.renvoro;

/**
 * Number of rear speakers in the surround system being set up.
 */
public enum SetupType {
   /**
    * Indicates that the user is creating a surround sound system with single rear speaker.
    */
   SETUP_TYPE_ONE_REAR,

   /**
    * Indicates that the user is creating a surround sound system with two rear speaker.
    */
   SETUP_TYPE_TWO_REAR
}
