/*
 * Memberless marker for methods, constructors and types, kept at the default class-file retention.
 */
package com.dravebex.modern.deps.guava.reflect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@ElementTypesAreNonnullByDefault
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE})
@interface IgnoreJRERequirement {}
