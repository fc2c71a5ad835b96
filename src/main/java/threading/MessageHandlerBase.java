package threading;

/**
 * A {@link HandlerBase} for command messages, with helpers to pass a boolean in a message's arg.
 */
public abstract class MessageHandlerBase<T> extends HandlerBase<T> {

    protected MessageHandlerBase(T target) {
        super(target);
    }

    protected T getTarget() {
        return getOwner();
    }

    public static int boolToInt(boolean value) {
        return value ? 1 : 0;
    }

    public static boolean intToBool(int value) {
        return value != 0;
    }
}
