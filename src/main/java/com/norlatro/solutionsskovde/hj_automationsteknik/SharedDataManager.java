/*
 * Creates one static instance when the class loads; nothing else is declared.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

public class SharedDataManager {
    private static final SharedDataManager instance = new SharedDataManager();
}
