/*
 * Unchecked wrapper; continuation runners unwrap its cause when that cause is an Exception.
 */
package app.tasks;

public class RuntimeExecutionException extends RuntimeException {
  public RuntimeExecutionException(Throwable cause) {
    super(cause);
  }
}
