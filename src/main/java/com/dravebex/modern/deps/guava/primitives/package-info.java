/**
 * Makes return values must-use and parameters non-null by default, package-wide.
 */
@CheckReturnValue
@ParametersAreNonnullByDefault
package com.dravebex.modern.deps.guava.primitives;

import com.google.errorprone.annotations.CheckReturnValue;

import javax.annotation.ParametersAreNonnullByDefault;
