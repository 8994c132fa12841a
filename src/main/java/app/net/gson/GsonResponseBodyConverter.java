/*
 * Parses a response body into the target type with the chosen Gson adapter, streaming characters
 * from the body instead of reading it into a string first.
 */
package app.net.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import okhttp3.ResponseBody;

import retrofit2.Converter;

import java.io.IOException;
import java.io.Reader;

/**
 * 功能描述：响应数据体Gson转换类
 */
public final class GsonResponseBodyConverter<T> implements Converter<ResponseBody,T> {

    public final Gson gson;
    public final TypeAdapter<T> adapter;

    public GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson=gson;
        this.adapter=adapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        Reader reader=value.charStream();
        JsonReader jsonReader=gson.newJsonReader(reader);
        try {
            return adapter.read(jsonReader);
        } finally {
            // Runs whether the read returns or throws, so the body is closed on malformed JSON
            // too.
            value.close();
        }
    }
}
