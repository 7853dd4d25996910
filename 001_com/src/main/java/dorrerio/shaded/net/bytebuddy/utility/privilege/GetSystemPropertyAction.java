package dorrerio.shaded.net.bytebuddy.utility.privilege;

import dorrerio.shaded.net.bytebuddy.build.HashCodeAndEqualsPlugin;

import java.security.PrivilegedAction;

/**
 * Represents a privileged operation of consulting a JVM system property.
 */
@HashCodeAndEqualsPlugin.Enhance
public class GetSystemPropertyAction implements PrivilegedAction<String> {

    /**
     * The property's name.
     */
    private final String key;

    /**
     * Creates a new property consultation.
     *
     * @param key The property's name.
     */
    public GetSystemPropertyAction(String key) {
        this.key = key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String run() {
        // Returns null when the property is unset. A null key or an empty key makes getProperty
        // throw.
        return System.getProperty(key);
    }
}
