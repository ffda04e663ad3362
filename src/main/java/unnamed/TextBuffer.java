package unnamed;

/**
 * A growing run of characters with a style tag, reused from frame to frame so that drawing text
 * does not create Strings. Texts may hold the placeholders {0} and {1}, which format fills in.
 */
public final class TextBuffer {
    char[] chars;
    int length;
    private int style;

    public TextBuffer() {
        this(16, 0);
    }

    public TextBuffer(int capacity, int style) {
        // The array is never zero-length.
        chars = new char[capacity > 0 ? capacity : 1];
        this.style = style;
    }

    public TextBuffer(String text) {
        // Buffers made from a String get style 1; the other constructors give 0 unless told.
        this(text.length(), 1);
        appendString(text);
    }

    public int getStyle() {
        return style;
    }

    public void setLength(int newLength) {
        // setLength(0) empties the buffer for reuse and keeps its array. A larger length exposes
        // whatever characters the array held.
        ensureCapacity(newLength);
        length = newLength;
    }

    public void appendString(String text) {
        ensureCapacity(length + text.length());
        text.getChars(0, text.length(), chars, length);
        length += text.length();
    }

    public void appendInt(int value) {
        appendString(String.valueOf(value));
    }

    public void append(TextBuffer text) {
        ensureCapacity(length + text.length);
        System.arraycopy(text.chars, 0, chars, length, text.length);
        length += text.length;
    }

    /** A new buffer with each {n} replaced by args[n]. */
    public TextBuffer format(TextBuffer[] args) {
        // The result keeps this buffer's style and grows as the arguments are appended.
        TextBuffer result = new TextBuffer(length, style);
        for (int i = 0; i < length; i++) {
            int arg;
            // Only single-digit placeholders with a matching argument are replaced: with two args,
            // "{1}" becomes args[1], while "{5}" and a '{' in the last two characters are copied
            // as they are.
            if (chars[i] == '{' && i + 2 < length && chars[i + 2] == '}' && (arg = chars[i + 1] - '0') >= 0 && arg < args.length) {
                result.append(args[arg]);
                i += 2;
            } else {
                result.ensureCapacity(result.length + 1);
                result.chars[result.length++] = chars[i];
            }
        }
        return result;
    }

    /** A new buffer with {0} replaced by the given text. */
    public TextBuffer formatWith(String text) {
        return format(new TextBuffer[]{new TextBuffer(text)});
    }

    public String toString() {
        return new String(chars, 0, length);
    }

    private void ensureCapacity(int capacity) {
        if (capacity > chars.length) {
            // Grows to at least double the size, 16 to 32, or straight to a larger request.
            char[] larger = new char[Math.max(capacity, chars.length << 1)];
            System.arraycopy(chars, 0, larger, 0, length);
            chars = larger;
        }
    }
}
