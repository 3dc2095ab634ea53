/*
 * Stand-in for the host product's API, which no registry serves: only the members this plug-in
 * and the host program in stubs/ call.
 */
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.io.Serializable;
import java.util.Map;

public interface JobDetails {

    JobId getJobId();

    JobRunnerKey getJobRunnerKey();

    Map<String, Serializable> getParameters();
}
