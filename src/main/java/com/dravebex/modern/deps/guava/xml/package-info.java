/**
 * Package-wide defaults: return values must be used, and parameters are non-null.
 */
@CheckReturnValue
@ParametersAreNonnullByDefault
package com.dravebex.modern.deps.guava.xml;

import com.google.errorprone.annotations.CheckReturnValue;

import javax.annotation.ParametersAreNonnullByDefault;
