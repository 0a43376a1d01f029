/*
 * One dbSearch hit: a record identifier and its similarity score.
 */
package com.dravelin.thid;

/**
 * 人脸搜索结果项的记录编号和相似度分数
 */
public class SearchCand {
    public String record;
    public float score;
}
