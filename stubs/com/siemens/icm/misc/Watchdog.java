// Stand-in for the module's watchdog: it reports what it is told and restarts nothing.
package com.siemens.icm.misc;

public class Watchdog
{
  // seconds is the timeout; 0 turns the watchdog off
  public static void start(int seconds)
  {
    if(seconds == 0)
      System.out.println("Watchdog: off");
    else
      System.out.println("Watchdog: started, timeout " + seconds + " s");
  }

  // nothing restarts the module here, so a kick has nothing to reset
  public static void kick()
  {
  }
}
