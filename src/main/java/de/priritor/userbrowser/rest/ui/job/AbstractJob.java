/*
 * Base for scheduler jobs that report results through a shared result manager and can be stopped
 * on request: terminate marks an embedded cancel handle, which isTerminated reads and subclasses
 * pass into long-running work. Results are turned into JSON and stored under the integer read from
 * the job's "resultId" parameter.
 */
package de.priritor.userbrowser.rest.ui.job;

import com.atlassian.scheduler.JobRunnerRequest;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.commons.util.JSONUtil;
import de.priritor.userbrowser.rest.ui.ResultManager;
import de.priritor.userbrowser.scheduler.SchedulerManagerJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract scheduler job implementation.
 */
public abstract class AbstractJob implements SchedulerManagerJob {
	private static final Logger logger = LoggerFactory.getLogger(AbstractJob.class);

	private final ResultManager resultManager;
	private final CancelHandle embeddedCancelHandle = CancelHandle.create();

	protected AbstractJob(final ResultManager resultManager) {
		this.resultManager = resultManager;
	}

	/**
	 * The request must carry a "resultId" parameter whose string form parses as an int; a missing
	 * key makes toString throw NullPointerException, and a non-numeric value makes parseInt throw
	 * NumberFormatException.
	 */
	protected void storeResult(JobRunnerRequest request, Object result) {
		resultManager.storeResultJson(Integer.parseInt(request.getJobConfig().getParameters().get("resultId").toString()),
				JSONUtil.asJson(result));
	}

	protected void storePartialResult(JobRunnerRequest request, Object result) {
		resultManager.storePartialResultJson(
				Integer.parseInt(request.getJobConfig().getParameters().get("resultId").toString()),
				JSONUtil.asJson(result));
	}

	@Override
	public void terminate() {
		logger.info("Request to cancel the job received.");
		// Running work sees this through isTerminated or through the handle returned by
		// getEmbeddedCancelHandle.
		embeddedCancelHandle.cancel();
	}

	@Override
	public boolean isTerminated() {
		return embeddedCancelHandle.isCancelled();
	}

	protected CancelHandle getEmbeddedCancelHandle() {
		return embeddedCancelHandle;
	}
}
