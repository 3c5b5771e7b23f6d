/*
 * Abstract log sink with three levels, plus getLog to read text back and clear to reset it.
 */
package com.selvivio.sramkit;

public abstract class Logger {
    public abstract void info(String message);

    public abstract void warning(String message);

    public abstract void error(String message);

    public abstract String getLog();

    public abstract void clear();

}
