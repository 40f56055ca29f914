package app.notifications;

public final class PlusFunction {
    public static final PlusFunction PLUS = new PlusFunction();

    /** The sum of two Integers. */
    public Object plus(Object a, Object b) {
        return (Integer) a + (Integer) b;
    }
}
