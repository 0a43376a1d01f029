// Stand-in for the vendor's native face engine libTHIDFaceSDK, which can't be had.
// OpenCV does the real work where it can: image decoding, and face, profile and eye detection with its
// Haar cascades. No licence can be verified, so init always refuses. No 88-point, feature or attribute model
// can be had, so Align, Extract and Attributes are plain stand-ins: one fixed 88-point layout placed by the
// eyes, the face sampled on a grid, and mean gray levels around groups of the points.
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>
#include <algorithm>
#include <cmath>
#include <fstream>
#include <map>
#include <set>
#include <string>
#include <vector>

#define JNI(type, name) extern "C" JNIEXPORT type JNICALL Java_com_dravelin_thid_THIDFaceSDK_##name

// THIDFaceSDK's status codes
enum { THID_OK = 0, THID_ELIC_NOTFOUND = -101, THID_ELIC_CHECK = -107, THID_ERES_NOTFOUND = -203,
       THID_EARG = -301, THID_ELOC = -401, THID_EID_FOUND = -501, THID_EID_NOTFOUND = -502 };

static const int GRID = 32;  // a template is GRID x GRID samples of the normalised face

struct Face { cv::Rect box; float confidence; int id; };
struct Tracker { int width, height; cv::Rect area; std::vector<Face> last; int next; };
typedef std::vector<std::pair<std::string, std::vector<jbyte>>> Db;  // records in insertion order

static std::map<std::string, cv::CascadeClassifier> cascades;
static std::map<int, Db> dbs;
static std::set<Tracker*> trackers;

// One of OpenCV's cascades, loaded once; null when it can't be read.
static cv::CascadeClassifier* cascade(const std::string& name) {
    cv::CascadeClassifier& c = cascades[name];
    if (c.empty() && !c.load("/usr/share/opencv4/haarcascades/" + name))
        return nullptr;
    return &c;
}

// Copies a gray image, row by row; false when raw is null or shorter than width * height.
static bool image(JNIEnv* env, jbyteArray raw, jint width, jint height, cv::Mat& img) {
    if (!raw || width <= 0 || height <= 0 || env->GetArrayLength(raw) < (jlong) width * height)
        return false;
    img.create(height, width, CV_8U);
    env->GetByteArrayRegion(raw, 0, width * height, (jbyte*) img.data);
    return true;
}

// left, top, right, bottom clipped to the image; the whole image when rect is null.
static cv::Rect area(JNIEnv* env, jintArray rect, int width, int height) {
    cv::Rect whole(0, 0, width, height);
    if (!rect)
        return whole;
    jint r[4];
    env->GetIntArrayRegion(rect, 0, 4, r);
    return cv::Rect(r[0], r[1], r[2] - r[0], r[3] - r[1]) & whole;
}

static const float* params(JNIEnv* env, jfloatArray param, float p[5]) {
    if (!param)
        return nullptr;
    env->GetFloatArrayRegion(param, 0, 5, p);
    return p;
}

// Reads 88 points, x then y; false when points doesn't hold 176 floats.
static bool points88(JNIEnv* env, jfloatArray points, float p[176]) {
    if (!points || env->GetArrayLength(points) != 176)
        return false;
    env->GetFloatArrayRegion(points, 0, 176, p);
    return true;
}

static std::vector<jbyte> bytes(JNIEnv* env, jbyteArray a) {
    std::vector<jbyte> v(env->GetArrayLength(a));
    env->GetByteArrayRegion(a, 0, v.size(), v.data());
    return v;
}

static std::string text(JNIEnv* env, jstring s) {
    const char* c = env->GetStringUTFChars(s, nullptr);
    std::string out(c);
    env->ReleaseStringUTFChars(s, c);
    return out;
}

static jfloatArray floats(JNIEnv* env, const std::vector<float>& v) {
    jfloatArray a = env->NewFloatArray(v.size());
    env->SetFloatArrayRegion(a, 0, v.size(), v.data());
    return a;
}

static jfloatArray status(JNIEnv* env, int code) {
    return floats(env, {(float) code});
}

// Intersection over union.
static float overlap(const cv::Rect& a, const cv::Rect& b) {
    float both = (a & b).area();
    return both / (a.area() + b.area() - both);
}

