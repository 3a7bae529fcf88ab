/**
 * Accumulates text by concatenation, starting empty, with a status starting at zero.
 */
public class TextBuffer {

    int status;
    String text;

    void append(String s) {
        text = text.concat(s);
    }

    public TextBuffer() {
        status = 0;
        text = "";
    }
}
