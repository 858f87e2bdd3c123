/*
 * MyOpencvLibs: the native LightCode decoder behind OpencvNativeClass.
 * A LightCode lamp sends its code over and over, blinking faster than the eye sees;
 * the rolling shutter reads rows one after another, so the blinking shows as bright
 * and dark bands across the rows. Each repeat is a header, four bit-times bright, then
 * the code's bits, one bit-time each, bright for 1 and dark for 0. A code begins and
 * ends with 0 and never has four 1s in a row.
 */
#include <jni.h>
#include <opencv2/core.hpp>
#include <cmath>
#include <string>
#include <vector>

static std::string decode(const cv::Mat &frame) {
    cv::Mat rows;
    cv::reduce(frame, rows, 1, cv::REDUCE_AVG, CV_64F);
    double low, high;
    cv::minMaxLoc(rows, &low, &high);
    if (high - low < 40) return "";  // no lamp in view

    // Bands of rows of one level: {bright, length}
    std::vector<std::pair<bool, int>> bands;
    for (int r = 0; r < rows.rows; r++) {
        bool bright = rows.at<double>(r) > (low + high) / 2;
        if (bands.empty() || bands.back().first != bright) bands.push_back({bright, 0});
        bands.back().second++;
    }
    // The first and the last band are cut by the frame's edges
    bands = std::vector<std::pair<bool, int>>(bands.begin() + 1, bands.end() - 1);

    int header = 0;
    for (auto &b : bands) if (b.first && b.second > header) header = b.second;
    double bitTime = header / 4.0;

    std::string code;
    int headers = 0;
    for (auto &b : bands) {
        int bits = (int) std::lround(b.second / bitTime);
        if (b.first && bits >= 4) {
            if (++headers == 2) return code;
        } else if (headers == 1) {
            code.append(bits, b.first ? '1' : '0');
        }
    }
    return "";  // fewer than two headers
}

extern "C" JNIEXPORT jstring JNICALL
Java_sdk_itri_com_itrisdklibrary_OpencvNativeClass_imageDecode(JNIEnv *env, jclass, jint height, jint width, jbyteArray yByte) {
    std::string code;
    if (env->GetArrayLength(yByte) >= (jlong) height * width) {
        jbyte *bytes = env->GetByteArrayElements(yByte, nullptr);
        code = decode(cv::Mat(height, width, CV_8UC1, bytes));
        env->ReleaseByteArrayElements(yByte, bytes, JNI_ABORT);
    }
    return env->NewStringUTF(code.c_str());
}
