/*
 * Holds the calls logged for one phone number. add wraps each call's id, type, start time and
 * duration in an immutable CallLog record and appends it to a list, so get and size read the
 * records back in the order they were added.
 */
package com.briravex.telephonydatabackup.calls;

import java.util.ArrayList;
import java.util.List;

public class CallLogGroup {
    /**
     * Non-static inner class, so each record also keeps a reference to the group that created it.
     */
    public class CallLog {
    	public final long id;
    	public final int type;
    	public final long startTime;
    	public final long duration;
    	
    	CallLog(long _id,int call_type,long call_start_time,long call_duration) {
    		id = _id;
    		type = call_type;
    		startTime = call_start_time;
    		duration = call_duration;
    	}
    }
    
    public final String phoneNumber;
    private final List<CallLog> iCalls;
    
    public CallLogGroup(String phone_number) {
    	iCalls = new ArrayList<CallLog>();
    	phoneNumber = phone_number;
    }
    
    public void add(long id,int type,long start_time,long duration) {
    	iCalls.add(new CallLog(id,type,start_time,duration));
    }
    
    public int size() {
    	return iCalls.size();
    }
    
    public CallLog get(int index) {
    	return iCalls.get(index);
    }
}
