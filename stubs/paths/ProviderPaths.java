package paths;

import java.io.File;
import java.util.Map;

/** Stand-in for androidx's FileProvider roots of one authority: name to canonical folder. */
public final class ProviderPaths {

  public final String authority;

  public final Map<String, File> roots;

  public ProviderPaths(final String authority, final Map<String, File> roots) {
    this.authority = authority;
    this.roots = roots;
  }
}
