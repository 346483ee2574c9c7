package calls;

import java.util.Map;

/** Stand-in for the Flutter engine's method call: a method name and its arguments. */
public final class ChannelCall {

  public final String method;

  public final Object arguments;

  public ChannelCall(final String method, final Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The argument named [key] when the arguments are a map; null otherwise. */
  public Object argument(final String key) {
    return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
  }
}
