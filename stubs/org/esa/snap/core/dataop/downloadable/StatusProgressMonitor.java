// Stand-in for the host toolbox's status-bar progress monitor; there is no status bar to update.
package org.esa.snap.core.dataop.downloadable;

/**
 * worked and done keep no state, so calls are accepted in any order and any number.
 */
public class StatusProgressMonitor {

    public void worked(int work) {
    }

    public void done() {
    }
}
