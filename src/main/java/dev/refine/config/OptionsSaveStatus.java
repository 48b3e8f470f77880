/*
 * Lets implementing types report whether their most recent options save succeeded.
 */
package dev.refine.config;

public interface OptionsSaveStatus {
    boolean refine$lastSaveSucceeded();
}
