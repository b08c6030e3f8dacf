/*
 * Exercises PerformanceAgentImpl through named intervals: start and stop timing against the
 * Robolectric clock, interaction steps as end-to-end intervals, memory tracing, writing and
 * uploading records to StandInServer, and stop calls that change nothing. Each test takes the
 * agent from getInstance, uses interval names of its own and turns off in finally any setting it
 * turns on.
 */
package com.sap.performance.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;

import com.sap.performance.android.lib.intervals.IntervalsType;
import com.sap.performance.android.lib.intervals.KpiConstants;
import com.sap.performance.android.lib.intervals.MeasurementInterval;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PerformanceAgentImplTest {

	@Test
	public void startedAndStoppedIntervalReportsItsMeasurement() {
		PerformanceAgent agent = PerformanceAgentImpl.getInstance();
		agent.startInterval("request", IntervalsType.HttpRequest);
		MeasurementInterval interval = agent.getInterval("request");
		assertEquals(IntervalsType.HttpRequest, interval.getType());
		assertTrue(interval.isRunning());

		// Advancing the shadow clock makes the elapsed time exactly 120 ms, not wall time.
		ShadowSystemClock.advanceBy(Duration.ofMillis(120));
		agent.stopInterval("request");

		assertFalse(interval.isRunning());
		assertEquals(120, agent.getTime("request"));
		// A stopped HTTP interval carries a total traffic counter, and its description has an
		// ELAPSED_TIME field.
		assertTrue(interval.getCounters().containsKey(KpiConstants.TRAFFIC_TOTAL));
		assertTrue(agent.getIntervalDescriptionAsString("request").contains("ELAPSED_TIME;"));
	}

	@Test
	public void interactionStepIsAnEndToEndInterval() {
		PerformanceAgent agent = PerformanceAgentImpl.getInstance();
		agent.startInteractionStep("login");
		assertEquals("login", agent.getCurrentInteractionStep());
		// Under Robolectric SystemClock.sleep advances the shadow clock, so the step measures
		// exactly 30 ms.
		SystemClock.sleep(30);
		agent.stopInteractionStep();

		assertEquals(IntervalsType.EndToEnd, agent.getInterval("login").getType());
		assertFalse(agent.getInterval("login").isRunning());
		assertEquals(30, agent.getTime("login"));
		// Stopping the step also clears the current step.
		assertEquals(null, agent.getCurrentInteractionStep());
	}

	@Test
	public void anInteractionStepTracingMemoryRunsWhereNoMemoryDumpCanStart() {
		PerformanceAgent agent = PerformanceAgentImpl.getInstance();
		agent.enableMemoryTrace();
		try {
			agent.startInteractionStep("memory");
			assertTrue(agent.getInterval("memory").isRunning());
			agent.stopInteractionStep();
			assertFalse(agent.getInterval("memory").isRunning());
		} finally {
			// Turned off again so that other tests run without memory tracing.
			agent.disableMemoryTrace();
		}
	}

	@Test
	public void aStoppedInteractionStepIsWrittenToTheRecordsFileAndSent() throws Exception {
		StandInServer server = StandInServer.start(0, "demo", "secret");
		PerformanceAgentImpl agent = PerformanceAgentImpl.getInstance();
		try {
			agent.setApplicationName("orders");
			agent.setReportingBehaviour(true, true,
					server.getServiceUrl().replace(StandInServer.SERVICE_PATH, StandInServer.UPLOADS_PATH) + "performance");
			agent.startInteractionStep("load");
			agent.stopInteractionStep();
			// The expected record is the application name, the description line and the data line,
			// each ending in a newline; it is built after the stop so it holds this step.
			String record = "orders\n" + agent.getMeasuredDataAsStringDescription() + "\n" + agent.getMeasuredDataAsString() + "\n";

			// The file name ends with the application name set above.
			File file = new File(Environment.getExternalStorageDirectory(), "performanceRecords.orders");
			assertEquals(record, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			// The upload happens on another thread, so the test polls for up to about ten seconds.
			for (int i = 0; i < 100 && server.getUploads().isEmpty(); i++) {
				Thread.sleep(100);
			}
			// Exactly one upload, identical to the file content.
			assertEquals(Collections.singletonList(record), server.getUploads());
		} finally {
			// Reporting is reset so that other tests neither write nor send records.
			agent.setReportingBehaviour(false, false, null);
			server.stop();
		}
	}

	@Test
	public void stoppingAnIntervalThatWasNotStartedChangesNothing() {
		PerformanceAgent agent = PerformanceAgentImpl.getInstance();
		agent.startInterval("parse", IntervalsType.Parsing);
		agent.stopInterval("parse");
		// time is whatever the first stop measured; a second stop, or a stop of an unknown name,
		// leaves it unchanged, and an unknown name reports 0.
		long time = agent.getTime("parse");
		agent.stopInterval("parse");
		agent.stopInterval("never");
		assertEquals(time, agent.getTime("parse"));
		assertEquals(0, agent.getTime("never"));
	}
}
