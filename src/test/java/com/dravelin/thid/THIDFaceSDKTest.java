/*
 * JUnit tests that drive the face SDK on one decoded 256x256 gray image, loaded once before any
 * test into the shared static img. Helpers build rectangles, align points from a fixed box around
 * that face, shift point arrays sideways, and paste the image into larger frames for tracking. The
 * tests cover licence errors from init, decoding, detection limits, eye location, alignment,
 * template extraction and verification, the keyed template database, tracking and face attributes.
 * Every test except the init one reads img, so readFace must run first.
 */
package com.dravelin.thid;

import static com.dravelin.thid.THIDFaceSDK.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import org.junit.BeforeClass;
import org.junit.Test;

public class THIDFaceSDKTest {

    /**
     * One byte per pixel: the decode test asserts raw.length equals width times height.
     */
    static GrayImg img;

    @BeforeClass
    public static void readFace() throws Exception {
        img = readJPG(Files.readAllBytes(Paths.get("src/test/resources/astronaut-face.jpg")));
    }

    static Rect rect(int left, int top, int right, int bottom) {
        Rect r = new Rect();
        r.left = left;
        r.top = top;
        r.right = right;
        r.bottom = bottom;
        return r;
    }

    /**
     * The box 79,64 to 179,164 matches where detect puts this face (left within 5 of 79).
     * Asserting OK here makes a bad alignment fail the calling test at once.
     */
    static Point[] faceAlign() {
        Point[] points = new Point[88];
        assertEquals(THID_OK, alignByFace(img, rect(79, 64, 179, 164), points));
        return points;
    }

    /**
     * Copies the first count points with x moved by dx. A count of 87 builds a short array to
     * check rejection; moved(points, 90, 88) pushes every point 90 pixels right, off the face.
     */
    static Point[] moved(Point[] points, float dx, int count) {
        Point[] out = new Point[count];
        for (int i = 0; i < count; i++) {
            out[i] = new Point();
            out[i].x = points[i].x + dx;
            out[i].y = points[i].y;
        }
        return out;
    }

    @Test
    public void initRefusesWithoutAndWithLicenceFile() throws Exception {
        File folder = Files.createTempDirectory("thid").toFile();
        // An empty folder gives THID_ELIC_NOTFOUND; after an empty license file is created, init
        // finds it but returns THID_ELIC_CHECK.
        assertEquals(THID_ELIC_NOTFOUND, init("key", folder.getPath(), false));
        assertTrue(new File(folder, "license").createNewFile());
        assertEquals(THID_ELIC_CHECK, init("key", folder.getPath(), false));
        uninit();
    }

    @Test
    public void readJPGDecodesToGrayOrNull() {
        assertEquals(256, img.width);
        assertEquals(256, img.height);
        assertEquals(65536, img.raw.length);
        assertNull(readJPG(null));
        assertNull(readJPG(new byte[0]));
        assertNull(readJPG("no image".getBytes()));
    }

    @Test
    public void setParallelTakesBothModes() {
        assertEquals(THID_OK, setParallel(0));
        assertEquals(THID_OK, setParallel(1));
    }

    @Test
    public void detectAppendsTheFaceThatHoldsTheEyes() {
        // detect appends rather than replaces: the list starts with one placeholder, so the found
        // face lands at index 1 and the size becomes 2.
        List<FacePos> faces = new ArrayList<>(Collections.singletonList(new FacePos()));
        assertEquals(THID_OK, detect(img, null, null, 0, faces));
        assertEquals(2, faces.size());
        Rect r = faces.get(1).rect;
        EyePos eyes = new EyePos();
        assertEquals(THID_OK, locate(img, null, eyes));
        assertTrue(eyes.left.x > eyes.right.x);
        for (Point p : new Point[] {eyes.left, eyes.right})
            assertTrue(p.x > r.left && p.x < r.right && p.y > r.top && p.y < r.bottom);
        float c = faces.get(1).confidence;
        assertTrue(c > 0 && c < 1);
    }

