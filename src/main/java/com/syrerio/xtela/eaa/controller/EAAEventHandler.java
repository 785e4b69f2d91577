/*
 * Turns metric change events into QoS notifications. propertyChange receives either a task status
 * string or averaged round trip, service and page render times, and compares each time against its
 * configured constraint. sendEvent is called only when a metric crosses into or out of violation.
 * sendEvent builds an annotation from the host, job name and upload ID, stamps it with the current
 * GMT time, and hands it to an EventDispatcherProxy together with the task, endpoint and
 * constraint IDs. deactivate serializes the handler to a file named after the task ID; activate
 * reads that file back, restores the violation flags and upload ID, and deletes it.
 */
package com.syrerio.xtela.eaa.controller;

import com.syrerio.xtela.core.framework.event.EventDispatcherProxy;
import com.syrerio.xtela.core.framework.wmi.WmiException;
import com.syrerio.xtela.core.util.TraceService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * EAAEventHandler class
 * 
 */
public class EAAEventHandler implements PropertyChangeListener, Serializable{
	
	/**
	 * Message type codes passed to the dispatcher as the event type. Each metric has a violation
	 * code and a matching recovery code, and the task status event has its own code.
	 */
	private static final String QOSTASKEVENT = "0x80000";
	private static final String QOSRTTVIOLATION = "0x80001";
	private static final String QOSRTTRECOVERY = "0x80002";
	private static final String QOSSTVIOLATION = "0x80003";
	private static final String QOSSTRECOVERY = "0x80004";
	private static final String QOSPDTVIOLATION = "0x80005";
	private static final String QOSPDTRECOVERY = "0x80006";

	/**
	 * Thresholds that the incoming averages are compared against. They default to zero, so until
	 * they are set, any positive average counts as a violation.
	 */
	private long rtt; // roundTripTime constraint
	private long st; // serviceTime constraint
	private long prt; // pageDownloadTime constraint
	/**
	 * Appended to every annotation as "ui=". activate can overwrite it with the value saved by
	 * deactivate.
	 */
	private int uploadID = EAAController.MAX_UPLOAD_ID;
	/**
	 * Latches recording that a violation has been reported and not yet recovered. They make each
	 * violation and recovery event fire once per crossing instead of once per update.
	 */
	private boolean rttViolation = false;
	private boolean stViolation = false;
	private boolean prtViolation = false;
    

    /******** Begin Tracing Section ****************/
    
    private static TraceService traceService = null;
    
    // One shot initializer to get the TraceService from the TraceService
    // manager.
    static {
        // Initialize the Trace services that are used to log 
        // detailed information during execution
        traceService = EAATraceService.getTraceService("EAAEventHandler");
    }    

    private String taskID;
	private String taskConstraintsID;
	private String hostIP;
	private String endPointID;
	private String name;

	public EAAEventHandler() {
	}

