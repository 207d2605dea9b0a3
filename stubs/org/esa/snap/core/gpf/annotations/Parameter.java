// Stand-in for the host toolbox's operator parameter annotation.
package org.esa.snap.core.gpf.annotations;

/**
 * Lacks runtime retention and makes every element required, unlike SNAP's Parameter.
 */
public @interface Parameter {

    String[] valueSet();

    String defaultValue();

    String label();

    String description();
}
