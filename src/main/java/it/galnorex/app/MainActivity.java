package it.galnorex.app;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import bridge.DartChannel;

import calls.ChannelCall;
import calls.ChannelResult;

import errors.Errors;

import files.FileWalk;
import files.FileWalkIterator;

import host.HostActivity;

import io.flutter.embedding.engine.renderer.Api33Impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import paths.ProviderPaths;

import tuples.Couple;

import util.IoUtils;
import util.MapUtils;

public class MainActivity extends HostActivity {

  public static final int DEFAULT_CODE = 0;

  /**
   * Shared content of the launch intent (`ACTION_VIEW`, `ACTION_PROCESS_TEXT` or
   * `ACTION_SEND`), captured in onCreate.
   */
  public Object initialShare;

  public DartChannel channel;

  /** At most one pending export awaits the system picker's result. */
  public Couple pendingSave;

  /**
   * Copies the bundled `.onnx` OCR models from `assets/ocr/` into app storage,
   * skipping files whose size already matches, and returns the models
   * directory. The models are listed dynamically, so no file name is fixed
   * here.
   */
  public final String copyOcrModels() throws IOException {
    final File dir = new File(getFilesDir(), "models/ocr");
    dir.mkdirs();
    final String[] names = getAssets().list("ocr");
    final ArrayList<String> onnxFiles = new ArrayList<>();
    for (final String name : names != null ? names : new String[0]) {
      if (name.endsWith(".onnx")) onnxFiles.add(name);
    }
    for (final String name : onnxFiles) {
      final File out = new File(dir, name);
      final long assetLength;
      // openFd throws for assets stored compressed, so the models must be packaged uncompressed.
      try (AssetFileDescriptor afd = getAssets().openFd("ocr/" + name)) {
        assetLength = afd.getLength();
      }
      // A missing file has length 0, so it is copied unless the asset itself is empty. A size
      // match alone counts as up to date.
      if (out.length() == assetLength) continue;
      // The copy goes to a ".tmp" file and is then renamed, so an interrupted copy never sits
      // under the final model name. A leftover ".tmp" is overwritten on the next run.
      final File tmp = new File(dir, name + ".tmp");
      try (InputStream in = getAssets().open("ocr/" + name);
          FileOutputStream os = new FileOutputStream(tmp)) {
        IoUtils.copy(in, os);
      }
      tmp.renameTo(out);
    }
    return dir.getAbsolutePath();
  }

