/*
 * Reply to threads. The body exists from construction, and its final list grows only through
 * addThread.
 */
package com.telbetix.jardis.core.dap.model;

import java.util.ArrayList;
import java.util.List;

public class ThreadsResponse extends Response<ThreadsResponse.Body> {

    public ThreadsResponse() {
        super(new Body());
    }

    public static class Body {
        private final List<Thread> threads = new ArrayList<>();

        public void addThread(Thread thread) {
            threads.add(thread);
        }
    }
}
