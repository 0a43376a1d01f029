package com.dravelin.thid;

/**
 * toParam2 sends these as min, max, step, multiView, then confidence.
 */
public class DetectParam {
    public int minFaceSize; // 最小人脸的大小
    public int maxFaceSize; // 最大人脸的大小
    public int multiView;   // 是否做多视角人脸检测
    public int step;        // 人脸检测过程中的采样步长
    public float confidence;// 置信度阈值
}
