package com.nordetra.common;

/**
 * Each activation runs onProbe once. The next loop pass calls onDoneProbe and clears isRunning,
 * then waits for the next activate. An interrupt while waiting ends the thread.
 */
public abstract class PooledThread extends Thread {
    private volatile boolean runningFlag, _run;
    private Object _obj;

    public PooledThread() {
        _run = false;
        runningFlag = false;
    }

    public abstract void onConfig(Object obj);

    public void config(Object obj) {
        _obj = obj;
        onConfig(_obj);
    }

    public Object getObject() {
        if (isRunning())
            return _obj;
        else
            return null;
    }

    public abstract void onActivate(Object obj);

    public synchronized void activate() {
        runningFlag = true;
        _run = true;
        onActivate(_obj);
        notify();
    }

    public synchronized void activate(Object obj) {
        config(obj);
        activate();
    }

    public boolean isRunning() {
        return runningFlag;
    }

    public abstract void onDoneProbe(Object obj);

    public abstract void onProbe(Object _obj);

    public abstract void onProbeException(Object obj, Exception e);

    /**
     * run holds this monitor except while in wait(), so activate blocks until the worker is
     * waiting. onDoneProbe runs only after a probe and with a non-null object; its exception goes
     * to onProbeException.
     */
    public synchronized void run() {
        for (;;) {
            if (!_run)
                try {
                    if (runningFlag) {
                        try {
                            if (_obj != null)
                                onDoneProbe(_obj);
                        } finally {
                            runningFlag = false;
                        }
                    }
                    wait();
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    onProbeException(_obj, e);
                }
            else {
                try {
                    onProbe(_obj);
                } catch (Exception e) {
                    onProbeException(_obj, e);
                }
                _run = false;
            }
        }
    }
}
