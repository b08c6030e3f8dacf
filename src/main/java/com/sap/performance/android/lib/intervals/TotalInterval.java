/*
 * End-to-end interval that can add memory figures and method tracing to the base timing. These
 * extras are controlled by flags on the PerformanceAgentImpl singleton. With memory tracing on,
 * start and stop each run dumpsys meminfo for the pid and keep its allocated figure. Stop also
 * reads the size figure and scans logcat for garbage-collection lines of this process between
 * start and stop, then reports allocation as the end figure minus the start figure plus the freed
 * memory. Stop turns both flags off, so each run needs them enabled again.
 */
package com.sap.performance.android.lib.intervals;

import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.sap.performance.android.lib.Constants;
import com.sap.performance.android.lib.PerformanceAgentImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TotalInterval extends MeasurementInterval {

	/**
	 * Matches the logcat "-v time" prefix once the milliseconds are cut off at the first dot.
	 */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("MM-dd HH:mm:ss");

	private Date startdate;

	private int allocMemStart = 0;
	private int allocMem = 0;
	private int sizeMem = 0;
	private long sumFreed = 0;
	/**
	 * Tells getAllocationMemory whether a reading is the start baseline or the end figure.
	 */
	boolean end = false;
	
	@Override
	public IntervalsType getType() {
		return IntervalsType.EndToEnd;
	};
	
	@Override
	public void start() {
		
		startdate=new Date();
		// a new run reads its baseline again
		end = false;
		
		//memory tracing
		if (PerformanceAgentImpl.getInstance().isMemoryTrace()) {		
			Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
	    Debug.getMemoryInfo(memInfo);
	    
			//start process - > read output
			Process p = null;
			try {
				// Relies on the inherited pid, which must be set through setPid before start.
				p = Runtime.getRuntime().exec("/system/bin/dumpsys meminfo "+pid);
			} catch (IOException e) {
				Log.v(Constants.PERFLIB_LOG_TAG,e.getMessage());
			}
			// without the dump process there is no baseline to read
			if (p != null) {
				getAllocationMemory(p, end);
			}
		}
		
		if (PerformanceAgentImpl.getInstance().isMethodTrace()) {
	    Debug.startMethodTracing();
		}
		
		values.put(KpiConstants.MEMORY_MAX, (long) 0);
		values.put(KpiConstants.MEMORY_ALLOCATED, (long) 0);
		
		// The base timing starts only after the two-second meminfo wait, so that wait is not
		// counted.
		super.start();
	}
	
	@Override
	public void stop() throws Exception {
		// Throws before any dump process is started if the interval is not running, and fixes the
		// timing before the waits below.
		super.stop();
		// Must be set before the reading below so that it fills allocMem and sizeMem rather than
		// the baseline.
		end = true;
		if (PerformanceAgentImpl.getInstance().isMemoryTrace()) {		
			Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
	    Debug.getMemoryInfo(memInfo);
			
			//start process - > read output
			Process p = Runtime.getRuntime().exec("/system/bin/dumpsys meminfo "+pid);
			getAllocationMemory(p, end);
		
			Date enddate = new Date();
	    	
			//start process - > read output
			p = Runtime.getRuntime().exec("/system/bin/logcat -b main -v time dalvikvm:D *:S");
			
			// The freed total carries over from any earlier stop, since start leaves sumFreed as
			// it is.
			sumFreed = getFreedMemory(enddate, p, sumFreed);

			// Freed bytes are divided by 1024 to match the meminfo figures; e.g. 12000 at start,
			// 15000 at end and 2097152 bytes freed give 5048.
			long allocMemUserInteraction = allocMem - allocMemStart + (sumFreed / 1024);
			
			values.put(KpiConstants.MEMORY_MAX, new Long(sizeMem));
			values.put(KpiConstants.MEMORY_ALLOCATED,new Long(allocMemUserInteraction));
			
			// Memory tracing is switched off after one measurement, so the next run needs
			// enableMemoryTrace again.
			PerformanceAgentImpl.getInstance().disableMemoryTrace();
		} else {
			values.put(KpiConstants.MEMORY_MAX, new Long(0));
			values.put(KpiConstants.MEMORY_ALLOCATED,new Long(0));

		}
		
		if (PerformanceAgentImpl.getInstance().isMethodTrace()) {
	    Debug.stopMethodTracing();
	    PerformanceAgentImpl.getInstance().disableMethodTrace();
		}
	}

	/**
	 * Waits a second for logcat output, then reads only what is already buffered, adding the freed
	 * amount of every GC line from this pid dated after start and before the end date.
	 */
	private long getFreedMemory(Date enddate, Process p, long sumFreed)
			throws InterruptedException, ParseException {
		try {
			BufferedReader bufferIn = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = "";
			//Collect data for one second
			Thread.sleep(1000);
			while ((line != null) && bufferIn.ready()) {
				line = bufferIn.readLine();

				if (line != null && line.contains("): GC_")) {

					String strDate = line.split("\\.")[0];
					Date gcDate = dateFormatter.parse(strDate);
					//logcat timestamps carry no year, take the one of the interval start
					gcDate.setYear(startdate.getYear());
					if ((gcDate.after(startdate)) && gcDate.before(enddate) && line.matches(".*dalvikvm\\(\\s*"+pid+"\\).*")) {
						
						int mem;
						// Two log layouts are handled: up to Froyo the number after "objects / "
						// is taken; later the number before "K," is taken, e.g. "freed <512K,"
						// gives 512 * 1024 = 524288.
						if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
							mem = Integer.parseInt(line.split("\\): GC_.*objects \\/ ")[1].split(" ")[0]);
						else
				        	mem = 
				        	Integer.parseInt(line.split("\\): GC_.*freed ")[1].split("K,")[0].replace("<", "")) * 1024;
				        
				        		
						sumFreed = sumFreed + mem;
					}
				}
			}
			bufferIn.close();
			p.destroy();
			
		} catch (IOException e) {
			Log.v(Constants.PERFLIB_LOG_TAG,e.getMessage());
		} finally {
			// also on an interrupt or an unreadable line: the log process never ends by itself
			p.destroy();
		}
		return sumFreed;
	}

	/**
	 * Waits two seconds for the dump, then reads the lines that are ready. On an "allocated:" line
	 * such as "allocated: 1234 5678 N/A 6912", the leading number is split off, so the value kept
	 * is the second one, 5678.
	 */
	private void getAllocationMemory(Process pMeminfo, boolean end) {
		BufferedReader bufferInMeminfo;
		try {
			
			bufferInMeminfo = new BufferedReader(new InputStreamReader(pMeminfo.getInputStream()));
			String line = "";
			
			//Collect data for two seconds
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Log.v(Constants.PERFLIB_LOG_TAG,e.getMessage());
			}
				
			while ((line != null) && bufferInMeminfo.ready()) {
				line = bufferInMeminfo.readLine();
				if(line.matches("\\s*allocated:.*")) {
			        String allocated = line.split("allocated:")[1].trim().split("^\\d*")[1].trim().split("\\s")[0].trim();
			        
			        if(!end) {
						
						allocMemStart = Integer.parseInt(allocated);
					} else {
						allocMem = Integer.parseInt(allocated);
					}
			      }
			    // The size line uses the same second-number rule and is read only at stop.
			    if (end && line.matches("\\s*size:.*")) {
			    	 String size = line.split("size:")[1].trim().split("^\\d*")[1].trim().split("\\s")[0].trim();
			    	  sizeMem = Integer.parseInt(size);
			      }					
				
			}
			bufferInMeminfo.close();
			pMeminfo.destroy(); 
			
		} catch (IOException e) {
			Log.v(Constants.PERFLIB_LOG_TAG,e.getMessage());
		}
	}
}