    @Test
    public void detectBoundsAndBadImages() {
        List<FacePos> faces = new ArrayList<>();
        DetectParam big = new DetectParam();
        big.minFaceSize = 200;
        DetectParam small = new DetectParam();
        small.maxFaceSize = 60;
        DetectParam sure = new DetectParam();
        sure.confidence = 0.99f;
        // All four calls share one list, so it staying empty proves none found the roughly
        // 100-pixel face: region too small, minimum 200, maximum 60, or confidence 0.99.
        assertEquals(THID_OK, detect(img, rect(0, 0, 80, 80), null, 0, faces));
        for (DetectParam param : new DetectParam[] {big, small, sure})
            assertEquals(THID_OK, detect(img, null, param, 0, faces));
        assertTrue(faces.isEmpty());
        assertEquals(THID_OK, detect(img, rect(40, 30, 220, 200), null, 0, faces));
        assertEquals(79, faces.get(0).rect.left, 5);
        // Claims 256x256 but holds only 10 bytes, so both detect and locate return THID_EARG.
        GrayImg shortImg = new GrayImg();
        shortImg.raw = new byte[10];
        shortImg.width = shortImg.height = 256;
        assertEquals(THID_EARG, detect(shortImg, null, null, 0, faces));
        assertEquals(THID_EARG, locate(shortImg, null, new EyePos()));
    }

    @Test
    public void alignPointsMoveWithTheEyes() {
        EyePos eyes = new EyePos();
        assertEquals(THID_OK, locate(img, rect(79, 64, 179, 164), eyes));
        Point[] points = new Point[88];
        assertEquals(THID_OK, align(img, eyes, points));
        Point[] byFace = faceAlign();
        // Moving both eyes 10 pixels right must move every aligned point 10 in x and leave y
        // unchanged, within 0.01.
        eyes.left.x += 10;
        eyes.right.x += 10;
        Point[] shifted = new Point[88];
        assertEquals(THID_OK, align(img, eyes, shifted));
        for (int i = 0; i < 88; i++) {
            assertEquals(points[i].x, byFace[i].x, 0.01);
            assertEquals(points[i].x + 10, shifted[i].x, 0.01);
            assertEquals(points[i].y, shifted[i].y, 0.01);
        }
        // A box in the lower-left corner, clear of the face, gives THID_ELOC.
        assertEquals(THID_ELOC, alignByFace(img, rect(0, 180, 76, 256), new Point[88]));
    }

    @Test
    public void templateOfTheFaceMatchesItBetterThanOffTheFace() {
        Point[] points = faceAlign();
        byte[] tmp = new byte[templateSize()], near = new byte[templateSize()], off = new byte[templateSize()];
        assertEquals(THID_OK, extract(img, points, tmp));
        // near is shifted 2 pixels and off is shifted 90, so near must score closer to tmp. verify
        // returns 0 for a null or wrong-length template.
        assertEquals(THID_OK, extract(img, moved(points, 2, 88), near));
        assertEquals(THID_OK, extract(img, moved(points, 90, 88), off));
        assertEquals(1, verify(tmp, tmp), 1e-4);
        assertTrue(verify(tmp, near) > verify(tmp, off));
        assertEquals(0, verify(tmp, null), 0);
        assertEquals(0, verify(tmp, new byte[1]), 0);
        assertEquals(THID_EARG, extract(img, moved(points, 0, 87), tmp));
        assertEquals(THID_EARG, extract(img, points, new byte[templateSize() + 1]));
    }

