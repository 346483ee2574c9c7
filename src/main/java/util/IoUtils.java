package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {

  private IoUtils() {}

  /** Copies all that is left of [in] to [out]; neither is closed. */
  public static void copy(final InputStream in, final OutputStream out) throws IOException {
    final byte[] buffer = new byte[8192];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
  }
}
