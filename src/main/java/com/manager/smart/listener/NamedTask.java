package com.manager.smart.listener;

/**
 * Un'attività a cui è assegnato un nome.
 */
public interface NamedTask {
    /**
     * The name is what notifyListeners records into the list of names.
     */
    public String getName();
    public void execute();
}
