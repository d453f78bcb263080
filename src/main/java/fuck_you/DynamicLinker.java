package fuck_you;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Bootstrap of the linked call sites. Every site's type ends in two <code>long</code>
 * parameters; they are dropped, and the site is linked by the rest of its type alone.
 */
final class DynamicLinker {

    /** What the flag sites answer. */
    private static boolean flag;

    private DynamicLinker() {
    }

    /**
     * Links a site of the given type. With nothing left but the two longs, the target answers
     * {@link #flag}; otherwise it is the public method of the first parameter's type, not one
     * declared by <code>Object</code>, that takes the other parameters and returns the site's
     * return type.
     */
    static CallSite a(MethodHandles.Lookup lookup, String name, MethodType type)
            throws ReflectiveOperationException {
        MethodType rest = type.dropParameterTypes(type.parameterCount() - 2, type.parameterCount());
        MethodHandle target;
        if (rest.parameterCount() == 0) {
            target = MethodHandles.constant(boolean.class, flag);
        } else {
            target = lookup.unreflect(findMethod(rest));
        }
        target = MethodHandles.dropArguments(target, rest.parameterCount(), long.class, long.class);
        return new ConstantCallSite(target.asType(type));
    }

    private static Method findMethod(MethodType type) throws NoSuchMethodException {
        Class<?>[] others = type.dropParameterTypes(0, 1).parameterArray();
        for (Method method : type.parameterType(0).getMethods()) {
            if (method.getDeclaringClass() != Object.class
                    && method.getReturnType() == type.returnType()
                    && Arrays.equals(method.getParameterTypes(), others)) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.toString());
    }
}
