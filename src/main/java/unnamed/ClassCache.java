/*
 * A Simple XML WeakCache fixed to Class keys and Class values, adding nothing.
 */
package unnamed;

import org.simpleframework.xml.util.WeakCache;

public final class ClassCache extends WeakCache<Class, Class> {}
