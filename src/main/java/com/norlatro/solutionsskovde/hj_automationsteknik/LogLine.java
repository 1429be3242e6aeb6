package com.norlatro.solutionsskovde.hj_automationsteknik;

import java.time.Instant;

/**
 * Mutable slot reused by LockFreeLineBuffer. Its fields are overwritten on every wrap.
 */
public class LogLine {
    public String line;
    public Instant timeInstant;
    public long seq;
}
