/*
 * Marks a type so that its fields, method results and parameters default to non-null for JSR-305
 * nullness checkers, with the mark kept at runtime.
 */
package com.dravebex.modern.deps.guava.util.concurrent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nonnull;
import javax.annotation.meta.TypeQualifierDefault;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Nonnull
@TypeQualifierDefault({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@interface ElementTypesAreNonnullByDefault {}
