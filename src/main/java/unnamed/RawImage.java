package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * In-memory image stored as one ARGB int per pixel. Provides a portable, optionally compressed storage format and scaling.
 */
public final class RawImage {

    /**
     * Dimensions are public and mutable, but the pixel array is sized once in the constructor;
     * changing them afterwards desynchronizes width * height from pixels.length.
     */
    public int width, height;
    /**
     * Row-major ARGB, one int per pixel: index = y * width + x.
     */
    private int[] pixels;

    private RawImage(int w, int h) throws OutOfMemoryError {
        width = w;
        height = h;
        // No overflow or sign check here; callers must validate w and h first, as readRaw and
        // create do.
        pixels = new int[w * h];
    }

    /**
     * Reads an image that was written using RawImage#write
     */
    public static final RawImage read(DataInputStream in) throws IOException, OutOfMemoryError {
        RawImage rawImageData = null;

        int version = in.readInt();

        if (version == 1) { // uncompressed, read below
            ;
        } else if (version == 2) { // compressed
            int compressedLength = in.readInt();
            if (compressedLength < 0) throw new IOException("Bad compressed image length");
            byte[] data = new byte[compressedLength];
            // readFully waits for all compressedLength bytes; an early end of stream raises
            // EOFException from DataInputStream.
            in.readFully(data);
            int rawDataLength = compressedLength;

            ZStream decompressor = new ZStream(); // streaming zlib API
            decompressor.availIn = rawDataLength;
            decompressor.nextIn = data;
            decompressor.nextInIndex = 0;

            int bufSize = 512; // output buffer size
            byte[] buffer = new byte[bufSize];
            decompressor.nextOut = buffer;
            decompressor.availOut = buffer.length;

            int errorCode = decompressor.inflateInit();
            if (errorCode != 0) throw new IOException("Error decompressing image (init)");

            ExposedByteArrayStream decompressedStream = new ExposedByteArrayStream(2048);
            // Loops while inflate reports 0 (progress); 1 ends the stream, anything else falls out
            // and is rejected below.
            while (errorCode == 0) { // (0 indicates success, 1 means that the stream is finished)
                // Flush mode 1 lets inflate emit output as soon as the 512-byte buffer has data,
                // so each pass drains into decompressedStream.
                errorCode = decompressor.inflate(1);
                if (errorCode == 1 || errorCode == 0) {
                    if (decompressor.nextOutIndex > 0) {
                        decompressedStream.write(decompressor.nextOut, 0, decompressor.nextOutIndex);
                    }
                    // Both the remaining space and the write index must be reset together,
                    // otherwise the next pass writes past or over drained data.
                    decompressor.availOut = buffer.length;
                    decompressor.nextOutIndex = 0; // reset output buffer
                } // letting it loop otherwise - it could keep working for the input buffer
            }
            // Any exit code other than 1 means the stream was truncated or corrupt, so partial
            // data is never parsed as an image.
            if (errorCode != 1) throw new IOException("Error decompressing image (buffer)");

            errorCode = decompressor.inflateEnd();
            if (errorCode != 0) throw new IOException("Error decompressing image (end)");
            // Catches any output left in the buffer after inflateEnd.
            if (decompressor.nextOutIndex > 0) {
                decompressedStream.write(decompressor.nextOut, 0, decompressor.nextOutIndex); // grab rest
            }
            decompressedStream.close();

            // getBuffer may be larger than the written count; readRaw reads only the ints it
            // needs, so trailing capacity is ignored.
            byte[] decompressedData = decompressedStream.getBuffer();
            ByteInputStream bin = new ByteInputStream(decompressedData);
            DataInputStream decompressedIn = new DataInputStream(bin);

            rawImageData = readRaw(decompressedIn);
            decompressedIn.close();
            return rawImageData;
        } else throw new IOException(); // unknown version
        // Version 1 data follows directly in the stream with no length prefix.
        rawImageData = readRaw(in);
        return rawImageData;
    }

    private static RawImage readRaw(DataInputStream in) throws IOException, OutOfMemoryError {
        int w = in.readInt();
        int h = in.readInt();
        // Division guards w * h against int overflow, for example w = 65536 and h = 65536 would
        // wrap to 0; zero or negative sizes are rejected too.
        if ((w <= 0) || (h <= 0) || (w > Integer.MAX_VALUE / h)) {
            throw new IOException("Bad RawImage size.");
        }
        int pixelCount = w * h;

        RawImage rawImage = new RawImage(w, h);
        for (int idx = 0; idx < pixelCount; idx++) {
            // Reads exactly w * h ints; an early end of stream raises EOFException from
            // DataInputStream.
            rawImage.pixels[idx] = in.readInt();
        }
        return rawImage;
    }

