// Stand-in for the host toolbox's operator metadata annotation.
package org.esa.snap.core.gpf.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Every element is required, where SNAP's OperatorMetadata gives them defaults.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface OperatorMetadata {

    String alias();

    String category();

    String authors();

    String copyright();

    String description();
}
