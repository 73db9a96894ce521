/*
 * Integer constants for the stages of an asynchronous task, from pending through running and
 * post-execution to finished.
 */
package com.selnofen.core.async;

/**
 * Possible states of an asynchronous task.
 */
public final class AsyncState {

  protected AsyncState () {
    // Holds constants only.
  }

  public static final int PENDING = 1;


  public static final int RUNNING = 2;

  public static final int POST_EXECUTED = 3;

  public static final int FINISHED = 4;

}
