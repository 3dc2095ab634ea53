/*
 * Drives SchedulerManager against the in-memory host scheduler and event publisher. Actions added
 * before the plugin's own enable event must wait for that event, and later ones must run at once.
 * A one-shot job must stay known to the manager after the scheduler has dropped it. Every test
 * builds new instances and tears them down afterwards, destroying the manager before shutting the
 * scheduler down.
 */
package de.priritor.userbrowser.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;

import de.priritor.commons.license.PluginProperties;

import host.HostEventPublisher;
import host.HostScheduler;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SchedulerManagerTest {

    private final HostScheduler scheduler = new HostScheduler();
    private final HostEventPublisher events = new HostEventPublisher();
    /**
     * The manager gets the publisher so it can receive PluginEnabledEvent, which decides when
     * queued actions may be scheduled.
     */
    private final SchedulerManager manager = new SchedulerManager(events, scheduler);

    @AfterEach
    void stop() {
        manager.destroy();
        scheduler.shutdown();
    }

    @Test
    void actionsQueuedBeforeTheOwnEnableEventRunOnceItComes() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        manager.addPostInitializationAction(Schedule.runOnce(null), request -> ran.countDown(), "queued");
        // An enable event carrying another plugin's key must not release the queue. No job appears
        // under the manager's runner key, and the latch stays at 1.
        events.publish(new PluginEnabledEvent(() -> "another.plugin"));
        assertTrue(scheduler.getJobsByJobRunnerKey(JobRunnerKey.of(SchedulerManager.class.getName())).isEmpty());
        assertEquals(1, ran.getCount());

        // The event whose key comes from PluginProperties releases the queued action. After it, a
        // newly added action runs without waiting for any further event.
        events.publish(new PluginEnabledEvent(() -> PluginProperties.get("pluginkey")));
        assertTrue(ran.await(10, TimeUnit.SECONDS));

        final CountDownLatch direct = new CountDownLatch(1);
        manager.addPostInitializationAction(Schedule.runOnce(null), request -> direct.countDown(), "direct");
        assertTrue(direct.await(10, TimeUnit.SECONDS));
    }

    @Test
    void aOneShotJobIsRemovedAfterItsRunButStaysFindable() throws Exception {
        // Publishing the own enable event first lets schedule hand the job to the scheduler
        // straight away.
        events.publish(new PluginEnabledEvent(() -> PluginProperties.get("pluginkey")));
        final CountDownLatch ran = new CountDownLatch(1);
        final SchedulerManagerJob job = request -> ran.countDown();
        // The job is tied to result 7 by an integer parameter but is looked up below by the string
        // "7", so the lookup is expected to match parameter values by their text.
        final JobId id = manager.schedule(Schedule.runOnce(null), job, "once", Map.of("resultId", 7)).orElseThrow();
        assertTrue(ran.await(10, TimeUnit.SECONDS));

        // The scheduler removes the one-shot job some time after its run, so this polls for up to
        // ten seconds until its details are gone.
        final long deadline = System.currentTimeMillis() + 10_000;
        while (scheduler.getJobDetails(id) != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertNull(scheduler.getJobDetails(id));
        // Once the scheduler has forgotten the job, the manager still finds it by id and by
        // parameter, and cancel returns false for it.
        assertNotNull(manager.findJob(id));
        assertNotNull(manager.findJobByParameter("resultId", "7"));
        assertEquals(false, manager.cancel(id));
    }
}
