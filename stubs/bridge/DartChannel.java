package bridge;

import calls.ChannelCall;
import calls.ChannelResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Flutter engine's method channel. Dart's calls reach the host's handler at once;
 * what the host invokes on Dart is kept in [invoked] for the Dart side (a test, the example).
 */
public final class DartChannel {

  public interface Handler {
    void onMethodCall(ChannelCall call, ChannelResult result);
  }

  public final List<ChannelCall> invoked = new ArrayList<>();

  private final Handler handler;

  public DartChannel(final Handler handler) {
    this.handler = handler;
  }

  /** Dart calls [method]; the result holds the host's answer once it is given. */
  public ChannelResult call(final String method, final Object arguments) {
    final ChannelResult result = new ChannelResult();
    handler.onMethodCall(new ChannelCall(method, arguments), result);
    return result;
  }

  /** No Dart code answers here, so [callback] is never called. */
  public void invoke(final String method, final Object arguments, final ChannelResult callback) {
    invoked.add(new ChannelCall(method, arguments));
  }
}
