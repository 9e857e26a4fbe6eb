/*
 * Single-method contract that runs work on one untyped argument.
 */
package com.telretra.task;

/**
 * 任务执行者
 */
public interface TaskExecutor
{
    void execute( Object argument );
}
