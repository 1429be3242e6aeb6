package com.norlatro.solutionsskovde.hj_automationsteknik;

import java.lang.invoke.VarHandle;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;

public class LockFreeLineBuffer {
    private final LogLine[] buffer;
    private final int mask;
    private final AtomicLong writeSeq = new AtomicLong(0);

    public LockFreeLineBuffer(int size) {
        // A power of two lets seq & mask equal seq % size. For example, size 8 gives mask 7, and
        // seq 10 maps to slot 2.
        if (Integer.bitCount(size) != 1) throw new IllegalArgumentException("size must be power of two");
        buffer = new LogLine[size];
        for (int i = 0; i < buffer.length; i++) buffer[i] = new LogLine();
        mask = size - 1;
    }

    public void add(String s) {
        // Once size lines have been added, slots are replaced. Each line gets a new LogLine,
        // filled and fenced before it is put in its slot, so a reader never sees one line's seq
        // with another line's text or time.
        long seq = writeSeq.getAndIncrement();
        int index = (int)(seq & mask);
        LogLine logLine = new LogLine();
        logLine.seq = seq;
        logLine.timeInstant = Instant.now();
        logLine.line = s;
        VarHandle.releaseFence();
        buffer[index] = logLine;
    }

    public long getWriteSequence() {
        return writeSeq.get();
    }

    /**
     * After the ring wraps, the returned slot may hold a newer line, so compare its seq with the
     * one requested.
     */
    public LogLine get(long seq) {
        int index = (int)(seq & mask);
        return buffer[index];
    }
}
