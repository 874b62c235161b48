/*
 * Logs to standard output. Each warn, error and debug line starts with the target class's name;
 * overloads taking a Throwable print a second line with its toString, not its stack trace. Both
 * level checks return false, yet info and debug still print when called.
 */
package com.melritia.internal;

public class MelritiaLogger {

  private Class _target;

  public MelritiaLogger(Class target) {
    _target = target;
  }
  /**
   * With no target, lines are prefixed with this logger's own class name.
   */
  public MelritiaLogger(){
    _target = MelritiaLogger.class;
  }
  public static MelritiaLogger getLog(Class target) {
    return new MelritiaLogger(target);
  }

  public void warn(String message, Throwable e) {

    System.out.println(_target.getName() + " " + message);
    System.out.println(_target.getName() + " " + e.toString());
  }

  public void error(String message, Throwable e) {
    System.out.println(_target.getName() + " " + message);
    System.out.println(_target.getName() + " " + e.toString());
  }

  public void debug(String message, Throwable e) {
    System.out.println(_target.getName() + " " + message);
    System.out.println(_target.getName() + " " + e.toString());
  }

  public void warn(String message) {
    System.out.println(_target.getName() + " " + message);
  }

  public void error(String message) {
    System.out.println(_target.getName() + " " + message);
  }

  public void debug(String message) {
    System.out.println(_target.getName() + " " + message);
  }

  /**
   * Always false, so callers that test it first skip info output.
   */
  public boolean isInfoEnabled() {
    return false;
  }

  /**
   * Unlike the other methods, prints the message without the class-name prefix.
   */
  public void info(String message) {
      System.out.println(message);
  }

  public boolean isDebugEnabled() {
    return false;
  }
}
