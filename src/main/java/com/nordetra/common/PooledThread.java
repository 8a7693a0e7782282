package com.nordetra.common;

/**
 * Each activation runs onProbe once. The next loop pass calls onDoneProbe and clears isRunning,
 * then waits for the next activate.
 */
public abstract class PooledThread extends Thread {
    private boolean runningFlag, _run;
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
     * waiting. onDoneProbe runs only with a non-null object.
     */
    public synchronized void run() {
        for (;;) {
            if (!_run)
                try {
                    if (_obj != null) {
                        onDoneProbe(_obj);
                        runningFlag = false;
                    }
                    wait();
                } catch (Exception e) {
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