    /**
     * Writes the image as version 2: the size and pixels, compressed with deflate.
     */
    public final void write(DataOutputStream out) throws IOException {
        // write image to compress
        out.writeInt(2); // compression
        ExposedByteArrayStream bytesOut = new ExposedByteArrayStream(2048);
        DataOutputStream rawOut = new DataOutputStream(bytesOut);
        rawOut.writeInt(width);
        rawOut.writeInt(height);
        int pixelCount = width * height;
        for (int idx = 0; idx < pixelCount; idx++) {
            rawOut.writeInt(pixels[idx]);
        }

        // compress
        rawOut.close();
        ZStream compressor = new ZStream();
        compressor.nextIn = bytesOut.getBuffer();
        compressor.nextInIndex = 0;
        compressor.availIn = bytesOut.getCount();
        compressor.nextOut = new byte[512];
        compressor.availOut = 512;
        compressor.nextOutIndex = 0;
        ExposedByteArrayStream compressedBytesOut = new ExposedByteArrayStream(512);

        // Level -1 selects zlib's default compression level.
        int errorCode = compressor.deflateInit(-1); // default compression level
        if (errorCode != 0) throw new IOException("Error compressing image (init)");
        int flushMode = 0; // no flush
        while (errorCode == 0) {
            // Once all input has been handed over, flush mode 4 finishes the stream so deflate
            // eventually returns 1.
            if (compressor.availIn == 0) { // all input consumed: finish the stream
                flushMode = 4;
            }
            errorCode = compressor.deflate(flushMode);
            if (errorCode == 1 || errorCode == 0) {
                if (compressor.nextOutIndex > 0) {
                    compressedBytesOut.write(compressor.nextOut, 0, compressor.nextOutIndex);
                }
                compressor.nextOutIndex = 0;
                compressor.availOut = compressor.nextOut.length;
            }
        }
        // Only a clean stream end (1) is accepted; any other code aborts before a partial image is
        // written.
        if (errorCode != 1) throw new IOException("Error compressing image (data)");
        errorCode = compressor.deflateEnd();
        if (errorCode != 0) throw new IOException("Error compressing image (end)");
        if (compressor.nextOutIndex > 0) {
            compressedBytesOut.write(compressor.nextOut, 0, compressor.nextOutIndex);
        }
        compressedBytesOut.close();

        // actually write
        out.writeInt(compressedBytesOut.getCount());
        out.write(compressedBytesOut.getBuffer(), 0, compressedBytesOut.getCount());
    }

    public static final RawImage create(int w, int h) throws OutOfMemoryError, IllegalArgumentException {
        if ((w <= 0) || (h <= 0)) {
            throw new IllegalArgumentException("Bad RawImage size.");
        }
        return new RawImage(w, h);
    }

    /**
     * Copies the pixels of a MIDP image into a new RawImage.
     */
    public static final RawImage fromImage(Image i) throws OutOfMemoryError { // can also return null if it fails to allocate
        if (i != null) {
            int h = i.getHeight();
            int w = i.getWidth();
            try {
                RawImage ri = new RawImage(w, h);
                // Scanline length w packs rows contiguously, matching the pixels layout.
                i.getRGB(ri.pixels, 0, w, 0, 0, w, h);
                return ri;
            } catch (Error e) {
                ;
            }
        }
        return null;
    }

    /**
     * Scale an image to the given dimensions, optionally keeping the aspect ratio of the original.
     */
    public static final RawImage scale(RawImage original, int scaledW, int scaledH, boolean aspect) throws OutOfMemoryError, IllegalArgumentException {
        int origH = original.height;
        int origW = original.width;

        // affix to aspect ratio of original image
        if (aspect) {
            long origPixels = (long) origW * origH;
            // Compares origH/scaledH against origW/scaledW scaled by the pixel count to avoid
            // fractions; the smaller of the two fitting dimensions is shrunk so the result fits
            // inside the requested box. origPixels is a long so the products do not overflow int.
            if (((origPixels * origH) / scaledH) > ((origPixels * origW) / scaledW)) {
                scaledW = (int) ((((origPixels * origW) / origH) * scaledH) / origPixels);
            } else {
                scaledH = (int) ((((origPixels * origH) / origW) * scaledW) / origPixels);
            }
        }
        // Returns the same instance, not a copy, when no resize is needed; callers must not assume
        // a fresh object.
        if ((scaledW == origW) && (scaledH == origH)) {
            return original;
        }

        // create rejects a zero size, which the aspect step can produce when one side rounds down
        // to 0.
        RawImage scaled = create(scaledW, scaledH);
        int[] out = scaled.pixels;
        int[] in = original.pixels;

        int[] scaleP = new int[scaledW]; // source column for each destination column
        for (int x = 0; x < scaleP.length; x++) {
            // Nearest-neighbour sampling at the destination pixel centre: for origW 100 and
            // scaledW 40, x = 0 maps to 100 * 1 / 80 = 1.
            scaleP[x] = (origW * ((2 * x) + 1)) / (scaledW * 2);
        }

        for (int y = 0; y < scaledH; y++) {
            int sY = (origH * ((2 * y) + 1)) / (scaledH * 2);
            // Converted to a row offset so the inner loop only adds the column index.
            sY *= origW;
            int rowStart = y * scaledW;
            for (int x = 0; x < scaleP.length; x++) {
                out[x + rowStart] = in[scaleP[x] + sY];
            }
        }

        return scaled;
    }

    /**
     * Creates a MIDP image from the pixels, processing the alpha channel.
     */
    public final Image toImage() {
        // true makes createRGBImage honour the alpha byte of each pixel.
        return Image.createRGBImage(pixels, width, height, true);
    }
}
