package com.zaltetia.ragib.appbackup.iap.concurrent;

public class BatchWorkerUnitResult
{
    private final Object result; // The result of the operation generated after completing a single iteration of task...
    private final String extra; // Any extra info (such as errors occurred during the corresponding iteration)...

    /**
     * Either argument may be null. Both are stored as given and never changed afterwards.
     */
    public BatchWorkerUnitResult(Object result, String extra)
    {
        this.result = result;
        this.extra = extra;
    }

    public Object getResult() {
        return result;
    }

    public String getExtra() {
        return extra;
    }
}
