/*
 * Runs a one-off demo of server-initiated work-done progress two seconds after construction. The
 * demo asks the client to create a progress token through window/workDoneProgress/create. When
 * that request's response callback runs, it sends $/progress begin, report and end notifications
 * under the same token. shutdown stops the single scheduler thread.
 */
package com.telbetix.jardis.poc.lsp;

import com.telbetix.jardis.core.lsp.handler.Context;
import com.telbetix.jardis.core.lsp.model.ProgressParams;
import com.telbetix.jardis.core.lsp.model.WorkDoneProgressBegin;
import com.telbetix.jardis.core.lsp.model.WorkDoneProgressCreateParams;
import com.telbetix.jardis.core.lsp.model.WorkDoneProgressEnd;
import com.telbetix.jardis.core.lsp.model.WorkDoneProgressReport;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WorkDoneProgressStartedByServer {

    private final Context context;
    /**
     * A single thread runs the delayed task, so the constructor returns at once.
     */
    private final ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkDoneProgressStartedByServer.class);

    /**
     * WorkDoneProgress class constructor
     * It starts a timer execution that is useful to fire the progress bar notification
     *
     * @param context the LSP context used to send requests and notifications
     */
    WorkDoneProgressStartedByServer(Context context) {
        this.context = context;
        // The task is scheduled once, not repeated.
        this.service.schedule(this::sendProgressBarNotification, 2000, TimeUnit.MILLISECONDS);
    }

    /**
     * An example of progress bar execution started by the server
     */
    private void sendProgressBarNotification() {
        try {
            // A fresh random token ties the create request to every later $/progress notification
            // of this run.
            String token = UUID.randomUUID().toString();
            final WorkDoneProgressCreateParams<String> workDoneProgressCreateParams = new WorkDoneProgressCreateParams<>();
            workDoneProgressCreateParams.setToken(token);
            // Progress is sent only from the response callback, so the client gets the create
            // request before any notification that uses the token.
            context.sendRequestMessage("window/workDoneProgress/create", workDoneProgressCreateParams, message -> {
                try {
                    WorkDoneProgressBegin begin = new WorkDoneProgressBegin();
                    begin.setTitle("Progress bar sample");
                    begin.setMessage("starting indexing of 100 elements");

                    // A single ProgressParams object is reused for every notification; only its
                    // value changes between begin, report and end.
                    ProgressParams<String, Object> progressParams = new ProgressParams<>();
                    progressParams.setToken(token);
                    progressParams.setValue(begin);
                    context.sendNotificationMessage("$/progress", progressParams);

                    // Percentages run from 1 to 100; for example, i = 37 sends "Indexing 37/100"
                    // at 37%. With the 50 ms pause, the loop lasts about five seconds.
                    for (int i = 1; i <= 100; i++) {
                        WorkDoneProgressReport report = new WorkDoneProgressReport();
                        report.setMessage("Indexing " + i + "/100");
                        report.setPercentage(i);
                        progressParams.setValue(report);
                        context.sendNotificationMessage("$/progress", progressParams);
                        Thread.sleep(50);
                    }

                    WorkDoneProgressEnd end = new WorkDoneProgressEnd();
                    end.setMessage("Indexing completed successfully");
                    progressParams.setValue(end);
                    context.sendNotificationMessage("$/progress", progressParams);

                } catch (Exception e1) {
                    LOGGER.error(e1.getMessage(), e1);
                }
            });
        } catch (IOException e) {
            // If sending the create request fails, the error is logged and no progress is sent.
            LOGGER.error(e.getMessage(), e);
        }
    }

    void shutdown() {
        // This cancels the task if its two-second delay has not yet passed, and interrupts the
        // scheduler thread if it is running the task.
        service.shutdownNow();
        service.shutdown();
    }
}
