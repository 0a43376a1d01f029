package com.dravelin.thid;

/**
 * Only extract and attributes check raw for null before calling native code.
 */
public class GrayImg {
    public byte[] raw;  // 图片数据
    public int width;   // 图片宽度
    public int height;  // 图片高度
}
