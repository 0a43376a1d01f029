/*
 * Builds a face template from each of two JPEG files named on the command line and prints how well
 * they match. Each file goes through the same chain: decode to gray, detect faces, align on the
 * first face's box, then extract into a buffer of templateSize() bytes. Any failing step prints
 * the file and step and yields null, so main only calls verify when both templates exist. init
 * runs first and its status is printed.
 */
import com.dravelin.thid.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Compares the first face of two JPEG files:
 * java -Djava.library.path=stubs -cp target/classes example/CompareFaces.java A.jpg B.jpg
 */
public class CompareFaces {
    public static void main(String[] args) throws Exception {
        System.out.println("init (licence status): " + THIDFaceSDK.init("", ".", false));
        // Needs at least two arguments; with fewer, indexing args throws before any image is read.
        byte[] a = template(args[0]), b = template(args[1]);
        if (a != null && b != null)
            System.out.println("verify: " + THIDFaceSDK.verify(a, b));
    }

    static byte[] template(String file) throws Exception {
        GrayImg img = THIDFaceSDK.readJPG(Files.readAllBytes(Paths.get(file)));
        if (img == null)
            return fail(file, "readJPG: no image");
        List<FacePos> faces = new ArrayList<FacePos>();
        // Passes no search region and no parameters; detect appends what it finds to faces, so an
        // OK status with an empty list still counts as no face.
        int status = THIDFaceSDK.detect(img, null, null, 0, faces);
        if (status != THIDFaceSDK.THID_OK || faces.isEmpty())
            return fail(file, "detect: no face (" + status + ")");
        // alignByFace fills this 88-slot array; the tests show extract returns THID_EARG for 87
        // points.
        Point[] points = new Point[88];
        status = THIDFaceSDK.alignByFace(img, faces.get(0).rect, points);
        if (status != THIDFaceSDK.THID_OK)
            return fail(file, "alignByFace: " + status);
        // The buffer must be exactly templateSize() long; the tests show one extra byte gets
        // THID_EARG from extract.
        byte[] tmp = new byte[THIDFaceSDK.templateSize()];
        status = THIDFaceSDK.extract(img, points, tmp);
        return status == THIDFaceSDK.THID_OK ? tmp : fail(file, "extract: " + status);
    }

    /**
     * Returns null so each step in template can report and bail out in a single return.
     */
    static byte[] fail(String file, String step) {
        System.out.println(file + ": " + step);
        return null;
    }
}
