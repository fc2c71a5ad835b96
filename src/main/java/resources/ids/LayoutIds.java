/*
 * Holds a single int resource id constant, resourceId, and nothing else.
 */
package resources.ids;

public final class LayoutIds {
  public static final int resourceId = 2130969818;
}