// What a cascade finds inside area, in whole-image coordinates; confidence grows with the neighbour count.
static std::vector<Face> run(cv::CascadeClassifier* c, const cv::Mat& img, cv::Rect area, cv::Size min, cv::Size max) {
    std::vector<cv::Rect> boxes;
    std::vector<int> neighbours;
    std::vector<Face> found;
    if (area.empty())
        return found;
    c->detectMultiScale(img(area), boxes, neighbours, 1.1, 3, 0, min, max);
    for (size_t i = 0; i < boxes.size(); i++)
        found.push_back({boxes[i] + area.tl(), neighbours[i] / (neighbours[i] + 10.0f), 0});
    return found;
}

// Faces inside area. param: min size, max size (0: no bound), step (taken and unused), multiView,
// confidence; null: OpenCV's defaults.
static int detect(const cv::Mat& img, cv::Rect area, const float* param, std::vector<Face>& faces) {
    cv::CascadeClassifier* frontal = cascade("haarcascade_frontalface_default.xml");
    if (!frontal)
        return THID_ERES_NOTFOUND;
    cv::Size min, max;
    if (param) {
        min = cv::Size(param[0], param[0]);
        max = cv::Size(param[1], param[1]);
    }
    faces = run(frontal, img, area, min, max);
    if (param && param[3]) {
        cv::CascadeClassifier* profile = cascade("haarcascade_profileface.xml");
        if (!profile)
            return THID_ERES_NOTFOUND;
        for (const Face& p : run(profile, img, area, min, max))
            if (std::none_of(faces.begin(), faces.end(), [&](const Face& f) { return overlap(f.box, p.box) >= 0.3f; }))
                faces.push_back(p);
    }
    if (param)
        faces.erase(std::remove_if(faces.begin(), faces.end(), [&](const Face& f) { return f.confidence < param[4]; }), faces.end());
    return THID_OK;
}

// Seven floats: left, top, right, bottom, roll, yaw (no pose is estimated: 0), confidence.
static void append(std::vector<float>& out, const Face& f) {
    out.insert(out.end(), {(float) f.box.x, (float) f.box.y, (float) f.box.br().x, (float) f.box.br().y, 0, 0, f.confidence});
}

// The two strongest eyes that don't overlap, in the upper part of rect: left x, y, right x, y, confidence.
// The person's real left eye is the one on the image's right.
static int locate(JNIEnv* env, jbyteArray raw, jint width, jint height, jintArray rect, float eyes[5]) {
    cv::Mat img;
    cv::CascadeClassifier* c = cascade("haarcascade_eye.xml");
    if (!image(env, raw, width, height, img))
        return THID_EARG;
    if (!c)
        return THID_ERES_NOTFOUND;
    cv::Rect upper = area(env, rect, width, height);
    upper.height = upper.height * 3 / 5;
    std::vector<Face> found = run(c, img, upper, cv::Size(), cv::Size());
    std::stable_sort(found.begin(), found.end(), [](const Face& a, const Face& b) { return a.confidence > b.confidence; });
    for (size_t j = 1; j < found.size(); j++) {
        if ((found[0].box & found[j].box).empty()) {
            cv::Rect left = found[0].box, right = found[j].box;
            if (left.x < right.x)
                std::swap(left, right);
            cv::Point2f l = cv::Point2f(left.tl() + left.br()) / 2, r = cv::Point2f(right.tl() + right.br()) / 2;
            float out[5] = {l.x, l.y, r.x, r.y, found[j].confidence};
            std::copy(out, out + 5, eyes);
            return THID_OK;
        }
    }
    return THID_ELOC;
}

// The stand-in's one 88-point face, in units of half the eye distance from the point between the eyes,
// x towards the person's left eye, y down: contour 19, brows 2 x 8, eyes 2 x (8 + centre), nose 5 + 8,
// mouth 12 + 10.
static std::vector<cv::Point2f> layout() {
    std::vector<cv::Point2f> p;
    auto arc = [&](float cx, float cy, float rx, float ry, float from, float to, int n) {
        for (int i = 0; i < n; i++) {
            float a = (from + (to - from) * i / (n - 1)) * CV_PI / 180;
            p.push_back(cv::Point2f(cx + rx * std::cos(a), cy + ry * std::sin(a)));
        }
    };
    arc(0, 0.6f, 2, 2.6f, -10, 190, 19);
    for (int s = -1; s <= 1; s += 2)
        arc(s, 0.1f, 0.7f, 0.6f, 200, 340, 8);
    for (int s = -1; s <= 1; s += 2) {
        arc(s, 0, 0.45f, 0.2f, 0, 315, 8);
        p.push_back(cv::Point2f(s, 0));
    }
    arc(0, 0.7f, 0, 0.5f, -90, 90, 5);
    arc(0, 1.1f, 0.45f, 0.3f, 0, 180, 8);
    arc(0, 2, 0.8f, 0.35f, 0, 330, 12);
    arc(0, 2, 0.6f, 0.12f, 0, 324, 10);
    return p;
}

