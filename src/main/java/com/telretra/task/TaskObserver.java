/*
 * Lifecycle listener: scheduling hands over a Cancelable handle, followed by completion,
 * cancellation, progress or error reports.
 */
package com.telretra.task;

import com.telretra.Cancelable;

/**
 * 任务调度观察者
 */
public interface TaskObserver
{
    // 任务被调度
    void onTaskScheduled( Cancelable c );
    // 任务执行完毕
    void onTaskComplete( Object argument );
    // 任务取消
    void onTaskCanceled();
    void onTaskProgress( int percent );
    void onTaskError( String msg, Throwable thr );
}
