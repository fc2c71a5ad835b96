package app.priority;

import android.util.SparseArray;

import com.google.android.datatransport.Priority;

import java.util.HashMap;

/**
 * A helper class that stores a mapping between an Integer value and a
 * {@link Priority}.
 */
public final class PriorityMapping {

    /**
     * The two maps are inverses of each other and are filled only in the static block.
     */
    private static SparseArray<Priority> priorityByValue = new SparseArray<>();
    private static HashMap<Priority, Integer> valueByPriority = new HashMap<>();

    static {
        valueByPriority.put(Priority.DEFAULT, 0);
        valueByPriority.put(Priority.VERY_LOW, 1);
        valueByPriority.put(Priority.HIGHEST, 2);

        for (Priority priority : valueByPriority.keySet()) {
            // Built from the forward map so the two cannot disagree. Values must stay unique for
            // fromValue to invert toValue.
            priorityByValue.append(valueByPriority.get(priority), priority);
        }
    }

    /**
     * Returns the corresponding integer value for a {@link Priority}.
     *
     * @param priority The Priority to convert.
     * @return The integer value.
     */
    public static int toValue(Priority priority) {
        Integer value = valueByPriority.get(priority);
        if (value == null) {
            // Thrown for null and for any Priority constant left out of the static block.
            throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
        }
        return value;
    }

    /**
     * Returns the corresponding {@link Priority} for an integer value.
     *
     * @param value The integer value to convert.
     * @return The Priority value.
     * @throws IllegalArgumentException Thrown if {@code value} is not a known PriorityMapping.
     */
    public static Priority fromValue(int value) {
        Priority priority = priorityByValue.get(value);
        if (priority == null) {
            // Only 0, 1 and 2 are mapped. Any other value throws.
            throw new IllegalArgumentException("Unknown Priority for value " + value);
        }
        return priority;
    }
}
