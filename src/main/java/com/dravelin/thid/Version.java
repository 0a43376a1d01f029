/*
 * Package-private version string, exposed publicly through THIDFaceSDK.version.
 */
package com.dravelin.thid;

/**
 * 人脸检测SDK版本
 */
class Version {
    final static String value = "1.5.294";
}
