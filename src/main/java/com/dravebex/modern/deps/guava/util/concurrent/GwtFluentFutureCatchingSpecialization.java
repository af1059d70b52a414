/*
 * Empty abstract AbstractFuture subclass that adds nothing to its superclass's behaviour.
 */
package com.dravebex.modern.deps.guava.util.concurrent;

@ElementTypesAreNonnullByDefault
abstract class GwtFluentFutureCatchingSpecialization<V> extends AbstractFuture<V> {}
