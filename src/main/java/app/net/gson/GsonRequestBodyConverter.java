/*
 * Serializes one value to JSON with the adapter picked by GsonConverterFactory and returns it as
 * an in-memory request body typed application/json in UTF-8. Each convert call writes into its own
 * fresh okio Buffer, so calls share only the Gson and adapter fields.
 */
package app.net.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Converter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * 功能描述：请求数据体转换Gson类
 */
public final class GsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
    public static final MediaType MEDIA_TYPE=MediaType.parse("application/json; charset=UTF-8");
    public static final Charset UTF_8=Charset.forName("UTF-8");

    public final Gson gson;
    public final TypeAdapter<T> adapter;

    public GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson=gson;
        this.adapter=adapter;
    }

    @Override
    public RequestBody convert(T value) throws IOException {
        Buffer buffer=new Buffer();
        Writer writer=new OutputStreamWriter(buffer.outputStream(),UTF_8);
        JsonWriter jsonWriter=gson.newJsonWriter(writer);
        adapter.write(jsonWriter,value);
        // Closing the JsonWriter flushes the characters still held by the OutputStreamWriter into
        // the buffer; reading the buffer before this would lose the tail of the JSON.
        jsonWriter.close();
        return RequestBody.create(MEDIA_TYPE,buffer.readByteString());
    }
}
