// Stand-in for the host toolbox's thread manager: every added thread runs at once.
package org.esa.snap.engine_utilities.gpf;

import java.util.ArrayList;
import java.util.List;

public class ThreadManager {

    private final List<Thread> threads = new ArrayList<>();

    public void add(Thread thread) {
        threads.add(thread);
        // Unlike SNAP's, this stub has no limit on running threads.
        thread.start();
    }

    public void finish() throws InterruptedException {
        for (Thread thread : threads) {
            thread.join();
        }
    }
}
