/**
 * Treats every method parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.belvomex.capture.rpc;

import javax.annotation.ParametersAreNonnullByDefault;
