/*
 * Only cache-path roots are read here, where androidx's FileProvider also reads files-path,
 * external-path and similar roots.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import paths.ProviderPaths;

/**
 * Stand-in for androidx's FileProvider, which no reachable registry serves. It reads its roots
 * (`cache-path` only) from the XML that the provider's `android.support.FILE_PROVIDER_PATHS` meta-data
 * names, and opens `content://authority/root-name/path` read-only for the app that got it.
 */
public class FileProvider extends ContentProvider {

  /** The roots configured for [authority]; [flags] go to the package manager's lookup. */
  public static ProviderPaths getProviderPaths(final Context context, final String authority, final int flags) {
    final PackageManager manager = context.getPackageManager();
    final Map<String, File> roots = new HashMap<>();
    try (XmlResourceParser xml =
        manager.resolveContentProvider(authority, flags | PackageManager.GET_META_DATA)
            .loadXmlMetaData(manager, "android.support.FILE_PROVIDER_PATHS")) {
      for (int type = xml.next(); type != XmlPullParser.END_DOCUMENT; type = xml.next()) {
        if (type == XmlPullParser.START_TAG && "cache-path".equals(xml.getName())) {
          final File folder = new File(context.getCacheDir(), xml.getAttributeValue(null, "path"));
          roots.put(xml.getAttributeValue(null, "name"), folder.getCanonicalFile());
        }
      }
    } catch (final Exception e) {
      throw new IllegalArgumentException("Failed to read the paths of " + authority, e);
    }
    return new ProviderPaths(authority, roots);
  }

  /** [path] without a trailing "/". */
  public static String removeTrailingSlash(final String path) {
    return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
    final List<String> segments = uri.getPathSegments();
    final File root = segments.isEmpty() ? null : getProviderPaths(getContext(), uri.getAuthority(), 0).roots.get(segments.get(0));
    if (root == null) throw new FileNotFoundException("No configured root for " + uri);
    final String path = String.join("/", segments.subList(1, segments.size()));
    // The mode is ignored and the file always opens read-only, unlike androidx, which opens it in
    // the mode asked for.
    return ParcelFileDescriptor.open(new File(root, path), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(final Uri uri, final String[] columns, final String where, final String[] args, final String order) {
    return null;
  }

  @Override
  public String getType(final Uri uri) {
    return null;
  }

  @Override
  public Uri insert(final Uri uri, final ContentValues values) {
    throw new UnsupportedOperationException("Read-only");
  }

  @Override
  public int update(final Uri uri, final ContentValues values, final String where, final String[] args) {
    throw new UnsupportedOperationException("Read-only");
  }

  @Override
  public int delete(final Uri uri, final String where, final String[] args) {
    // Deleting throws here, while androidx's FileProvider deletes the file and returns 1 or 0.
    throw new UnsupportedOperationException("Read-only");
  }
}
