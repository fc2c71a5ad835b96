package app.priority;

import android.util.SparseArray;

import ha.d_2;

import java.util.HashMap;

/**
 * A helper class that stores a mapping between an Integer value and a
 * {@link d_2}.
 */
public final class PriorityMapping {

    /**
     * The two maps are inverses of each other and are filled only in the static block.
     */
    private static SparseArray<d_2> priorityByValue = new SparseArray<>();
    private static HashMap<d_2, Integer> valueByPriority = new HashMap<>();

    static {
        valueByPriority.put(d_2.DEFAULT, 0);
        valueByPriority.put(d_2.VERY_LOW, 1);
        valueByPriority.put(d_2.HIGHEST, 2);

        for (d_2 priority : valueByPriority.keySet()) {
            // Built from the forward map so the two cannot disagree. Values must stay unique for
            // fromValue to invert toValue.
            priorityByValue.append(valueByPriority.get(priority), priority);
        }
    }

    /**
     * Returns the corresponding integer value for a {@link d_2}.
     *
     * @param priority The Priority to convert.
     * @return The integer value.
     */
    public static int toValue(d_2 priority) {
        Integer value = valueByPriority.get(priority);
        if (value == null) {
            // Thrown for null and for any d_2 constant left out of the static block.
            throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
        }
        return value;
    }

    /**
     * Returns the corresponding {@link d_2} for an integer value.
     *
     * @param value The integer value to convert.
     * @return The Priority value.
     * @throws IllegalArgumentException Thrown if {@code value} is not a known PriorityMapping.
     */
    public static d_2 fromValue(int value) {
        d_2 priority = priorityByValue.get(value);
        if (priority == null) {
            // Only 0, 1 and 2 are mapped. Any other value throws.
            throw new IllegalArgumentException("Unknown Priority for value " + value);
        }
        return priority;
    }
}
