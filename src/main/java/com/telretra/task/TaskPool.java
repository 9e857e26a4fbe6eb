package com.telretra.task;

/**
 * Holds no state; its constructor, schedule and unschedule have empty bodies.
 */
public class TaskPool
{
    public TaskPool() {}
    public void schedule()
    {
        
    }
    public void unschedule()
    {
        
    }
    
}
