package magic.hu.imageutil;

/**
 * 功能描述：YUV工具类
 */
public class YUVUtils {
    static {
        // Runs once at class load; an absent library throws UnsatisfiedLinkError on first use.
        System.loadLibrary("yuvUtil");
    }

    /**
     * 计算图片的亮度大小
     * @param img 需要计算的图片数据，数据格式为 YUV420SP
     * @param width 图片宽度
     * @param height 图片高度
     * @return 返回图片的亮度大小
     */
    public static native int getYUV420SPLuminance(byte[ ] img,int width,int height);
}
