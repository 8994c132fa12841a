package magic.hu.imageutil;

/**
 * 功能描述：YUV工具类
 */
public class YUVUtils {
    /**
     * 计算图片的亮度大小
     * @param img 需要计算的图片数据，数据格式为 YUV420SP
     * @param width 图片宽度
     * @param height 图片高度
     * @return 返回图片的亮度大小
     */
    public static int getYUV420SPLuminance(byte[ ] img,int width,int height) {
        // Mean of the Y plane (the first width*height bytes), read as unsigned 0..255.
        int size = width * height;
        if (img == null || size <= 0 || img.length < size) {
            return 0;
        }
        long sum = 0;
        for (int i = 0; i < size; i++) {
            sum += img[i] & 0xFF;
        }
        return (int) (sum / size);
    }
}
