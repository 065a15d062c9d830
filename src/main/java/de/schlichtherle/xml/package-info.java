/**
 * JSR-305 annotations make this package's parameters and other elements non-null by default.
 */
@ParametersAreNonnullByDefault
@Nonnull
package de.schlichtherle.xml;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
