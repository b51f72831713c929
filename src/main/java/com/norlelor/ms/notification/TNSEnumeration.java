package com.norlelor.ms.notification;

import java.util.Enumeration;

/**
 * Enumeration that holds resources.
 * After the user is done with the enumeration, he should invoke {@code close()} to free the 
 * resources that the enumeration uses 
 * 
 * @param <E> The type of objects to be returned.
 */
public interface TNSEnumeration<E> extends Enumeration<E> {

	void close();
}
