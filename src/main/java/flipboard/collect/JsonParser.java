package flipboard.collect;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * The app's one Gson: parses server JSON into the models (field names are the JSON names) and
 * writes them back. Every fromJson gives null for null input and throws JsonSyntaxException for
 * malformed JSON.
 */
public final class JsonParser {
    private static final Gson gson = new GsonBuilder().create();

    private JsonParser() {
    }

    public static Gson getGson() {
        return gson;
    }

    public static String toJson(Object value) {
        return gson.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        return json == null ? null : gson.fromJson(json, cls);
    }

    public static <T> T fromJson(String json, Type type) {
        return json == null ? null : gson.<T>fromJson(json, type);
    }

    public static <T> T fromJson(String json, TypeToken<T> token) {
        return fromJson(json, token.getType());
    }

    /** Parses UTF-8 JSON bytes, e.g. a downloaded file. */
    public static <T> T fromJson(byte[] json, Class<T> cls) {
        return json == null ? null : gson.fromJson(new String(json, StandardCharsets.UTF_8), cls);
    }

    /** Reads the whole stream as UTF-8 and closes it. */
    public static <T> T fromJson(InputStream input, Class<T> cls) {
        return fromJson(input, (Type) cls);
    }

    public static <T> T fromJson(InputStream input, Type type) {
        if (input == null) {
            return null;
        }
        try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, type);
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }

    /** Builds the type adapters of the given model classes ahead of their first use. */
    public static void registerTypes(Class<?>... types) {
        for (Class<?> type : types) {
            gson.getAdapter(type);
        }
    }
}
