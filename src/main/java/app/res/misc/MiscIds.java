/*
 * Exposes one id resource from R as a constant set at class initialization.
 */
package app.res.misc;

public final class MiscIds {

    public static final int MISC_ID;

    static {

        MISC_ID = R.id.misc_id;

    }
}
