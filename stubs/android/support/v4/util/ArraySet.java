/*
 * Stand-in for the Android support library's ArraySet, which no registry serves at the version
 * used: a java.util set under that name.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
