/*
 * Builds a send intent from the -Dshare path, starts MainActivity under Robolectric and prints
 * whether getInitialShare gave text or a file with its byte count.
 */
package it.galnorex.app;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start example, not a test: shares the file or text `-Dshare=` names, prints what Dart gets. */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {

  @Test
  public void printInitialShare() {
    final File file = new File(System.getProperty("share", ""));
    final Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, file.getPath());
    // Only an existing regular file is attached as a stream; otherwise Dart gets the path as plain
    // text.
    if (file.isFile()) intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file.getAbsoluteFile()));
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    final Map<?, ?> share = (Map<?, ?>) activity.channel.call("getInitialShare", null).value;
    final Object bytes = share.get("bytes");
    System.out.println(bytes == null ? "Dart got text: " + share.get("text")
        : "Dart got file " + share.get("name") + ", " + ((byte[]) bytes).length + " bytes");
  }
}
