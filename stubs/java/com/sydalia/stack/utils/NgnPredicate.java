/* Stand-in for the SIP/media stack's predicate type (the stack is not available). */
package com.sydalia.stack.utils;

public interface NgnPredicate<T> {
	boolean apply(T t);
}
