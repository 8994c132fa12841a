/*
 * Holds a model as raw bytes plus a name, and can load those bytes from an app asset. The name
 * matters elsewhere: FacePassConfig decides GPU use by searching it for GPU.
 */
package mcv.facepass.types;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class FacePassModel {
    /**
     * byte数组，模型地址
     */
    public byte[] modelAddr;
    /**
     * 字符串，模型名字
     */
    public String modelName;

    public FacePassModel(byte[] modelAddr) {
        this.modelAddr = modelAddr;
        this.modelName = "";
    }

    public FacePassModel(byte[] modelAddr, String modelName) {
        this.modelAddr = modelAddr;
        this.modelName = modelName;
    }


    /**
     * 加载模型
     */
    public static FacePassModel initModel(AssetManager assetManager, String modelPath) {
        // Returns null when opening or reading throws. The stream is closed in finally either way,
        // and on success the asset path becomes the model name.
        byte[] modelBuffer = null;
        InputStream modelStream = null;
        int modelSize;
        boolean readSuccess = true;
        try {
            modelStream = assetManager.open(modelPath);
            // The buffer size comes from available(), and one read call reads into it.
            modelSize = modelStream.available();
            modelBuffer = new byte[modelSize];
            modelStream.read(modelBuffer);
        } catch (IOException e) {
            e.printStackTrace();
            readSuccess = false;
        } finally {
            if (modelStream != null) {
                try {
                    modelStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (readSuccess) {
            return new FacePassModel(modelBuffer, modelPath);
        }
        return null;
    }

}
