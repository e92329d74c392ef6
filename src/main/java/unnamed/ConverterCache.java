/*
 * A Simple XML WeakCache fixed to Class keys and Converter values, adding nothing.
 */
package unnamed;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.util.WeakCache;

public final class ConverterCache extends WeakCache<Class, Converter> {}
