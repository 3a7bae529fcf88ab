/*
 * A run of text with one color, a style, an optional smile and the link ranges found in it. The
 * first constructor scans the whole text with findLinks and stores links as character ranges; the
 * second cuts a sub-range from a parent segment and, through buildLinkParts, turns the parent's
 * links that fall in that range into pixel spans measured with a FontMetrics, paired with their
 * full texts. The parent's character ranges are passed on unchanged, so further sub-ranges can be
 * measured the same way.
 */
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Point;
import java.util.Vector;

class TextSegment {

    Color color;
    String text;
    int smileIndex;
    int smileX;
    boolean selected;
    Point linkRanges[];
    String linkTexts[];
    Point linkPoints[];
    int style;
    static String prefixes[] = {
        "", "http://", "https://", "ftp://"
    };

    /**
     * Marks which ASCII codes may continue a link; codes from 127 up are checked separately before
     * indexing.
     */
    static boolean urlChars[] = new boolean[128];

    static {
        for (int i = 0; i < 128; i++) {
            urlChars[i] = false;
        }

        // Codes 35 through 126 are marked as link characters, so a space, '!', '"' or a control
        // character ends one.
        for (int j = 35; j < 127; j++) {
            urlChars[j] = true;
        }

        char ac[] = "".toCharArray();
        for (int k = 0; k < ac.length; k++) {
            urlChars[ac[k]] = false;
        }

    }

    public TextSegment(Color color1, String s, int i, int j) {
        color = Color.black;
        text = "";
        smileIndex = -1;
        smileX = -1;
        selected = false;
        linkRanges = null;
        linkTexts = null;
        linkPoints = null;
        linkRanges = null;
        hoveredLink = -1;
        color = color1;
        text = s;
        smileIndex = i;
        style = j;
        linkRanges = findLinks(text);
    }

    public TextSegment(TextSegment textsegment, int i, int j, int k, FontMetrics fontmetrics) {
        color = Color.black;
        text = "";
        smileIndex = -1;
        smileX = -1;
        selected = false;
        linkRanges = null;
        linkTexts = null;
        linkPoints = null;
        linkRanges = null;
        hoveredLink = -1;
        style = textsegment.style;
        color = textsegment.color;
        style = textsegment.style;
        text = textsegment.text.substring(i, j);
        // The smile is kept only for a positive k, with its x position at k + 5; otherwise
        // smileIndex stays -1.
        if (k > 0) {
            smileX = k + 5;
            smileIndex = textsegment.smileIndex;
        }

        if (textsegment.linkRanges != null) {
            Object aobj[] = buildLinkParts(textsegment, i, j, fontmetrics);
            linkPoints = (Point[]) aobj[0];
            linkTexts = (String[]) aobj[1];
        }
        // Parent character ranges, not ranges rebased to this segment's text.
        linkRanges = textsegment.linkRanges;
    }

    /**
     * For the window [i, j) of the parent text, returns {Point[], String[]}: for each overlapping
     * link a pixel span (left, right) measured from position i, and the link's full parent text
     * even when clipped. Both entries are null when no link overlaps.
     */
    public static Object[] buildLinkParts(TextSegment textsegment, int i, int j, FontMetrics fontmetrics) {
        Vector vector = null;
        Vector vector1 = null;
        int k = 0;
        int l = 0;
        boolean flag = false;
        int i1 = textsegment.linkRanges.length;
        for (int j1 = 0; j1 < i1; j1++) {
            Point point = textsegment.linkRanges[j1];
            int k1 = point.x;
            int l1 = point.y;
            // A link starting inside (i, j) gets its left edge from the width of the text before
            // it; one that already spans i keeps the current k, 0 until an earlier link sets it;
            // links wholly outside are skipped. Example: text "ab cd", window [0, 5), link (3, 5)
            // gives (width of "ab ", width of "ab cd").
            if (k1 > i || l1 <= i) {
                if (k1 <= i || k1 >= j) {
                    continue;
                }
                k = fontmetrics.stringWidth(textsegment.text.substring(i, k1));
            }
            // The right edge is clipped at j.
            l = fontmetrics.stringWidth(textsegment.text.substring(i, Math.min(l1, j)));
            if (!flag) {
                vector = new Vector();
                vector1 = new Vector();
                flag = true;
            }
            vector.addElement(new Point(k, l));
            vector1.addElement(textsegment.text.substring(k1, l1));
        }

        Point aobj1[] = null;
        String aobj2[] = null;
        if (vector != null) {
            int k2 = vector.size();
            aobj1 = new Point[k2];
            aobj2 = new String[k2];
            for (int l2 = 0; l2 < k2; l2++) {
                aobj1[l2] = (Point) vector.elementAt(l2);
                aobj2[l2] = (String) vector1.elementAt(l2);
            }

        }
        Object aobj[] = new Object[2];
        aobj[0] = aobj1;
        aobj[1] = aobj2;
        return aobj;
    }

    /**
     * Returns half-open ranges Point(start, end) in the text, or null when there are none. A range
     * begins where a prefix matches and the character before is not a link character, and runs
     * over the link characters that follow; a match with none after it is dropped. For "ab cd" the
     * empty prefix yields (0, 2) and (3, 5).
     */
    public static Point[] findLinks(String s) {
        // Matching runs on a lowercase copy, so prefixes match in any letter case.
        String s1 = s.toLowerCase();
        boolean flag1 = false;
        boolean flag2 = false;
        char ac[] = null;
        int i = 0;
        Vector vector = null;
        String s2 = "";
        int j = s1.length();
        for (int k = 0; k < prefixes.length; k++) {
            while (i < j) {
                i = s1.indexOf(prefixes[k], i);
                if (i == -1) {
                    break;
                }
                if (!flag2) {
                    ac = s1.toCharArray();
                    flag2 = true;
                }
                // a prefix directly after a link character is part of a longer word
                if (i > 0 && ac[i - 1] < 128 && urlChars[ac[i - 1]]) {
                    i++;
                    continue;
                }
                s2 = prefixes[k];
                boolean flag4 = false;
                int j2 = i + prefixes[k].length();
                while (j2 < j) {
                    int k1 = ac[j2];
                    // Characters from 127 up end the link and are never used as an index into
                    // urlChars.
                    if (k1 >= 127) {
                        break;
                    }
                    if (!urlChars[k1]) {
                        break;
                    }
                    flag4 = true;
                    s2 = (new StringBuffer()).append(s2).append((char) k1).toString();
                    j2++;
                }
                if (flag4) {
                    if (!flag1) {
                        vector = new Vector();
                        flag1 = true;
                    }
                    vector.addElement(new Point(i, j2));
                }
                // Moves at least one position past the match, so the scan always advances.
                i = Math.max(j2, i + 1);
            }
        }

        if (vector == null) {
            return null;
        }
        int size = vector.size();
        Point point[] = new Point[size];
        for (int j1 = 0; j1 < size; j1++) {
            point[j1] = (Point) vector.elementAt(j1);
        }
        return point;
    }

    int hoveredLink;
}
