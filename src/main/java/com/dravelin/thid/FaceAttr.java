/*
 * Attribute scores filled by attributes from an 11-slot native result, whose order differs from
 * the field order here.
 */
package com.dravelin.thid;

public class FaceAttr {
    public float age;       // 年龄
    public float male;      // 性别
    public float uigur;     // 是否维族，置信度
    public float glasses;   // 是否戴眼镜，置信度

    // 7种表情的置信度
    public static class Expression {
        public float Anger;
        public float Surprise;
        public float Disgust;
        public float Fear;
        public float Happy;
        public float Neutral;
        public float Sadness;
    }
    /**
     * attributes replaces this with a new instance on every call.
     */
    public Expression expression;
}
