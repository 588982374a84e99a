/*
 * Accumulates timing for one capture: construction and each work interval add non-negative
 * durations to service time, each change of slice id counts one more slice, and result measures
 * the span from start.
 */
package com.melroro.pz3d;

/** Accumulates service time, span and work slices for one capture. */
final class CaptureService {
    /**
     * A negative queueBefore makes total and waiting return -1; otherwise waiting is total minus
     * service, floored at 0.
     */
    record Result(long queueBefore,long service,long span,int slices){long total(){return queueBefore<0?-1:queueBefore+span;}long waiting(){return queueBefore<0?-1:Math.max(0,total()-service);}String detail(){return"queue_before_ns="+queueBefore+" service_ns="+service+" span_ns="+span+" waiting_ns="+waiting()+" slices="+slices;}}
    private final long start,queueBefore;
    private long service;
    private long lastSlice=Long.MIN_VALUE;
    private int slices;

    CaptureService(long start,long queueBefore){this.start=start;this.queueBefore=queueBefore;}
    void construction(long now){service+=Math.max(0,now-start);}
    void work(long from,long to,long slice){service+=Math.max(0,to-from);if(slice!=lastSlice){lastSlice=slice;slices++;}}
    Result result(long now){return new Result(queueBefore,service,Math.max(0,now-start),slices);}
}
