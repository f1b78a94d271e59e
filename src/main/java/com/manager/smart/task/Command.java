/*
 * Describes a queued command: it holds a process-wide id, a fill state and a listener. Concrete
 * subclasses build the executable BaseCommand in createCommand(). Constructing one also records
 * its creation time in CommandManager.
 */
package com.manager.smart.task;

import java.util.ArrayList;

public abstract class Command {

	public interface CommandListener {
		void onStarted();
		
		void onFinished(CommandResult result, String message, String detailMessage, ArrayList<String> items);
	}

	public enum CommandState {
        NOT_FILLED, FILLED, CLEARED,
	}
	
	public enum CommandResult {
		UNDEFINED, SUCCESS, FAILURE, CANCELLED,
	}

	private long id;
	
	/**
	 * Moves from NOT_FILLED to FILLED when a subclass fills in its parameters, and to CLEARED
	 * through clear().
	 */
	private CommandState state = CommandState.NOT_FILLED;

	private CommandListener listener;
	
	public abstract BaseCommand createCommand();
	
	public Command() {
        // Ids come from one shared AtomicLong, so they are unique within the process and start at
        // 1.
        id = CommandManager.assignId(this);
	}

	public long getId() {
		return id;
	}
		
	/**
	 * Drops the listener as well as marking the state, so a cleared command no longer references
	 * its callback.
	 */
	public void clear() {
		setState(CommandState.CLEARED);
		this.listener = null;
	}
	
	public CommandListener getListener() {
		return this.listener;
	}
	public void setListener(CommandListener listener) {
		this.listener = listener;
	}

	public CommandState getState() {
		return state;
	}

	public void setState(CommandState state) {
		this.state = state;
	}
	
}
