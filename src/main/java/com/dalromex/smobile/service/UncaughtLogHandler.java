/*
 * Logs each stack frame of an uncaught throwable as one error line, then forwards the thread and
 * throwable to the handler supplied at construction, if any.
 */
package com.dalromex.smobile.service;

import com.voipswitch.util.Logger;

/**
 * A handler for uncaught Exceptions: logs the stack trace, then passes the
 * exception on to the previous handler.
 */
public final class UncaughtLogHandler implements Thread.UncaughtExceptionHandler {

  private Thread.UncaughtExceptionHandler defaultHandler;

  final SipService service;

  public UncaughtLogHandler(SipService service, Thread.UncaughtExceptionHandler defaultHandler) {
    this.service = service;
    this.defaultHandler = defaultHandler;
  }

  @Override
  public final void uncaughtException(Thread thread, Throwable throwable) {
    // Only the top throwable's frames are logged; its cause chain is not walked.
    if (throwable != null) {
      StackTraceElement[] stackTrace = throwable.getStackTrace();
      if (stackTrace != null) {
        for (StackTraceElement element : stackTrace) {
          Logger.error(String.format("%s:%s (%s:%d)", element.getClassName(), element.getMethodName(), element.getFileName(), element.getLineNumber()));
        }
      }
    }
    // With a null previous handler, logging is the only effect.
    if (defaultHandler != null) {
      defaultHandler.uncaughtException(thread, throwable);
    }
  }
}
