// Stand-in for the host toolbox's annotation of an operator's source products field.
package org.esa.snap.core.gpf.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Has no elements, where SNAP's SourceProducts also offers ones such as count and description.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SourceProducts {
}
