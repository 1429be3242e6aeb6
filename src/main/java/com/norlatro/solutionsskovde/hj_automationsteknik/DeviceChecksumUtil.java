package com.norlatro.solutionsskovde.hj_automationsteknik;

public class DeviceChecksumUtil {

    // Tar vilken sträng som helst och rensar bort allt som inte är hex-tecken, t.ex. "AB:CD-EF" -> "ABCDEF".
    public static String normalizeHex(String input) {
        if (input == null) return "";
        // ta bort allt utom 0-9 A-F a-f, uppercase
        return input.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
    }

    // Meddelandet måste bestå av hexsiffror med jämn längd, dvs. hela 00-FF byte-par
    public static boolean isValidHexEvenLength(String hex) {
        return hex != null
                && hex.matches("[0-9A-Fa-f]+")
                && (hex.length() % 2 == 0);
    }

    // Beräknar checksumman genom att XOR:a alla byte tillsammans och returnerar den som två hex-tecken
    public static String calcChecksum2Hex(String hex) {
        // Normalizing first accepts separators and lowercase. "ab:cd" is treated as "ABCD". Input
        // with no hex digits throws.
        String h = normalizeHex(hex);

        if (!isValidHexEvenLength(h)) {
            throw new IllegalArgumentException("Hex string must contain only hex chars and have even length");
        }

        // The XOR of bytes stays within 0..255, so %02X always gives two characters. For example,
        // 01 02 03 gives "00".
        int sum = 0;
        for (int i = 0; i < h.length(); i += 2) {
            int b = Integer.parseInt(h.substring(i, i + 2), 16);
            sum = sum ^ b;
        }
        return String.format("%02X", sum);
    }

    // Returnerar meddelandet tillsammans med dess checksumma, t.ex.
    // "ABCD" -> "ABCD66" (0xAB ^ 0xCD = 0x66)
    public static String appendChecksum(String field7Hex) {
        // Returns the normalized input, so separators and lowercase are not kept in the result.
        String h = normalizeHex(field7Hex);
        return h + calcChecksum2Hex(h);
    }
}
