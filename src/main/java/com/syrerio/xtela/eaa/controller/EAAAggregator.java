package com.syrerio.xtela.eaa.controller;

import com.syrerio.xtela.core.uploader.BatchOutputStream;
import com.syrerio.xtela.core.util.CommonUUID;
import com.syrerio.xtela.core.util.TraceService;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Reads one log file per run, sends each accepted line to a batch stream, and publishes the
 * per-file averages of RTT, ST and PRT as the bound properties "rtt", "st" and "prt".
 */
public class EAAAggregator implements Runnable {

	private static TraceService traceService = null;
	private static final int BUF_SIZE = 8192;
	private static final int NUM_TOKENS = 8;

	private String fileName;
	private File file;
	
	private long recordCount;
	
	private long rtt;  // round trip time
	private long st;   // service time
	private long prt;  // page render time
	private long RTT;
	private long ST;
	private long PRT;

	private PropertyChangeSupport propertySupport;
		
	private CommonUUID uuid;
	
	// One shot initializer to get the TraceService from the TraceService
	// manager.
	static {
		// Initialize the Trace services that are used to log 
		// detailed information during execution
		traceService = EAATraceService.getTraceService("EAAAggregator");
	}
		
	public EAAAggregator(String fileName) {
		this.fileName = fileName;
		this.propertySupport = new PropertyChangeSupport(this);
	}

	public void run() {
		
		traceService.log(3, EAATraceService.ENTRYEXIT, "Entering run()");
		
		if (fileName == null) {
			return;
		}
		
		uuid = new CommonUUID();
		
		// The sums and the count are reset on every run, so the published averages cover only this
		// file.
		recordCount = 0L;
		RTT = 0L;
		ST = 0L;
		PRT = 0L;
		
		BufferedReader in = null;
		BatchOutputStream batchStream = null;
		try {
			file = new File(fileName);
			// If the file is missing, the run ends with nothing sent and no property change.
			if(file.exists() == false){
				file = null;
				return;
			}
			in = new BufferedReader(new FileReader(file));
		    String line;
		    while ((line = in.readLine()) != null) {
				// The stream is opened on the first line read, so an empty file never creates one.
				if(batchStream == null){
					batchStream = new BatchOutputStream("com.syrerio.xtela.core.appsupport.parser.EAAParserService", false);
				}
				// prefix each aggregated record with a UUID
				if(aggregate(line)){
					// Each accepted line goes out as a fresh UUID, a space and the line, followed
					// by a 0 byte that ends the record.
					batchStream.write((getUUID() + " " + line).getBytes());
					batchStream.write(0);
					// mark the offset of this record in the batch.
					batchStream.markRecord();
				}
		    }
		    
			// With no accepted records this returns before the divisions below, so recordCount is
			// never zero there.
			if(recordCount < 1L){
				in.close();
				in=null;
				if(batchStream != null){
					batchStream.close();
				}
				return;
			}
			// flush the batchStream, but assume it is still open
			batchStream.flush(false);
			
			// close BufferedReader
			in.close();
			in=null;
			
			// close BatchOutputStream
			batchStream.close();
			batchStream=null;

			// Integer division truncates: a sum of 10 over 3 records publishes 3.
			if (rtt > -1L){
				
				// average round trip time over the records in this batch
				RTT /= recordCount;
				// notify the property change listeners
				setRTT(RTT);
				
			}
			
			if (st > -1L){
				
				// average service time over the records in this batch
				ST /= recordCount;
				// notify the property change listeners
				setST(ST);
				
			}
			
			if (prt > -1L){
				
				// average page render time over the records in this batch
				PRT /= recordCount;
				// notify the property change listeners
				setPRT(PRT);
				
			}
			
			traceService.log(3, EAATraceService.ENTRYEXIT, "record count: " + recordCount);
			traceService.log(3, EAATraceService.ENTRYEXIT, "RTT: " + RTT);
			traceService.log(3, EAATraceService.ENTRYEXIT, "ST: " + ST);
			traceService.log(3, EAATraceService.ENTRYEXIT, "PRT: " + PRT);
				

		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			// the reader is still open here only when reading or sending failed
			if(in != null){
				try {
					in.close();
				} catch (IOException ioe) {
				}
			}
		}
	    
		traceService.log(3, EAATraceService.ENTRYEXIT, "Exiting run()");

	}
	
