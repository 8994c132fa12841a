/*
 * Collects SDK initialization settings: a root directory, model buffers, feature switches, and the
 * quality and score thresholds used to filter faces. Fields are public and set directly.
 * isInvalidParams validates the whole set and also rewrites the two GPU flags from the model
 * names, so those flags act as outputs rather than inputs. isInvalidThresholdParams checks only
 * the numeric thresholds, not paths or models.
 */
package mcv.facepass.types;

import android.text.TextUtils;

import java.io.File;

public class FacePassConfig{

    /**
     * 字符串，文件根目录路径，目录需可读可写
     */
    public String fileRootPath = null;

    /**
     * 设置取帧的模式
     */
    public int detectMode = 0;

    /**
     * 重试次数，不能小于0
     */
    public int retryCount;

    /**
     * SDK初始化所用的模型，详细信息见{@link FacePassModel}
     */
    public FacePassModel poseBlurModel = null;
    /**
     * The pose-blur, search, detect, detect-rect and landmark models are always required by
     * isInvalidParams. Each remaining model is required only when its feature flag is on.
     */
    public FacePassModel livenessModel = null;
    public FacePassModel rgbIrLivenessModel = null;
    public FacePassModel searchModel = null;
    public FacePassModel detectModel = null;
    public FacePassModel detectRectModel = null;
    public FacePassModel landmarkModel = null;
    public FacePassModel smileModel = null;
    public FacePassModel ageGenderModel = null;
    /**
     * Shared by both liveness models. When it is null, neither GPU flag can end up true after
     * isInvalidParams recomputes them.
     */
    public FacePassModel livenessGPUCache = null;
    public FacePassModel occlusionFilterModel = null;
    public FacePassModel rcAttributeModel = null;

    /**
     * 是否使用活体功能
     */
    public boolean livenessEnabled;
    /**
     * Shares livenessThreshold with the plain liveness check; setting either flag brings that
     * threshold into the range test.
     */
    public boolean rgbIrLivenessEnabled = false;
    /**
     * 是否计算微笑值
     */
    public boolean smileEnabled = false;

    /**
     * 是否最大人脸追踪
     */
    public boolean maxFaceEnabled = false;

    /**
     * 遮挡检测
     */
    public boolean occlusionFilterEnabled = false;

    /**
     * rc人脸属性检测
     */
    public boolean rcAttributeEnabled = false;
    /**
     * 活体模型是否使用gpu，校验参数时会根据模型名和livenessGPUCache重新计算
     */
    public boolean livenessGPUEnabled = false;
    /**
     * Recomputed from rgbIrLivenessModel's name in the same way as livenessGPUEnabled.
     */
    public boolean rgbIRLivenessGPUEnabled = false;

    /**
     * 是否开启性别年龄识别
     */
    public boolean ageGenderEnabled = false;

    /**
     * 人脸识别分数阈值，范围是[0, 100]，默认值76
     */
    public float searchThreshold;

    /**
     * 活体分数阈值，范围是[0, 100]，默认值50
     */
    public float livenessThreshold;

    /**
     * 人脸大小阈值，范围是[0, 512]，默认值100
     */
    public int faceMinThreshold = 100;

    /**
     * {@link FacePassPose}类，人脸Yaw、pitch和roll角度阈值，范围是[0, 90]
     */
    public FacePassPose poseThreshold = new FacePassPose(30, 30, 30);

    /**
     * 人脸模糊阈值，范围是[0, 1]，默认值0.5
     */
    public float blurThreshold = 0.5f;

    /**
     * 人脸灰度平均值下限，范围是[0, 255]，默认值70
     */
    public float lowBrightnessThreshold = 70.f;

    /**
     * 人脸灰度平均值上限，范围是[0, 255]，默认值210，不能小于下限
     */
    public float highBrightnessThreshold = 210.f;

    /**
     * 人脸灰度均方差阈值，范围是[0, 255]，默认值80
     */
    public float brightnessSTDThreshold = 80.f;

    
    /**
     * Only this constructor turns liveness on and sets the two score thresholds and retryCount.
     * fileRootPath and every model stay null, so isInvalidParams reports invalid until they are
     * set.
     */
    public FacePassConfig() {
        this.livenessEnabled = true;
        this.searchThreshold = 76.f;
        this.livenessThreshold = 50.f;
        this.retryCount = 2;
    }
    /**
     * Sets only the face-quality limits. livenessEnabled stays false, searchThreshold,
     * livenessThreshold and retryCount stay 0, and all models stay null.
     */
    public FacePassConfig(int faceMinThreshold, float yaw, float pitch, float roll, float blurThreshold, float lowBrightnessThreshold, float highBrightnessThreshold, float brightnessSTDThreshold) {
        this.faceMinThreshold = faceMinThreshold;
        this.poseThreshold = new FacePassPose(yaw, pitch, roll);
        this.blurThreshold = blurThreshold;
        this.lowBrightnessThreshold = lowBrightnessThreshold;
        this.highBrightnessThreshold = highBrightnessThreshold;
        this.brightnessSTDThreshold = brightnessSTDThreshold;
    }

