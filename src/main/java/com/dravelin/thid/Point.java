/*
 * Float coordinate pair used for eye positions and the 88 alignment points.
 */
package com.dravelin.thid;

/**
 * 人脸关键点的位置（注意左右，是指真实人脸的左右）
 */
public class Point {
    public float x;
    public float y;
}
