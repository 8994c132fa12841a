/*
 * Plugs Gson into Retrofit as the body converter: for each request or response body type Retrofit
 * asks about, it looks up a Gson TypeAdapter for that type and wraps it, with the shared Gson
 * instance, in GsonRequestBodyConverter or GsonResponseBodyConverter. Every converter it makes
 * uses the same Gson, so that instance's settings govern both writing and parsing JSON.
 */
package app.net.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * 功能描述：Gson转换工厂类
 */
public final class GsonConverterFactory extends Converter.Factory {

    /**
     * 创建GsonConverterFactory对象
     */
    public static GsonConverterFactory create(){
        // A default Gson, so create() gives plain field-based JSON with no custom adapters or
        // naming policy.
        Gson gson=new Gson();
        return new GsonConverterFactory(gson);
    }

    public final Gson gson;

    public GsonConverterFactory(Gson gson){
        this.gson=gson;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        // Both factory methods ignore the annotations and never return null, so once registered
        // this factory claims every body type and Retrofit tries no later converter factory for
        // bodies.
        TypeAdapter<?> adapter=gson.getAdapter(TypeToken.get(type));
        return new GsonRequestBodyConverter<>(gson,adapter);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {
        TypeAdapter<?> adapter=gson.getAdapter(TypeToken.get(type));
        return new GsonResponseBodyConverter<>(gson,adapter);
    }
}
