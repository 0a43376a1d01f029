/*
 * Eye coordinates and confidence, filled by locate and read by align.
 */
package com.dravelin.thid;

public class EyePos {
    public Point left;      // 左眼所在的位置（请注意是人脸的真实左眼）
    public Point right;     // 右眼所在的位置（请注意是人脸的真实右眼）
    public float confidence;// 人脸定位的置信度
}
