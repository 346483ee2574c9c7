package errors;

public final class Errors {

  private Errors() {}

  /** Always throws; the message is followed by the value it is about. */
  public static void fail(final Object value, final String message) {
    throw new IllegalArgumentException(message + value);
  }
}