  /**
   * Extracts shared content from a received intent as a map the Dart side can
   * decode: file imports (`ACTION_SEND`/`ACTION_VIEW`) with their bytes,
   * shared plain text (`ACTION_SEND`), or text selected in another app
   * (`ACTION_PROCESS_TEXT`, where [returnable] says whether the app expects
   * the edited text back instead of merely reading it). Returns null when
   * the intent carries none of those.
   */
  public final Map<String, Object> extractSharedContent(final Intent intent) {
    if (intent == null) return null;
    // String.valueOf turns a null action into "null", which matches no case, so the switch cannot
    // throw.
    switch (String.valueOf(intent.getAction())) {
      case Intent.ACTION_SEND:
        final Uri stream;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          stream = Api33Impl.getStreamExtra(intent);
        } else {
          @SuppressWarnings("deprecation")
          final Uri legacyStream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
          stream = legacyStream;
        }
        // When an intent carries both a stream and text, the stream wins.
        if (stream != null) return readUriContent(stream);
        final CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (text != null) {
          return MapUtils.mapOf(
              new Couple("type", "text"),
              new Couple("text", text.toString()),
              new Couple("returnable", Boolean.FALSE));
        }
        break;
      case Intent.ACTION_VIEW:
        final Uri data = intent.getData();
        if (data != null) return readUriContent(data);
        break;
      case Intent.ACTION_PROCESS_TEXT:
        final CharSequence selected = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
        if (selected != null) {
          return MapUtils.mapOf(
              new Couple("type", "text"),
              new Couple("text", selected.toString()),
              new Couple(
                  "returnable",
                  !intent.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false)));
        }
        break;
    }
    return null;
  }

  /** Reads a content URI's display name and bytes; null when no stream can be opened. */
  public final Map<String, Object> readUriContent(final Uri uri) {
    // The name falls back in order: the provider's DISPLAY_NAME, then the URI's last path segment,
    // then "documento".
    String name = "documento";
    final String segment = uri.getLastPathSegment();
    if (segment != null) name = segment;
    try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
        name = cursor.getString(0);
      }
    } catch (final SecurityException e) {
      return null;
    }
    final byte[] bytes;
    try (InputStream in = getContentResolver().openInputStream(uri)) {
      if (in == null) return null;
      final ByteArrayOutputStream out =
          new ByteArrayOutputStream(Math.max(8192, in.available()));
      IoUtils.copy(in, out);
      bytes = out.toByteArray();
    } catch (final IOException | SecurityException e) {
      return null;
    }
    return MapUtils.mapOf(new Couple("type", "file"), new Couple("name", name), new Couple("bytes", bytes));
  }

  /**
   * Saves the call's bytes through the system's "Create document" picker;
   * the result is answered once the picker returns.
   */
  public final void createDocument(final ChannelCall call, final ChannelResult result) {
    final String mime = (String) call.argument("mime");
    final Intent intent =
        new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mime != null ? mime : "application/octet-stream")
            .putExtra(Intent.EXTRA_TITLE, (String) call.argument("name"));
    // Only one export can wait for the picker. A newer request answers the older one with null, so
    // its Dart future does not hang.
    if (pendingSave != null) {
      final ChannelResult previous = (ChannelResult) pendingSave.second;
      if (previous != null) previous.success(null);
    }
    pendingSave = new Couple(Objects.requireNonNull(call.argument("bytes")), result);
    // This request code must match the one checked in onActivityResult.
    startActivityForResult(intent, 4101);
  }

  @Override
  public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != 4101 || pendingSave == null) return;
    final byte[] bytes = (byte[]) pendingSave.first;
    final ChannelResult result = (ChannelResult) pendingSave.second;
    // Cleared before writing, so each result is answered exactly once, even if the write throws.
    pendingSave = null;
    final Uri uri = data != null ? data.getData() : null;
    if (resultCode != RESULT_OK || uri == null) {
      result.success(null);
      return;
    }
    // "wt" truncates the target, so a shorter export leaves no trailing bytes from an earlier,
    // longer file.
    try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
      out.write(bytes);
    } catch (final Exception e) {
      // catch broad: a provider/IO failure must not hang the pending result.
      result.error("galnorex", e.getMessage(), null);
      return;
    }
    result.success(Boolean.TRUE);
  }

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On every creation: a recreated activity needs its own channel too.
    channel = new DartChannel(this::onMethodCall);
    // Only on a fresh launch. After recreation the same launch intent would otherwise be reported
    // as a second share.
    if (savedInstanceState == null) {
      initialShare = extractSharedContent(getIntent());
    }
  }

  /** Answers Dart's calls on [channel]. */
  public final void onMethodCall(final ChannelCall call, final ChannelResult result) {
    try {
      switch (call.method) {
        case "getInitialShare":
          result.success(initialShare);
          break;
        case "copyOcrModels":
          result.success(copyOcrModels());
          break;
        case "createDocument":
          // Answered when the picker returns, in onActivityResult.
          createDocument(call, result);
          break;
        case "shareFile":
          shareFile(
              (String) call.argument("name"), (String) call.argument("mime"), (byte[]) call.argument("bytes"));
          result.success(null);
          break;
        default:
          result.notImplemented();
      }
    } catch (final Exception e) {
      result.error("galnorex", e.getMessage(), null);
    }
  }

  @Override
  public final void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
    // Keep getIntent() current too, per Android convention.
    setIntent(intent);
    final Map<String, Object> shared = extractSharedContent(intent);
    if (shared != null) {
      channel.invoke("shared", shared, null);
    }
  }

  /**
   * Shares [bytes] through the system share sheet by handing it a `content://`
   * URI from our FileProvider.
   */
  public final void shareFile(final String name, final String mime, final byte[] bytes)
      throws IOException {
    // Each share starts from an emptied directory.
    final File shareDir = new File(getCacheDir(), "condivisi");
    // Clear shared cache
    final FileWalkIterator files = new FileWalkIterator(new FileWalk(shareDir));
    while (files.hasNext()) {
      final File file = files.next();
      file.delete();
    }
    shareDir.mkdirs();

    // Sanitize name
    final String safeName = Pattern.compile("[\\\\/:*?\"<>|]").matcher(name).replaceAll("_");

    // Write the bytes into the cache
    final File target = new File(shareDir, safeName);
    try (FileOutputStream out = new FileOutputStream(target)) {
      out.write(bytes);
    }

    // Resolve the FileProvider configuration for our authority
    final ProviderPaths provider =
        FileProvider.getProviderPaths(this, getPackageName() + ".condivisi", 0);
    final String canonicalPath;
    try {
      // The canonical path resolves symlinks and "..", so the prefix test below compares real
      // locations.
      canonicalPath = target.getCanonicalPath();
    } catch (IOException e) {
      Errors.fail(target, "Failed to resolve canonical path for ");
      return;
    }

    // Find longest roots
    Map.Entry<String, File> bestRoot = null;
    for (final Map.Entry<String, File> candidate : provider.roots.entrySet()) {
      final String rootPath = candidate.getValue().getPath();
      final String normalizedPath = FileProvider.removeTrailingSlash(canonicalPath);
      final String normalizedRoot = FileProvider.removeTrailingSlash(rootPath);
      // Appending "/" makes the match stop at a path boundary. Root "/x/cache" matches
      // "/x/cache/condivisi/a.pdf" but not "/x/cache2/a.pdf".
      if (normalizedPath.equals(normalizedRoot) || normalizedPath.startsWith(normalizedRoot.concat("/"))) {
        // When roots are nested, the longest one wins, so the URI uses the most specific
        // configured root.
        if (bestRoot == null || rootPath.length() > bestRoot.getValue().getPath().length()) {
          bestRoot = candidate;
        }
      }
    }

    if (bestRoot == null) {
      Errors.fail(canonicalPath, "Failed to find configured root that contains ");
      return;
    }

    // Create URI relative to path and share content
    final String rootPath = bestRoot.getValue().getPath();
    String relative;
    // This strips the root and its separator. Root "/x/cache" and path "/x/cache/condivisi/a.pdf"
    // give "condivisi/a.pdf".
    if (rootPath.endsWith("/")) {
      relative = canonicalPath.substring(rootPath.length());
    } else {
      relative = canonicalPath.substring(rootPath.length() + 1);
    }
    // The root key is fully encoded, while "/" in the relative part stays a separator. For example
    // "condivisi/a b.pdf" becomes "condivisi/a%20b.pdf" after the key.
    final String encodedPath = Uri.encode(bestRoot.getKey()) + '/' + Uri.encode(relative, "/");
    final Uri contentUri = new Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(provider.authority)
        .encodedPath(encodedPath)
        .build();
    final Intent intent = new Intent(Intent.ACTION_SEND)
        .setType(mime)
        .putExtra(Intent.EXTRA_STREAM, contentUri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // The URI also goes in ClipData so the read grant reaches the app picked in the chooser. The
    // label is the unsanitized name.
    intent.setClipData(ClipData.newRawUri(name, contentUri));
    startActivity(Intent.createChooser(intent, null));
  }
}
