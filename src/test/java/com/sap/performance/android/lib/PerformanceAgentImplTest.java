package com.sap.performance.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.sap.performance.android.lib.intervals.IntervalsType;
import com.sap.performance.android.lib.intervals.KpiConstants;
import com.sap.performance.android.lib.intervals.MeasurementInterval;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PerformanceAgentImplTest {

	@Test
	public void startedAndStoppedIntervalReportsItsMeasurement() {
		PerformanceAgent agent = PerformanceAgentImpl.getInstance();
		agent.startInterval("request", IntervalsType.HttpRequest);
		MeasurementInterval interval = agent.getInterval("request");
		assertEquals(IntervalsType.HttpRequest, interval.getType());
		assertTrue(interval.isRunning());

		ShadowSystemClock.advanceBy(Duration.ofMillis(120));
		agent.stopInterval("request");

		assertFalse(interval.isRunning());
		assertEquals(120, agent.getTime("request"));
		assertTrue(interval.getCounters().containsKey(KpiConstants.TRAFFIC_TOTAL));
		assertTrue(agent.getIntervalDescriptionAsString("request").contains("ELAPSED_TIME;"));
	}

	@Test
	public void interactionStepIsAnEndToEndInterval() {
		PerformanceAgent agent = PerformanceAgentImpl.getInstance();
		agent.startInteractionStep("login");
		assertEquals("login", agent.getCurrentInteractionStep());
		SystemClock.sleep(30);
		agent.stopInteractionStep();

		assertEquals(IntervalsType.EndToEnd, agent.getInterval("login").getType());
		assertFalse(agent.getInterval("login").isRunning());
		assertEquals(30, agent.getTime("login"));
		assertEquals(null, agent.getCurrentInteractionStep());
	}

	@Test
	public void stoppingAnIntervalThatWasNotStartedChangesNothing() {
		PerformanceAgent agent = PerformanceAgentImpl.getInstance();
		agent.startInterval("parse", IntervalsType.Parsing);
		agent.stopInterval("parse");
		long time = agent.getTime("parse");
		agent.stopInterval("parse");
		agent.stopInterval("never");
		assertEquals(time, agent.getTime("parse"));
		assertEquals(0, agent.getTime("never"));
	}
}
