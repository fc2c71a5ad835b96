/*
 * Holds a single int string resource id constant, resourceId, and nothing more.
 */
package resources.strings;

public final class StringIds {
  public static final int resourceId = 2131953029;
}
