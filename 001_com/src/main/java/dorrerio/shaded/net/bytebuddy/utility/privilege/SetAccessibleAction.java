package dorrerio.shaded.net.bytebuddy.utility.privilege;

import dorrerio.shaded.net.bytebuddy.build.HashCodeAndEqualsPlugin;

import java.lang.reflect.AccessibleObject;
import java.security.PrivilegedAction;

/**
 * Represents a privileged operation of setting an accessible object.
 *
 * @param <T> The type of the object that is made accessible.
 */
@HashCodeAndEqualsPlugin.Enhance
public class SetAccessibleAction<T extends AccessibleObject> implements PrivilegedAction<T> {

    /**
     * The accessible object to be set as accessible.
     */
    private final T accessibleObject;

    /**
     * Creates a privileged operation for setting an object accessible.
     *
     * @param accessibleObject The accessible object to be set as accessible.
     */
    public SetAccessibleAction(T accessibleObject) {
        this.accessibleObject = accessibleObject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T run() {
        // A refused access check throws from here and reaches the caller of run, so nothing is
        // returned in that case.
        accessibleObject.setAccessible(true);
        // The same object is returned so the caller can use it directly after doPrivileged.
        return accessibleObject;
    }
}