	/**
	 * Accepts a line only if the text from "RTT=" onward splits on '=' and '&' into exactly eight
	 * tokens. For example, "RTT=120&ST=80&PRT=40&X=1" passes, and only its first three values are
	 * summed.
	 */
	private boolean aggregate(String logRecord){
		
		traceService.log(3, EAATraceService.ENTRYEXIT, "Entering aggregate()");
		
		int sIdx1 = logRecord.indexOf("RTT=");
		if (sIdx1 == -1){
			// cannot parse fields - skip this record
			return false;
		}
		
		String record = logRecord.substring(sIdx1);
		StringTokenizer recordTokens = new StringTokenizer(record, "=&");
		
		if (recordTokens.countTokens() != NUM_TOKENS) {
			// cannot parse fields - skip this record
			return false;
		}
		
		// We assume the record starts with the RTT, ST and PRT key-value pairs, in that order.
		// The usage of & as key-value delimiter prevents it from being stored as part of a value.
		
		String value = null;
		// The values are summed only once all three have parsed, so a rejected line adds nothing.
		long rttValue;
		long stValue;
		
		//
		// RTT
		//
		try {
			// The key tokens are skipped by position and never checked, so the fields must come in
			// the order RTT, ST, PRT.
			recordTokens.nextToken();
			value = recordTokens.nextToken();
			rttValue = Long.parseLong(value);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			return false;
		}
		
		//
		// ST
		//
		try {
			recordTokens.nextToken();
			value = recordTokens.nextToken();
			stValue = Long.parseLong(value);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			return false;
		}
		
		//
		// PRT
		//
		try {
			recordTokens.nextToken();
			value = recordTokens.nextToken();
			PRT += Long.parseLong(value);
			RTT += rttValue;
			ST += stValue;
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			return false;
		}
		
		// The count rises only after all three values have parsed as whole numbers.
		recordCount++;
		
		traceService.log(3, EAATraceService.ENTRYEXIT, "Exiting aggregate()");
		
		return true;
	}

	/**
	 * PropertyChangeSupport drops an event whose old and new values are equal and non-null, so an
	 * unchanged average reaches no listener.
	 */
	public void setRTT(long rtt){
		Long old = new Long(this.rtt);
		this.rtt = rtt;
		this.firePropertyChange("rtt", old, new Long(this.rtt));
	}
	
	public long getRTT(){
		return this.rtt;
	}
	
	public void setST(long st){
		Long old = new Long(this.st);
		this.st = st;
		this.firePropertyChange("st", old, new Long(this.st));
	}
	
	public long getST(){
		return this.st;
	}

	public void setPRT(long prt){
		Long old = new Long(this.prt);
		this.prt = prt;
		this.firePropertyChange("prt", old, new Long(this.prt));
	}
	
	public long getPRT(){
		return this.prt;
	}
	
	// Event listener management methods
	
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		this.propertySupport.addPropertyChangeListener(listener);
	}
	
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		this.propertySupport.removePropertyChangeListener(listener);
	}
	
	/**
	 * Fire an event to all listeners so that they may receive their
	 * notification.
	 *
	 * @param name
	 * @param oldValue
	 * @param newValue
	 */
	public void firePropertyChange(String name, Object oldValue, Object newValue) {
		this.propertySupport.firePropertyChange(name, oldValue, newValue);
	}
	
	private String getUUID(){
		return CommonUUID.newUUID();
	}
}
