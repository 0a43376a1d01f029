/*
 * Static bridge to a native face library, which is loaded when the class initializes. Public
 * methods turn Java objects into flat int and float arrays, call their private native
 * counterparts, and unpack the flat results into FacePos, EyePos, Point and FaceAttr objects.
 * Detect, Locate, Align and AlignByFace report failure as a one-element array that holds an error
 * code from the constants below. readJPG yields the GrayImg read by detect, locate, align and
 * alignByFace, whose points feed extract; the template from extract feeds verify and the db
 * methods. Tracking uses a handle from createTrackHandle, passes it to track, and frees it with
 * destroyTrackHandle.
 */
package com.dravelin.thid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 人脸检测SDK
 */
public class THIDFaceSDK {

    /**
     * Copied from Version.value when this class initializes.
     */
    public static String version = Version.value;

    // 执行成功
    public static final int THID_OK = 0;
    // 授权证书相关错误：未发现授权文件
    public static final int THID_ELIC_NOTFOUND = -101;
    // 授权证书相关错误：授权文件重复
    public static final int THID_ELIC_REDUNDANT = -102;
    // 授权证书相关错误：授权文件读取失败
    public static final int THID_ELIC_READFAIL = -103;
    // 授权证书相关错误：激活地址无效
    public static final int THID_ELIC_ADDR = -104;
    // 授权证书相关错误：激活网络连接不可用
    public static final int THID_ELIC_NET = -105;
    // 授权证书相关错误：激活授权解码失败
    public static final int THID_ELIC_DECODE = -106;
    // 授权证书相关错误：授权信息与硬件不符或不完善
    public static final int THID_ELIC_CHECK = -107;
    // 授权证书相关错误：授权特征码所含产品无效
    public static final int THID_ELIC_NOPRODUCT = -108;
    // 授权证书相关错误：授权特征码无激活次数
    public static final int THID_ELIC_NOSPOT = -109;
    // 授权证书相关错误：授权证书到期
    public static final int THID_ELIC_EXPIRED = -110;
    // 授权证书相关错误：授权已用尽
    public static final int THID_ELIC_EXAUSTED = -111;

    // 人脸数据和模型相关错误：重复加载数据或模型
    public static final int THID_ERES_REDUNDANT = -201;
    // 人脸数据和模型相关错误：数据模型读取失败
    public static final int THID_ERES_READFAIL = -202;
    // 人脸数据和模型相关错误：数据模型未加载
    public static final int THID_ERES_NOTFOUND = -203;

    // 调用参数错误
    public static final int THID_EARG = -301;

    public static final int THID_ELOC = -401;

    // 库中编号冲突
    public static final int THID_EID_FOUND = -501;
    // 库中编号未找到
    public static final int THID_EID_NOTFOUND = -502;

    // 系统错误
    public static final int THID_ESYS = -9000;

    // 初始化SDK
    // - license是授权证书。
    // - folder是授权证书及数据模型所在的目录。
    // - isLight 标记是否是轻量级数据和模型。
    public native static int init(String license, String folder, Object isLight);

    // 卸载SDK
    public native static void uninit();

    ////////////////////////////////////////////////////////////////////////////////
    // 完整接口
    ////////////////////////////////////////////////////////////////////////////////

    private native static float[] Detect(byte[] raw, int width, int height, int[] rect, float[] param, int rotate);

    private native static float[] Locate(byte[] raw, int width, int height, int[] rect);

    private native static float[] Align(byte[] raw, int width, int height, float[] eyes);

    private native static float[] AlignByFace(byte[] raw, int width, int height, int[] rect);

    /**
     * Writes width into wh[0] and height into wh[1] and returns the gray pixels, or null on
     * failure.
     */
    private native static byte[] ReadJPG(byte[] data, int[] wh);

    /**
     * Writes the template into tmp and returns a status code.
     */
    private native static int Extract(byte[] raw, int width, int height, float[] points, byte[] tmp);

    /**
     * Fills the caller's 11-float attr array and returns a status code.
     */
    private native static int Attributes(byte[] raw, int width, int height, float[] points, float[] attr);

    // 人脸跟踪器接口
    private native static int CreateTrackHandle(int width, int height, int[] rect, long[] trackhandle);

    /**
     * Returns packed groups of eight floats: a face id followed by the seven values that toFacePos
     * reads.
     */
    private native static float[] Track(long trackhandle, byte[] raw, float[] param, boolean more, int rotate, int islandscape);

    /**
     * A null param stays null. Index 2 holds step and index 3 holds multiView, which is the
     * reverse of the field order; for example, step 4 and multiView 1 give {min, max, 4, 1, conf}.
     */
    private static float[] toParam2(DetectParam param) {
        if (param == null)
            return null;
        float[] param2 = new float[5];
        param2[0] = param.minFaceSize;
        param2[1] = param.maxFaceSize;
        param2[2] = param.step;
        param2[3] = param.multiView;
        param2[4] = param.confidence;
        return param2;
    }

