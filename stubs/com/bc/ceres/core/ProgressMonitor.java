// Stand-in for the host toolbox's progress monitor: the operator only passes it on.
package com.bc.ceres.core;

/**
 * Declares no methods, unlike Ceres' ProgressMonitor, which has beginTask, worked, done and more.
 */
public interface ProgressMonitor {

    ProgressMonitor NULL = new ProgressMonitor() {
    };
}
