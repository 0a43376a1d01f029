package com.dravelin.thid;

/**
 * toFacePos reads seven floats: four rect coordinates, then roll, yaw and confidence.
 */
public class FacePos {
    public Rect rect;       // 人脸在图像中的位置
    public float confidence;// 人脸检测置信度
    public float roll;      // 人脸平面内旋转角度
    public float yaw;       // 人脸左右转动角度
}