    /**
     * Reads seven floats from index i: four rect coordinates truncated to int, then roll, yaw and
     * confidence. Confidence is last here, though FacePos declares it second. It returns the next
     * index, so with i=0 it returns 7, where a second face would begin.
     */
    private static int toFacePos(float[] src, FacePos dest, int i) {
        dest.rect = new Rect();
        dest.rect.left = (int) src[i++];
        dest.rect.top = (int) src[i++];
        dest.rect.right = (int) src[i++];
        dest.rect.bottom = (int) src[i++];
        dest.roll = src[i++];
        dest.yaw = src[i++];
        dest.confidence = src[i++];
        return i;
    }

    /**
     * A null rect stays null, so native code receives no bound.
     */
    private static int[] toRect2(Rect rect) {
        if (rect == null)
            return null;
        int[] rect2 = new int[4];
        rect2[0] = rect.left;
        rect2[1] = rect.top;
        rect2[2] = rect.right;
        rect2[3] = rect.bottom;
        return rect2;
    }

    // 人脸检测
    // 请注意图像画面的方向，否则可能影响检测效果
    public static int detect(GrayImg img, Rect bound, DetectParam param, int rotate, List<FacePos> faces) {
        // img is dereferenced without a check, so a null img throws NullPointerException. Faces
        // are appended to the caller's list, which is not cleared first.
        float[] result = Detect(img.raw, img.width, img.height, toRect2(bound), toParam2(param), rotate);
        // A single element is an error code. A successful group holds seven floats, so it never
        // has length one. An empty result skips the loop and returns THID_OK.
        if (result.length == 1)
            return (int) result[0];
        for (int i = 0; i < result.length; ) {
            FacePos pos = new FacePos();
            i = toFacePos(result, pos, i);
            faces.add(pos);
        }
        return THID_OK;
    }

    // 人脸定位，获取双眼位置
    public static int locate(GrayImg img, Rect bound, EyePos eyes) {
        // A success result holds left x, left y, right x, right y and confidence, at indices 0 to
        // 4.
        float[] result = Locate(img.raw, img.width, img.height, toRect2(bound));
        if (result.length == 1)
            return (int) result[0];
        eyes.left = new Point();
        eyes.left.x = result[0];
        eyes.left.y = result[1];
        eyes.right = new Point();
        eyes.right.x = result[2];
        eyes.right.y = result[3];
        eyes.confidence = result[4];
        return THID_OK;
    }

    // 人脸矫正
    public static int align(GrayImg img, EyePos eyes, Point[] points) {

        // eyes.left and eyes.right must already be set, for example by locate, or a
        // NullPointerException follows.
        float[] left_right = new float[4];
        left_right[0] = eyes.left.x;
        left_right[1] = eyes.left.y;
        left_right[2] = eyes.right.x;
        left_right[3] = eyes.right.y;
        float[] result = Align(img.raw, img.width, img.height, left_right);
        if (result.length == 1)
            return (int) result[0];
        // Each pair of floats becomes one Point at index i/2, so points must hold result.length/2
        // entries. For example, 176 floats fill points[0..87], the count extract demands.
        for (int i = 0; i < result.length; i += 2) {
            points[i / 2] = new Point();
            points[i / 2].x = result[i];
            points[i / 2].y = result[i + 1];
        }
        return THID_OK;
    }

    public static int alignByFace(GrayImg img, Rect face, Point[] points) {
        // Does the same as align, but starts from a face rectangle instead of eye positions.
        float[] result = AlignByFace(img.raw, img.width, img.height, toRect2(face));
        if (result.length == 1)
            return (int) result[0];
        for (int i = 0; i < result.length; i += 2) {
            points[i / 2] = new Point();
            points[i / 2].x = result[i];
            points[i / 2].y = result[i + 1];
        }
        return THID_OK;
    }

    // 特征提取需要的数组大小
    public static native int templateSize();

    // 从88个关键点提取人脸特征模板
    public static int extract(GrayImg img, Point[] points, byte[] tmp) {
        // tmp must have exactly templateSize() bytes, and that size comes from a native call on
        // every check. Any failed check returns THID_EARG before any native work.
        boolean illegal = (img == null) || (img.raw == null) || (points == null) || (points.length != 88) || (tmp == null) || (tmp.length != templateSize());
        if (illegal)
            return THID_EARG;
        // Interleaves coordinates, so point i lands at 2i and 2i+1; point 3 goes to indices 6 and
        // 7.
        float[] points2 = new float[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            points2[2 * i] = points[i].x;
            points2[2 * i + 1] = points[i].y;
        }
        return Extract(img.raw, img.width, img.height, points2, tmp);
    }