static const std::vector<cv::Point2f> LAYOUT = layout();

// A similarity s maps the layout's (u, v) to (s0 u - s1 v + s2, s1 u + s0 v + s3).
static cv::Point2f place(const cv::Vec4f& s, cv::Point2f q) {
    return cv::Point2f(s[0] * q.x - s[1] * q.y + s[2], s[1] * q.x + s[0] * q.y + s[3]);
}

// The layout placed on the eyes (left x, y, right x, y): 176 floats, x then y.
static jfloatArray align(JNIEnv* env, const float eyes[4]) {
    cv::Vec4f s((eyes[0] - eyes[2]) / 2, (eyes[1] - eyes[3]) / 2, (eyes[0] + eyes[2]) / 2, (eyes[1] + eyes[3]) / 2);
    std::vector<float> out;
    for (const cv::Point2f& q : LAYOUT) {
        cv::Point2f p = place(s, q);
        out.insert(out.end(), {p.x, p.y});
    }
    return floats(env, out);
}

// The similarity that maps the layout best onto 88 points (least squares).
static cv::Vec4f fit(const float* pts) {
    cv::Point2f mu, mp;
    for (int i = 0; i < 88; i++) {
        mu += LAYOUT[i];
        mp += cv::Point2f(pts[2 * i], pts[2 * i + 1]);
    }
    mu /= 88;
    mp /= 88;
    float uu = 0, a = 0, b = 0;
    for (int i = 0; i < 88; i++) {
        cv::Point2f u = LAYOUT[i] - mu, p = cv::Point2f(pts[2 * i], pts[2 * i + 1]) - mp;
        uu += u.dot(u);
        a += u.dot(p);
        b += u.cross(p);
    }
    cv::Vec4f s(a / uu, b / uu, 0, 0);
    cv::Point2f t = mp - place(s, mu);
    return cv::Vec4f(s[0], s[1], t.x, t.y);
}

// Correlation of two templates of one size, mapped to 0..1.
static float similarity(const std::vector<jbyte>& a, const std::vector<jbyte>& b) {
    cv::Mat x, y;
    cv::Mat(a).convertTo(x, CV_64F);
    cv::Mat(b).convertTo(y, CV_64F);
    x -= cv::mean(x)[0];
    y -= cv::mean(y)[0];
    double n = cv::norm(x) * cv::norm(y);
    return n > 0 ? (x.dot(y) / n + 1) / 2 : 0.5f;
}

// The licence check stays in force: no licence can be verified here, so a licence file is still refused.
JNI(jint, init)(JNIEnv* env, jclass, jstring license, jstring folder, jobject isLight) {
    if (!folder)
        return THID_ELIC_NOTFOUND;
    std::ifstream file(text(env, folder) + "/license");
    return file ? THID_ELIC_CHECK : THID_ELIC_NOTFOUND;
}

JNI(void, uninit)(JNIEnv*, jclass) {
    cascades.clear();
    dbs.clear();
}

JNI(jbyteArray, ReadJPG)(JNIEnv* env, jclass, jbyteArray data, jintArray wh) {
    if (!data || env->GetArrayLength(data) == 0)
        return nullptr;
    std::vector<jbyte> d = bytes(env, data);
    cv::Mat img = cv::imdecode(cv::Mat(1, d.size(), CV_8U, d.data()), cv::IMREAD_GRAYSCALE);
    if (img.empty())
        return nullptr;
    jint size[2] = {img.cols, img.rows};
    env->SetIntArrayRegion(wh, 0, 2, size);
    jbyteArray raw = env->NewByteArray(img.total());
    env->SetByteArrayRegion(raw, 0, img.total(), (jbyte*) img.data);
    return raw;
}

// rotate is taken and unused: the image is searched as it is.
JNI(jfloatArray, Detect)(JNIEnv* env, jclass, jbyteArray raw, jint width, jint height, jintArray rect, jfloatArray param, jint rotate) {
    cv::Mat img;
    float p[5];
    std::vector<Face> faces;
    std::vector<float> out;
    if (!image(env, raw, width, height, img))
        return status(env, THID_EARG);
    int code = detect(img, area(env, rect, width, height), params(env, param, p), faces);
    if (code != THID_OK)
        return status(env, code);
    for (const Face& f : faces)
        append(out, f);
    return floats(env, out);
}

