/*
 * Configures java.util.logging once per process and hands out loggers named under "FileManager.".
 * Every getLogger call first runs initLogging, which sets up the shared commons config and sets
 * the root logger to WARNING.
 */
package com.manager.smart;

import com.sylalor.commons.config.CommonsConfig;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class AppLogger {
	private static final AtomicBoolean initialized = new AtomicBoolean(false);

	public static void initLogging() {
		// getAndSet lets only the first caller run the setup, even when threads race.
		if( !initialized.getAndSet(true) ) {
			CommonsConfig.configure("FileManager", 25, 30);
			Logger l = LogManager.getLogManager().getLogger("");
			l.setLevel(Level.WARNING);
		}
	}
	public static Logger getLogger(String name) {
		initLogging();
		
		return Logger.getLogger("FileManager."+name); 
		
	}
	public static Logger getLogger(Class<?> c) {
		initLogging();
		// Only the simple name is used, so same-named classes in different packages share one
		// logger.
		return Logger.getLogger("FileManager."+c.getSimpleName());
	}
}