    // 获取人脸属性，包括年龄，性别，表情等
    public static int attributes(GrayImg img, Point[] points, FaceAttr attr) {
        boolean illegal = (img == null) || (img.raw == null) || (points == null) || (points.length != 88) || (attr == null);
        if (illegal)
            return THID_EARG;
        float[] points2 = new float[points.length * 2];
        for (int i = 0; i < points.length; i += 1) {
            points2[2 * i] = points[i].x;
            points2[2 * i + 1] = points[i].y;
        }
        // Four scalar scores followed by seven expression scores.
        float[] result = new float[11];
        // attr is filled whatever status comes back; only the returned status tells whether the
        // values came from a successful call.
        int status = Attributes(img.raw, img.width, img.height, points2, result);
        attr.age = result[0];
        // Slot 1 is uigur and slot 2 is male. Expressions run Anger, Disgust, Fear, Happy,
        // Neutral, Sadness, Surprise in slots 4 to 10.
        attr.uigur = result[1];
        attr.male = result[2];
        attr.glasses = result[3];
        attr.expression = new FaceAttr.Expression();
        attr.expression.Anger = result[4];
        attr.expression.Disgust = result[5];
        attr.expression.Fear = result[6];
        attr.expression.Happy = result[7];
        attr.expression.Neutral = result[8];
        attr.expression.Sadness = result[9];
        attr.expression.Surprise = result[10];
        return status;
    }

    // 模板比对，返回相似度分值
    public native static float verify(byte[] tmpA, byte[] tmpB);

    // 读取JPEG数据得到灰度图像，失败返回null
    public static GrayImg readJPG(byte[] data) {
        // Null or empty input returns null without calling native code.
        if ((data == null) || (data.length == 0))
            return null;
        int[] wh = new int[2];
        byte[] raw = ReadJPG(data, wh);
        if (raw == null)
            return null;
        GrayImg img = new GrayImg();
        img.width = wh[0];
        img.height = wh[1];
        img.raw = raw;
        return img;
    }

    // 创建人脸跟踪器的句柄，句柄写入trackhandle[0]
    public static int createTrackHandle(int width, int height, Rect bound, long[] trackhandle) {
        // The native call writes the new handle into trackhandle[0], so at least one slot is
        // required.
        boolean illegal = (trackhandle == null) || (trackhandle.length < 1);
        if (illegal)
            return THID_EARG;
        return CreateTrackHandle(width, height, toRect2(bound), trackhandle);
    }

    // 销毁人脸跟踪器句柄
    public native static void destroyTrackHandle(long trackhandle);

    // 跟踪人脸
    // ifSmooth为true时对连续帧的人脸框做平滑处理
    // rotate为传入的图像需要转换的方向
    // 返回值中，key为人脸id号，value为当前帧该人脸的FacePos
    public static Map<Integer, FacePos> track(long trackhandle, byte[] raw, DetectParam param, boolean ifSmooth, int rotate, int islandscape) {
        Map<Integer, FacePos> faces = new HashMap<Integer, FacePos>();
        // Track is given no width or height, so frame size comes only from what createTrackHandle
        // received. ifSmooth is passed in the native "more" slot.
        float[] result = Track(trackhandle, raw, toParam2(param), ifSmooth, rotate, islandscape);
        // Nothing is treated as an error code here. Every eight floats form one face, so 16 floats
        // give two faces with ids at indices 0 and 8. A repeated id overwrites the earlier entry.
        for (int i = 0; i < result.length; ) {
            int id = (int) result[i++];
            FacePos pos = new FacePos();
            i = toFacePos(result, pos, i);
            faces.put(id, pos);
        }
        return faces;
    }

    // 内置人脸库操作
    // 增加用户，编号需唯一
    public native static int dbInsert(int thid, String record, byte[] tmp);

    // 删除用户
    public native static int dbRemove(int thid, String record);

    // 清空用户
    public native static int dbClear(int thid);

    // 返回用户数
    public native static int dbCount(int dbhandle);

    // 用户搜索
    private native static int dbSearch(int thid, byte[] tmp, float threshold, String[] id, float[] score);

    // 用户搜索，将用户id和相似度返回，最多取maxRecord个用户
    public static int dbSearch(int thid, byte[] tmp, List<SearchCand> records, int maxRecord, float threshold) {
        // maxRecord sets the size of both output arrays, so it caps how many hits can come back.
        if ((records == null) || (tmp == null) || (maxRecord < 1))
            return THID_EARG;
        String[] id = new String[maxRecord];
        float[] score = new float[maxRecord];
        // On a non-OK status the code is returned and records is left untouched.
        int ok = dbSearch(thid, tmp, threshold, id, score);
        if (ok != THID_OK)
            return ok;
        // Slots the native search leaves unfilled stay null. The loop stops at the first null,
        // appending only the leading filled entries, at most maxRecord.
        for (int i = 0; i < id.length; i++) {
            if (id[i] == null)
                break;
            SearchCand cand = new SearchCand();
            cand.record = id[i];
            cand.score = score[i];
            records.add(cand);
        }
        return THID_OK;
    }

    // 设置并行方式
    public native static int setParallel(int isParallel);

    ////////////////////////////////////////////////////////////////////////////////
    // 接口定义结束
    ////////////////////////////////////////////////////////////////////////////////

    static {
        // Runs on first use of the class. A missing library surfaces then as an
        // UnsatisfiedLinkError.
        System.loadLibrary("THIDFaceSDK");
    }

    // 使得不能通过构造方法实例该类
    private THIDFaceSDK() {
    }
}
