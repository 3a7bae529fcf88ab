public class TextBuffer {

    int position;
    String text;

    void append(String s) {
        text = text.concat(s);
    }

    public TextBuffer() {
        position = 0;
        text = "";
    }
}
