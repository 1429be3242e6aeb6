/*
 * Maps short codes to language constants: the static block fills valuesByCode once from values(),
 * and lookupByCode returns the match, comparing case-sensitively, or null for any code not listed.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import java.util.HashMap;
import java.util.Map;

enum languages {

    ENGLISH ("EN"),
    GERMAN ("DE"),
    SPANISH ("SP"),
    FRANCE ("FR"),
    KASAKSTAN("KZ");
    private final String code;

    private static final Map<String, languages> valuesByCode = new HashMap<>(values().length);
    static {
        for (languages lang : values())
        {
            valuesByCode.put(lang.code, lang);
        }
    }
    languages(String s) {
        code = s;
    }

    public static languages lookupByCode(String code)
    {
        return valuesByCode.get(code);
    }

    public String getCode() {
        return code;
    }
}
