package tuples;

/** Two values held together, such as a map entry before the map exists. */
public final class Couple {

  public final Object first;

  public final Object second;

  public Couple(final Object first, final Object second) {
    this.first = first;
    this.second = second;
  }
}
