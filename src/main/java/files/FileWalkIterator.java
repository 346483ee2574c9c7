package files;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Gives every file and folder of a walk, the root last. Children come before their folder, so
 * deleting each as it comes empties the tree. A missing root gives nothing.
 */
public final class FileWalkIterator implements Iterator<File> {

  private final ArrayDeque<File> pending = new ArrayDeque<>();

  public FileWalkIterator(final FileWalk walk) {
    add(walk.root);
  }

  private void add(final File file) {
    if (!file.exists()) return;
    final File[] children = file.listFiles();
    if (children != null) {
      for (final File child : children) add(child);
    }
    pending.add(file);
  }

  @Override
  public boolean hasNext() {
    return !pending.isEmpty();
  }

  @Override
  public File next() {
    if (pending.isEmpty()) throw new NoSuchElementException();
    return pending.poll();
  }
}
