/*
 * The create request's callback and progress() share created, refused and pending under the
 * instance's own monitor. A begin or report issued before the client answers is therefore queued,
 * then flushed in call order once the client accepts, or dropped if it refuses. Callers obtain an
 * instance from the static factory, then call begin, any number of report, and end; the class does
 * not check that order.
 */
package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.lsp.model.ProgressParams;
import com.telbetix.jardis.core.lsp.model.WorkDoneProgressBegin;
import com.telbetix.jardis.core.lsp.model.WorkDoneProgressCreateParams;
import com.telbetix.jardis.core.lsp.model.WorkDoneProgressEnd;
import com.telbetix.jardis.core.lsp.model.WorkDoneProgressReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A progress started by the server: it asks the client for a token, then begin, report and end send $/progress.
 * What is sent before the client has answered waits for the answer, so that nothing blocks.
 */
public class WorkDoneProgressFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkDoneProgressFactory.class);

    private final Context context;
    /**
     * A random token per instance keeps the $/progress messages of parallel progresses apart.
     */
    private final String token = UUID.randomUUID().toString();
    private final boolean cancellable;
    /**
     * Holds begin, report and end values in call order until the create request is answered; it is
     * emptied once the answer arrives, whatever that answer is.
     */
    private final List<Object> pending = new ArrayList<>();
    private boolean created;
    /**
     * Set when the answer carries an error; from then on, progress() drops values instead of
     * queueing them with no end.
     */
    private boolean refused;

    private WorkDoneProgressFactory(Context context, boolean cancellable) {
        this.context = context;
        this.cancellable = cancellable;
    }

    public static WorkDoneProgressFactory createWorkDoneProgressFactoryByServer(Context context, boolean cancellable) throws IOException {
        WorkDoneProgressFactory factory = new WorkDoneProgressFactory(context, cancellable);
        WorkDoneProgressCreateParams<String> params = new WorkDoneProgressCreateParams<>();
        params.setToken(factory.token);
        context.sendRequestMessage("window/workDoneProgress/create", params, responseMessage -> {
            // Locks the factory itself, the same monitor as the synchronized progress(), so no
            // value can be queued between the flush and the flag update and then be lost.
            synchronized (factory) {
                // Any response without an error counts as acceptance.
                factory.created = responseMessage.getError() == null;
                factory.refused = !factory.created;
                if (factory.created) {
                    factory.pending.forEach(factory::send);
                }
                // Clearing the queue after a refusal too releases values that will never be sent.
                factory.pending.clear();
            }
        });
        return factory;
    }

    public void begin(String title, String message) {
        WorkDoneProgressBegin begin = new WorkDoneProgressBegin();
        begin.setTitle(title);
        begin.setMessage(message);
        begin.setCancellable(cancellable);
        progress(begin);
    }

    public void report(int percentage, String message) {
        WorkDoneProgressReport report = new WorkDoneProgressReport();
        report.setPercentage(percentage);
        report.setMessage(message);
        progress(report);
    }

    public void end(String message) {
        WorkDoneProgressEnd end = new WorkDoneProgressEnd();
        end.setMessage(message);
        progress(end);
    }

    /**
     * Before the answer the value is queued, after acceptance it is sent at once, and after
     * refusal it is discarded. For example, begin then report(50) before the answer leaves two
     * entries in pending, which are sent in that order when the client accepts.
     */
    private synchronized void progress(Object value) {
        if (created) {
            send(value);
        } else if (!refused) {
            pending.add(value);
        }
    }

    private void send(Object value) {
        ProgressParams<String, Object> progressParams = new ProgressParams<>();
        progressParams.setToken(token);
        progressParams.setValue(value);
        // A failed send is only logged, so the job that reports progress is not interrupted by a
        // broken connection.
        try {
            context.sendNotificationMessage("$/progress", progressParams);
        } catch (IOException e) {
            LOGGER.error("Cannot send progress", e);
        }
    }
}
