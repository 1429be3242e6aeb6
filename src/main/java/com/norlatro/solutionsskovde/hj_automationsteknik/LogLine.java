package com.norlatro.solutionsskovde.hj_automationsteknik;

import java.time.Instant;

/**
 * One line in LockFreeLineBuffer. A wrap puts a new LogLine in its slot; this one is not changed.
 */
public class LogLine {
    public String line;
    public Instant timeInstant;
    public long seq;
}
