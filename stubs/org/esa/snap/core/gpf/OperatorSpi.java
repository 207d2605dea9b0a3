// Stand-in for the host toolbox's operator service provider, found through java.util.ServiceLoader.
package org.esa.snap.core.gpf;

import org.esa.snap.core.gpf.annotations.OperatorMetadata;

public abstract class OperatorSpi {

    private final Class<? extends Operator> operatorClass;

    protected OperatorSpi(Class<? extends Operator> operatorClass) {
        this.operatorClass = operatorClass;
    }

    public String getOperatorAlias() {
        return operatorClass.getAnnotation(OperatorMetadata.class).alias();
    }

    public Operator createOperator() {
        try {
            // The new operator is returned without calling setSpi on it, unlike SNAP's
            // OperatorSpi, which calls setSpi(this) first.
            return operatorClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new OperatorException(e.getMessage(), e);
        }
    }
}