JNI(jfloatArray, Locate)(JNIEnv* env, jclass, jbyteArray raw, jint width, jint height, jintArray rect) {
    float eyes[5];
    int code = locate(env, raw, width, height, rect, eyes);
    return code == THID_OK ? floats(env, std::vector<float>(eyes, eyes + 5)) : status(env, code);
}

JNI(jfloatArray, Align)(JNIEnv* env, jclass, jbyteArray raw, jint width, jint height, jfloatArray eyes) {
    cv::Mat img;
    float e[4];
    if (!image(env, raw, width, height, img))
        return status(env, THID_EARG);
    env->GetFloatArrayRegion(eyes, 0, 4, e);
    return align(env, e);
}

JNI(jfloatArray, AlignByFace)(JNIEnv* env, jclass, jbyteArray raw, jint width, jint height, jintArray rect) {
    float eyes[5];
    int code = locate(env, raw, width, height, rect, eyes);
    return code == THID_OK ? align(env, eyes) : status(env, code);
}

JNI(jint, templateSize)(JNIEnv*, jclass) {
    return GRID * GRID;
}

// The face, normalised by the similarity that the points give, is sampled on a GRID x GRID grid over
// u -1.8..1.8, v -0.8..2.8 of the layout; the samples, zero-mean and unit-variance, become bytes (x 32).
JNI(jint, Extract)(JNIEnv* env, jclass, jbyteArray raw, jint width, jint height, jfloatArray points, jbyteArray tmp) {
    cv::Mat img, face, q;
    float p[176];
    if (!image(env, raw, width, height, img) || !points88(env, points, p) || !tmp || env->GetArrayLength(tmp) != GRID * GRID)
        return THID_EARG;
    cv::Vec4f s = fit(p);
    float step = 3.6f / GRID;
    cv::Point2f origin = place(s, cv::Point2f(-1.8f + step / 2, -0.8f + step / 2));
    cv::Matx23f m(s[0] * step, -s[1] * step, origin.x, s[1] * step, s[0] * step, origin.y);
    cv::warpAffine(img, face, m, cv::Size(GRID, GRID), cv::INTER_LINEAR | cv::WARP_INVERSE_MAP, cv::BORDER_REPLICATE);
    cv::Scalar mean, sd;
    cv::meanStdDev(face, mean, sd);
    double scale = 32 / std::max(sd[0], 1.0);
    face.convertTo(q, CV_8S, scale, -mean[0] * scale);
    env->SetByteArrayRegion(tmp, 0, GRID * GRID, (jbyte*) q.data);
    return THID_OK;
}

JNI(jfloat, verify)(JNIEnv* env, jclass, jbyteArray a, jbyteArray b) {
    if (!a || !b || env->GetArrayLength(a) != env->GetArrayLength(b))
        return 0;
    return similarity(bytes(env, a), bytes(env, b));
}

// Slot k (age, uigur, male, glasses, then seven expressions) is the mean gray level, 0..1, of 5 x 5 patches
// around points 8k to 8k + 7; age is that times 100.
JNI(jint, Attributes)(JNIEnv* env, jclass, jbyteArray raw, jint width, jint height, jfloatArray points, jfloatArray attr) {
    cv::Mat img;
    float p[176], out[11];
    if (!image(env, raw, width, height, img) || !points88(env, points, p) || !attr || env->GetArrayLength(attr) < 11)
        return THID_EARG;
    cv::Rect whole(0, 0, width, height);
    for (int k = 0; k < 11; k++) {
        double sum = 0;
        for (int i = 8 * k; i < 8 * k + 8; i++) {
            cv::Rect patch = cv::Rect(cvRound(p[2 * i]) - 2, cvRound(p[2 * i + 1]) - 2, 5, 5) & whole;
            sum += patch.empty() ? 0 : cv::mean(img(patch))[0];
        }
        out[k] = sum / 8 / 255;
    }
    out[0] *= 100;
    env->SetFloatArrayRegion(attr, 0, 11, out);
    return THID_OK;
}

JNI(jint, CreateTrackHandle)(JNIEnv* env, jclass, jint width, jint height, jintArray rect, jlongArray trackhandle) {
    if (width <= 0 || height <= 0 || !trackhandle)
        return THID_EARG;
    Tracker* t = new Tracker{width, height, area(env, rect, width, height), {}, 1};
    trackers.insert(t);
    jlong handle = (jlong) (intptr_t) t;
    env->SetLongArrayRegion(trackhandle, 0, 1, &handle);
    return THID_OK;
}

