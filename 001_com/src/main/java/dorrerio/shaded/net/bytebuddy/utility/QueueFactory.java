package dorrerio.shaded.net.bytebuddy.utility;

import dorrerio.shaded.net.bytebuddy.build.AccessControllerPlugin;
import dorrerio.shaded.net.bytebuddy.build.HashCodeAndEqualsPlugin;
import dorrerio.shaded.net.bytebuddy.utility.dispatcher.JavaDispatcher;
import dorrerio.shaded.net.bytebuddy.utility.nullability.MaybeNull;

import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

/**
 * A factory for creating {@link java.util.Queue} instances by attempting to use the {@code java.util.ArrayDeque}
 * implementation via reflection and by falling back to a {@link java.util.LinkedList} if it is not available.
 */
@HashCodeAndEqualsPlugin.Enhance
public class QueueFactory {

    /**
     * A singleton instance of this queue factory.
     */
    private static final QueueFactory INSTANCE = new QueueFactory();

    /**
     * The dispatcher to use.
     */
    private final Dispatcher dispatcher;

    /**
     * Creates a new queue factory.
     */
    private QueueFactory() {
        // The dispatcher is looked up once, when the singleton is built, and the lookup runs as a
        // privileged action.
        dispatcher = doPrivileged(JavaDispatcher.of(Dispatcher.class));
    }

    /**
     * Makes a new queue.
     *
     * @param <T> The generic type of this queue.
     * @return A new queue.
     */
    public static <T> Queue<T> make() {
        // A null result means ArrayDeque could not be constructed through the dispatcher, so
        // LinkedList is used and callers always get a queue.
        Queue<T> queue = INSTANCE.dispatcher.arrayDeque();
        return queue == null
                ? new LinkedList<T>()
                : queue;
    }

    /**
     * Makes a new queue for the supplied collection.
     *
     * @param elements The collection that the queue should contain.
     * @param <T>      The generic type of this queue.
     * @return A new queue containing the elements of the supplied collection.
     */
    public static <T> Queue<T> make(Collection<? extends T> elements) {
        // Both branches copy the elements in iteration order. ArrayDeque rejects null elements
        // with a NullPointerException, while the LinkedList fallback accepts them.
        Queue<T> queue = INSTANCE.dispatcher.arrayDeque(elements);
        return queue == null
                ? new LinkedList<>(elements)
                : queue;
    }

    /**
     * Executes a privileged action.
     *
     * @param action The action to execute.
     * @param <T>    The type of the action's resolved value.
     * @return The action's resolved value.
     */
    @AccessControllerPlugin.Enhance
    private static <T> T doPrivileged(PrivilegedAction<T> action) {
        // The action runs directly on the calling thread and is only called from the constructor.
        return action.run();
    }

    /**
     * A dispatcher for invoking queue construction.
     */
    @JavaDispatcher.Defaults
    @JavaDispatcher.Proxied("java.util.ArrayDeque")
    protected interface Dispatcher {

        /**
         * Creates an instance of an {@code ArrayDeque} with no argument.
         *
         * @param <T> The generic type of the returned collection.
         * @return An instance of an {@code ArrayDeque} or {@code null} if this queue does not exist.
         */
        @MaybeNull
        @JavaDispatcher.IsConstructor
        <T> Queue<T> arrayDeque();

        /**
         * Creates an instance of an {@code ArrayDeque} with a collection as its argument.
         *
         * @param collection The collection to supply the queue with.
         * @param <T>        The generic type of the returned collection.
         * @return An instance of an {@code ArrayDeque} or {@code null} if this queue does not exist.
         */
        @MaybeNull
        @JavaDispatcher.IsConstructor
        <T> Queue<T> arrayDeque(Collection<? extends T> collection);
    }
}
