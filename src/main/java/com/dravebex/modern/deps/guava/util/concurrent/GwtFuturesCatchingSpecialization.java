/*
 * Empty abstract class with no members; it contributes no behaviour.
 */
package com.dravebex.modern.deps.guava.util.concurrent;

@ElementTypesAreNonnullByDefault
abstract class GwtFuturesCatchingSpecialization {}
