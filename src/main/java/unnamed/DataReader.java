package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Reads the numbered resources /res/0, /res/1 and so on from the application's classpath.
 * Numbers are big-endian. A resource is read whole into memory and kept until releaseCache, so
 * that a batch of loads that touches one resource more than once reads it only once.
 */
public final class DataReader {
    private static Hashtable cache = new Hashtable();
    private final DataInputStream in;

    public DataReader(int resourceId) throws IOException {
        in = new DataInputStream(new ByteArrayInputStream(loadBytes(resourceId)));
    }

    /** Reads one byte as a signed value; callers mask it with 0xff where they want it unsigned. */
    public int read() throws IOException {
        // readByte sign-extends, so a stored 0xff comes back as -1.
        return in.readByte();
    }

    public short nextShort() throws IOException {
        return in.readShort();
    }

    public int nextInt() throws IOException {
        return in.readInt();
    }

    /** The number of bytes left; 0 exactly at the end of the resource. */
    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }

    public static byte[] loadBytes(int resourceId) throws IOException {
        Integer key = new Integer(resourceId);
        // A cached array is returned as it is, so every reader and image made from one resource id
        // shares the same bytes until releaseCache.
        byte[] data = (byte[]) cache.get(key);
        if (data != null) {
            return data;
        }
        InputStream stream = DataReader.class.getResourceAsStream("/res/" + resourceId);
        if (stream == null) {
            throw new IOException("missing resource " + resourceId);
        }
        byte[] buffer = new byte[4096];
        int length = 0;
        // The loop reads into the free tail of the buffer and doubles the buffer whenever it
        // fills, so the next read always has room. It stops when a read returns 0 or -1. A
        // 5000-byte resource fills 4096 bytes, grows to 8192, then reads the last 904.
        for (int count; (count = stream.read(buffer, length, buffer.length - length)) > 0;) {
            length += count;
            if (length == buffer.length) {
                byte[] larger = new byte[buffer.length << 1];
                System.arraycopy(buffer, 0, larger, 0, length);
                buffer = larger;
            }
        }
        stream.close();
        // The copy is trimmed to the exact length, so data.length is the resource size, which
        // loadImage passes on as the image length.
        data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, length);
        cache.put(key, data);
        return data;
    }

    public static ObjectTile loadImage(int resourceId) throws IOException {
        byte[] data = loadBytes(resourceId);
        return new ObjectTile(Image.createImage(data, 0, data.length));
    }

    /**
     * One image per palette entry. The images carry no palettes of their own, so every entry,
     * -1 for the original colours included, gets the image as it is stored.
     */
    public static ObjectTile[] loadImages(int resourceId, int[] palettes) throws IOException {
        ObjectTile[] images = new ObjectTile[palettes.length];
        ObjectTile image = loadImage(resourceId);
        for (int i = 0; i < images.length; i++) {
            images[i] = image;
        }
        return images;
    }

    public static void releaseCache() {
        // After this, each resource is read from the classpath again on its next load.
        cache.clear();
    }
}
