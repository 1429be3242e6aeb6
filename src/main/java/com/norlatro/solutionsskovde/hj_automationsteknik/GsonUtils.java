/*
 * Holds one Gson instance, built once at class load and handed out by getGson. Its type adapter
 * writes an Instant as its toString text and reads it back with Instant.parse.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Instant;

/**
 * The one Gson shared by the chart store, the link service and the PDF report. It writes compact
 * JSON, one line per object, and keeps java.time.Instant as its ISO-8601 text.
 */
public final class GsonUtils {
    /**
     * nullSafe() makes a null Instant write as JSON null and read back as null, so write is never
     * called with null.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Instant.class, new InstantAdapter().nullSafe())
            .create();

    private GsonUtils() {
    }

    public static Gson getGson() {
        return GSON;
    }

    private static final class InstantAdapter extends TypeAdapter<Instant> {
        @Override
        public void write(JsonWriter out, Instant value) throws IOException {
            out.value(value.toString());
        }

        @Override
        public Instant read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // Text that is not an ISO-8601 instant makes Instant.parse throw
            // DateTimeParseException.
            return Instant.parse(in.nextString());
        }
    }
}
