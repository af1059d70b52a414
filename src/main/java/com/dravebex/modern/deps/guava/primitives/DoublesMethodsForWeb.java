/*
 * Empty abstract class under the package's non-null default; it adds no behaviour.
 */
package com.dravebex.modern.deps.guava.primitives;

@ElementTypesAreNonnullByDefault
abstract class DoublesMethodsForWeb {}
