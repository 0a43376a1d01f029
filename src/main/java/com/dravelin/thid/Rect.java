/*
 * Integer box that toRect2 flattens in the order left, top, right, bottom.
 */
package com.dravelin.thid;

/**
 * 边框的位置（左上角和右下角坐标）
 */
public class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;
}
