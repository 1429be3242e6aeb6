/*
 * Covers link rules that run on the plain JVM. LineAssembler turns byte chunks into text lines.
 * The meter parsers read a distance either from a "Start:" line or from runStatus JSON.
 * LockFreeLineBuffer is a fixed ring of sequence-numbered lines, and one test reads it from
 * another thread while lines are being written.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules under the machine link that need no Android. */
public class LinkRulesTest {
    @Test
    public void lineAssemblerJoinsChunksDropsCrAndOverlongLines() {
        LineAssembler asm = new LineAssembler();
        List<String> lines = new ArrayList<>();
        byte[] env = "$ENV:21.5°C\r\n".getBytes(UTF_8);
        int split = 10; // inside the two bytes of '°'
        // Only the first len bytes of each pushed array are used. A multi-byte character split
        // across two pushes still decodes whole, and a trailing CR is dropped from the line.
        asm.push(env, split, lines::add);
        asm.push(Arrays.copyOfRange(env, split, env.length), env.length - split, lines::add);
        // With len 4 the bytes are "a\n\nb": "a" and an empty line are emitted, and "b" waits
        // until the next push completes it as "bc".
        asm.push("a\n\nbXX".getBytes(UTF_8), 4, lines::add); // only "a\n\nb" counts
        asm.push("c\n".getBytes(UTF_8), 2, lines::add);
        assertEquals(List.of("$ENV:21.5°C", "a", "", "bc"), lines);

        lines.clear();
        // 4097 x's with no newline overrun the line limit, so that pending text is thrown away;
        // only "tail" comes out when its newline arrives.
        asm.push(("x".repeat(4097) + "tail\n").getBytes(UTF_8), 4102, lines::add);
        assertEquals(List.of("tail"), lines);
    }

    @Test
    public void meterPositionsAreReadFromStartLinesAndRunStatus() {
        // "Start:" may appear anywhere in the line, and the field after its separator is the
        // position. A lone value, a non-number, another prefix or null all give NaN.
        assertEquals(12.5f, JettingLinkService.extractMeterPosition("xx Start:;12.5;3.1;40"), 0f);
        assertEquals(Float.NaN, JettingLinkService.extractMeterPosition("Start:;12.5"), 0f);
        assertEquals(Float.NaN, JettingLinkService.extractMeterPosition("Start:;abc;1"), 0f);
        assertEquals(Float.NaN, JettingLinkService.extractMeterPosition("Stop:;1;2"), 0f);
        assertEquals(Float.NaN, JettingLinkService.extractMeterPosition(null), 0f);

        // Only a numeric actdist counts: a quoted "3" or a missing key gives NaN.
        assertEquals(12.5f, JettingLinkService.extractMeterFromRunStatusJson("{\"type\":\"runStatus\",\"actdist\":12.5,\"x\":1}"), 0f);
        assertEquals(3f, JettingLinkService.extractMeterFromRunStatusJson("{\"actdist\":3}"), 0f);
        assertEquals(Float.NaN, JettingLinkService.extractMeterFromRunStatusJson("{\"actdist\":\"3\"}"), 0f);
        assertEquals(Float.NaN, JettingLinkService.extractMeterFromRunStatusJson("{\"dist\":3}"), 0f);
        assertEquals(Float.NaN, JettingLinkService.extractMeterFromRunStatusJson(null), 0f);
    }

    @Test
    public void lineBufferWrapsOverItsOldestLines() {
        // A capacity of 6 is refused, while 4 and 2 are accepted by the tests below.
        assertThrows(IllegalArgumentException.class, () -> new LockFreeLineBuffer(6));
        LockFreeLineBuffer buf = new LockFreeLineBuffer(4);
        for (int i = 0; i < 6; i++) buf.add("Start:;" + i + ";");
        // Sequences start at 0 and count every add, so after six adds the write sequence is 6 and
        // the last line written has seq 5.
        assertEquals(6, buf.getWriteSequence());
        assertEquals("Start:;5;", buf.get(5).line);
        // Slots are indexed by seq modulo capacity: 5 % 4 = 1, so asking for 1 returns the entry
        // for seq 5. Seq 2 has not been overwritten yet.
        assertEquals(5, buf.get(1).seq); // line 1 was overwritten by line 5
        assertEquals("Start:;2;", buf.get(2).line);
    }

    @Test
    public void lineBufferEntryReadWhileLinesAreAddedIsOneWholeLine() throws InterruptedException {
        LockFreeLineBuffer buf = new LockFreeLineBuffer(2);
        Thread writer = new Thread(() -> {
            // Each line is its own sequence number as text, so the reader can tell whether an
            // entry's line and seq belong together.
            for (int i = 0; i < 1_000_000; i++) buf.add(Integer.toString(i));
        });
        writer.start();
        int torn = 0;
        while (writer.isAlive()) {
            LogLine entry = buf.get(buf.getWriteSequence() - 1);
            long seq = entry.seq;
            String line = entry.line;
            // A null line is skipped; a line that differs from its seq would be a torn read.
            if (line != null && !line.equals(Long.toString(seq))) torn++;
        }
        writer.join();
        assertEquals(0, torn);
    }
}
