/*
 * Keeps a static registry of pending Commands keyed by id and hands out their ids. Each id request
 * also logs the creating class and sends a diagnostic report when two commands are created less
 * than 300 ms apart. A command is usually register()ed after it is constructed, and takeCommand()
 * removes it once it is claimed.
 */
package com.manager.smart.task;

import android.os.SystemClock;

import com.sylalor.commons.reporter.Reporter;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class CommandManager {
	private static final Logger LOG = Logger.getLogger("FileManager.CommandManager");

	private static AtomicLong idCounter = new AtomicLong(0);

	/**
	 * Entries stay until takeCommand removes them. Registering the same id twice replaces the
	 * earlier command.
	 */
	private static HashMap<Long, Command> commands = new HashMap<Long, Command>();
	
	/**
	 * Removes and returns the command, so a second take with the same id returns null.
	 */
	public static Command takeCommand(long commandId) {
		return commands.remove(commandId);
	}
	
    public static void register(Command command) {
        long id = command.getId();
        commands.put(id, command);
    }

    /**
     * Tracks the command before incrementing, so the first command created gets id 1.
     */
    public static long assignId(Command command) {
		trackCommand(command);
		return idCounter.incrementAndGet();
	}

	private static long lastCommandTime = 0;
	private static String lastCommandName = null;

	private static void trackCommand(Command command) {
		final String name = command.getClass().getName();
		LOG.fine("command put : " + name);
		final long now = SystemClock.uptimeMillis();
		final long last = lastCommandTime;
		// A lastCommandTime of 0 means no command has been created yet, so the first command is
		// never reported.
		if (last != 0) {
			long diff = now - last;
			if (diff < 300) {
				LOG.fine("FAST COMMAND GENERATION : " + name);
				// The reported delay is in whole 100 ms units. For example, a 250 ms gap reports
				// 2.
				long d2 = (now - last) / 100;
				Reporter.newReport().detailed()
						.title("!! FAST COMMAND GENERATION !!!!")
						.withStackTrace()
						.extra("command:" + name + ",prevcommand:" + lastCommandName + ",delay:" + d2).send();
			}
		}
		lastCommandTime = now;
		lastCommandName = name;
	}
}
