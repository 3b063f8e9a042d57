package com.briravex.utilities;

import android.os.Handler;
import android.os.Message;

public class EnhancedHandler extends Handler {
	/**
	 * While this is null, incoming messages are dropped.
	 */
	private Object iOwner = null;
	
	/**
	 * Get the instance reference (activity, inflated view of activity or any object) that owns the current class instance.
	 * @return any reference object or null if there isn't any.
	 * */
	protected Object getOwner() { return iOwner; }
	
	/**
	 * Check if any owner is assigned to current object instance.
	 * @return true if any owner is assigned to current object instance, or false in other case.
	 * */
	public boolean hasOwner() { return iOwner != null; }
	
	/**
	 * Check if the current class instance hasn't any owner.
	 * @return true if the current class instance hasn't any owner, or false in other case.
	 * */
	public boolean isOrphan() { return hasOwner() == false; }
	
	/**
	 * Passes the received message to <i>onHandleMessage</i> only when an owner is assigned.
	 * @param message : the received message.
	 * */
	@Override
	public synchronized void handleMessage(Message message) {
		// Messages that arrive with no owner are discarded, not kept for later. This is
		// synchronized with setOwner and unsetOwner, so the owner cannot change during dispatch.
		if (iOwner != null) onHandleMessage(message);
	}

	/**
	 * Assign an owner to current object instance.
	 * <p><i>onOwnerAssigned</i> method is called after owner assignation.</p>
	 * @param owner : the instance reference (activity, inflated view of activity or any object) that owns the current class instance.
	 * */
	public synchronized void setOwner(Object owner) {
		// Any previous owner is replaced without calling onOwnerUnassigned. The hook runs even
		// when the new owner is null.
		iOwner = owner;
		onOwnerAssigned();
	}
	/**
	 * Remove owner assignation to current object instance.
	 * <p><i>onOwnerUnassigned</i> method is called after owner removal.</p>
	 * <p>If the received parameter isn't the one that is actually assigned to the instance, the method do nothing.</p>
	 * @param owner : instance of the owner that is trying to do the disocciation.
	 * */
	public synchronized void unsetOwner(Object owner) {
		// The comparison is by reference, so a stale owner cannot clear a newer one.
		if (iOwner == owner) {
			iOwner = null;
			onOwnerUnassigned();
		}
	}
	
	protected void removeMessages(int [] messagesId) {
		// A null array removes nothing.
		if (messagesId != null) for (int id : messagesId) removeMessages(id);
	}

	protected void onOwnerAssigned() {}
	
	protected void onOwnerUnassigned() {}
	
	protected void onHandleMessage(Message message) {}
}
