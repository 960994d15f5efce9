// Replacement for the old logging library's org.log4j.Category, handing on to java.util.logging.
package org.log4j;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Category {
	private Logger logger;

	private Category(String name) {
		logger = Logger.getLogger(name);
	}

	/**
	 * Each call makes a new Category, unlike log4j, which gives back the same one for a name.
	 */
	public static Category getInstance(String name) {
		return new Category(name);
	}

	public void info(Object message) {
		logger.info(String.valueOf(message));
	}

	public void error(Object message, Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(message), t);
	}
}
