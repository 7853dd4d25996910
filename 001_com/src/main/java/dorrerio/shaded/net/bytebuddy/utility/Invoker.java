package dorrerio.shaded.net.bytebuddy.utility;

import dorrerio.shaded.net.bytebuddy.utility.nullability.MaybeNull;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * An invoker is used to invoke a method.
 */
public interface Invoker {

    /**
     * Invokes a constructor.
     *
     * @param constructor The constructor to be invoked.
     * @param arguments   The arguments to be supplied to the constructor.
     * @return The created instance.
     * @throws InstantiationException    If the instance could not be created.
     * @throws IllegalAccessException    If the constructor is not accessed properly.
     * @throws InvocationTargetException If the constructor throws an exception.
     */
    Object newInstance(Constructor<?> constructor, Object[] arguments)
            throws InstantiationException, IllegalAccessException, InvocationTargetException;

    /**
     * Invokes a method.
     *
     * @param method    The method to be invoked.
     * @param target    The target of the method call which can be {@code null} for static methods.
     * @param arguments The arguments to be supplied to the method.
     * @return The method's return value.
     * @throws IllegalAccessException    If the method is not accessed properly.
     * @throws InvocationTargetException If the method throws an exception.
     */
    @MaybeNull
    Object invoke(Method method, @MaybeNull Object target, @MaybeNull Object[] arguments)
            throws IllegalAccessException, InvocationTargetException;
}
