/*
 * Finds a method by name and argument count anywhere up the class hierarchy through reflection and
 * invokes it. Every failure becomes a null return, which cannot be told apart from a method that
 * returns null or is void.
 */
package app.core.ui.util;

import java.lang.reflect.Method;

/**
 * Reflection helpers for fragment managers whose useful members are hidden.
 */
public final class FragmentUtil {

    private FragmentUtil() {
    }

    /**
     * Calls the named method of target (declared on its class or a superclass, at any visibility)
     * with args, or with none when args is null. Returns its result, or null when target is null,
     * the method does not exist or the call fails.
     */
    public static Object invoke(Object target, String methodName, Object[] args) {
        if (target == null) {
            return null;
        }
        int count = args == null ? 0 : args.length;
        // Walks from the runtime class up to Object, so a subclass's declaration is found first.
        // Within one class, the first method with a matching name and parameter count wins
        // regardless of parameter types, so overloads with the same count are ambiguous.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && method.getParameterTypes().length == count) {
                    try {
                        method.setAccessible(true);
                        // setAccessible lets private and protected methods run. Argument type
                        // mismatches and exceptions thrown by the method itself, wrapped in
                        // InvocationTargetException, are caught below and return null.
                        return method.invoke(target, args == null ? new Object[0] : args);
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }
}
