/**
 * Makes NeverNull.ByDefault the default for everything declared in this package.
 */
@NeverNull.ByDefault
package dorrerio.shaded.net.bytebuddy.pool;

import dorrerio.shaded.net.bytebuddy.utility.nullability.NeverNull;
