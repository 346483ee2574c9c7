package calls;

/**
 * Stand-in for the Flutter engine's reply to one Dart call: the answer is kept for the Dart side
 * (a test, the example) to read. Like the engine's, it takes one answer only.
 */
public class ChannelResult {

  public boolean answered;

  public boolean notImplemented;

  public Object value;

  public String errorCode;

  public String errorMessage;

  public void success(final Object value) {
    answer();
    this.value = value;
  }

  public void error(final String code, final String message, final Object details) {
    answer();
    errorCode = code;
    errorMessage = message;
  }

  public void notImplemented() {
    answer();
    notImplemented = true;
  }

  private void answer() {
    if (answered) throw new IllegalStateException("Reply already submitted");
    answered = true;
  }
}
