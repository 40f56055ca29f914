/*
 * Adapts PlusFunction.PLUS.plus to BiFunction and casts its result to Integer.
 */
package app.notifications;

import java.util.function.BiFunction;

public final class IntegerBinaryFunction implements BiFunction {

    @Override
    public Object apply(Object arg1, Object arg2) {
        return (Integer) PlusFunction.PLUS.plus(arg1, arg2);
    }
}