    /**
     * Returns true when anything is invalid. The GPU flags are updated before the early return for
     * an empty root path, so they change on every call. For example, a model named
     * liveness_gpu.bin contains GPU once upper-cased, yet its flag still becomes false when
     * livenessGPUCache is null.
     */
    public boolean isInvalidParams() {
        if (this.livenessModel != null) {
            this.livenessGPUEnabled = this.livenessModel.modelName.toUpperCase().contains("GPU")
                    && this.livenessGPUCache != null;
        }
        if (this.rgbIrLivenessModel != null) {
            this.rgbIRLivenessGPUEnabled = this.rgbIrLivenessModel.modelName.toUpperCase().contains("GPU")
                    && this.livenessGPUCache != null;
        }

        if (TextUtils.isEmpty(this.fileRootPath))
            return true;

        boolean isValidFileRootPath;
        boolean isInvalidThresholdParams;

        File file = new File(this.fileRootPath);
        // The root path must name an existing directory that this process can both read and write.
        isValidFileRootPath = file.isDirectory() && file.canRead() && file.canWrite();

        // Each condition inside is a requirement for validity, joined with and and then negated.
        // For example, low brightness 70 with high 210 passes, while low 220 with high 210 fails
        // because the upper bound may not fall below the lower.
        isInvalidThresholdParams = !(this.faceMinThreshold >= 0 && this.faceMinThreshold <= 512
                && !(this.blurThreshold > 1 || this.blurThreshold < 0)
                && !(this.searchThreshold > 100 || this.searchThreshold < 0)
                && !(this.livenessEnabled && (this.livenessThreshold > 100 || this.livenessThreshold < 0))
                && !(this.rgbIrLivenessEnabled && (this.livenessThreshold > 100 || this.livenessThreshold < 0))
                && this.poseThreshold != null
                && !(this.poseThreshold.yaw < 0 || this.poseThreshold.yaw > 90)
                && !(this.poseThreshold.pitch < 0 || this.poseThreshold.pitch > 90)
                && !(this.poseThreshold.roll < 0 || this.poseThreshold.roll > 90)
                && !(this.highBrightnessThreshold < this.lowBrightnessThreshold
                || this.lowBrightnessThreshold > 255
                || this.lowBrightnessThreshold < 0
                || this.highBrightnessThreshold > 255
                || this.highBrightnessThreshold < 0)
                && !(this.brightnessSTDThreshold > 255 || this.brightnessSTDThreshold < 0)
                && this.retryCount >= 0
                && this.poseBlurModel != null
                && this.searchModel != null
                && this.detectModel != null
                && this.detectRectModel != null
                && this.landmarkModel != null
                && !(this.smileEnabled && this.smileModel == null)
                && !(this.livenessEnabled && this.livenessModel == null)
                && !(this.rgbIrLivenessEnabled && this.rgbIrLivenessModel == null)
                && !(this.livenessGPUEnabled && this.livenessGPUCache == null)
                && !(this.rgbIRLivenessGPUEnabled && this.livenessGPUCache == null)
                && !(this.ageGenderEnabled && this.ageGenderModel == null)
                && !(this.occlusionFilterEnabled && this.occlusionFilterModel == null)
                && !(this.rcAttributeEnabled && this.rcAttributeModel == null)
        );
        return !isValidFileRootPath || isInvalidThresholdParams;
    }

    /**
     * Repeats the threshold part of isInvalidParams without the retry, model or path checks. The
     * trailing ternary turns an all-valid result into false, so a blurThreshold of 1.2 returns
     * true.
     */
    public boolean isInvalidThresholdParams() {
        return (this.faceMinThreshold >= 0 && this.faceMinThreshold <= 512
                && !(this.blurThreshold > 1 || this.blurThreshold < 0)
                && !(this.searchThreshold > 100 || this.searchThreshold < 0)
                && !(this.livenessEnabled && (this.livenessThreshold > 100 || this.livenessThreshold < 0))
                && !(this.rgbIrLivenessEnabled && (this.livenessThreshold > 100 || this.livenessThreshold < 0))
                && this.poseThreshold != null
                && !(this.poseThreshold.yaw < 0 || this.poseThreshold.yaw > 90)
                && !(this.poseThreshold.pitch < 0 || this.poseThreshold.pitch > 90)
                && !(this.poseThreshold.roll < 0 || this.poseThreshold.roll > 90)
                && !(this.highBrightnessThreshold < this.lowBrightnessThreshold
                || this.lowBrightnessThreshold > 255
                || this.lowBrightnessThreshold < 0
                || this.highBrightnessThreshold > 255
                || this.highBrightnessThreshold < 0)
                && !(this.brightnessSTDThreshold > 255 || this.brightnessSTDThreshold < 0)) ? false : true;
    }
}