// Each face takes the id of the last frame's face that it overlaps most (IoU at least 0.3), else a new id;
// with more, its box is the mean of this frame's and that one's. rotate and islandscape are taken and unused.
JNI(jfloatArray, Track)(JNIEnv* env, jclass, jlong trackhandle, jbyteArray raw, jfloatArray param, jboolean more, jint rotate, jint islandscape) {
    Tracker* t = (Tracker*) (intptr_t) trackhandle;
    cv::Mat img;
    float p[5];
    std::vector<Face> faces;
    std::vector<float> out;
    if (!trackers.count(t) || !image(env, raw, t->width, t->height, img) || env->GetArrayLength(raw) != t->width * t->height
            || detect(img, t->area, params(env, param, p), faces) != THID_OK)
        return floats(env, out);
    for (Face& f : faces) {
        const Face* best = nullptr;
        float most = 0.3f;
        for (const Face& l : t->last) {
            float o = overlap(f.box, l.box);
            if (o >= most) {
                most = o;
                best = &l;
            }
        }
        f.id = best ? best->id : t->next++;
        if (more && best)
            f.box = cv::Rect((f.box.tl() + best->box.tl()) / 2, (f.box.br() + best->box.br()) / 2);
        out.push_back(f.id);
        append(out, f);
    }
    t->last = faces;
    return floats(env, out);
}

JNI(void, destroyTrackHandle)(JNIEnv*, jclass, jlong trackhandle) {
    Tracker* t = (Tracker*) (intptr_t) trackhandle;
    if (trackers.erase(t))
        delete t;
}

static Db::iterator entry(Db& db, const std::string& record) {
    return std::find_if(db.begin(), db.end(), [&](const Db::value_type& r) { return r.first == record; });
}

JNI(jint, dbInsert)(JNIEnv* env, jclass, jint thid, jstring record, jbyteArray tmp) {
    if (!record || !tmp || env->GetArrayLength(tmp) != GRID * GRID)
        return THID_EARG;
    std::string id = text(env, record);
    Db& db = dbs[thid];
    if (entry(db, id) != db.end())
        return THID_EID_FOUND;
    db.push_back({id, bytes(env, tmp)});
    return THID_OK;
}

JNI(jint, dbRemove)(JNIEnv* env, jclass, jint thid, jstring record) {
    if (!record)
        return THID_EARG;
    std::string id = text(env, record);
    Db& db = dbs[thid];
    Db::iterator it = entry(db, id);
    if (it == db.end())
        return THID_EID_NOTFOUND;
    db.erase(it);
    return THID_OK;
}

JNI(jint, dbClear)(JNIEnv*, jclass, jint thid) {
    dbs.erase(thid);
    return THID_OK;
}

JNI(jint, dbCount)(JNIEnv*, jclass, jint dbhandle) {
    std::map<int, Db>::iterator it = dbs.find(dbhandle);
    return it == dbs.end() ? 0 : it->second.size();
}

// Scores every record with verify, keeps those at or above threshold, best first, as many as id holds.
JNI(jint, dbSearch)(JNIEnv* env, jclass, jint thid, jbyteArray tmp, jfloat threshold, jobjectArray id, jfloatArray score) {
    if (!tmp || env->GetArrayLength(tmp) != GRID * GRID || !id || !score)
        return THID_EARG;
    std::vector<jbyte> t = bytes(env, tmp);
    std::vector<std::pair<float, std::string>> hits;
    for (const Db::value_type& r : dbs[thid]) {
        float s = similarity(t, r.second);
        if (s >= threshold)
            hits.push_back({s, r.first});
    }
    std::stable_sort(hits.begin(), hits.end(), [](const std::pair<float, std::string>& a, const std::pair<float, std::string>& b) { return a.first > b.first; });
    jsize n = std::min<jsize>(hits.size(), std::min(env->GetArrayLength(id), env->GetArrayLength(score)));
    for (jsize i = 0; i < n; i++) {
        jstring s = env->NewStringUTF(hits[i].second.c_str());
        env->SetObjectArrayElement(id, i, s);
        env->DeleteLocalRef(s);
        env->SetFloatArrayRegion(score, i, 1, &hits[i].first);
    }
    return THID_OK;
}

// 0 runs OpenCV on one thread; any other value gives it its default number of threads.
JNI(jint, setParallel)(JNIEnv*, jclass, jint isParallel) {
    cv::setNumThreads(isParallel ? -1 : 1);
    return THID_OK;
}
