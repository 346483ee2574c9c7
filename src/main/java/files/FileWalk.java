package files;

import java.io.File;

/** A walk over a folder's whole tree; [FileWalkIterator] goes through it. */
public final class FileWalk {

  public final File root;

  public FileWalk(final File root) {
    this.root = root;
  }
}
