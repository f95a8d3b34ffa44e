/*
 * Builds a new Gson on each call whose only customisation maps LocalDateTime to and from its
 * toString text. That way, fields such as DiscordMessageTO.created read back as the same value
 * they were written as.
 */
package eu.mc.sync.rest.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDateTime;

/**
 * The Gson that every service shares: LocalDateTime as ISO-8601 text, both ways.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    public static Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, new TypeAdapter<LocalDateTime>() {
                    @Override
                    public void write(JsonWriter out, LocalDateTime value) throws IOException {
                        out.value(value.toString());
                    }

                    @Override
                    public LocalDateTime read(JsonReader in) throws IOException {
                        // An unreadable string makes parse throw, and the error leaves through
                        // fromJson; a JSON null never reaches this point because nullSafe handles
                        // null in both directions.
                        return LocalDateTime.parse(in.nextString());
                    }
                }.nullSafe())
                .create();
    }
}