    @Test
    public void database() {
        Point[] points = faceAlign();
        byte[] a = new byte[templateSize()], b = new byte[templateSize()];
        extract(img, points, a);
        extract(img, moved(points, 90, 88), b);
        // Records are grouped by key 7. A repeated record name returns THID_EID_FOUND and is not
        // added, so the count stays at 2; a 3-byte template is rejected.
        assertEquals(THID_OK, dbInsert(7, "b", b));
        assertEquals(THID_OK, dbInsert(7, "a", a));
        assertEquals(THID_EID_FOUND, dbInsert(7, "a", b));
        assertEquals(THID_EARG, dbInsert(7, "c", new byte[3]));
        assertEquals(2, dbCount(7));
        assertEquals(0, dbCount(8));
        List<SearchCand> found = new ArrayList<>();
        // With a limit of 1 only the best record, "a", comes back. With limit 5 and threshold 0.99
        // only "a" still passes, and a limit of 0 is THID_EARG.
        assertEquals(THID_OK, dbSearch(7, a, found, 1, 0));
        assertEquals(1, found.size());
        assertEquals("a", found.get(0).record);
        found.clear();
        assertEquals(THID_OK, dbSearch(7, a, found, 5, 0.99f));
        assertEquals(1, found.size());
        assertEquals(THID_EARG, dbSearch(7, a, found, 0, 0));
        assertEquals(THID_EID_NOTFOUND, dbRemove(7, "x"));
        assertEquals(THID_OK, dbRemove(7, "b"));
        assertEquals(1, dbCount(7));
        assertEquals(THID_OK, dbClear(7));
        assertEquals(0, dbCount(7));
    }

    /**
     * Pastes img into a mid-gray 320x320 canvas at offset dx, dy, one row at a time because the
     * row widths differ (256 vs 320). For example, frame(20, 20) puts the first row at index
     * 20*320+20 = 6420; dx and dy must stay at or below 64.
     */
    static byte[] frame(int dx, int dy) {
        byte[] out = new byte[320 * 320];
        Arrays.fill(out, (byte) 128);
        for (int y = 0; y < img.height; y++)
            System.arraycopy(img.raw, y * img.width, out, (y + dy) * 320 + dx, img.width);
        return out;
    }

    @Test
    public void trackKeepsTheIdAndSmooths() {
        long[] handle = new long[1];
        assertEquals(THID_OK, createTrackHandle(320, 320, null, handle));
        // The face moves 10 pixels right per frame. With smoothing on, the third left edge must
        // land after the second but less than 10 beyond it.
        Map<Integer, FacePos> first = track(handle[0], frame(20, 20), null, false, 0, 0);
        Map<Integer, FacePos> second = track(handle[0], frame(30, 26), null, false, 0, 0);
        Map<Integer, FacePos> smooth = track(handle[0], frame(40, 32), null, true, 0, 0);
        assertEquals(1, first.size());
        assertEquals(first.keySet(), second.keySet());
        assertEquals(first.keySet(), smooth.keySet());
        int id = first.keySet().iterator().next();
        int a = first.get(id).rect.left, b = second.get(id).rect.left, c = smooth.get(id).rect.left;
        assertTrue(b > a);
        assertTrue(c > b && c < b + 10);
        assertTrue(track(handle[0], new byte[320 * 320], null, false, 0, 0).isEmpty());
        assertTrue(track(handle[0], new byte[10], null, false, 0, 0).isEmpty());
        // After a blank frame the track is dropped, so the same face comes back under a different
        // id.
        assertFalse(track(handle[0], frame(40, 32), null, false, 0, 0).containsKey(id));
        destroyTrackHandle(handle[0]);
        assertTrue(track(handle[0], frame(20, 20), null, false, 0, 0).isEmpty());
        assertEquals(THID_EARG, createTrackHandle(320, 320, null, null));
    }

    @Test
    public void attributesOfTheAlignedFace() {
        Point[] points = faceAlign();
        FaceAttr attr = new FaceAttr();
        assertEquals(THID_OK, attributes(img, points, attr));
        // Age must lie in (1, 100] and every score in (0, 1].
        assertTrue(attr.age > 1 && attr.age <= 100);
        for (float v : new float[] {attr.uigur, attr.male, attr.glasses, attr.expression.Anger, attr.expression.Disgust,
                attr.expression.Fear, attr.expression.Happy, attr.expression.Neutral, attr.expression.Sadness,
                attr.expression.Surprise})
            assertTrue(v > 0 && v <= 1);
        assertEquals(THID_EARG, attributes(img, moved(points, 0, 87), attr));
    }
}
