/*
 * Describes a tracked face in a frame: track id, rectangle, pose, blur, smile, an optional rc
 * attribute and a feed-frame error code. The constructors differ only in which of these they
 * receive, and missing values take fixed defaults.
 */
package mcv.facepass.types;

public class FacePassFace {
    /**
     * trackId，人脸的跟踪ID
     */
    public long trackId;
    /**
     * {@link FacePassRect}类，人脸位置（左上角为原点）
     */
    public FacePassRect rect;
    /**
     * {@link FacePassPose}类，人脸的欧拉角
     */
    public FacePassPose pose;
    /**
     * 浮点型变量，人脸的模糊程度
     */
    public float blur;
    /**
     * rc属性
     */
    public FacePassRCAttribute rcAttr;
    /**
     * 浮点型变量，人脸的微笑值
     */
    public float smile;

    /**
     * Set only by the constructors that take it; the others leave it at 0.
     */
    public int facePassFeedFrameErrorCode;

    /**
     * 构造函数
     */
    public FacePassFace(long trackId, int left,int top,int right,int bottom,float yaw, float pitch, float roll, float blur){
        // Defaults here: smile 0, rcAttr null, and facePassFeedFrameErrorCode left at 0.
        this.trackId = trackId;
        rect = new FacePassRect(left,top,right,bottom);
        pose = new FacePassPose(yaw,pitch,roll);
        this.blur = blur;
        this.rcAttr = null;
        this.smile = 0;
    }

    /**
     * Takes smile and the error code but leaves rcAttr null.
     */
    public FacePassFace(long trackId, int left,int top,int right,int bottom,float yaw, float pitch, float roll, float blur, float smile, int facePassFeedFrameErrorCode){
        this.trackId = trackId;
        rect = new FacePassRect(left,top,right,bottom);
        pose = new FacePassPose(yaw,pitch,roll);
        this.blur = blur;
        this.rcAttr = null;
        this.smile = smile;
        this.facePassFeedFrameErrorCode = facePassFeedFrameErrorCode;
    }

    /**
     * The only constructor that stores an rc attribute.
     */
    public FacePassFace(long trackId, int left,int top,int right,int bottom,float yaw, float pitch, float roll, float blur, float smile, int facePassFeedFrameErrorCode, FacePassRCAttribute rcAttr){
        this.trackId = trackId;
        rect = new FacePassRect(left,top,right,bottom);
        pose = new FacePassPose(yaw,pitch,roll);
        this.blur = blur;
        this.rcAttr = rcAttr;
        this.smile = smile;
        this.facePassFeedFrameErrorCode = facePassFeedFrameErrorCode;
    }

    /**
     * Reuses the given rect and pose objects instead of building new ones. smile is 0, rcAttr is
     * null, and the error code keeps its default of 0.
     */
    public FacePassFace(long trackId, FacePassRect facePassRect,FacePassPose facePassPose, float blur) {
        this.trackId = trackId;
        this.rect = facePassRect;
        this.pose = facePassPose;
        this.blur = blur;
        this.rcAttr = null;
        this.smile = 0;
    }
}
