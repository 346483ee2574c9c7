package io.flutter.embedding.engine.renderer;

import android.content.Intent;
import android.net.Uri;

/** Calls that exist only from SDK 33 on, kept apart so older devices never load them. */
public final class Api33Impl {

  private Api33Impl() {}

  /** The intent's `EXTRA_STREAM` as a Uri. */
  public static Uri getStreamExtra(final Intent intent) {
    return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
  }
}
