package com.syrerio.xtela.core.task;

/**
 * Marks a task that runs under constraints handed in by the framework.
 */
public interface ConstrainedTask {
}