	/**
	 * This method gets called when bound properties are changed.
	 * 
	 * @param evt
	 *            A PropertyChangeEvent object describing the event source and
	 *            the property that has changed.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
        
        // Handles "taskEvent" first. Every other property must carry a Long new value, because
        // that value is cast before the name is tested further.
        traceService.log(3, EAATraceService.ENTRYEXIT, "Entering propertyChange()");

		String propertyName = evt.getPropertyName();
        traceService.log(3, EAATraceService.ENTRYEXIT, "property name: " + propertyName);
        
		if (propertyName.equals("taskEvent")) {
			sendEvent(QOSTASKEVENT, evt.getNewValue());
			return;
		}
		long newVal = ((Long) evt.getNewValue()).longValue();

		// Trace with a constraint of 500 and updates of 600, 700, 400 and 450. 600 sends a
		// violation and sets the latch, 700 sends nothing, 400 sends a recovery, and 450 sends
		// nothing. A value equal to the constraint counts as within it.
		if (propertyName.equals("rtt")) {

			// round trip time constraint and event firing
			if ((newVal > getRoundTripTimeConstraint())
					&& (!getRTTViolation())) {
				sendEvent(QOSRTTVIOLATION, evt.getNewValue());
				setRTTViolation(true);
			}
			// Checked after the violation test. If the violation branch has just fired, newVal is
			// above the constraint, so this test fails and at most one event goes out per change.
			if ((newVal <= getRoundTripTimeConstraint())
					&& (getRTTViolation())) {
				sendEvent(QOSRTTRECOVERY, evt.getNewValue());
				setRTTViolation(false);
			}
			return;
			
		} else if (propertyName.equals("st")) {

			// service time constraint and event firing
			if ((newVal > getServiceTimeConstraint())
					&& (!getSTViolation())) {
				sendEvent(QOSSTVIOLATION, evt.getNewValue());
				setSTViolation(true);
			}
			if ((newVal <= getServiceTimeConstraint())
					&& (getSTViolation())) {
				sendEvent(QOSSTRECOVERY, evt.getNewValue());
				setSTViolation(false);
			}
			return;

		} else if (propertyName.equals("prt")) {

			// page download time constraint and event firing
			if ((newVal > getRenderTimeConstraint())
					&& (!getPRTViolation())) {
				sendEvent(QOSPDTVIOLATION, evt.getNewValue());
				setPRTViolation(true);
			}
			if ((newVal <= getRenderTimeConstraint())
					&& (getPRTViolation())) {
				sendEvent(QOSPDTRECOVERY, evt.getNewValue());
				setPRTViolation(false);
			}
			return;
		}
        // Reached only for property names other than the four handled, because each handled branch
        // returns early.
        traceService.log(3, EAATraceService.ENTRYEXIT, "Exiting propertyChange()");
	}

	/**
	 * Users of this class preset the task, host, endpoint, and uploadID
	 * identifiers. The priority and timestamp are evaluated at runtime.
	 * 
	 * @param msgType
	 * @param data
	 */
	private void sendEvent(String msgType, Object data) {
        
        // Each call creates its own dispatcher proxy. If the proxy cannot be built, the event is
        // dropped after its stack trace is printed.
        traceService.log(3, EAATraceService.ENTRYEXIT, "Entering sendEvent)");

		EventDispatcherProxy dispatcher = null;
		try {
			dispatcher = new EventDispatcherProxy();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return;
		}
		Long truncLong = null;
		int priority = 0;
		String threshold = null;
		String annotation = null;

		try {
			// Each metric branch builds text such as Location="hostA" Violation=750
			// Constraint=500, using the value from the event and the current constraint for that
			// metric.
			if (msgType.equals(QOSRTTVIOLATION)) {
				truncLong = (Long) data;
				threshold = "Location=\"" + getHostIP() + "\""
						+ " Violation=" + truncLong.longValue() + " Constraint="
						+ getRoundTripTimeConstraint();
			}
			if (msgType.equals(QOSRTTRECOVERY)) {
				truncLong = (Long) data;
				threshold = "Location=\"" + getHostIP() + "\""
						+ " Recovery=" + truncLong.longValue() + " Constraint="
						+ getRoundTripTimeConstraint();
			}
			if (msgType.equals(QOSSTVIOLATION)) {
				truncLong = (Long) data;
				threshold = "Location=\"" + getHostIP() + "\""
						+ " Violation=" + truncLong.longValue() + " Constraint="
						+ getServiceTimeConstraint();
			}
			if (msgType.equals(QOSSTRECOVERY)) {
				truncLong = (Long) data;
				threshold = "Location=\"" + getHostIP() + "\""
						+ " Recovery=" + truncLong.longValue() + " Constraint="
						+ getServiceTimeConstraint();
			}
			if (msgType.equals(QOSPDTVIOLATION)) {
				truncLong = (Long) data;
				threshold = "Location=\"" + getHostIP() + "\""
						+ " Violation=" + truncLong.longValue() + " Constraint="
						+ getRenderTimeConstraint();
			}
			if (msgType.equals(QOSPDTRECOVERY)) {
				truncLong = (Long) data;
				threshold = "Location=\"" + getHostIP() + "\""
						+ " Recovery=" + truncLong.longValue() + " Constraint="
						+ getRenderTimeConstraint();
			}
			if (msgType.equals(QOSTASKEVENT)) {
				String taskEvent = (String) data;
				// The priority is the text before the first colon. For "10:Task started" the
				// priority is 10 and the text is Status="10:Task started". A non-numeric prefix
				// falls back to priority 30.
				int delimLoc = taskEvent.indexOf(":");
				String priorityStr = taskEvent.substring(0,delimLoc);
				try {
					priority = Integer.parseInt(priorityStr);
				} catch (NumberFormatException e) {
					// we couldn't parse the priority out
					priority = 30;
				}
				threshold = "Status=" + "\"" + data  + "\"";
			}

            // prepend the job name if it is set
			if (threshold != null && getName() != null) {
				// With name "job1" and the RTT example above, the annotation becomes Job
				// Name="job1" Location="hostA" Violation=750 Constraint=500 followed by " ui=" and
				// the upload ID.
				threshold = "Job Name=" + "\"" + getName()  + "\"" + " " + threshold;
			}
			// append the uploadID
			annotation = threshold + " ui=" + this.getUploadID();

			// uses GMT instead of local.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			// The Timestamp constructor takes the year minus 1900 and nanoseconds, so milliseconds
			// are multiplied by 1,000,000. Calendar.MONTH is already zero-based, as the
			// constructor expects. toString then prints the GMT field values as wall-clock text.
			Timestamp timestamp = new Timestamp(
					(cal.get(Calendar.YEAR) -1900), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
					cal.get(Calendar.MILLISECOND) * 1000000);
			
            traceService.log(3, EAATraceService.ENTRYEXIT, "Sending event============");
            traceService.log(3, EAATraceService.ENTRYEXIT, "event type: " + msgType);
            traceService.log(3, EAATraceService.ENTRYEXIT, "priority: " + priority);
            traceService.log(3, EAATraceService.ENTRYEXIT, "endPoint ID: " + this.getEndPointID());
            traceService.log(3, EAATraceService.ENTRYEXIT, "host IP: " + this.getHostIP());
            traceService.log(3, EAATraceService.ENTRYEXIT, "time stamp: " + timestamp.toString());
            traceService.log(3, EAATraceService.ENTRYEXIT, "task ID: " + this.getTaskID());
            traceService.log(3, EAATraceService.ENTRYEXIT, "constraints ID: " + this.getTaskConstraintsID());
            traceService.log(3, EAATraceService.ENTRYEXIT, "annotation: " + annotation);
				
			// The priority stays 0 for every metric event and is set only for task status events.
			dispatcher.notify(msgType, priority, // event priority condition
					this.getEndPointID(), this.getHostIP(), timestamp.toString(), this
							.getTaskID(), this.getTaskConstraintsID(),
					annotation);

		} catch (WmiException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
        traceService.log(3, EAATraceService.ENTRYEXIT, "Exiting propertyChange()");
	}

	/**
	 * Service Level Constraint Functionality
	 */
	public void setRTTViolation(boolean b) {
		this.rttViolation = b;
	}

	public boolean getRTTViolation() {
		return this.rttViolation;
	}

	public void setSTViolation(boolean b) {
		this.stViolation = b;
	}

	public boolean getSTViolation() {
		return this.stViolation;
	}

	public void setPRTViolation(boolean b) {
		this.prtViolation = b;
	}

	public boolean getPRTViolation() {
		return this.prtViolation;
	}

	public void setRoundTripTimeConstraint(long time) {
		this.rtt = time;
	}

	public long getRoundTripTimeConstraint() {
		return this.rtt;
	}

	public void setServiceTimeConstraint(long time) {
		this.st = time;
	}

	public long getServiceTimeConstraint() {
		return this.st;
	}

	public void setRenderTimeConstraint(long time) {
		this.prt = time;
	}

	public long getRenderTimeConstraint() {
		return this.prt;
	}

	public void setTaskID(String taskID) {
		this.taskID = taskID;
	}

	// preset to 9999 upon instantiation in case
	// nobody sets it
	public void setUploadID(int uploadID) {
		this.uploadID = uploadID;
	}

	public int getUploadID() {
		return this.uploadID;
	}
    
    // Set the task name
    public void setName(String name) {
        this.name = name;
    }
    
    // Get the task name
    public String getName() {
        return name;
    }

	public String getTaskID() {
		return this.taskID;
	}

	public void setEndPointID(String endPointID) {
		this.endPointID = endPointID;
	}

	public String getEndPointID() {
		return this.endPointID;
	}

	public void setTaskConstraintsID(String taskConstraintsID) {
		this.taskConstraintsID = taskConstraintsID;
	}

	public String getTaskConstraintsID() {
		return this.taskConstraintsID;
	}

	public void setHostIP(String hostIP) {
		this.hostIP = hostIP;
	}

	public String getHostIP() {
		return this.hostIP;
	}
    
    public void deactivate() {
        traceService.log(3, EAATraceService.ENTRYEXIT, "Entering deactivate()");
        
        FileOutputStream fos;
        try {
            // The file is named from the task ID in the working directory. setTaskID must be
            // called before both deactivate and activate so that they address the same file.
            fos = new FileOutputStream(this.getTaskID() + ".ser");
            ObjectOutput oos = new ObjectOutputStream(fos);
            oos.writeObject(this);
            oos.flush();
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        traceService.log(3, EAATraceService.ENTRYEXIT, "Exiting deactivate()");
    }
    

    /**
     * Restores only the three violation flags and the upload ID. Constraints and identifiers on
     * this object keep whatever the setters gave them.
     */
    public void activate() {
        traceService.log(3, EAATraceService.ENTRYEXIT, "Entering activate()");
        
        String fName = this.getTaskID() + ".ser";
        // A missing or unreadable file, or a class that cannot be resolved, is ignored silently,
        // so a first start with no saved state leaves the defaults in place.
        try (FileInputStream fis = new FileInputStream(fName)) {
            ObjectInput ois = new ObjectInputStream(fis);
            EAAEventHandler recovEvHandlr = (EAAEventHandler) ois.readObject();
            ois.close();
            
            traceService.log(3, EAATraceService.ENTRYEXIT, "RTT: " + recovEvHandlr.getRTTViolation());
            traceService.log(3, EAATraceService.ENTRYEXIT, "ST: " + recovEvHandlr.getSTViolation());
            traceService.log(3, EAATraceService.ENTRYEXIT, "PRT: " + recovEvHandlr.getPRTViolation());
            traceService.log(3, EAATraceService.ENTRYEXIT, "UPLOADID: " + recovEvHandlr.getUploadID());
            
            // assign recovered values to our object
            this.setRTTViolation(recovEvHandlr.getRTTViolation());
            this.setSTViolation(recovEvHandlr.getSTViolation());
            this.setPRTViolation(recovEvHandlr.getPRTViolation());
            this.setUploadID(recovEvHandlr.getUploadID());
            
            File recoveredFile = new File(fName);
            // attempt to delete the file
            try {
                // Deleting the file consumes the saved state, so a later activate without a new
                // deactivate finds nothing to restore.
                recoveredFile.delete();                
            } catch (SecurityException e2) {}

        } catch (IOException e) {
        } catch (ClassNotFoundException e2) {
        }
        traceService.log(3, EAATraceService.ENTRYEXIT, "Exiting activate()");
    }
    
}
