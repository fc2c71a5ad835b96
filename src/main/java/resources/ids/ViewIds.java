/*
 * Holds one int resource id constant named resourceId, with no other members.
 */
package resources.ids;

public final class ViewIds {
  public static final int resourceId = 2131362413;
}
